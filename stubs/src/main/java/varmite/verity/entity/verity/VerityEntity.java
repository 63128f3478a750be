// Stand-in for Verity's entity: an entity that knows whether its client voice is talking.
package varmite.verity.entity.verity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class VerityEntity extends Entity {
    public volatile boolean clientIsTalking;

    public VerityEntity(int id, Level level) {
        super(id, level);
    }
}
