/*
 * A trail that moves from its origin at a fixed velocity with a slight downward pull and fades
 * linearly over its lifetime.
 */
package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.network.NetworkPackets;

import net.minecraft.world.phys.Vec3;

record ResourceTrail(
		NetworkPackets.Visual packet,
		Vec3 origin,
		Vec3 velocity,
		double started,
		int lifetime,
		float radius,
		float initialOpacity
) {
	ResourceTrail(NetworkPackets.Visual packet, Vec3 origin, Vec3 velocity,
			double started, int lifetime, float radius) {
		this(packet, origin, velocity, started, lifetime, radius, 1.0F);
	}

	Vec3 position(double now) {
		// Age is clamped to 0..lifetime, so the trail stops at its endpoint; at age 10 the drop is
		// 0.002 * 100 = 0.2.
		double age = Math.clamp(now - started, 0.0, lifetime);
		return origin.add(velocity.scale(age)).add(0.0, -0.002 * age * age, 0.0);
	}

	float opacity(double now) {
		return Math.clamp(initialOpacity, 0.0F, 1.0F)
				* (float) Math.clamp(1.0 - (now - started) / lifetime, 0.0, 1.0);
	}

	boolean expired(long now) {
		return now - started >= lifetime;
	}
}
