/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * Sends three separate var-longs, unlike Minecraft, which packs the position into one long.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.FriendlyByteBuf, BlockPos> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, pos) -> {
                buffer.writeVarLong(pos.x);
                buffer.writeVarLong(pos.y);
                buffer.writeVarLong(pos.z);
            }, buffer -> new BlockPos((int) buffer.readVarLong(), (int) buffer.readVarLong(), (int) buffer.readVarLong()));

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction side) { return offset(side.getStepX(), side.getStepY(), side.getStepZ()); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos above(int distance) { return offset(0, distance, 0); }
    public BlockPos below(int distance) { return offset(0, -distance, 0); }
    public BlockPos immutable() { return this; }
    public Vec3 getCenter() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }

    public double distSqr(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static BlockPos containing(Vec3 position) { return containing(position.x, position.y, position.z); }

    /** Every position in the box between the two corners, both included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        // Builds every position as its own object up front, unlike Minecraft, which yields one
        // reused mutable position that callers must copy with immutable().
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (int px = Math.min(first.x, second.x); px <= Math.max(first.x, second.x); px++)
            for (int py = Math.min(first.y, second.y); py <= Math.max(first.y, second.y); py++)
                for (int pz = Math.min(first.z, second.z); pz <= Math.max(first.z, second.z); pz++) positions.add(new BlockPos(px, py, pz));
        return positions;
    }

    public static BlockPos containing(double px, double py, double pz) {
        return new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
    }
}
