/*
 * Forces ItemEntity.isMergable to answer false, before the vanilla check runs, for any item entity
 * that NativeWorldOutputs.exclusivelyOwned accepts; every other entity falls through unchanged.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
abstract class NativeItemMergeMixin {
    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void astral$preserveNativeOwnership(CallbackInfoReturnable<Boolean> result) {
        if (NativeWorldOutputs.exclusivelyOwned((ItemEntity) (Object) this)) {
            // Setting a return value on a cancellable HEAD callback skips the original method
            // body, so this entity is never combined with a neighbouring item stack.
            result.setReturnValue(false);
        }
    }
}
