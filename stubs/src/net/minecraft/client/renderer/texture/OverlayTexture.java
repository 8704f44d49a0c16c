/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Packed overlay coordinates (u 0, v 10): no hurt flash and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
