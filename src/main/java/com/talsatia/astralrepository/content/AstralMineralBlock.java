/*
 * Full amethyst-type block whose look comes from its block entity, which is the same entity class
 * the cluster block creates.
 */
package com.talsatia.astralrepository.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.AmethystBlock;

public class AstralMineralBlock extends AmethystBlock implements EntityBlock {
	public AstralMineralBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// With this shape the chunk renderer skips the block model, so only a block entity
		// renderer draws it.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AstralMineralBlockEntity(pos, state);
	}
}
