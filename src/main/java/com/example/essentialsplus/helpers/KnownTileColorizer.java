/*
 * Computes the RGB colours stored for remembered terrain and objects: tile paint for
 * KnownTileMemory's terrain, and face colours for models. Each falls back to converted HSL when no
 * texture colour is found. Texture averages are cached in the map passed in, which KnownTileMemory
 * creates empty and this class never clears.
 */
package com.example.essentialsplus.helpers;

import java.awt.Color;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.Renderable;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Texture;

// Turns the client's Jagex HSL colours and textures into RGB; a texture counts as the average of its pixels.
final class KnownTileColorizer {
    private final Client client;
    /**
     * Keyed by texture id. Only a found average is stored, so a texture whose pixels are missing
     * is looked up again on each call.
     */
    private final Map<Integer, Integer> textureColors;

    KnownTileColorizer(Client client, Map<Integer, Integer> textureColors) {
        this.client = client;
        this.textureColors = textureColors;
    }

    // The average RGB of the model's visible faces, or -1 without a model.
    int renderableColor(Renderable renderable, Model model) {
        Model source = model != null ? model : renderable instanceof Model ? (Model) renderable : null;
        int[] colors = source == null ? null : source.getFaceColors1();
        if (colors == null) {
            return -1;
        }
        int[] third = source.getFaceColors3();
        short[] textures = source.getFaceTextures();
        // Bounded by both counts, so a colour array shorter than the face count is not overrun.
        int faces = Math.min(source.getFaceCount(), colors.length);
        int[] rgbs = new int[faces];
        int visible = 0;
        for (int face = 0; face < faces; face++) {
            if (third == null || third[face] != -2) {
                rgbs[visible++] = rgb(colors[face], textures == null ? -1 : textures[face]);
            }
        }
        // Example: one red 0xFF0000 and one blue 0x0000FF visible face give 0x7F007F; no visible
        // face gives -1.
        return average(rgbs, visible);
    }

    // The rgb565 colour of one corner of a face; a third colour of -1 (flat) or -2 (hidden) leaves the first for all.
    short modelVertexColor(Model model, int face, int vertex) {
        int[] third = model.getFaceColors3();
        // Shaded faces take colours 1, 2 and 3 for vertices 0, 1 and 2.
        int[] colors = third == null || third[face] < 0 || vertex == 0 ? model.getFaceColors1()
                : vertex == 1 ? model.getFaceColors2() : third;
        short[] textures = model.getFaceTextures();
        return KnownTileMemory.rgb565(rgb(colors[face], textures == null ? -1 : textures[face]));
    }

    int tileColor(SceneTilePaint paint) {
        if (paint.getTexture() >= 0) {
            return rgb(paint.getSwColor(), paint.getTexture());
        }
        // Pairs are averaged first and each step truncates, so the channels 0, 1, 0, 1 give 0
        // rather than the mean 0.5.
        return averageRgb(averageRgb(rgb(paint.getSwColor(), -1), rgb(paint.getSeColor(), -1)),
                averageRgb(rgb(paint.getNeColor(), -1), rgb(paint.getNwColor(), -1)));
    }

    /**
     * Bits above the 24 colour bits are ignored.
     */
    static int averageRgb(int a, int b) {
        return ((a >> 16 & 0xFF) + (b >> 16 & 0xFF)) / 2 << 16
                | ((a >> 8 & 0xFF) + (b >> 8 & 0xFF)) / 2 << 8
                | ((a & 0xFF) + (b & 0xFF)) / 2;
    }

    private int rgb(int hsl, int texture) {
        Integer cached = textureColors.get(texture);
        // Texture -1 never enters the cache, and without a client only HSL is used.
        if (cached == null && client != null && texture >= 0) {
            Texture[] textures = client.getTextureProvider().getTextures();
            int[] pixels = textures == null || texture >= textures.length || textures[texture] == null
                    ? null : textures[texture].getPixels();
            if (pixels != null && pixels.length > 0) {
                cached = average(pixels, pixels.length);
                textureColors.put(texture, cached);
            }
        }
        return cached != null ? cached : hslToRgb(hsl);
    }

    private static int average(int[] rgbs, int count) {
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int index = 0; index < count; index++) {
            red += rgbs[index] >> 16 & 0xFF;
            green += rgbs[index] >> 8 & 0xFF;
            blue += rgbs[index] & 0xFF;
        }
        // Long sums keep large textures from overflowing.
        return count == 0 ? -1 : (int) (red / count << 16 | green / count << 8 | blue / count);
    }

    // Jagex HSL packs 6 bits of hue, 3 of saturation and 7 of lightness.
    static int hslToRgb(int hsl) {
        // Hue and saturation are placed at the middle of their steps, half of 1/64 and half of 1/8
        // in.
        float hue = (hsl >> 10 & 63) / 64f + 1 / 128f;
        float saturation = (hsl >> 7 & 7) / 8f + 1 / 16f;
        float lightness = (hsl & 127) / 128f;
        // Converts HSL to HSV: the value is V = L + S·min(L, 1 − L) and the HSV saturation is 2(1
        // − L/V). hsl 0 gives a value of 0 and so black. The mask drops the alpha byte that
        // HSBtoRGB sets.
        float value = lightness + saturation * Math.min(lightness, 1 - lightness);
        return Color.HSBtoRGB(hue, value == 0 ? 0 : 2 * (1 - lightness / value), value) & 0xFFFFFF;
    }
}
