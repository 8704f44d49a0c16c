/*
 * A block with a crystal node block entity that opens the Nexus terminal when used with an empty
 * hand. The client only reports success. The server builds a dimension-qualified position for the
 * node, asks the network manager whether the player may access it, and then opens a NexusMenu.
 * That menu is bound to the node and to the server's Nexus crafting data.
 */
package com.talsatia.astralrepository.content;

import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NexusCraftingData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CrystalNodeBlock extends Block implements EntityBlock {
	public CrystalNodeBlock(Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new CrystalNodeBlockEntity(pos, state);
	}

	/** Using a node opens the Nexus on its network, for a player who may access the node. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client takes no action and leaves the access check and menu opening to the server.
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		// The dimension is kept with the position, so nodes at equal coordinates in different
		// dimensions stay distinct.
		GlobalPos node = GlobalPos.of(level.dimension(), pos);
		// Anything other than a server player, or a player refused access, gets FAIL and no menu
		// opens.
		if (!(player instanceof ServerPlayer serverPlayer)
				|| !NetworkManager.get(serverPlayer.getServer()).canAccess(player, node, true)) {
			return InteractionResult.FAIL;
		}
		NexusCraftingData data = NexusCraftingData.get(serverPlayer.getServer());
		// The lambda captures the node and the crafting data, so the menu that is built is tied to
		// this node's network.
		serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, opener) -> new NexusMenu(containerId, inventory, node, data),
				Component.translatable("container.astral_repository.nexus")));
		return InteractionResult.SUCCESS;
	}
}
