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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds an item's baked model and draws it. */
public class ItemRenderer {
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final Map<Item, BakedModel> models = new HashMap<>();

    /** The host's part: the model baked for an item. */
    public void setItemModel(Item item, BakedModel model) { models.put(item, model); }

    /**
     * The model a stack is drawn with, in a level and held by an entity (either may be null): the one
     * the host set for its item, else its generated model, one quad of its item texture (item/ and the
     * item's path) from the blocks atlas.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel set = models.get(stack.getItem());
        if (set != null) return set;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        BakedQuad quad = new BakedQuad(atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));
        return (state, side, random) -> side == null ? List.of(quad) : List.of();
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
