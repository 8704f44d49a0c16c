/*
 * Makes an inbound transfer visual end at a seeded random point inside its destination block.
 * create computes the offset once; position bends each frame's path point toward it over the last
 * leg, and opacity grows from that point toward the block faces.
 */
package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.TransferVisuals;
import com.talsatia.astralrepository.platform.Backport;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Redirects the final leg of an inbound visual to a randomized point inside the destination block. */
record ResourceArrival(BlockPos destination, Vec3 endpoint, Vec3 displacement, double finalLegStart) {
    static ResourceArrival create(NetworkPackets.Visual packet, long id, double variance) {
        // Returns null for slots outside -4..-2, same-block transfers or paths without a final
        // leg.
        if (packet.slot() < -4 || packet.slot() > -2 || packet.from().equals(packet.to())
                || packet.path().size() < 2) return null;
        Random random = new Random(id ^ 0x4b1d0a35df738e29L);
        var height = random.nextDouble() * 2 - 1;
        var angle = random.nextDouble() * Math.PI * 2;
        // The cube root and the unit direction from height and angle spread points evenly through
        // a ball, and the 0.45 cap keeps the endpoint at least 0.05 inside every face.
        double radius = Math.cbrt(random.nextDouble()) * Backport.clamp(variance, 0, 0.45);
        var radial = Math.sqrt(1 - height * height);
        var local = new Vec3(radial * Math.cos(angle), height, radial * Math.sin(angle)).scale(radius);
        var end = packet.to().getCenter().add(local);
        var path = packet.path();
        double finalLeg = TransferVisuals.legTicks(path.get(path.size() - 2), path.get(path.size() - 1));
        double visualDuration = TransferVisuals.duration(path);
        // finalLegStart is the progress where the last leg begins: a 10-tick leg in a 40-tick
        // visual gives 0.75.
        return new ResourceArrival(packet.to(), end,
                end.subtract(TransferVisuals.position(packet, 1.0)),
                1 - finalLeg / visualDuration);
    }

    /** Blends the spline point toward the randomized endpoint with a smoothstep over the final leg. */
    Vec3 position(Vec3 visualPosition, double visualProgress) {
        // With 0.75, progress 0.875 gives linear 0.5 and eased 0.5, and progress 1 adds the full
        // displacement.
        double linear = Backport.clamp((visualProgress - finalLegStart) / (1 - finalLegStart), 0, 1);
        double eased = linear * linear * (3 - 2 * linear);
        return visualPosition.add(displacement.scale(eased));
    }

    /** Fades only when the item is actually entering its target container. */
    float opacity(Vec3 position) {
        double x = relativeDistance(position.x, endpoint.x, destination.getX());
        double y = relativeDistance(position.y, endpoint.y, destination.getY());
        double z = relativeDistance(position.z, endpoint.z, destination.getZ());
        // The largest axis fraction decides: 0 at the endpoint, 1 at any face.
        double progress = Backport.clamp(Math.max(x, Math.max(y, z)), 0, 1);
        return (float) (progress * progress * (3 - 2 * progress));
    }

    /**
     * Block 64, endpoint 64.5, value 64.75 gives 0.25 / 0.5 = 0.5.
     */
    private static double relativeDistance(double value, double start, int block) {
        return value >= start
                ? (value - start) / (block + 1 - start)
                : (start - value) / (start - block);
    }
}
