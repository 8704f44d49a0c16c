package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.TransferVisuals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The transfer visuals in flight on the client. Each Visual packet flies along its path, shedding a
 * trail each tick; one going into a storage lands at a random point inside it. render draws them
 * each frame.
 */
public final class ResourceVisuals {
	/** How far from a storage's centre an arriving resource may land. */
	private static final double ARRIVAL_VARIANCE = 0.3;
	private static final int TRAIL_TICKS = 10;
	private static final float TRAIL_RADIUS = 0.08F;
	/** The share of a flight's motion per tick that its trail keeps drifting with. */
	private static final double TRAIL_DRIFT = 0.1;
	/** How far a flying item reaches from its centre. */
	private static final float FLIGHT_RADIUS = 0.2F;
	/** Full brightness: the visuals glow, whatever the light where they are. */
	private static final int LIGHT = 0xF000F0;

	private static final List<Flight> flights = new ArrayList<>();
	private static final List<ResourceTrail> trails = new ArrayList<>();
	private static long nextId;
	private static long now;

	private ResourceVisuals() {
	}

	record Flight(NetworkPackets.Visual packet, double started, ResourceArrival arrival) {
		double progress(double time) {
			return Math.clamp((time - started) / TransferVisuals.duration(packet.path()), 0.0, 1.0);
		}

		Vec3 position(double time) {
			double progress = progress(time);
			Vec3 point = TransferVisuals.position(packet, progress);
			return arrival == null ? point : arrival.position(point, progress);
		}
	}

	/** The handler of a Visual packet: the flight starts now, with its first trail at the start. */
	static void receive(NetworkPackets.Visual packet) {
		Flight flight = new Flight(packet, now, ResourceArrival.create(packet, nextId++, ARRIVAL_VARIANCE));
		flights.add(flight);
		trails.add(new ResourceTrail(packet, flight.position(now), Vec3.ZERO, now, TRAIL_TICKS, TRAIL_RADIUS));
	}

	/** One client tick: each flight moves on and sheds a trail where it now is; landed flights and faded trails go. */
	public static void tick() {
		now++;
		for (Flight flight : flights) {
			Vec3 here = flight.position(now);
			Vec3 motion = here.subtract(flight.position(now - 1));
			trails.add(new ResourceTrail(flight.packet(), here, motion.scale(TRAIL_DRIFT), now, TRAIL_TICKS, TRAIL_RADIUS));
		}
		flights.removeIf(flight -> flight.progress(now) >= 1.0);
		trails.removeIf(trail -> trail.expired(now));
	}

	static List<Flight> flights() {
		return List.copyOf(flights);
	}

	static List<ResourceTrail> trails() {
		return List.copyOf(trails);
	}

	/**
	 * Draws the visuals for one frame, partway into the next tick: each flight as its item, fading
	 * as it enters its storage, and each trail as a smaller copy of it that fades over its lifetime.
	 */
	public static void render(WorldRenderContext context) {
		double time = now + (double) context.tickCounter().getGameTimeDeltaPartialTick(false);
		Vec3 camera = context.camera().getPosition();
		for (Flight flight : flights) {
			Vec3 at = flight.position(time);
			draw(context, flight.packet().item(), at.subtract(camera), FLIGHT_RADIUS,
					flight.arrival() == null ? 1.0F : flight.arrival().opacity(at));
		}
		for (ResourceTrail trail : trails) {
			draw(context, trail.packet().item(), trail.position(time).subtract(camera), trail.radius(), trail.opacity(time));
		}
	}

	/** Draws the item's model as a cube of the given radius around the point, at the given opacity. */
	private static void draw(WorldRenderContext context, ItemKey item, Vec3 at, float radius, float opacity) {
		BakedModel model = Minecraft.getInstance().getItemRenderer().getModel(item.sample(), context.world(), null, 0);
		PoseStack poses = context.matrixStack();
		poses.pushPose();
		poses.translate((float) at.x, (float) at.y, (float) at.z);
		poses.scale(radius * 2, radius * 2, radius * 2);
		poses.translate(-0.5F, -0.5F, -0.5F);
		VertexConsumer buffer = context.consumers().getBuffer(Sheets.translucentItemSheet());
		List<Direction> sides = new ArrayList<>(Arrays.asList(Direction.values()));
		sides.add(null);
		for (Direction side : sides) {
			for (BakedQuad quad : model.getQuads(null, side, RandomSource.create(42L))) {
				buffer.putBulkData(poses.last(), quad, 1.0F, 1.0F, 1.0F, opacity, LIGHT, OverlayTexture.NO_OVERLAY);
			}
		}
		poses.popPose();
	}

	/** Where each flight is now. */
	public static List<Vec3> flightPositions() {
		return flights.stream().map(flight -> flight.position(now)).toList();
	}

	/** Where each trail is now. */
	public static List<Vec3> trailPositions() {
		return trails.stream().map(trail -> trail.position(now)).toList();
	}
}
