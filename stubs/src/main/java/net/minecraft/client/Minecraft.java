// Stand-in for Minecraft's client: the open screen, the local player, the client level, the
// integrated server when this game hosts, and the connection to the server (one text line a
// message).
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public Player player;
    public Level level;
    public MinecraftServer server;
    public Consumer<String> connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Only Init.Post is fired here; Forge fires Init.Pre before it.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    public boolean hasSingleplayerServer() {
        return server != null;
    }
}
