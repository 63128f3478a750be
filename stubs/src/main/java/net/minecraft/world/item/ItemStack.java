// Stand-in for Minecraft's ItemStack: one item, or EMPTY.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    /** Like Minecraft's, an empty stack still reports an item (here: a plain one). */
    public Item getItem() {
        return item == null ? new Item() : item;
    }
}
