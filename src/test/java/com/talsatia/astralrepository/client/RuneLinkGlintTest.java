/*
 * Checks the tinted linking glint: each tint gets a cached render type whose dynamic texture is
 * the glint image recoloured, and the buffers for those types are kept apart in an immediate
 * buffer source until they are flushed. A two-pixel PNG is built once before all tests and served
 * as the glint texture, so the recoloured result can be checked pixel by pixel. The second test
 * then fills the tint cache to push one entry out, and checks that its texture and its linking
 * buffer are gone.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuneLinkGlintTest {
    private static final Identifier GLINT = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    /**
     * Kept so the first test can put a readable glint back after serving broken bytes under the
     * same name.
     */
    private static byte[] png;

    @BeforeAll
    static void glintTexture() throws IOException {
        // A grey pixel (brightest channel 0x80) and a half-transparent white one.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 2, 1, new int[]{0xFF808080, 0x80FFFFFF}, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        // Registers the bytes under the vanilla glint name, so every tint texture created
        // afterwards is built from these two pixels.
        Minecraft.getInstance().addAsset(GLINT, png);
    }

    @Test
    void tintsAreCachedWithoutAlphaAndScaledByEachPixelsBrightness() {
        var blue = RuneLinkGlint.type(0x336699);
        // The alpha byte of a tint is ignored: 0xFF336699 and 0x336699 give the very same cached
        // type.
        assertSame(blue, RuneLinkGlint.type(0xFF336699));
        assertNotSame(blue, RuneLinkGlint.type(0xCC3300));
        // Fetching the texture only after the type exists shows that making the type registered
        // the texture.
        var pixels = texture(0x336699).getPixels();
        // The grey pixel's brightest channel is 0x80, about half of 0xFF, so each tint channel is
        // roughly halved and rounded down: 0x33 to 0x19, 0x66 to 0x33 and 0x99 to 0x4C, while the
        // pixel's full alpha is kept.
        assertEquals(0xFF19334C, pixels.getPixel(0, 0));
        // The white pixel's brightest channel is 0xFF, so the tint comes through unchanged, and
        // the pixel's own alpha of 0x80 stays.
        assertEquals(0x80336699, pixels.getPixel(1, 0));
        // An unreadable glint texture gives the shield glint, not cached: the next call loads again.
        Minecraft.getInstance().addAsset(GLINT, new byte[]{1, 2, 3});
        // A tint not seen before makes sure this call has to load the texture rather than hit the
        // cache.
        assertSame(RenderTypes.patternedShieldGlint(), RuneLinkGlint.type(0x0000FF));
        Minecraft.getInstance().addAsset(GLINT, png);
        assertNotSame(RenderTypes.patternedShieldGlint(), RuneLinkGlint.type(0x0000FF));
    }

    @Test
    void linkingBuffersAreKeptApartUntilFlushedAndDroppedWithTheirTint() {
        // A fresh immediate source, so no batch from another test is already open.
        var source = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        var glint = RuneLinkGlint.type(0x123456);
        var buffer = source.getBuffer(glint);
        // For a linking type, buffer returns the batch the source already holds rather than a new
        // one.
        assertSame(RuneLinkGlint.buffer(source, glint), buffer);
        assertSame(buffer, source.getBuffer(glint));
        var cutout = source.getBuffer(RenderTypes.cutout());
        // For a type that is not a linking glint the lookup gives null, even though a cutout batch
        // is open.
        assertNull(RuneLinkGlint.buffer(source, RenderTypes.cutout()));
        // Ending another type's batch leaves the linking batch; ending the glint's flushes it.
        source.endBatch(RenderTypes.cutout());
        assertNotSame(cutout, source.getBuffer(RenderTypes.cutout()));
        assertSame(buffer, source.getBuffer(glint));
        source.endBatch(glint);
        var next = source.getBuffer(glint);
        // Once the batch is flushed, asking again starts a new batch, and buffer then follows that
        // new one.
        assertNotSame(buffer, next);
        assertSame(RuneLinkGlint.buffer(source, glint), next);
        source.endBatch();
        // endBatch with no argument flushes the linking batch as well.
        assertNotSame(next, source.getBuffer(glint));
        // 256 newer tints push it out: its texture is released and it no longer gets a linking buffer.
        for (int tint = 1; tint <= 256; tint++) RuneLinkGlint.type(0x800000 + tint);
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("astral_repository", "dynamic/linking_glint/123456")));
        assertNull(RuneLinkGlint.buffer(source, glint));
        // flush reports false when there is no linking batch to end for the type.
        assertFalse(RuneLinkGlint.flush(source, glint));
    }

    /**
     * Looks up a tint's texture by the name the glint builds with Integer.toHexString, which is
     * lower-case and has no leading zeros.
     */
    private static DynamicTexture texture(int rgb) {
        return (DynamicTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("astral_repository", "dynamic/linking_glint/" + Integer.toHexString(rgb)));
    }
}
