/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Puts every quad of the model, on each side and unculled, into the consumer. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay) {
        for (Direction side : Direction.values()) {
            model.getQuads(state, side, RandomSource.create(42L)).forEach(quad -> consumer.putBulkData(pose, quad, red, green, blue, 1f, light, overlay));
        }
        model.getQuads(state, null, RandomSource.create(42L)).forEach(quad -> consumer.putBulkData(pose, quad, red, green, blue, 1f, light, overlay));
    }
}
