// Stand-in for Minecraft's Level: the entities by network id, the day time, and the server
// (null on a client's level).
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class Level {
    public final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final MinecraftServer server;

    public Level(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getDayTime() {
        // Always 30000 here; Minecraft returns the level's running day time.
        return 30000L;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }
}
