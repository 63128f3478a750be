// Stand-in for Forge's ConfigScreenHandler: the mod list's config button factory.
package net.minecraftforge.client;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {}

    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) {
    }
}
