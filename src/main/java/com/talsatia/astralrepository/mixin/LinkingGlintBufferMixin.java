/*
 * Hooks the client's batched buffer source so RuneLinkGlint can supply its own vertex consumers
 * and flush them when batches end. getBuffer asks RuneLinkGlint first and returns its consumer in
 * place of the vanilla one when it offers one. Ending all batches, or the batch of a single render
 * type, also flushes RuneLinkGlint's buffers for this source.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.client.RuneLinkGlint;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class LinkingGlintBufferMixin {
    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true)
    private void astral$linkingBuffer(
            RenderType renderType,
            CallbackInfoReturnable<VertexConsumer> callback) {
        VertexConsumer buffer = RuneLinkGlint.buffer(
                (MultiBufferSource.BufferSource) (Object) this,
                renderType);
        if (buffer != null) {
            // Setting the return value cancels the vanilla lookup; on null the normal buffer is
            // returned.
            callback.setReturnValue(buffer);
        }
    }

    /**
     * At TAIL, this runs after vanilla has ended its own batches.
     */
    @Inject(method = "endBatch()V", at = @At("TAIL"))
    private void astral$flushLinkingBuffers(CallbackInfo callback) {
        RuneLinkGlint.flush((MultiBufferSource.BufferSource) (Object) this);
    }

    @Inject(method = "endBatch(Lnet/minecraft/client/renderer/rendertype/RenderType;)V", at = @At("HEAD"), cancellable = true)
    private void astral$flushLinkingBuffer(RenderType renderType, CallbackInfo callback) {
        // When RuneLinkGlint flushed this render type, vanilla's endBatch for it is skipped;
        // otherwise vanilla ends it as usual.
        if (RuneLinkGlint.flush((MultiBufferSource.BufferSource) (Object) this, renderType)) {
            callback.cancel();
        }
    }
}
