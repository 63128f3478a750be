// Stand-in for Minecraft's ServerPlayer: the server's copy of a player, with the connection
// (one text line a message) to that player's client.
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final Consumer<String> connection;

    public ServerPlayer(int id, ServerLevel level, GameProfile profile, Consumer<String> connection) {
        super(id, level, profile);
        this.connection = connection;
    }

    /** Sent to this player's client alone. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // actionBar is ignored here; Minecraft shows such a message above the hotbar.
        connection.accept("msg " + message.getString());
    }
}
