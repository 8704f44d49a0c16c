package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralPlaneRenderType;
import com.talsatia.astralrepository.content.AstralTrims;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1741;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_8053;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the trim drawing for astral trims only; every other trim keeps the vanilla path.
 */
@Mixin(class_970.class)
public abstract class AstralArmorTrimMixin {
    @Shadow @Final private class_1059 field_42074;

    @Inject(method = "method_48482(Lnet/minecraft/class_1741;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_8053;Lnet/minecraft/class_572;Z)V", at = @At("HEAD"), cancellable = true)
    private void astral$renderTrim(class_1741 armor, class_4587 poses, class_4597 buffers, int light, class_8053 trim,
                                   class_572<?> model, boolean leggings, CallbackInfo ci) {
        // With a non-astral trim, or before the astral render type is ready, return without
        // cancelling so the vanilla trim still draws.
        if (!AstralTrims.isAstral(trim) || !AstralPlaneRenderType.ready()) return;
        // Leggings take a separate trim texture from the other armor pieces, so the sprite lookup
        // follows the leggings flag.
        class_1058 sprite = field_42074.method_4608(leggings ? trim.method_48434(armor) : trim.method_48436(armor));
        class_1921 material = AstralPlaneRenderType.armorTrim(false);
        // The four 1f colour values draw the sprite untinted.
        model.method_2828(poses, sprite.method_24108(buffers.getBuffer(material)), light, class_4608.field_21444, 1f, 1f, 1f, 1f);
        // Cancel only after drawing, so the trim is never drawn twice.
        ci.cancel();
    }
}
