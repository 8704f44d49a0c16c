/*
 * Passes each item entity that ServerLevel.addFreshEntity really added to
 * NativeWorldOutputs.spawned, hooking the method's return so the outcome of the add is already
 * known.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
abstract class NativeMachineDropMixin {
    @Inject(method = "addFreshEntity", at = @At("RETURN"))
    private void astral$recordNativeDrop(Entity entity, CallbackInfoReturnable<Boolean> result) {
        // Boolean.TRUE.equals tolerates a null return value and skips any entity the level refused
        // to add, so only entities actually placed in the world are recorded.
        if (Boolean.TRUE.equals(result.getReturnValue())
                && entity instanceof ItemEntity item) NativeWorldOutputs.spawned(item);
    }
}
