/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Takes the geometry drawn into one render type's buffer. */
public interface VertexConsumer {
    void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay);
}
