/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.LivingEntity;

/** A humanoid body model; the stand-in holds no parts, so it draws nothing. */
public class HumanoidModel<T extends LivingEntity> {
    public void renderToBuffer(PoseStack poses, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {}
}
