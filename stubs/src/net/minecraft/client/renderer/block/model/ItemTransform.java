/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** How a model is placed in one display context: rotation in degrees, then translation and scale. */
public record ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    /** Applies the transform to the pose; the left hand mirrors it across x. */
    public void apply(boolean leftHand, PoseStack poses) {
        float side = leftHand ? -1 : 1;
        poses.translate(side * translation.x(), translation.y(), translation.z());
        poses.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(side * rotation.y()), (float) Math.toRadians(side * rotation.z())));
        poses.scale(scale.x(), scale.y(), scale.z());
    }
}
