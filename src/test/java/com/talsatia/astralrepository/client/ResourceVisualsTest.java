package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.NexusCraftingData;
import com.talsatia.astralrepository.network.TransferVisuals;

import example.Host;
import example.NetworkRuns;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ResourceVisualsTest {
	@Test
	void fillVisualsFlyAlongTheirPathsAndThoseIntoAStorageLandInsideIt() {
		MinecraftServer server = Host.startServer();
		ServerLevel level = server.overworld();
		BlockPos chest = new BlockPos(0, 64, 0), node = chest.above(), relay = new BlockPos(6, 65, 0);
		NetworkRuns.setBlock(level, chest, Blocks.CHEST);
		((ChestBlockEntity) level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 2));
		((ChestBlockEntity) level.getBlockEntity(chest)).setItem(1, new ItemStack(Items.STICK, 1));
		NetworkRuns.setBlock(level, node, AstralContent.CRYSTAL_NODE);
		NetworkRuns.setBlock(level, relay, AstralContent.CRYSTAL_NODE);
		server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, NetworkRuns.SWORD.getId()), NetworkRuns.SWORD));
		UUID id = UUID.randomUUID();
		// A stone left in the player's grid goes back into the chest before the sword's items come out.
		NexusCraftingData.get(server).workspace(id).items.set(8, new ItemStack(Items.STONE));
		NexusMenu menu = NetworkRuns.use(level, NetworkRuns.join(server, id, relay), relay);
		int before = ResourceVisuals.flights().size();
		RecipeTransfers.fill(menu, NetworkRuns.SWORD.getId(), 1);
		List<ResourceVisuals.Flight> flights = ResourceVisuals.flights().subList(before, ResourceVisuals.flights().size());

		ResourceVisuals.Flight inbound = flights.getFirst();
		assertEquals(new NetworkPackets.Visual(relay, chest, NetworkPackets.Visual.INTO_STORAGE, List.of(relay, node, chest)), inbound.packet());
		double end = inbound.started() + TransferVisuals.duration(inbound.packet().path());
		assertEquals(relay.getCenter(), inbound.position(inbound.started()));
		Vec3 landing = inbound.position(end);
		assertNotNull(inbound.arrival());
		assertNotEquals(chest.getCenter(), landing);
		assertTrue(landing.distanceTo(chest.getCenter()) <= 0.3 + 1e-9);
		// Outbound items fly to the node the Nexus was opened on, into their grid slots, with no arrival.
		assertEquals(List.of(1, 4, 7), flights.subList(1, 4).stream().map(flight -> flight.packet().slot()).toList());
		for (ResourceVisuals.Flight outbound : flights.subList(1, 4)) {
			assertNull(outbound.arrival());
			assertEquals(List.of(chest, node, relay), outbound.packet().path());
			assertEquals(relay.getCenter(), outbound.position(outbound.started() + TransferVisuals.duration(outbound.packet().path())));
		}
		// Each tick, every flight moves on and sheds a trail where it then is.
		ResourceVisuals.Flight last = flights.getLast();
		double next = last.started() + 1;
		ResourceVisuals.tick();
		assertNotEquals(last.position(last.started()), last.position(next));
		assertTrue(ResourceVisuals.flightPositions().contains(last.position(next)));
		assertTrue(ResourceVisuals.trails().stream().anyMatch(trail -> trail.started() == next && trail.position(next).equals(last.position(next))));
	}

	@Test
	void onlyVisualsIntoAStorageAlongARealPathGetAnArrival() {
		BlockPos a = new BlockPos(0, 0, 0), b = new BlockPos(3, 0, 0);
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(a, b, 0, List.of(a, b)), 1, 0.3));
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(a, a, -2, List.of(a, a)), 1, 0.3));
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(a, b, -2, List.of(b)), 1, 0.3));
		ResourceArrival arrival = ResourceArrival.create(new NetworkPackets.Visual(a, b, -4, List.of(a, b)), 1, 0.3);
		assertEquals(arrival.endpoint(), ResourceArrival.create(new NetworkPackets.Visual(a, b, -4, List.of(a, b)), 1, 0.3).endpoint());
	}
}
