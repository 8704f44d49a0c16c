/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class Sheets {
    private static final RenderType TRANSLUCENT_ITEM_SHEET = RenderType.create("item_entity_translucent_cull",
            RenderSetup.builder(RenderPipelines.ITEM_ENTITY_TRANSLUCENT_CULL).withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS).createRenderSetup());

    private static final RenderType ARMOR_TRIMS_SHEET = RenderType.create("armor_trims",
            RenderSetup.builder(RenderPipelines.ARMOR_CUTOUT_NO_CULL).withTexture("Sampler0", Identifier.withDefaultNamespace("textures/atlas/armor_trims.png")).createRenderSetup());

    public static RenderType translucentItemSheet() { return TRANSLUCENT_ITEM_SHEET; }

    /** What armour trims draw with: their sprites in the armour trim atlas. */
    public static RenderType armorTrimsSheet() { return ARMOR_TRIMS_SHEET; }

    private Sheets() {}
}
