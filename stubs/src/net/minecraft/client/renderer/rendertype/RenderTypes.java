/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType CUTOUT = RenderType.create("cutout",
            RenderSetup.builder(RenderPipelines.CUTOUT).withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS).createRenderSetup());
    private static final RenderType PATTERNED_SHIELD_GLINT = RenderType.create("patterned_shield_glint",
            RenderSetup.builder(RenderPipelines.GLINT).withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png"))
                    .setTextureTransform(TextureTransform.ENTITY_GLINT_TEXTURING).createRenderSetup());

    public static RenderType cutout() { return CUTOUT; }
    public static RenderType patternedShieldGlint() { return PATTERNED_SHIELD_GLINT; }

    private RenderTypes() {}
}
