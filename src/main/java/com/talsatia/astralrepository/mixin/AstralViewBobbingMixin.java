/*
 * Marks when the game renderer draws the level, draws the held item and applies view bobbing, so
 * AstralViewBobbing can tell these phases apart. Each pair of hooks runs at the head and at the
 * returns of one method. The bobbing pair hands over the current model-view matrix and the top
 * pose matrix both before and after the bob, so the change bobView makes can be observed between
 * the two calls.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.AstralViewBobbing;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class AstralViewBobbingMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void astral$beginWorld(float tick, long deadline, PoseStack stack, CallbackInfo ci) {
        AstralViewBobbing.beginWorld();
    }

    /**
     * Runs at each return of renderLevel, closing the phase opened at its head.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void astral$endWorld(float tick, long deadline, PoseStack stack, CallbackInfo ci) {
        AstralViewBobbing.endWorld();
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void astral$beginHand(PoseStack pose, Camera camera, float tick, CallbackInfo ci) {
        AstralViewBobbing.beginHand();
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void astral$endHand(PoseStack pose, Camera camera, float tick, CallbackInfo ci) {
        AstralViewBobbing.endHand();
    }

    @Inject(method = "bobView", at = @At("HEAD"))
    private void astral$beforeBob(PoseStack pose, float tick, CallbackInfo ci) {
        // The matrices are read before bobView changes anything, giving the baseline for the
        // values passed after the bob.
        AstralViewBobbing.beforeBob(RenderSystem.getModelViewMatrix(), pose.last().pose());
    }

    @Inject(method = "bobView", at = @At("RETURN"))
    private void astral$afterBob(PoseStack pose, float tick, CallbackInfo ci) {
        // The same two matrices after bobView has applied its transform to the pose.
        AstralViewBobbing.afterBob(RenderSystem.getModelViewMatrix(), pose.last().pose());
    }
}
