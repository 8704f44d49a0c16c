/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

/**
 * Renders each frame: the world pass, with the world render events and the hand pass inside it, each
 * bobbed by bobView. No level is drawn: the host hands in what the passes draw, and is told each time
 * which part draws with which pose: "world" after the world's bob, "hand" after the hand's own bob, and
 * "world after hand" for what the world pass draws once the hand pass is done. What the world render
 * events draw goes into buffers that keep each quad.
 */
public class GameRenderer {
    /** A quad drawn in a frame: its render type, the pose it was drawn with (relative to the camera) and its alpha. */
    public record Drawn(RenderType type, BakedQuad quad, Matrix4f pose, float alpha) {}

    private final Camera mainCamera = new Camera();
    private final Matrix4f projection;
    private final BiConsumer<String, PoseStack> drawing;
    private final List<Drawn> drawn = new ArrayList<>();
    /** How far the camera's entity has walked this frame, in strides, and how far its view sways; the host moves it. */
    public float walked, bob;

    public GameRenderer() {
        this(new Matrix4f(), (pass, poses) -> {});
    }

    public GameRenderer(Matrix4f projection, BiConsumer<String, PoseStack> drawing) {
        this.projection = projection;
        this.drawing = drawing;
    }

    public Camera getMainCamera() { return mainCamera; }

    /** What the world render events drew in the last frame. */
    public List<Drawn> drawn() { return List.copyOf(drawn); }

    /** One frame, tick into the next game tick. */
    public void renderLevel(float tick, long deadline, PoseStack poses) {
        PoseStack view = new PoseStack();
        view.last().pose().set(projection);
        bobView(view, tick);
        drawing.accept("world", view);
        drawn.clear();
        MultiBufferSource buffers = type -> (pose, quad, red, green, blue, alpha, light, overlay) ->
                drawn.add(new Drawn(type, quad, new Matrix4f(pose.pose()), alpha));
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(
                new Context(new PoseStack(), buffers, mainCamera, runsNormally -> tick, Minecraft.getInstance().level));
        renderItemInHand(poses, mainCamera, tick);
        drawing.accept("world after hand", view);
    }

    public void renderItemInHand(PoseStack pose, Camera camera, float tick) {
        pose.pushPose();
        bobView(pose, tick);
        drawing.accept("hand", pose);
        pose.popPose();
    }

    /** Sways the pose with the stride: sideways and down, rolled a little. */
    public void bobView(PoseStack pose, float tick) {
        double stride = walked * Math.PI;
        pose.translate((float) Math.sin(stride) * bob * 0.5f, -Math.abs((float) Math.cos(stride) * bob), 0f);
        pose.last().pose().rotateZ((float) Math.toRadians(Math.sin(stride) * bob * 3f));
    }

    private record Context(PoseStack matrixStack, MultiBufferSource consumers, Camera camera, DeltaTracker tickCounter, ClientLevel world)
            implements WorldRenderContext {}
}
