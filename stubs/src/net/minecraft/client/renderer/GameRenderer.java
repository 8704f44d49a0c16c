/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * Renders each frame: the world pass, with the hand pass inside it, each bobbed by bobView. Drawing goes
 * nowhere: the host hands in what the passes draw, and is told each time which part draws with which
 * pose: "world" after the world's bob, "hand" after the hand's own bob, and "world after hand" for what
 * the world pass draws once the hand pass is done.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Matrix4f projection;
    private final BiConsumer<String, PoseStack> drawing;
    /** How far the camera's entity has walked this frame, in strides, and how far its view sways; the host moves it. */
    public float walked, bob;

    public GameRenderer(Matrix4f projection, BiConsumer<String, PoseStack> drawing) {
        this.projection = projection;
        this.drawing = drawing;
    }

    public void renderLevel(float tick, long deadline, PoseStack poses) {
        PoseStack view = new PoseStack();
        view.last().pose().set(projection);
        bobView(view, tick);
        drawing.accept("world", view);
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
}
