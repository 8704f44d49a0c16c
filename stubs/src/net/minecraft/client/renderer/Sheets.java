/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private static final RenderType TRANSLUCENT_ITEM_SHEET = RenderType.create("item_entity_translucent_cull",
            RenderSetup.builder(RenderPipelines.ITEM_ENTITY_TRANSLUCENT_CULL).withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS).createRenderSetup());

    public static RenderType translucentItemSheet() { return TRANSLUCENT_ITEM_SHEET; }

    private Sheets() {}
}
