/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.armortrim.ArmorTrim;

/** Draws worn armour and its trims, whose sprites come from the armour trim atlas. */
public class HumanoidArmorLayer {
    private final TextureAtlas armorTrimAtlas;

    public HumanoidArmorLayer(TextureAtlas armorTrimAtlas) { this.armorTrimAtlas = armorTrimAtlas; }

    /** Draws the trim of a worn piece over it (the leggings' trim has its own texture), as the armour pass does for a trimmed piece. */
    public void renderTrim(ArmorMaterial armor, PoseStack poses, MultiBufferSource buffers, int light, ArmorTrim trim,
                           HumanoidModel<?> model, boolean leggings) {
        TextureAtlasSprite sprite = armorTrimAtlas.getSprite(leggings ? trim.innerTexture(armor) : trim.outerTexture(armor));
        model.renderToBuffer(poses, sprite.wrap(buffers.getBuffer(Sheets.armorTrimsSheet())), light, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
    }
}
