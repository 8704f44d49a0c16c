package com.talsatia.astralrepository.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class RuneLinkGlint {
    private record Material(Identifier texture, RenderType type) {}

    // Access-ordered so the least recently used tint is evicted first.
    private static final LinkedHashMap<Integer, Material> materials = new LinkedHashMap<>(32, .75f, true);

    /** A glint type's own batch, in its own memory, apart from the buffer source it stands in for. */
    private static final class LinkingBatch extends MultiBufferSource.BufferSource {
        LinkingBatch(ByteBufferBuilder memory) {
            super(memory, new LinkedHashMap<>());
        }

        void free() {
            sharedBuffer.close();
        }
    }

    // The render types type() has made and not yet dropped, and their batches by the buffer source
    // that asked for them. Each tint batches in its own memory, so its geometry waits for the
    // source's end of batch instead of sharing (and flushing) the source's buffer.
    private static final Set<RenderType> linkingTypes = new HashSet<>();
    private static final Map<MultiBufferSource.BufferSource, Map<RenderType, LinkingBatch>> linking = new HashMap<>();

    private RuneLinkGlint() {}

    public static RenderType type(int rgb) {
        // Dropping the alpha byte lets 0xFF336699 and 0x336699 share one cache entry and one
        // texture.
        rgb &= 0xFFFFFF;
        final var cached = materials.get(rgb);
        if (cached != null) return cached.type();

        final var minecraft = Minecraft.getInstance();
        final var source = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
        try (var stream = minecraft.getResourceManager().getResourceOrThrow(source).open();
                var image = NativeImage.read(stream)) {
            // Not in the try-with-resources: the DynamicTexture below takes this image, and only
            // the source image is closed here.
            final var tinted = new NativeImage(image.getWidth(), image.getHeight(), true);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Scale the tint by the pixel's brightest channel, keeping its alpha.
                    final var pixel = image.getPixel(x, y);
                    final var strength = Math.max(pixel & 0xFF, Math.max((pixel >> 8) & 0xFF, (pixel >> 16) & 0xFF));
                    // Integer division rounds down; red 0x33 at strength 128 gives 51*128/255 =
                    // 25.
                    final var red = ((rgb >> 16) & 0xFF) * strength / 255;
                    final var green = ((rgb >> 8) & 0xFF) * strength / 255;
                    final var blue = (rgb & 0xFF) * strength / 255;
                    tinted.setPixel(x, y, (pixel & 0xFF000000) | (red << 16) | (green << 8) | blue);
                }
            }
            // toHexString omits leading zeros (0x0000FF gives "ff"), but each 24-bit value still
            // maps to its own path.
            final var texture = Identifier.fromNamespaceAndPath("astral_repository",
                    "dynamic/linking_glint/" + Integer.toHexString(rgb));
            minecraft.getTextureManager()
                    .register(texture, new DynamicTexture(() -> "Astral linking glint", tinted));
            final var type = RenderType.create("astral_repository:linking_glint/" + Integer.toHexString(rgb),
                    RenderSetup.builder(RenderPipelines.GLINT)
                            .withTexture("Sampler0", texture)
                            .setTextureTransform(TextureTransform.ENTITY_GLINT_TEXTURING)
                            .createRenderSetup());
            materials.put(rgb, new Material(texture, type));
            linkingTypes.add(type);
            // Past 256 tints, the least recently used entry is dropped and its texture released so
            // GPU memory stays bounded. The entry just added is the newest, so it is never the one
            // removed.
            if (materials.size() > 256) {
                final var oldest = materials.entrySet().iterator();
                final var removed = oldest.next().getValue();
                oldest.remove();
                minecraft.getTextureManager().release(removed.texture());
                forget(removed.type());
            }
            return type;
        } catch (final IOException exception) {
            // The fallback is not cached, so the next call tries loading again.
            return RenderTypes.patternedShieldGlint();
        }
    }

    public static void clear() {
        final var textures = Minecraft.getInstance().getTextureManager();
        for (final var material : materials.values()) textures.release(material.texture());
        materials.values().forEach(material -> forget(material.type()));
        materials.clear();
    }

    /**
     * The buffer for a linking glint type, kept apart for this buffer source until it flushes;
     * null for any other render type, which the source hands out as usual, and within a linking
     * batch itself.
     */
    public static VertexConsumer buffer(MultiBufferSource.BufferSource source, RenderType renderType) {
        if (source instanceof LinkingBatch || !linkingTypes.contains(renderType)) return null;
        return linking.computeIfAbsent(source, key -> new HashMap<>())
                .computeIfAbsent(renderType, type -> new LinkingBatch(new ByteBufferBuilder(type.bufferSize())))
                .getBuffer(renderType);
    }

    /** Draws every linking batch of this buffer source. */
    public static void flush(MultiBufferSource.BufferSource source) {
        final var batches = linking.get(source);
        if (batches != null) for (final var batch : batches.values()) batch.endBatch();
    }

    /** Draws this source's batch of a linking type; false if the type has none here. */
    public static boolean flush(MultiBufferSource.BufferSource source, RenderType renderType) {
        final var batches = linking.get(source);
        final var batch = batches == null ? null : batches.get(renderType);
        if (batch == null) return false;
        batch.endBatch();
        return true;
    }

    // A dropped tint's batches are freed with its texture.
    private static void forget(RenderType type) {
        linkingTypes.remove(type);
        for (final var batches : linking.values()) {
            final var batch = batches.remove(type);
            if (batch != null) batch.free();
        }
    }
}
