// Stand-in for Minecraft's (integrated) server: its level, its players, its owner, and its
// task queue (the game thread).
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer implements Executor {
    /** The server this process runs, or null. */
    public static volatile MinecraftServer current;

    public final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    public final ServerLevel level = new ServerLevel(this);
    private final GameProfile owner;
    private final Executor thread;

    public MinecraftServer(GameProfile owner, Executor thread) {
        this.owner = owner;
        this.thread = thread;
        current = this;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // A null owner throws here; Minecraft returns false when there is no singleplayer owner.
        return owner.equals(profile);
    }
}
