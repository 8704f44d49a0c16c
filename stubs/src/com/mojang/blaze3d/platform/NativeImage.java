/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image held as ARGB pixels, row by row. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG image. */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not a PNG image");
        NativeImage read = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < read.height; y++) {
            for (int x = 0; x < read.width; x++) read.setPixel(x, y, image.getRGB(x, y));
        }
        return read;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return open()[index(x, y)]; }
    public void setPixel(int x, int y, int argb) { open()[index(x, y)] = argb; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Pixel out of image: " + x + "," + y);
        return y * width + x;
    }

    private int[] open() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    @Override public void close() { pixels = null; }
}
