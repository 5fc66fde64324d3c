package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.example.essentialsplus.helpers.KnownTileMemory.ChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.ObjectChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.RememberedObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

// Draws the remembered terrain and objects around the camera that lie outside the loaded scene.
public final class KnownTileOverlay extends Overlay {
    /**
     * Tiles per side of the loaded scene, which the game draws itself.
     */
    private static final int SCENE_SIZE = 104;
    // Within this many tiles of the camera an object's mesh is drawn, beyond it its distant-only proxy.
    private static final int EXACT_DISTANCE = 24;
    /**
     * Shorts x, height, y and colour (8 bytes), the origin ints (8), the flag (2) and 6 bytes of
     * padding.
     */
    private static final int VERTEX_BYTES = 24;
    /**
     * These flag values are used only here: a plain shape is always drawn, a proxy only beyond
     * EXACT_DISTANCE, a mesh only within it.
     */
    private static final short PLAIN = 5;
    private static final short DISTANT_PROXY = 11;
    private static final short EXACT_MESH = 12;
    // The ends of a wall in its tile by the bit set in its orientation: west, north, east, south, then the diagonals.
    private static final int[][] WALL_ENDS = {{0, 0, 0, 128}, {0, 128, 128, 128}, {128, 0, 128, 128}, {0, 0, 128, 0},
            {0, 0, 128, 128}, {0, 128, 128, 0}, {0, 0, 128, 128}, {0, 128, 128, 0}};
    private final Client client;
    private final EssentialsPlusConfig config;
    private final KnownTileMemory memory;

    public KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory) {
        this.client = client;
        this.config = config;
        this.memory = memory;
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
    }

    @Override
    public Dimension render(Graphics2D graphics) {
        if (!config.knownTiles()) {
            return null;
        }
        int plane = client.getPlane();
        int baseX = client.getBaseX();
        int baseY = client.getBaseY();
        // Camera in world units, 128 per tile.
        int cameraX = baseX * 128 + client.getCameraX();
        int cameraY = baseY * 128 + client.getCameraY();
        int range = config.knownTilesDistance();
        List<RememberedObject> objects = new ArrayList<>();
        // Subtraction binds before &, so the start rounds down to a chunk boundary: camera tile
        // 3205 with range 40 gives 3165 & ~7 = 3160.
        for (int chunkX = (cameraX >> 7) - range & ~7; chunkX <= (cameraX >> 7) + range; chunkX += 8) {
            for (int chunkY = (cameraY >> 7) - range & ~7; chunkY <= (cameraY >> 7) + range; chunkY += 8) {
                // Skips chunks off the supported map, such as negative starts near its edge.
                if (!KnownTileMemory.isSupportedWorldCoordinates(chunkX, chunkY, plane)) {
                    continue;
                }
                int key = KnownTileMemory.chunkKeyForWorld(chunkX, chunkY, plane);
                ChunkData chunk = memory.terrain().get(key);
                for (int tile = 0; chunk != null && tile < 64; tile++) {
                    int x = chunkX + (tile & 7);
                    int y = chunkY + (tile >> 3);
                    // Tiles inside the loaded scene are left to the game.
                    if (chunk.has(tile) && !inScene(x, y, baseX, baseY)) {
                        int[] heights = chunk.cornerHeights(tile);
                        int localX = (x - baseX) * 128;
                        int localY = (y - baseY) * 128;
                        fill(graphics, chunk.color(tile), localX, localY, heights[0], localX + 128, localY, heights[1],
                                localX + 128, localY + 128, heights[2], localX, localY + 128, heights[3]);
                    }
                }
                ObjectChunkData objectChunk = memory.objects().get(key);
                // An object belongs to the chunk of its south-west tile, so a large one at the
                // edge of the range is drawn whole or not at all.
                for (RememberedObject object : objectChunk == null ? List.<RememberedObject>of() : objectChunk.values()) {
                    if (!inScene(object.worldX, object.worldY, baseX, baseY)) {
                        objects.add(object);
                    }
                }
            }
        }
        // The farthest objects first, so that the nearer ones are painted over them.
        objects.sort(Comparator.comparingDouble(object -> -Math.hypot(object.worldX * 128 - cameraX, object.worldY * 128 - cameraY)));
        // Sized exactly from vertexCount; a vertex written beyond that throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(objects.stream().mapToInt(RememberedObject::vertexCount).sum() * VERTEX_BYTES)
                .order(ByteOrder.nativeOrder());
        for (RememberedObject object : objects) {
            appendRememberedObject(buffer, object, memory.terrain(), plane);
        }
        // Three vertices make one triangle. Its flag and origin come from the first vertex; all
        // vertices of an object share them, so distance is measured from the object's origin, not
        // the triangle's.
        for (int start = 0; start < buffer.position(); start += 3 * VERTEX_BYTES) {
            int flag = buffer.getShort(start + 16);
            boolean near = Math.hypot(buffer.getInt(start + 8) - cameraX, buffer.getInt(start + 12) - cameraY) <= EXACT_DISTANCE * 128;
            // A proxy is drawn only far off and a mesh only near, so an object never shows both;
            // plain shapes always show.
            if (flag == DISTANT_PROXY && near || flag == EXACT_MESH && !near) {
                continue;
            }
            int[] corners = new int[9];
            for (int vertex = 0; vertex < 3; vertex++) {
                int at = start + vertex * VERTEX_BYTES;
                // Reorders the stored x, height, y into the x, y, height that fill expects, adding
                // the origin less the scene base.
                corners[vertex * 3] = buffer.getInt(at + 8) - baseX * 128 + buffer.getShort(at);
                corners[vertex * 3 + 1] = buffer.getInt(at + 12) - baseY * 128 + buffer.getShort(at + 4);
                corners[vertex * 3 + 2] = buffer.getShort(at + 2);
            }
            // The whole triangle takes its first vertex's colour.
            fill(graphics, buffer.getShort(start + 6), corners);
        }
        return null;
    }

    // Lays out an object's vertices, 24 bytes each: the shorts x, height, y and rgb565 colour around its origin, the
    // south-west corner of its centre tile in world units as ints at 8 and 12, and its flag at 16. An object with a
    // mesh gets a distant-only proxy, then the mesh; one without gets its plain shape. Shapes and proxies stand on the
    // remembered ground of the object's tile on that plane, else on the object's own base height.
    static void appendRememberedObject(ByteBuffer buffer, RememberedObject object, Map<Integer, ChunkData> terrain, int plane) {
        // The south-west corner of the centre tile: size 3 at x 3200 gives 3201 * 128 = 409728.
        int originX = (object.worldX + object.sizeX / 2) * 128;
        int originY = (object.worldY + object.sizeY / 2) * 128;
        ChunkData ground = terrain.get(KnownTileMemory.chunkKeyForWorld(object.worldX, object.worldY, plane));
        int tile = KnownTileMemory.tileIndex(object.worldX, object.worldY);
        // The ground is the south-west corner of the object's south-west tile, else the stored
        // base height.
        int bottom = ground != null && ground.has(tile) ? ground.cornerHeights(tile)[0] : object.baseHeight;
        // Scene heights decrease upward, so the top is bottom minus the height.
        int top = bottom - object.height;
        int[] shape = new int[object.shapeVertexCount() * 3];
        if (object.kind == 1) {
            // Measured from the origin, size 3 spans -128 to 256 and size 2 spans -128 to 128.
            int west = -(object.sizeX / 2) * 128;
            int south = -(object.sizeY / 2) * 128;
            int[] ring = {west, south, west + object.sizeX * 128, south, west + object.sizeX * 128, south + object.sizeY * 128,
                    west, south + object.sizeY * 128};
            for (int side = 0; side < 4; side++) {
                int x1 = ring[side * 2];
                int y1 = ring[side * 2 + 1];
                // Modulo 8 closes the ring from the last corner back to the first.
                int x2 = ring[(side * 2 + 2) % 8];
                int y2 = ring[(side * 2 + 3) % 8];
                quad(shape, side * 18, x1, bottom, y1, x2, bottom, y2, x2, top, y2, x1, top, y1);
            }
            // 72 = four sides of 18 ints each.
            quad(shape, 72, ring[0], top, ring[1], ring[2], top, ring[3], ring[4], top, ring[5], ring[6], top, ring[7]);
        } else {
            int at = 0;
            for (int orientation : new int[] {object.orientationA, object.orientationB}) {
                if (orientation != 0) {
                    // The lowest set bit picks the wall end, and & 7 keeps the index inside
                    // WALL_ENDS.
                    int[] ends = WALL_ENDS[Integer.numberOfTrailingZeros(orientation) & 7];
                    at = quad(shape, at, ends[0], bottom, ends[1], ends[2], bottom, ends[3], ends[2], top, ends[3], ends[0], top, ends[1]);
                }
            }
        }
        short[] mesh = object.drawnMesh();
        for (int index = 0; index < shape.length; index += 3) {
            vertex(buffer, shape[index], shape[index + 1], shape[index + 2], object.color, originX, originY,
                    mesh == null ? PLAIN : DISTANT_PROXY);
        }
        // Compared by reference: true when drawnMesh returned the exact array, or when both are
        // null and there is no mesh to write.
        boolean exact = mesh == object.exactVertices;
        short[] colors = exact ? object.exactColors : object.detailedColors;
        // A sampled mesh keeps the model's own x and y around the object's centre, and its heights scaled to 0..128.
        int offsetX = exact ? 0 : (object.sizeX & 1) * 64;
        int offsetY = exact ? 0 : (object.sizeY & 1) * 64;
        for (int index = 0; mesh != null && index < mesh.length; index += 3) {
            // Exact heights are used as stored. A sampled 0..128 height scales to the object's
            // height: height 200, sample 64 gives bottom - 100.
            int height = exact ? mesh[index + 1] : bottom - mesh[index + 1] * object.height / 128;
            vertex(buffer, mesh[index] + offsetX, height, mesh[index + 2] + offsetY,
                    colors == null ? object.color : colors[index / 3], originX, originY, EXACT_MESH);
        }
    }

    // Two triangles over four corners (x, height, y each); gives the next free place in the points.
    private static int quad(int[] points, int at, int... corners) {
        // Triangles 0-1-2 and 0-2-3.
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            System.arraycopy(corners, corner * 3, points, at, 3);
            at += 3;
        }
        return at;
    }

    private static void vertex(ByteBuffer buffer, int x, int height, int y, short color, int originX, int originY, short flag) {
        // Values are cut to 16 bits, so local offsets and heights must fit a short.
        buffer.putShort((short) x).putShort((short) height).putShort((short) y).putShort(color)
                .putInt(originX).putInt(originY).putShort(flag);
        // Skips the padding to the start of the next 24-byte vertex.
        buffer.position(buffer.position() + 6);
    }

    private static boolean inScene(int x, int y, int baseX, int baseY) {
        return x >= baseX && y >= baseY && x < baseX + SCENE_SIZE && y < baseY + SCENE_SIZE;
    }

    // Fills the polygon of local points (x, y, height each) in an rgb565 colour, unless a corner is behind the camera.
    private void fill(Graphics2D graphics, short color, int... corners) {
        Polygon polygon = new Polygon();
        for (int index = 0; index < corners.length; index += 3) {
            // One corner without a canvas point drops the whole polygon.
            Point point = Perspective.localToCanvas(client, corners[index], corners[index + 1], corners[index + 2]);
            if (point == null) {
                return;
            }
            polygon.addPoint(point.getX(), point.getY());
        }
        // Widens each channel to 0..255: 31 and 63 both give 255.
        graphics.setColor(new Color((color >> 11 & 31) * 255 / 31, (color >> 5 & 63) * 255 / 63, (color & 31) * 255 / 31));
        graphics.fillPolygon(polygon);
    }
}
