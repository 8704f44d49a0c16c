package com.talsatia.astralrepository.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** An astral-trimmed item's model: the item as it is, its trim layer drawn with the astral plane. */
public final class AstralTrimItemModel implements BakedModel {
    private final BakedModel model;

    private AstralTrimItemModel(BakedModel model) {
        this.model = model;
    }

    public static AstralTrimItemModel wrap(BakedModel model) {
        return new AstralTrimItemModel(model);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return model.getQuads(state, side, random);
    }

    @Override
    public ItemTransforms getTransforms() {
        return model.getTransforms();
    }

    public void render(ItemRenderer renderer, ItemStack stack, ItemDisplayContext mode, boolean invert, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        // While a shader pack is in use, the item draws as vanilla would, with its ordinary trim texture.
        if (!AstralPlaneRenderType.ready()) {
            renderer.render(stack, mode, invert, poses, buffers, light, overlay, model);
            return;
        }
        final var item = new ArrayList<BakedQuad>();
        final var trim = new ArrayList<BakedQuad>();
        final var sides = new ArrayList<Direction>(List.of(Direction.values()));
        sides.add(null);
        for (final var side : sides) {
            for (final var quad : model.getQuads(null, side, RandomSource.create(42L))) {
                // The trim layer's quads take their sprite from the item trim textures.
                (quad.getSprite().contents().name().getPath().startsWith("trims/items/") ? trim : item).add(quad);
            }
        }
        poses.pushPose();
        model.getTransforms().getTransform(mode).apply(invert, poses);
        poses.translate(-0.5f, -0.5f, -0.5f);
        // One buffer at a time: asking for the second may end the first one's batch.
        renderer.renderQuadList(poses, buffers.getBuffer(Sheets.translucentItemSheet()), item, stack, light, overlay);
        renderer.renderQuadList(poses, buffers.getBuffer(AstralPlaneRenderType.armorTrim(true)), trim, stack, light, overlay);
        poses.popPose();
    }
}
