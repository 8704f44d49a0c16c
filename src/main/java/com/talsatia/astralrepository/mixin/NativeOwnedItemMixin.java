package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.class_1297;
import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
abstract class NativeOwnedItemMixin {
    @Inject(method = "method_31472", at = @At("HEAD"))
    private void astral$nativeConsumedItem(CallbackInfo ignored) {
        // The mixin targets the base entity class, so instanceof limits tracking to item entities.
        // HEAD reports before the method body runs.
        if ((Object) this instanceof class_1542 item) NativeWorldOutputs.discarded(item);
    }
}
