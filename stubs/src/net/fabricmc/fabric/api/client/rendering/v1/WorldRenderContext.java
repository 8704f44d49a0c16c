/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;

/** What a world render event draws with: poses relative to the camera, the frame's buffers, its time and the level. */
public interface WorldRenderContext {
    PoseStack matrixStack();

    MultiBufferSource consumers();

    Camera camera();

    DeltaTracker tickCounter();

    ClientLevel world();
}
