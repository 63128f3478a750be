// Stand-in for Minecraft's ResourceLocation: namespace:path.
package net.minecraft.resources;

/**
 * No character check here; Minecraft throws on an invalid namespace or path.
 */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
