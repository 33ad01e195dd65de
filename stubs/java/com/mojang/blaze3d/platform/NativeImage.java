// Stand-in for Mojang NativeImage: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored and pixels always start at zero, whereas Minecraft's class leaves the
     * memory uncleared unless it is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /**
     * Decodes with ImageIO instead of Minecraft's STB reader, so accepted formats and error
     * messages can differ.
     */
    public static NativeImage read(InputStream stream) throws IOException {
        final BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Could not load image: not a supported image");
        final NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixelRGBA(x, y, swap(decoded.getRGB(x, y)));
        }
        return image;
    }

    /** ARGB and ABGR differ only by the red and blue bytes, so one swap converts either way. */
    private static int swap(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels.length == 0) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    public void writeToFile(Path path) throws IOException {
        final BufferedImage encoded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) encoded.setRGB(x, y, swap(getPixelRGBA(x, y)));
        }
        try (var out = Files.newOutputStream(path)) {
            if (!ImageIO.write(encoded, "png", out)) throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
