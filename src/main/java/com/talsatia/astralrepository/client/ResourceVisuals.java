package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.TransferVisuals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The transfer visuals in flight on the client. Each Visual packet flies along its path, shedding a
 * trail each tick; one going into a storage lands at a random point inside it. Drawing them is the
 * renderer's part.
 */
public final class ResourceVisuals {
	/** How far from a storage's centre an arriving resource may land. */
	private static final double ARRIVAL_VARIANCE = 0.3;
	private static final int TRAIL_TICKS = 10;
	private static final float TRAIL_RADIUS = 0.08F;
	/** The share of a flight's motion per tick that its trail keeps drifting with. */
	private static final double TRAIL_DRIFT = 0.1;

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

	/** Where each flight is now. */
	public static List<Vec3> flightPositions() {
		return flights.stream().map(flight -> flight.position(now)).toList();
	}

	/** Where each trail is now. */
	public static List<Vec3> trailPositions() {
		return trails.stream().map(trail -> trail.position(now)).toList();
	}
}
