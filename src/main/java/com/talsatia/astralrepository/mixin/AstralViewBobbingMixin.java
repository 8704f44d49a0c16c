package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralViewBobbing;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class AstralViewBobbingMixin {
    /**
     * World and hand passes are each bracketed by a HEAD begin and a RETURN end, so every begin
     * call has an end call on a normal return.
     */
    @Inject(method = "method_3188", at = @At("HEAD"))
    private void astral$beginWorld(float tick, long deadline, class_4587 stack, CallbackInfo ci) {
        AstralViewBobbing.beginWorld();
    }

    @Inject(method = "method_3188", at = @At("RETURN"))
    private void astral$endWorld(float tick, long deadline, class_4587 stack, CallbackInfo ci) {
        AstralViewBobbing.endWorld();
    }

    @Inject(method = "method_3172", at = @At("HEAD"))
    private void astral$beginHand(class_4587 pose, class_4184 camera, float tick, CallbackInfo ci) {
        AstralViewBobbing.beginHand();
    }

    @Inject(method = "method_3172", at = @At("RETURN"))
    private void astral$endHand(class_4587 pose, class_4184 camera, float tick, CallbackInfo ci) {
        AstralViewBobbing.endHand();
    }

    @Inject(method = "method_3186", at = @At("HEAD"))
    private void astral$beforeBob(class_4587 pose, float tick, CallbackInfo ci) {
        // Both bob hooks pass the same two matrices, so AstralViewBobbing sees them just before
        // and just after the bob transform.
        AstralViewBobbing.beforeBob(RenderSystem.getModelViewMatrix(), pose.method_23760().method_23761());
    }

    @Inject(method = "method_3186", at = @At("RETURN"))
    private void astral$afterBob(class_4587 pose, float tick, CallbackInfo ci) {
        AstralViewBobbing.afterBob(RenderSystem.getModelViewMatrix(), pose.method_23760().method_23761());
    }
}
