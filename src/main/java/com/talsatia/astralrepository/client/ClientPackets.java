package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.platform.RegisterPayloadHandlersEvent;

import net.minecraft.world.entity.player.Player;

/** The client's handlers of the payloads the server sends. */
public final class ClientPackets {
	private ClientPackets() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1")
				.playToClient(NetworkPackets.RecipeInventory.TYPE, ClientPackets::recipeInventory)
				.playToClient(NetworkPackets.CraftMissing.TYPE, ClientPackets::craftMissing)
				.playToClient(NetworkPackets.Visual.TYPE, (packet, player) -> ResourceVisuals.receive(packet));
	}

	/** The open Nexus menu the answer was sent for commits what is missing. */
	private static void craftMissing(NetworkPackets.CraftMissing packet, Player player) {
		if (player.containerMenu instanceof NexusMenu menu && menu.containerId == packet.containerId()) {
			menu.commitMissingIngredients(packet.missing());
		}
	}

	/** The open Nexus menu the stock was sent for commits it, and what can be crafted; a stock for a menu since closed is dropped. */
	private static void recipeInventory(NetworkPackets.RecipeInventory packet, Player player) {
		if (player.containerMenu instanceof NexusMenu menu && menu.containerId == packet.containerId()) {
			menu.commitRecipeInventory(packet.stock());
			menu.commitCraftable(packet.craftable());
		}
	}
}
