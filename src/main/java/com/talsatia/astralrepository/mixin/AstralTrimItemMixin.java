/*
 * Marks and then draws item models for stacks that carry an astral trim. After the renderer picks
 * a model, the hook wraps it in an AstralTrimItemModel. When the renderer later draws that model,
 * the second hook sees the wrapper, hands the whole draw to it and cancels the normal path. The
 * wrapper therefore acts both as the marker between the two hooks and as the code that draws the
 * icon.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralTrimItemModel;
import com.talsatia.astralrepository.content.AstralTrims;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public abstract class AstralTrimItemMixin {
    @Inject(method = "getModel", at = @At("RETURN"), cancellable = true)
    private void astral$trimIcon(ItemStack stack, Level world, LivingEntity user, int seed, CallbackInfoReturnable<BakedModel> ci) {
        // With no level there is no registry access, so the trim cannot be read and the model
        // stays as it was. A stack without a trim gives an empty Optional, which is passed on as
        // null.
        if (world != null && AstralTrims.isAstral(ArmorTrim.getTrim(world.registryAccess(), stack).orElse(null))) {
            ci.setReturnValue(AstralTrimItemModel.wrap(ci.getReturnValue()));
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void astral$renderTrim(ItemStack stack, ItemDisplayContext mode, boolean invert, PoseStack poses,
                                   MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        // Any model that is not the wrapper leaves the normal render untouched.
        if (!(model instanceof AstralTrimItemModel trim)) return;
        // The cast goes through Object because the mixin class is not a subtype of ItemRenderer at
        // compile time, although at runtime this is the renderer.
        trim.render((ItemRenderer) (Object) this, stack, mode, invert, poses, buffers, light, overlay);
        ci.cancel();
    }
}
