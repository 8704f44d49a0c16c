/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.fluid;

/** Fluid amounts are counted in droplets: 81000 to a bucket, 81 to a millibucket. */
public final class FluidConstants {
    public static final long BUCKET = 81000;

    private FluidConstants() {}
}
