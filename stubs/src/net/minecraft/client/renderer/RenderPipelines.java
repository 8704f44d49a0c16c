/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GLINT = pipeline("glint");
    public static final RenderPipeline CUTOUT = pipeline("cutout");
    public static final RenderPipeline ARMOR_CUTOUT_NO_CULL = pipeline("armor_cutout_no_cull");
    public static final RenderPipeline ARMOR_DECAL_CUTOUT_NO_CULL = pipeline("armor_decal_cutout_no_cull");
    public static final RenderPipeline ITEM_ENTITY_TRANSLUCENT_CULL = pipeline("item_entity_translucent_cull");

    private static RenderPipeline pipeline(String path) { return new RenderPipeline(Identifier.withDefaultNamespace("pipeline/" + path)); }

    private RenderPipelines() {}
}
