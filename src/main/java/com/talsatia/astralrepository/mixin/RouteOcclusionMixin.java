package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.network.NetworkManager;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2818.class)
public abstract class RouteOcclusionMixin {
    @Inject(method = "method_12010", at = @At("RETURN"))
    private void astral$visibility(class_2338 pos, class_2680 state, boolean doubleBlocks, CallbackInfoReturnable<class_2680> ci) {
        class_2680 old = ci.getReturnValue();
        // The return value is the previous state. Null, or the very same instance, means nothing
        // changed.
        if (old == null || old == state) return;
        // Only server levels whose server passes method_18854 are tracked.
        if (!(((class_2818) (Object) this).method_12200() instanceof class_3218 level)
                || !level.method_8503().method_18854()) return;
        // A block change is reported even when the visibility checks below return early.
        if (old.method_26204() != state.method_26204()) NetworkManager.blockIdentityChanged(level, pos);
        if (!old.method_26225() && !state.method_26225()) return;
        // The same non-method_9543 block with equal method_26201 shapes before and after cannot
        // change visibility.
        if (old.method_26204() == state.method_26204() && !state.method_26204().method_9543()
                && old.method_26225() && state.method_26225()
                && old.method_26201(level, pos) == state.method_26201(level, pos)) return;
        NetworkManager.visibilityChanged(level, pos);
    }
}
