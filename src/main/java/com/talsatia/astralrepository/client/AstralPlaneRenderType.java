package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.AstralRepository;
import com.talsatia.astralrepository.compat.IrisShaderCompatibility;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

/**
 * The astral plane: trims drawn with it show the astral plane texture through the trim's sprite, its
 * texture matrix undoing the view bob so the plane holds still.
 */
public final class AstralPlaneRenderType {
    private static final Identifier ARMOR_TRIMS = Identifier.withDefaultNamespace("textures/atlas/armor_trims.png");
    private static final Identifier ASTRAL_PLANE = Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "textures/misc/astral_plane.png");
    private static final TextureTransform STILL_PLANE = new TextureTransform(AstralRepository.MOD_ID + ":astral_plane", AstralViewBobbing::compensation);
    private static final RenderType ARMOR_TRIM = create("armor_trim", RenderPipelines.ARMOR_CUTOUT_NO_CULL);
    private static final RenderType ARMOR_TRIM_DECAL = create("armor_trim_decal", RenderPipelines.ARMOR_DECAL_CUTOUT_NO_CULL);

    private AstralPlaneRenderType() {}

    /**
     * Whether astral trims can be drawn with the astral plane. Not while a shader pack is in use:
     * then they keep their ordinary astral textures.
     */
    public static boolean ready() {
        return !IrisShaderCompatibility.isShaderPackInUse();
    }

    /** The astral trim render type; the decal one draws over the surface it lies on (an item's base layer). */
    public static RenderType armorTrim(boolean decal) {
        return decal ? ARMOR_TRIM_DECAL : ARMOR_TRIM;
    }

    private static RenderType create(String name, RenderPipeline pipeline) {
        return RenderType.create(AstralRepository.MOD_ID + ":astral_plane/" + name, RenderSetup.builder(pipeline)
                .withTexture("Sampler0", ARMOR_TRIMS)
                .withTexture("Sampler1", ASTRAL_PLANE)
                .setTextureTransform(STILL_PLANE)
                .createRenderSetup());
    }
}
