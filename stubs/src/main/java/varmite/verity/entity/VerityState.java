// Stand-in for Verity's state: whether Verity is out in the world, and the last Verity entity.
package varmite.verity.entity;

import varmite.verity.entity.verity.VerityEntity;

public final class VerityState {
    public static volatile boolean hasSpawned;
    public static volatile VerityEntity verityEntity;

    private VerityState() {}
}
