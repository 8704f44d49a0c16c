/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;

/** The tint sources of each block, by tint index. */
public final class BlockColorRegistry {
    private static final Map<Block, List<BlockTintSource>> TINTS = new HashMap<>();

    public static synchronized void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) TINTS.put(block, List.copyOf(tints));
    }

    /** The host's lookup while it draws a block; empty when the block is not tinted. */
    public static synchronized List<BlockTintSource> get(Block block) { return TINTS.getOrDefault(block, List.of()); }

    private BlockColorRegistry() {}
}
