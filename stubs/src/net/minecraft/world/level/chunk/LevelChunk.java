/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 by 16 column of a level: its block states and block entities by position. */
public class LevelChunk {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return java.util.Collections.unmodifiableMap(blockEntities); }

    /**
     * Places a state. Another state of the same block keeps its block entity; else a block entity of
     * the old block goes, and an entity block gets a new one. Returns the state it replaced, or null
     * when the state was there already.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        if (state.isAir()) states.remove(pos); else states.put(pos.immutable(), state);
        if (old.getBlock() == state.getBlock() && blockEntities.containsKey(pos)) {
            blockEntities.get(pos).setBlockState(state);
            return old;
        }
        BlockEntity previous = blockEntities.remove(pos);
        if (previous != null) {
            previous.setRemoved();
            if (level instanceof ServerLevel server) ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(previous, server);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) addBlockEntity(entityBlock.newBlockEntity(pos.immutable(), state));
        return old;
    }

    /**
     * Loads what another chunk (of a level a server saved) holds, as a chunk loads from disk: no
     * block is set, and each block entity is made anew, a container with its items.
     */
    public void load(LevelChunk saved) {
        states.putAll(saved.states);
        saved.blockEntities.forEach((pos, old) -> {
            BlockEntity loaded = ((EntityBlock) old.getBlockState().getBlock()).newBlockEntity(pos, old.getBlockState());
            if (old instanceof Container from && loaded instanceof Container to) {
                for (int slot = 0; slot < from.getContainerSize(); slot++) to.setItem(slot, from.getItem(slot).copy());
            }
            addBlockEntity(loaded);
        });
    }

    private void addBlockEntity(BlockEntity created) {
        if (created == null) return;
        created.setLevel(level);
        blockEntities.put(created.getBlockPos(), created);
        updateBlockEntityTicker(created);
        if (level instanceof ServerLevel server) ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(created, server);
    }

    /** Hands the level a ticker bound to the block entity, when its block gives one. */
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateBlockEntityTicker(T entity) {
        BlockEntityTicker<T> ticker = ((EntityBlock) entity.getBlockState().getBlock()).getTicker(level, entity.getBlockState(), (BlockEntityType<T>) entity.getType());
        if (ticker != null) level.addBlockEntityTicker(new BoundTickingBlockEntity<>(entity, ticker));
    }

    /** Ticks one block entity with its ticker while the block entity stays. */
    private class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override public void tick() {
            if (!blockEntity.isRemoved()) ticker.tick(level, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        }

        @Override public boolean isRemoved() { return blockEntity.isRemoved(); }
    }
}
