package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
abstract class NativeMachineDropMixin {
    /**
     * Checked at RETURN, so only item entities the method reported as added (true) are recorded.
     * Rejected spawns and other entity kinds are ignored.
     */
    @Inject(method = "method_8649", at = @At("RETURN"))
    private void astral$recordNativeDrop(class_1297 entity, CallbackInfoReturnable<Boolean> result) {
        if (Boolean.TRUE.equals(result.getReturnValue())
                && entity instanceof class_1542 item) NativeWorldOutputs.spawned(item);
    }
}
