/*
 * Draws an astral mineral block entity by rendering the block model of its current block state
 * into the cutout buffer. It uses the game's block model renderer with the light and overlay it is
 * handed. The block render dispatcher is taken from the provider context once, at construction,
 * and reused every frame.
 */
package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.content.AstralMineralBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Draws the astral mineral and cluster blocks, whose render shape leaves them to their block entity. */
public final class AstralMineralRenderer implements BlockEntityRenderer<AstralMineralBlockEntity> {
    private final BlockRenderDispatcher blocks;

    public AstralMineralRenderer(BlockEntityRendererProvider.Context context) {
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(AstralMineralBlockEntity mineral, float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        final var state = mineral.getBlockState();
        // The model is looked up from the state on every frame, so a change of state shows at
        // once. The three 1f multipliers leave the model's colours untinted.
        blocks.getModelRenderer().renderModel(poses.last(), buffers.getBuffer(RenderTypes.cutout()), state, blocks.getBlockModel(state),
                1f, 1f, 1f, light, overlay);
    }
}
