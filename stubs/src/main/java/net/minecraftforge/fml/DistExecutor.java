// Stand-in for Forge's DistExecutor: runs code only on the side this game is (a client here).
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    /** The side this process runs; the game stand-in is a client. */
    public static Dist dist = Dist.CLIENT;

    private DistExecutor() {}

    /**
     * This stub does not read the launch environment: it runs the code whenever the static dist
     * field matches, and dist is set to CLIENT.
     */
    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (side == dist) {
            toRun.get().run();
        }
    }
}
