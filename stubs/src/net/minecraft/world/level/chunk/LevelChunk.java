/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** A chunk of a level; the stand-in's levels keep their blocks themselves, so a chunk only knows its level. */
public class LevelChunk {
    private final Level level;

    public LevelChunk(Level level) { this.level = level; }

    public Level getLevel() { return level; }
}
