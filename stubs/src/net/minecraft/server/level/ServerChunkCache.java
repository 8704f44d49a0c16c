/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunks; every chunk of the stand-in's levels is loaded. */
public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4)); }
}
