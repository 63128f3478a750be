// Stand-in for Minecraft's Entity: a network id and the level it is in.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private final int id;
    private final Level level;

    public Entity(int id, Level level) {
        this.id = id;
        this.level = level;
        // Here an entity joins its level on construction; Minecraft adds entities to a level
        // separately.
        level.entities.put(id, this);
    }

    public int getId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }
}
