/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.phys.shapes;

/** A block's shape: full or empty, two shared instances, so equal shapes are the same object. */
public final class VoxelShape {
    VoxelShape() {}
}
