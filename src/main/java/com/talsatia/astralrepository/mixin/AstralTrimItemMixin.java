package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralTrimItemModel;
import com.talsatia.astralrepository.content.AstralTrims;

import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_8053;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_918.class)
public abstract class AstralTrimItemMixin {
    @Inject(method = "method_4019", at = @At("RETURN"), cancellable = true)
    private void astral$trimIcon(class_1799 stack, class_1937 world, class_1309 user, int seed, CallbackInfoReturnable<class_1087> ci) {
        // Checking the trim needs the world's registry access, so with no world the vanilla model
        // is returned unchanged.
        if (world != null && AstralTrims.isAstral((class_8053) class_8053.method_48428(world.method_30349(), stack).orElse(null))) {
            // The resolved model is wrapped rather than replaced, so astral$renderTrim can spot it
            // by type.
            ci.setReturnValue(AstralTrimItemModel.wrap((class_1087) ci.getReturnValue()));
        }
    }

    @Inject(method = "method_23179", at = @At("HEAD"), cancellable = true)
    private void astral$renderTrim(class_1799 stack, class_811 mode, boolean invert, class_4587 poses,
                                   class_4597 buffers, int light, int overlay, class_1087 model, CallbackInfo ci) {
        // Only models wrapped by astral$trimIcon are handled here; any other model renders
        // normally.
        if (!(model instanceof AstralTrimItemModel trim)) return;
        trim.render((class_918) (Object) this, stack, mode, invert, poses, buffers, light, overlay);
        // Cancel after the custom render so vanilla does not draw the item again.
        ci.cancel();
    }
}
