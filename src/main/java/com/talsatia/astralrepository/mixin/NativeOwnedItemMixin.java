/*
 * Tells NativeWorldOutputs.discarded about every ItemEntity being discarded, hooking
 * Entity.discard at its head so the call comes before the discard logic runs.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class NativeOwnedItemMixin {
    @Inject(method = "discard", at = @At("HEAD"))
    private void astral$nativeConsumedItem(CallbackInfo ignored) {
        // The mixin targets Entity, so the cast through Object is needed to test the runtime type;
        // other entity kinds pass through untouched.
        if ((Object) this instanceof ItemEntity item) NativeWorldOutputs.discarded(item);
    }
}
