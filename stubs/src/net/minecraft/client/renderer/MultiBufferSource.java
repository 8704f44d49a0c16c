/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out the buffer that geometry of a render type is drawn into. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder sharedBuffer) { return new BufferSource(sharedBuffer, new LinkedHashMap<>()); }

    /** Keeps one started batch per render type until its end of batch draws it (the stand-in draws nothing). */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        /** The fixed buffers give some render types memory of their own; the stand-in's batches hold no bytes, so it keeps none. */
        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) { this.sharedBuffer = sharedBuffer; }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch() { startedBuilders.clear(); }

        public void endBatch(RenderType renderType) { startedBuilders.remove(renderType); }
    }
}
