/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds an item's baked model and draws it; the stand-in bakes none, so an item has an empty model until the host sets one. */
public class ItemRenderer {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    private final Map<Item, BakedModel> models = new HashMap<>();

    /** The host's part: the model baked for an item. */
    public void setItemModel(Item item, BakedModel model) { models.put(item, model); }

    /** The model a stack is drawn with, in a level and held by an entity (either may be null). */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return models.getOrDefault(stack.getItem(), EMPTY);
    }

    /** Draws an item's model, placed for the display context, into the translucent item sheet. */
    public void render(ItemStack stack, ItemDisplayContext mode, boolean leftHand, PoseStack poses, MultiBufferSource buffers,
                       int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        poses.pushPose();
        model.getTransforms().getTransform(mode).apply(leftHand, poses);
        poses.translate(-0.5f, -0.5f, -0.5f);
        VertexConsumer consumer = buffers.getBuffer(Sheets.translucentItemSheet());
        for (Direction side : Direction.values()) renderQuadList(poses, consumer, model.getQuads(null, side, RandomSource.create(42L)), stack, light, overlay);
        renderQuadList(poses, consumer, model.getQuads(null, null, RandomSource.create(42L)), stack, light, overlay);
        poses.popPose();
    }

    public void renderQuadList(PoseStack poses, VertexConsumer consumer, List<BakedQuad> quads, ItemStack stack, int light, int overlay) {
        for (BakedQuad quad : quads) consumer.putBulkData(poses.last(), quad, 1f, 1f, 1f, 1f, light, overlay);
    }
}
