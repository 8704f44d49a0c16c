package com.talsatia.astralrepository.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Timing and shape of a transfer visual: it flies along its path of block centres, leg by leg. */
public final class TransferVisuals {
    /** Flight speed: two ticks per block, so a 5-block leg takes 10 ticks. */
    private static final double TICKS_PER_BLOCK = 2.0;

    private TransferVisuals() {
    }

    /** Ticks one leg takes, at least one. */
    public static int legTicks(BlockPos from, BlockPos to) {
        return Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(to)) * TICKS_PER_BLOCK));
    }

    /** Ticks the whole path takes, the sum of its legs; at least one. */
    public static int duration(List<BlockPos> path) {
        int ticks = 0;
        for (int i = 0; i + 1 < path.size(); i++) ticks += legTicks(path.get(i), path.get(i + 1));
        return Math.max(1, ticks);
    }

    /**
     * The point at the given progress (0 at the first block's centre, 1 at the last's): the leg in
     * flight is found by its ticks, and a Catmull-Rom spline through the neighbouring centres rounds
     * the corners.
     */
    public static Vec3 position(NetworkPackets.Visual packet, double progress) {
        List<BlockPos> path = packet.path();
        if (path.size() < 2) return (path.isEmpty() ? packet.to() : path.get(0)).getCenter();
        double elapsed = Math.clamp(progress, 0.0, 1.0) * duration(path);
        int leg = 0;
        for (; leg + 2 < path.size(); leg++) {
            int ticks = legTicks(path.get(leg), path.get(leg + 1));
            if (elapsed <= ticks) break;
            elapsed -= ticks;
        }
        double t = Math.min(1.0, elapsed / legTicks(path.get(leg), path.get(leg + 1)));
        Vec3 p0 = path.get(Math.max(0, leg - 1)).getCenter();
        Vec3 p1 = path.get(leg).getCenter();
        Vec3 p2 = path.get(leg + 1).getCenter();
        Vec3 p3 = path.get(Math.min(path.size() - 1, leg + 2)).getCenter();
        return p1.scale(2)
                .add(p2.subtract(p0).scale(t))
                .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t * t))
                .add(p1.scale(3).subtract(p0).subtract(p2.scale(3)).add(p3).scale(t * t * t))
                .scale(0.5);
    }
}
