// Stand-in for Verity's per-world data: karma and whether a demon is alive.
package varmite.verity.event;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class WorldSpawnData {
    private static final Map<ServerLevel, WorldSpawnData> DATA = new WeakHashMap<>();
    public float verityKarma = 10.0F;
    public boolean liveDemon;

    public static synchronized WorldSpawnData get(ServerLevel level) {
        return DATA.computeIfAbsent(level, l -> new WorldSpawnData());
    }

    public boolean hasLiveDemon() {
        return liveDemon;
    }
}
