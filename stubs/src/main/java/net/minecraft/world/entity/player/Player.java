// Stand-in for Minecraft's Player: profile, inventory, hands, and messages shown to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    public Player(int id, Level level, GameProfile profile) {
        super(id, level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.items.get(inventory.selected);
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    /** On the local client: printed as the chat line this player sees. */
    public void displayClientMessage(Component message, boolean actionBar) {
        // actionBar is ignored here; Minecraft shows such a message above the hotbar.
        System.out.println("[Chat] " + message.getString());
    }
}
