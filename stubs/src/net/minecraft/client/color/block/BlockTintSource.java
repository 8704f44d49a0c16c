/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Gives the tint colour of a block state. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
