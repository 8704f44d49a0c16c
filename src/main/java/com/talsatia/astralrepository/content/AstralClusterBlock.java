/*
 * Amethyst-style cluster block that gives every placed cluster a mineral block entity and leaves
 * its drawing to that entity rather than to the baked block model.
 */
package com.talsatia.astralrepository.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.AmethystClusterBlock;

public final class AstralClusterBlock extends AmethystClusterBlock implements EntityBlock {
	public AstralClusterBlock(float height, float inset, BlockBehaviour.Properties properties) {
		// The float arguments are cast to int, which truncates toward zero, so a height of 7.9
		// reaches the parent as 7.
		super((int) height, (int) inset, properties);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AstralMineralBlockEntity(pos, state);
	}
}
