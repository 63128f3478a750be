// Stand-in for Verity's items: the box Verity is packed in.
package varmite.verity.environment.items;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class ModItems {
    private static final Item BOX = new Item();
    public static final Supplier<Item> VERITY_ITEM = () -> BOX;

    private ModItems() {}
}
