/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** One batch of geometry for one render type; the stand-in draws nothing, so the geometry goes nowhere. */
public class BufferBuilder implements VertexConsumer {
    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay) {}
}
