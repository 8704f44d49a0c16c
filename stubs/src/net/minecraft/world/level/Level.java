/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Block states and block entities by position, kept by the chunk each falls in. */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    /** Whether the chunk holding the position is loaded: a chunk loads when something reads or sets a block in it. */
    public boolean hasChunkAt(BlockPos pos) { return chunks.containsKey(chunkKey(pos)); }
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public net.minecraft.util.RandomSource getRandom() { return random; }
    public net.minecraft.world.level.block.entity.FuelValues fuelValues() { return net.minecraft.world.level.block.entity.FuelValues.VANILLA; }

    /** The chunk holding the position, loaded now if it was not. */
    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(chunkKey(pos), key -> new LevelChunk(this));
    }

    private static long chunkKey(BlockPos pos) {
        return ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL);
    }

    /** Loads the chunks that the same level held when a server saved it. */
    protected void load(Level saved) {
        saved.chunks.forEach((key, chunk) -> chunks.computeIfAbsent(key, ignored -> new LevelChunk(this)).load(chunk));
    }

    @Override public BlockState getBlockState(BlockPos pos) { return getChunkAt(pos).getBlockState(pos); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getChunkAt(pos).getBlockEntity(pos); }

    /** Places a state through its chunk; false when the state was there already. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return getChunkAt(pos).setBlockState(pos, state, false) != null;
    }

    private final java.util.List<TickingBlockEntity> blockEntityTickers = new java.util.ArrayList<>();

    /** Adds a ticker to the level's block-entity ticking (a chunk adds one for each block entity whose block gives a ticker). */
    public void addBlockEntityTicker(TickingBlockEntity ticker) { blockEntityTickers.add(ticker); }

    /** Ticks each ticker added before this tick, dropping those whose block entity is gone. */
    public void tickBlockEntities() {
        blockEntityTickers.removeIf(TickingBlockEntity::isRemoved);
        for (TickingBlockEntity ticker : java.util.List.copyOf(blockEntityTickers)) ticker.tick();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
}
