/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds an API object (A) at a block, given a context (C, e.g. the side): the providers registered
 * for the block there first, then the fallbacks in order; the first non-null answer wins.
 */
public final class BlockApiLookup<A, C> {
    private final Map<Block, List<BlockApiProvider<A, C>>> byBlock = new HashMap<>();
    private final List<BlockApiProvider<A, C>> fallbacks = new ArrayList<>();

    public void registerForBlocks(BlockApiProvider<A, C> provider, Block... blocks) {
        for (Block block : blocks) byBlock.computeIfAbsent(block, key -> new ArrayList<>()).add(provider);
    }

    public void registerFallback(BlockApiProvider<A, C> provider) { fallbacks.add(provider); }

    public A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        List<BlockApiProvider<A, C>> providers = new ArrayList<>(byBlock.getOrDefault(state.getBlock(), List.of()));
        providers.addAll(fallbacks);
        for (BlockApiProvider<A, C> provider : providers) {
            A found = provider.find(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }

    @FunctionalInterface
    public interface BlockApiProvider<A, C> {
        A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }
}
