/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders each frame: the world pass, then the hand pass, each bobbed by bobView when view bobbing is on. */
public class GameRenderer {
    /** A quad drawn in a frame: its render type, the pose it was drawn with (relative to the camera) and its alpha. */
    public record Drawn(RenderType type, BakedQuad quad, Matrix4f pose, float alpha) {}

    /**
     * One frame of the world from the camera, partialTick into the next tick. The stand-in draws no
     * level; the world render events draw into buffers that keep each quad, which are returned.
     */
    public List<Drawn> renderLevel(Vec3 camera, float partialTick) {
        List<Drawn> drawn = new ArrayList<>();
        MultiBufferSource buffers = type -> (pose, quad, red, green, blue, alpha, light, overlay) ->
                drawn.add(new Drawn(type, quad, new Matrix4f(pose.pose()), alpha));
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(
                new Context(new PoseStack(), buffers, new Camera(camera), runsNormally -> partialTick, Minecraft.getInstance().level));
        return drawn;
    }

    private record Context(PoseStack matrixStack, MultiBufferSource consumers, Camera camera, DeltaTracker tickCounter, ClientLevel world)
            implements WorldRenderContext {}
}
