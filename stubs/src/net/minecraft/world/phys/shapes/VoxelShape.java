/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.phys.shapes;

/** A shape is full or empty here; the two are shared instances, so equal shapes are the same object. */
public final class VoxelShape {
    private final boolean full;

    VoxelShape(boolean full) { this.full = full; }

    public boolean isEmpty() { return !full; }
}
