/*
 * Replaces the armor trim drawing on humanoid armor when a trim counts as astral and the astral
 * render type reports ready; every other trim falls through to the game's own drawing. The hook
 * runs before the layer's trim method, looks up the trim sprite in the layer's own trim atlas, and
 * draws the model once through the astral render type.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralPlaneRenderType;
import com.talsatia.astralrepository.content.AstralTrims;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.client.renderer.rendertype.RenderType;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public abstract class AstralArmorTrimMixin {
    /**
     * The layer's own trim atlas, shadowed so the sprite lookup uses the same atlas the game would
     * use for this trim.
     */
    @Shadow @Final private TextureAtlas armorTrimAtlas;

    @Inject(method = "renderTrim(Lnet/minecraft/world/item/ArmorMaterial;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/item/armortrim/ArmorTrim;Lnet/minecraft/client/model/HumanoidModel;Z)V", at = @At("HEAD"), cancellable = true)
    private void astral$renderTrim(ArmorMaterial armor, PoseStack poses, MultiBufferSource buffers, int light, ArmorTrim trim,
                                   HumanoidModel<?> model, boolean leggings, CallbackInfo ci) {
        // Both checks must pass, or the method returns without cancelling and the game draws the
        // trim as usual.
        if (!AstralTrims.isAstral(trim) || !AstralPlaneRenderType.ready()) return;
        // Leggings take the inner trim texture and all other pieces take the outer one, for the
        // same armor material.
        TextureAtlasSprite sprite = armorTrimAtlas.getSprite(leggings ? trim.innerTexture(armor) : trim.outerTexture(armor));
        RenderType renderType = AstralPlaneRenderType.armorTrim(false);
        // Wrapping the buffer with the sprite maps the model's UVs into the sprite's area of the
        // atlas; the four 1f colour values leave the texture untinted.
        model.renderToBuffer(poses, sprite.wrap(buffers.getBuffer(renderType)), light, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
        // Cancelling stops the game's own trim pass, so the trim is not drawn a second time over
        // the astral one.
        ci.cancel();
    }
}
