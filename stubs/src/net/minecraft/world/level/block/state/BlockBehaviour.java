/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** A player uses the block with an empty hand; most blocks do nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        boolean canOcclude = true;

        public static Properties of() { return new Properties(); }

        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties setId(net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> id) { return this; }
    }
}
