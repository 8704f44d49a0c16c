package com.talsatia.astralrepository.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A crystal node: it links the storage it sits on into the network of the nodes it sees. */
public class CrystalNodeBlockEntity extends BlockEntity {
	private boolean enabled;

	public CrystalNodeBlockEntity(BlockPos pos, BlockState state) {
		super(AstralContent.CRYSTAL_NODE_ENTITY, pos, state);
	}

	/** True while the node is part of its level's networks; the network manager switches it as the node joins and leaves. */
	public boolean enabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
