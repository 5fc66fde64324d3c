/*
 * Keeps a tile-by-tile memory of terrain and objects across scenes, in chunks keyed by plane and
 * chunk coordinates. Each scan walks the loaded scene and builds changed chunks as private copies.
 * It then publishes them into concurrent maps that the overlay reads through terrain() and
 * objects(), while object capture goes to KnownTileObjectCapture along with the object map.
 * Published keys join unsaved sets that save drains as each file is written, and load fills the
 * maps from the cache folder. The plugin calls load at start-up, scan on game ticks and save at
 * shut-down.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.runelite.api.Client;
import net.runelite.api.Point;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;

// Remembers the terrain and objects of every scene seen, in chunks of 8 by 8 tiles, and keeps them in the cache folder.
public final class KnownTileMemory {
    private final Client client;
    private final EssentialsPlusConfig config;
    private final Path cacheFolder;
    private final Gson gson;
    private final KnownTileColorizer colorizer;
    private final KnownTileObjectCapture objectCapture;
    // The published snapshots that the overlay reads; a scan replaces whole chunks and never changes one in place.
    private final Map<Integer, ChunkData> chunks = new ConcurrentHashMap<>();
    private final Map<Integer, ObjectChunkData> objectChunks = new ConcurrentHashMap<>();
    private final Set<Long> objectColorRefreshAttempted = new HashSet<>();
    /**
     * Keys changed since the last save; save removes a key only once its file is written.
     */
    private final Set<Integer> unsavedChunks = new HashSet<>();
    private final Set<Integer> unsavedObjectChunks = new HashSet<>();
    /**
     * Base X is held in the high 32 bits and base Y in the low ones; the value is -1 before the
     * first scan.
     */
    private long scannedScene = -1;

    public KnownTileMemory(Client client, EssentialsPlusConfig config, Path cacheFolder, Gson gson) {
        this.client = client;
        this.config = config;
        this.cacheFolder = cacheFolder;
        this.gson = gson;
        this.colorizer = new KnownTileColorizer(client, new HashMap<>());
        this.objectCapture = new KnownTileObjectCapture(client, colorizer, objectChunks, objectColorRefreshAttempted);
    }

    /**
     * Plane starts at bit 22, chunk x (x / 8) sits in bits 11 to 21, and chunk y in the low 11
     * bits. Coordinates below 16384 keep chunk x and y under 2048. Example: (3200, 3200, 0) gives
     * 400 << 11 | 400 = 819600.
     */
    static int chunkKeyForWorld(int x, int y, int plane) {
        return plane << 22 | (x >> 3) << 11 | y >> 3;
    }

    /**
     * These ranges keep chunk keys, and object identities with 14 bits per coordinate, from
     * overlapping.
     */
    static boolean isSupportedWorldCoordinates(int x, int y, int plane) {
        return x >= 0 && y >= 0 && x < 1 << 14 && y < 1 << 14 && plane >= 0 && plane <= 3;
    }

    /**
     * Position inside the chunk, x mod 8 plus 8 times y mod 8: (3203, 3205) gives 3 + 5 × 8 = 43.
     */
    static int tileIndex(int x, int y) {
        return (x & 7) | (y & 7) << 3;
    }

    /**
     * Keeps the top 5 bits of red, 6 of green and 5 of blue: 0xFF8040 becomes 0xF800 | 0x400 | 8 =
     * 0xFC08.
     */
    static short rgb565(int rgb) {
        return (short) ((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x1F));
    }

    /**
     * The live map, not a copy, so readers see each chunk as soon as a scan publishes it.
     */
    Map<Integer, ChunkData> terrain() {
        return chunks;
    }

    Map<Integer, ObjectChunkData> objects() {
        return objectChunks;
    }

    // Captures every tile of the loaded scene, publishes the changed chunks and gives back the objects seen first.
    public List<WorldPoint> scan() {
        List<WorldPoint> newlyCapturedObjects = new ArrayList<>();
        if (!config.knownTiles()) {
            return newlyCapturedObjects;
        }
        Tile[][][] tiles = client.getScene().getTiles();
        int[][][] tileHeights = client.getTileHeights();
        // The scene is identified by its base coordinates; a repeat of the same base counts as the
        // same scene, whose known tiles are skipped.
        long scene = (long) client.getBaseX() << 32 | client.getBaseY();
        boolean sameScene = scene == scannedScene;
        scannedScene = scene;
        // Changed chunks gather here as private copies, so nothing readable changes tile by tile
        // during the walk.
        Map<Integer, ChunkData> updates = new HashMap<>();
        Map<Integer, ObjectChunkData> objectUpdates = new HashMap<>();
        for (int plane = 0; plane < tiles.length; plane++) {
            for (Tile[] column : tiles[plane]) {
                for (Tile tile : column) {
                    if (tile != null) {
                        captureTerrainTile(tile, updates, tileHeights, plane, sameScene);
                        objectCapture.captureTileObjects(tile, objectUpdates, newlyCapturedObjects);
                    }
                }
            }
        }
        // Each changed chunk is swapped in whole, replacing its older snapshot.
        chunks.putAll(updates);
        objectChunks.putAll(objectUpdates);
        // Only keys that changed are marked, so a scan that finds nothing new adds no work for
        // save.
        unsavedChunks.addAll(updates.keySet());
        unsavedObjectChunks.addAll(objectUpdates.keySet());
        return newlyCapturedObjects;
    }

    // Tiles already remembered are skipped while the same scene stays loaded; a newly loaded scene repairs them.
    private void captureTerrainTile(Tile tile, Map<Integer, ChunkData> updates, int[][][] tileHeights, int plane, boolean skipKnown) {
        SceneTilePaint paint = tile.getSceneTilePaint();
        WorldPoint point = tile.getWorldLocation();
        // Tiles without paint, or outside the supported ranges, are not remembered.
        if (paint == null || point == null || !isSupportedWorldCoordinates(point.getX(), point.getY(), point.getPlane())) {
            return;
        }
        int key = chunkKeyForWorld(point.getX(), point.getY(), point.getPlane());
        int index = tileIndex(point.getX(), point.getY());
        ChunkData published = chunks.get(key);
        // A copy already made in this scan takes priority, so a second tile of the same chunk sees
        // the first one's change.
        ChunkData current = updates.containsKey(key) ? updates.get(key) : published;
        boolean known = current != null && current.has(index);
        if (known && skipKnown) {
            return;
        }
        Point scene = tile.getSceneLocation();
        int[][] heights = tileHeights[plane];
        int x = scene.getX();
        int y = scene.getY();
        // A known bridge tile keeps its stored corners. Any other tile reads its corners
        // south-west, south-east, north-east, north-west from the scene heights, at x, x + 1, y
        // and y + 1.
        int[] corners = known && tile.getBridge() != null
                ? current.cornerHeights(index)
                : new int[] {heights[x][y], heights[x + 1][y], heights[x + 1][y + 1], heights[x][y + 1]};
        short color = rgb565(colorizer.tileColor(paint));
        // A tile with the same colour and corners leaves its chunk uncopied and unsaved.
        if (known && current.color(index) == color && Arrays.equals(current.cornerHeights(index), corners)) {
            return;
        }
        // Copy-on-write: the published chunk is copied at most once per scan and never changed.
        ChunkData pending = updates.computeIfAbsent(key, ignored -> published == null ? new ChunkData() : published.copy());
        pending.add(index, color);
        pending.setHeights(index, corners);
    }

    // Reads every saved chunk; a file that cannot be read is skipped.
    public void load() {
        // A missing folder lists as null and loads nothing.
        File[] files = cacheFolder.toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            try {
                if (name.endsWith(".kto")) {
                    KnownTileCacheCodec.ObjectChunkFile loaded = KnownTileCacheCodec.readObjectChunk(file.toPath());
                    objectChunks.put(loaded.key, loaded.data);
                } else if (name.endsWith(".json")) {
                    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // A terrain file's name is its chunk key followed by .json, and those five
                    // characters are cut off before parsing. A bad name or bad JSON throws a
                    // RuntimeException, which is caught below.
                    chunks.put(Integer.parseInt(name.substring(0, name.length() - 5)), gson.fromJson(json, ChunkData.class));
                }
            } catch (IOException | RuntimeException exception) {
                // Unreadable: the chunk is captured again when it is seen.
            }
        }
    }

    // Writes the chunks that changed since the last save; one that fails stays unsaved for the next.
    public void save() {
        try {
            // If the folder cannot be made, every key stays unsaved for the next call.
            Files.createDirectories(cacheFolder);
        } catch (IOException exception) {
            return;
        }
        for (Iterator<Integer> keys = unsavedChunks.iterator(); keys.hasNext(); ) {
            int key = keys.next();
            try {
                KnownTileCacheCodec.replace(cacheFolder.resolve(key + ".json"), gson.toJson(chunks.get(key)).getBytes(StandardCharsets.UTF_8));
                // Removed through the iterator only after the write succeeded.
                keys.remove();
            } catch (IOException exception) {
                // Kept for the next save.
            }
        }
        for (Iterator<Integer> keys = unsavedObjectChunks.iterator(); keys.hasNext(); ) {
            int key = keys.next();
            try {
                KnownTileCacheCodec.writeObjectChunk(cacheFolder.resolve(key + ".kto"), key, objectChunks.get(key));
                keys.remove();
            } catch (IOException exception) {
                // Kept for the next save.
            }
        }
    }

    @Override
    public String toString() {
        int tiles = 0;
        int objects = 0;
        int cliffFaces = 0;
        for (ChunkData chunk : chunks.values()) {
            // Each set bit of known is one remembered tile, and each exact-mesh triangle takes 9
            // coordinates.
            tiles += Long.bitCount(chunk.known);
        }
        for (ObjectChunkData chunk : objectChunks.values()) {
            for (RememberedObject object : chunk.values()) {
                objects++;
                cliffFaces += object.exactVertices == null ? 0 : object.exactVertices.length / 9;
            }
        }
        return tiles + " tiles, " + objects + " objects, " + cliffFaces + " cliff faces";
    }

    // One chunk's terrain: for each of its 64 tiles, whether it is known, its rgb565 colour and its corner heights.
    static final class ChunkData {
        /**
         * Bit i is set once tile i has been captured; bit 63 is the sign bit, which is why has
         * shifts unsigned.
         */
        private long known;
        private short[] colors = new short[64];
        /**
         * Four corner heights per tile, with tile i at offsets 4i to 4i + 3.
         */
        private int[] heights = new int[64 * 4];

        void add(int tile, short color) {
            known |= 1L << tile;
            colors[tile] = color;
        }

        boolean has(int tile) {
            return (known >>> tile & 1) != 0;
        }

        short color(int tile) {
            return colors[tile];
        }

        // Corners in the order south-west, south-east, north-east, north-west.
        void setHeights(int tile, int[] corners) {
            System.arraycopy(corners, 0, heights, tile * 4, 4);
        }

        int[] cornerHeights(int tile) {
            // Returns a copy, so callers can compare or keep it without touching the chunk.
            return Arrays.copyOfRange(heights, tile * 4, tile * 4 + 4);
        }

        /**
         * Both arrays are cloned, so edits to the copy never reach the published chunk.
         */
        ChunkData copy() {
            ChunkData copy = new ChunkData();
            copy.known = known;
            copy.colors = colors.clone();
            copy.heights = heights.clone();
            return copy;
        }
    }

    // One chunk's remembered objects by identity.
    static final class ObjectChunkData {
        /**
         * Insertion order is kept, which is also the order objects are written to a file and read
         * back from it.
         */
        private final Map<Long, RememberedObject> objects = new LinkedHashMap<>();

        // Adds an object that the chunk does not hold yet.
        void add(RememberedObject object) {
            objects.putIfAbsent(object.identity(), object);
        }

        /**
         * Unlike add, this replaces an object already held under the same identity.
         */
        void put(RememberedObject object) {
            objects.put(object.identity(), object);
        }

        RememberedObject get(long identity) {
            return objects.get(identity);
        }

        Collection<RememberedObject> values() {
            return objects.values();
        }

        ObjectChunkData copy() {
            ObjectChunkData copy = new ObjectChunkData();
            // Only the map is new; the RememberedObject instances are shared with the original.
            copy.objects.putAll(objects);
            return copy;
        }
    }

    // A wall (kind 0) or an object (kind 1) with its south-west tile, its sampled mesh (heights scaled to 0..128)
    // and, for cliffs, its exact mesh laid out around the south-west corner of its centre tile.
    static final class RememberedObject {
        final int id;
        final int kind;
        final int worldX;
        final int worldY;
        final int orientationA;
        final int orientationB;
        final int rotation;
        final int sizeX;
        final int sizeY;
        final int baseHeight;
        final int height;
        final short color;
        /**
         * Each mesh holds x, height, y triples, three vertices per triangle, with one colour per
         * vertex.
         */
        final short[] detailedVertices;
        final short[] detailedColors;
        final short[] exactVertices;
        final short[] exactColors;

        RememberedObject(int id, int kind, int worldX, int worldY, int orientationA, int orientationB, int rotation,
                int sizeX, int sizeY, int baseHeight, int height, short color, short[] detailedVertices, short[] detailedColors) {
            this(id, kind, worldX, worldY, orientationA, orientationB, rotation, sizeX, sizeY, baseHeight, height, color,
                    detailedVertices, detailedColors, null, null);
        }

        RememberedObject(int id, int kind, int worldX, int worldY, int orientationA, int orientationB, int rotation,
                int sizeX, int sizeY, int baseHeight, int height, short color, short[] detailedVertices, short[] detailedColors,
                short[] exactVertices, short[] exactColors) {
            this.id = id;
            this.kind = kind;
            this.worldX = worldX;
            this.worldY = worldY;
            this.orientationA = orientationA;
            this.orientationB = orientationB;
            this.rotation = rotation;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.baseHeight = baseHeight;
            this.height = height;
            this.color = color;
            this.detailedVertices = detailedVertices;
            this.detailedColors = detailedColors;
            this.exactVertices = exactVertices;
            this.exactColors = exactColors;
        }

        /**
         * Kind starts at bit 56, the low 24 bits of id at bit 28, then come 14 bits each of x and
         * y. Ids that agree in their low 24 bits, at the same place and kind, share an identity.
         */
        static long identity(int kind, int id, int x, int y) {
            return (long) kind << 56 | (long) (id & 0xFFFFFF) << 28 | (long) (x & 0x3FFF) << 14 | (y & 0x3FFF);
        }

        long identity() {
            return identity(kind, id, worldX, worldY);
        }

        // The mesh that is drawn near: the exact one, else the sampled one of what is no cliff.
        short[] drawnMesh() {
            // An object whose id KnownTileObjectCapture.isCliffId accepts, but which has no exact
            // mesh, draws no mesh at all, only its shape.
            return exactVertices != null || KnownTileObjectCapture.isCliffId(id) ? exactVertices : detailedVertices;
        }

        // A box for an object, a quad for each side of a wall.
        int shapeVertexCount() {
            // Any kind but 1 counts as a wall. 30 is five quads of six vertices: four sides and a
            // top. Each non-zero wall orientation adds 6, so a wall has 0, 6 or 12.
            return kind == 1 ? 30 : (orientationA == 0 ? 0 : 6) + (orientationB == 0 ? 0 : 6);
        }

        // The vertices that KnownTileOverlay.appendRememberedObject writes for this object.
        int vertexCount() {
            short[] mesh = drawnMesh();
            // The overlay sizes its buffer from this count, so the count has to match what
            // appendRememberedObject writes.
            return shapeVertexCount() + (mesh == null ? 0 : mesh.length / 3);
        }
    }
}
