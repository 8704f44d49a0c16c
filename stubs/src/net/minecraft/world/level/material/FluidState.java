/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.material;

/** A fluid as it stands in a block; the stand-in has no flowing fluids, so every fluid but empty is a source. */
public record FluidState(Fluid fluid) {
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty(); }
}
