/*
 * Tests the client's transfer visuals. Visual packets, whether from a fill or sent straight to a
 * player, become Flights in ResourceVisuals that move along the packet's block path. Flights into
 * a storage carry a ResourceArrival and end near the storage centre, while outbound flights end at
 * the node the Nexus was opened on and have no arrival. Each tick moves every flight on and leaves
 * a trail. Each frame draws a flight as its item at scale 0.4, then trails at 0.16, with the
 * opacity taken from the arrival and from each trail's age. The last test checks which packets
 * ResourceArrival.create returns null for.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.NexusCraftingData;
import com.talsatia.astralrepository.network.TransferVisuals;
import com.talsatia.astralrepository.platform.network.PacketDistributor;

import example.Host;
import example.NetworkRuns;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ResourceVisualsTest {
	@Test
	void fillVisualsFlyAlongTheirPathsAndThoseIntoAStorageLandInsideIt() {
		MinecraftServer server = Host.startServer();
		ServerLevel level = server.overworld();
		// The node sits directly on the chest and the relay is 6 blocks away; opening on the relay
		// makes every path run through relay, node and chest.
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
		// The flight list holds earlier flights as well, so only the flights this fill adds are
		// taken.
		int before = ResourceVisuals.flights().size();
		RecipeTransfers.fill(menu, NetworkRuns.SWORD.getId(), 1);
		List<ResourceVisuals.Flight> flights = ResourceVisuals.flights().subList(before, ResourceVisuals.flights().size());

		ResourceVisuals.Flight inbound = flights.getFirst();
		// The first flight carries the stone from the relay into the chest, along relay, node,
		// chest.
		assertEquals(new NetworkPackets.Visual(new ItemKey(new ItemStack(Items.STONE)), relay, chest, NetworkPackets.Visual.INTO_STORAGE,
				List.of(relay, node, chest)), inbound.packet());
		// A flight ends at its start time plus the duration TransferVisuals gives for its path.
		double end = inbound.started() + TransferVisuals.duration(inbound.packet().path());
		// A flight starts at the centre of the relay.
		assertEquals(relay.getCenter(), inbound.position(inbound.started()));
		Vec3 landing = inbound.position(end);
		assertNotNull(inbound.arrival());
		assertNotEquals(chest.getCenter(), landing);
		// The stone lands inside the chest, away from its centre but within 0.3 of it, with 1e-9
		// of slack for rounding.
		assertTrue(landing.distanceTo(chest.getCenter()) <= 0.3 + 1e-9);
		// Outbound items fly to the node the Nexus was opened on, into their grid slots, with no arrival.
		assertEquals(List.of(1, 4, 7), flights.subList(1, 4).stream().map(flight -> flight.packet().slot()).toList());
		for (ResourceVisuals.Flight outbound : flights.subList(1, 4)) {
			assertNull(outbound.arrival());
			assertEquals(List.of(chest, node, relay), outbound.packet().path());
			// Outbound paths run the other way, chest to relay, and end at the relay's centre.
			assertEquals(relay.getCenter(), outbound.position(outbound.started() + TransferVisuals.duration(outbound.packet().path())));
		}
		// Each tick, every flight moves on and sheds a trail where it then is.
		ResourceVisuals.Flight last = flights.getLast();
		// One tick after the last flight's start.
		double next = last.started() + 1;
		ResourceVisuals.tick();
		assertNotEquals(last.position(last.started()), last.position(next));
		// After the tick, the flight's new position is among the current flight positions, and a
		// trail started at that time sits at the same spot.
		assertTrue(ResourceVisuals.flightPositions().contains(last.position(next)));
		assertTrue(ResourceVisuals.trails().stream().anyMatch(trail -> trail.started() == next && trail.position(next).equals(last.position(next))));
	}

	@Test
	void eachFrameDrawsFlightsAsTheirItemAndTrailsAtTheirRadiusAndOpacity() {
		MinecraftServer server = Host.startServer();
		ServerPlayer player = NetworkRuns.join(server, UUID.randomUUID(), BlockPos.ZERO);
		// 100 ticks are run before the packet is sent; the frame below then draws exactly two
		// things.
		for (int tick = 0; tick < 100; tick++) ResourceVisuals.tick();
		BlockPos from = new BlockPos(0, 70, 0), to = new BlockPos(4, 70, 0);
		// Sending the packet to the player starts a new flight on the client.
		PacketDistributor.sendToPlayer(player, new NetworkPackets.Visual(new ItemKey(new ItemStack(Items.STONE)), from, to,
				NetworkPackets.Visual.INTO_STORAGE, List.of(from, to)));
		// Drawing is relative to the camera. The item's unit-cube centre lands at the centre of
		// from minus the camera: (0.5, 70.5, 0.5) - (1, 71, 3) = (-0.5, -0.5, -2.5).
		Vec3 camera = new Vec3(1, 71, 3);
		GameRenderer renderer = Minecraft.getInstance().gameRenderer;
		renderer.getMainCamera().setPosition(camera);
		renderer.renderLevel(0f, 0L, new PoseStack());
		List<GameRenderer.Drawn> first = renderer.drawn();
		assertEquals(2, first.size());
		assertEquals("minecraft:item/stone", first.get(0).quad().toString().substring(5));
		Vector3f centre = first.get(0).pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
		assertEquals(from.getCenter().subtract(camera), new Vec3(centre.x, centre.y, centre.z));
		// The first draw is the flight at scale 0.4; the second is drawn at 0.16.
		assertEquals(0.4f, first.get(0).pose().getScale(new Vector3f()).x, 1e-6);
		assertEquals(0.16f, first.get(1).pose().getScale(new Vector3f()).x, 1e-6);
		// Near its end the flight is inside the storage, fading as ResourceArrival says; each trail fades with its age.
		for (int tick = 0; tick < 7; tick++) ResourceVisuals.tick();
		ResourceVisuals.Flight flight = ResourceVisuals.flights().getFirst();
		double time = flight.started() + 7 + 0.9f;
		renderer.renderLevel(0.9f, 0L, new PoseStack());
		List<GameRenderer.Drawn> late = renderer.drawn();
		// By then the flight is inside the chest, and its drawn alpha equals the arrival's opacity
		// at that position, which is below 0.5.
		float fade = flight.arrival().opacity(flight.position(time));
		assertTrue(fade < 0.5f);
		assertEquals(fade, late.getFirst().alpha(), 1e-6);
		// The draws after the flight are the trails, in list order, each drawn at its opacity for
		// that time.
		assertEquals(ResourceVisuals.trails().stream().map(trail -> trail.opacity(time)).toList(),
				late.subList(1, late.size()).stream().map(GameRenderer.Drawn::alpha).toList());
	}

	@Test
	void onlyVisualsIntoAStorageAlongARealPathGetAnArrival() {
		BlockPos a = new BlockPos(0, 0, 0), b = new BlockPos(3, 0, 0);
		ItemKey stone = new ItemKey(new ItemStack(Items.STONE));
		// These cases return null: slot 0, TO_PLAYER, the same block at both ends, and a path of a
		// single block.
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(stone, a, b, 0, List.of(a, b)), 1, 0.3));
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(stone, a, b, NetworkPackets.Visual.TO_PLAYER, List.of(a, b)), 1, 0.3));
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(stone, a, a, -2, List.of(a, a)), 1, 0.3));
		assertNull(ResourceArrival.create(new NetworkPackets.Visual(stone, a, b, -2, List.of(b)), 1, 0.3));
		// With distinct ends and a two-block path, slot -4 gets an arrival, and building it twice
		// from equal packets gives the same endpoint.
		ResourceArrival arrival = ResourceArrival.create(new NetworkPackets.Visual(stone, a, b, -4, List.of(a, b)), 1, 0.3);
		assertEquals(arrival.endpoint(), ResourceArrival.create(new NetworkPackets.Visual(stone, a, b, -4, List.of(a, b)), 1, 0.3).endpoint());
	}
}
