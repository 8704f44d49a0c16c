/*
 * Block entity with no fields of its own, made for each mineral or cluster block.
 */
package com.talsatia.astralrepository.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class AstralMineralBlockEntity extends BlockEntity {
	public AstralMineralBlockEntity(BlockPos pos, BlockState state) {
		// The entity type is read from MINERAL_ENTITY on each construction.
		super(AstralContent.MINERAL_ENTITY.get(), pos, state);
	}
}
