// Stand-in for the RuneLite client, which no registry serves: a logged-in client whose loaded scene, player and
// camera come from a scene file (its format is in the README). Each object's model is a box of the given size.
package net.runelite.client;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.GroundObject;
import net.runelite.api.Model;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Texture;
import net.runelite.api.TextureProvider;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Builds a client from a scene file instead of from the game. Every object model is a box, all
 * four corners of a tile share one colour, and only the plane named on the scene line holds tiles.
 * Methods with no value answer zero, false or null, so camera yaw is always 0 and getBridge is
 * always null. The camera is fixed south of the player at pitch 256, and the viewport is fixed at
 * 800 by 600.
 */
public final class SceneFile {
    private static final int SIZE = 104;

    private SceneFile() {
    }

    public static Client load(Path file) throws IOException {
        Tile[][][] tiles = new Tile[4][SIZE][SIZE];
        Map<String, Object>[][] tileValues = new Map[SIZE][SIZE];
        int[][][] heights = new int[4][SIZE + 1][SIZE + 1];
        Map<Integer, ObjectComposition> definitions = new HashMap<>();
        Texture[] textures = new Texture[256];
        int baseX = 0, baseY = 0, plane = 0, playerX = 0, playerY = 0;
        for (String line : Files.readAllLines(file)) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            int[] n = new int[w.length];
            for (int i = 1; i < w.length; i++) {
                n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
            }
            int x = n.length > 2 ? n[1] - baseX : 0, y = n.length > 2 ? n[2] - baseY : 0;
            Map<String, Object> object = new HashMap<>();
            switch (w[0]) {
                case "scene":
                    baseX = n[1];
                    baseY = n[2];
                    plane = n[3];
                    continue;
                case "player":
                    playerX = x;
                    playerY = y;
                    continue;
                case "texture":
                    int[] pixels = Arrays.stream(w, 2, w.length).mapToInt(rgb -> Integer.parseInt(rgb, 16)).toArray();
                    textures[n[1]] = answer(Texture.class, Map.of("getPixels", pixels));
                    continue;
                case "tile":
                    heights[plane][x][y] = n[3];
                    heights[plane][x + 1][y] = n[4];
                    heights[plane][x + 1][y + 1] = n[5];
                    heights[plane][x][y + 1] = n[6];
                    tile(tiles, tileValues, x, y, baseX, baseY, plane).put("getSceneTilePaint", answer(SceneTilePaint.class, Map.of(
                            "getSwColor", n[7], "getSeColor", n[7], "getNeColor", n[7], "getNwColor", n[7],
                            "getTexture", w.length > 8 ? n[8] : -1)));
                    continue;
                case "wall":
                    object.put("getOrientationA", n[4]);
                    object.put("getRenderable1", box(128, 16, n[5], n[6]));
                    break;
                case "object":
                    object.put("sizeX", n[4]);
                    object.put("sizeY", n[5]);
                    object.put("getRenderable", box(n[4] * 128, n[5] * 128, n[6], n[7]));
                    String name = String.join(" ", Arrays.copyOfRange(w, 8, w.length));
                    definitions.put(n[3], answer(ObjectComposition.class, Map.of("getName", name)));
                    break;
                case "ground":
                case "decoration":
                    object.put("getRenderable", box(128, 128, n[4], n[5]));
                    break;
                default:
                    continue;
            }
            object.put("getId", n[3]);
            int sizeX = (int) object.getOrDefault("sizeX", 1), sizeY = (int) object.getOrDefault("sizeY", 1);
            object.put("getWorldLocation", new WorldPoint(x + sizeX / 2 + baseX, y + sizeY / 2 + baseY, plane));
            object.put("getZ", heights[plane][x][y]);
            object.put("getLocalLocation", new LocalPoint(x * 128 + sizeX * 64, y * 128 + sizeY * 64));
            Map<String, Object> tile = tile(tiles, tileValues, x, y, baseX, baseY, plane);
            if (w[0].equals("object")) {
                GameObject[] objects = (GameObject[]) tile.getOrDefault("getGameObjects", new GameObject[0]);
                objects = Arrays.copyOf(objects, objects.length + 1);
                objects[objects.length - 1] = answer(GameObject.class, object);
                tile.put("getGameObjects", objects);
            } else if (w[0].equals("wall")) {
                tile.put("getWallObject", answer(WallObject.class, object));
            } else if (w[0].equals("ground")) {
                tile.put("getGroundObject", answer(GroundObject.class, object));
            } else {
                tile.put("getDecorativeObject", answer(DecorativeObject.class, object));
            }
        }
        Map<String, Object> client = new HashMap<>();
        client.put("getObjectDefinition", (Function<Integer, ObjectComposition>) definitions::get);
        client.put("getScene", answer(Scene.class, Map.of("getTiles", tiles)));
        client.put("getTileHeights", heights);
        client.put("getBaseX", baseX);
        client.put("getBaseY", baseY);
        client.put("getPlane", plane);
        client.put("getGameState", GameState.LOGGED_IN);
        client.put("getTextureProvider", answer(TextureProvider.class, Map.of("getTextures", textures)));
        // The camera stands south of the player and looks down at it at 45 degrees.
        client.put("getCameraX", playerX * 128 + 64);
        client.put("getCameraY", playerY * 128 + 64 - 1200);
        client.put("getCameraZ", heights[plane][playerX][playerY] - 1200);
        client.put("getCameraPitch", 256);
        client.put("getViewportWidth", 800);
        client.put("getViewportHeight", 600);
        return answer(Client.class, client);
    }

    private static Map<String, Object> tile(Tile[][][] tiles, Map<String, Object>[][] values, int x, int y, int baseX, int baseY, int plane) {
        if (values[x][y] == null) {
            values[x][y] = new HashMap<>();
            values[x][y].put("getWorldLocation", new WorldPoint(x + baseX, y + baseY, plane));
            values[x][y].put("getSceneLocation", new Point(x, y));
            tiles[plane][x][y] = answer(Tile.class, values[x][y]);
        }
        return values[x][y];
    }

    // A box of the given width (east), depth (north) and height, standing on its origin, in one Jagex HSL colour.
    private static Model box(int width, int depth, int height, int hsl) {
        float[] xs = new float[8], ys = new float[8], zs = new float[8];
        for (int v = 0; v < 8; v++) {
            xs[v] = (v & 1) == 0 ? -width / 2f : width / 2f;
            zs[v] = (v & 2) == 0 ? -depth / 2f : depth / 2f;
            ys[v] = (v & 4) == 0 ? 0 : -height;
        }
        int[] ring = {0, 1, 3, 2};
        int[] a = new int[10], b = new int[10], c = new int[10];
        for (int side = 0; side < 4; side++) {
            int p = ring[side], q = ring[(side + 1) % 4];
            a[side * 2] = p;
            b[side * 2] = q;
            c[side * 2] = q + 4;
            a[side * 2 + 1] = p;
            b[side * 2 + 1] = q + 4;
            c[side * 2 + 1] = p + 4;
        }
        a[8] = 4;
        b[8] = 5;
        c[8] = 7;
        a[9] = 4;
        b[9] = 7;
        c[9] = 6;
        int[] colors = new int[10], flat = new int[10];
        Arrays.fill(colors, hsl);
        Arrays.fill(flat, -1);
        Map<String, Object> values = new HashMap<>(Map.of("getVerticesX", xs, "getVerticesY", ys, "getVerticesZ", zs,
                "getFaceIndices1", a, "getFaceIndices2", b, "getFaceIndices3", c, "getFaceColors1", colors,
                "getFaceColors2", colors, "getFaceColors3", flat, "getFaceCount", 10));
        values.put("getModelHeight", height);
        Model model = answer(Model.class, values);
        values.put("getModel", model);
        return model;
    }

    // Answers each method by its name from the values (a function takes the argument), else a zero or null.
    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type, Map<String, Object> values) {
        // Proxy sends equals, hashCode and toString to this handler too. Since no values name
        // them, equals is false even for the same object, hashCode is 0 and toString is null,
        // unlike ordinary objects.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = values.get(method.getName());
            if (value instanceof Function) {
                return ((Function<Object, Object>) value).apply(args[0]);
            }
            if (value != null || !method.getReturnType().isPrimitive()) {
                return value;
            }
            return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
        });
    }
}
