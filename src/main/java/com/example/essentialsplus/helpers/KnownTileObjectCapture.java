/*
 * Collects wall objects, cliff-like ground and decorative objects, and game objects that are
 * cliffs or have structure-like names from one tile, and turns each into a remembered object
 * staged in per-chunk pending updates. captureTileObjects picks the candidates and hands each one
 * to storeObject. storeObject skips objects already refreshed, then works out a clamped height, a
 * blended colour and up to 64 sampled faces scaled to a 0..128 height band, and for cliffs a full
 * rotated mesh. Committed chunks in objectChunks are only read. The first write to a chunk puts a
 * copy into objectChunkUpdates, and later lookups check those pending copies first, so captures in
 * one batch see one another. Southwest points of objects not stored before are appended to
 * newlyCapturedObjects, and objectColorRefreshAttempted records identities whose colour or mesh
 * capture went through.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.helpers.KnownTileMemory.ObjectChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.RememberedObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.Mesh;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Renderable;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.WallObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.gameval.ObjectID;

final class KnownTileObjectCapture {
    /**
     * Built once when the class loads, by reflection over the ObjectID constants, so a failure
     * here fails class initialisation.
     */
    private static final Set<Integer> CLIFF_IDS = cliffIds();
    private final Client client;
    private final KnownTileColorizer colorizer;
    /**
     * Committed chunk data keyed by chunk key; this class only reads it, and any change goes into
     * a copy held in the pending update map.
     */
    private final Map<Integer, ObjectChunkData> objectChunks;
    /**
     * Identities whose capture produced vertex colours or an exact mesh; alreadyRefreshed uses
     * this set so that such objects are not sampled again.
     */
    private final Set<Long> objectColorRefreshAttempted;

    KnownTileObjectCapture(
            Client client,
            KnownTileColorizer colorizer,
            Map<Integer, ObjectChunkData> objectChunks,
            Set<Long> objectColorRefreshAttempted
    ) {
        this.client = client;
        this.colorizer = colorizer;
        this.objectChunks = objectChunks;
        this.objectColorRefreshAttempted = objectColorRefreshAttempted;
    }

    /**
     * Walls are always considered, while ground and decorative objects are kept only for cliff
     * IDs. Game objects are kept for cliff IDs or structure names, and they return early when the
     * tile has no game object array.
     */
    void captureTileObjects(
            Tile tile,
            Map<Integer, ObjectChunkData> objectChunkUpdates,
            List<WorldPoint> newlyCapturedObjects
    ) {
        WallObject wall = tile.getWallObject();
        if (wall != null) {
            WorldPoint p = wall.getWorldLocation();
            if (p != null) {
                // Walls are stored as kind 0 and 1x1 at their own world tile with no rotation,
                // carrying both wall orientations instead.
                storeObject(wall.getId(), 0, p.getX(), p.getY(), p.getPlane(), wall.getOrientationA(),
                        wall.getOrientationB(), 0, 1, 1, wall.getZ(), wall.getRenderable1(), wall.getRenderable2(), wall, 0, 0, 0, 0, 0, objectChunkUpdates, newlyCapturedObjects);
            }
        }

        GroundObject ground = tile.getGroundObject();
        if (ground != null && isCliffId(ground.getId())) {
            captureCliffDecoration(ground, ground.getRenderable(), null, 0, 0, 0, 0, objectChunkUpdates, newlyCapturedObjects);
        }

        DecorativeObject decoration = tile.getDecorativeObject();
        if (decoration != null && isCliffId(decoration.getId())) {
            captureCliffDecoration(decoration, decoration.getRenderable(), decoration.getRenderable2(),
                    decoration.getXOffset(), decoration.getYOffset(), decoration.getXOffset2(),
                    decoration.getYOffset2(), objectChunkUpdates, newlyCapturedObjects);
        }

        GameObject[] gameObjects = tile.getGameObjects();
        if (gameObjects == null) {
            return;
        }

        for (GameObject object : gameObjects) {
            if (object == null) {
                continue;
            }
            WorldPoint basePoint = object.getWorldLocation();
            if (basePoint == null) {
                continue;
            }
            int objectId = object.getId();
            // Footprints are clamped to 1..32 tiles, so a reported size of 0 becomes 1 and 40
            // becomes 32.
            int sizeX = Math.max(1, Math.min(32, object.sizeX()));
            int sizeY = Math.max(1, Math.min(32, object.sizeY()));
            // Takes bits 9-10 of the orientation as a quarter-turn count, for example 1536 >>> 9 =
            // 3 and 512 >>> 9 = 1.
            int rotation = (object.getOrientation() >>> 9) & 3;
            // The southwest corner is the base point minus half the footprint, rounded down: with
            // size 3 at x 3200 this gives 3199, and with size 1 it stays 3200.
            int sw_x = basePoint.getX() - (sizeX / 2);
            int sw_y = basePoint.getY() - (sizeY / 2);

            // This repeats storeObject's refresh check so that objects already refreshed skip the
            // object-definition lookup below.
            int chunkKey = KnownTileMemory.chunkKeyForWorld(sw_x, sw_y, basePoint.getPlane());
            long identity = RememberedObject.identity(1, objectId, sw_x, sw_y);
            ObjectChunkData pendingChunk = objectChunkUpdates.get(chunkKey);
            ObjectChunkData chunk = pendingChunk != null ? pendingChunk : objectChunks.get(chunkKey);
            RememberedObject existing = chunk == null ? null : chunk.get(identity);
            if (alreadyRefreshed(existing, identity, isCliffId(objectId))) {
                continue;
            }

            boolean shouldStore = isCliffId(objectId);
            if (!shouldStore) {
                ObjectComposition def = client.getObjectDefinition(objectId);
                // Non-cliff objects are stored only when their definition has a name that passes
                // isStructureName.
                shouldStore = def != null && isStructureName(def.getName());
            }
            if (!shouldStore) {
                continue;
            }

            // The model orientation is passed so that, for cliff IDs, the exact mesh is rotated
            // the same way the object is drawn.
            storeObject(objectId, 1, sw_x, sw_y, basePoint.getPlane(), 0, 0, rotation,
                    sizeX, sizeY, object.getZ(), object.getRenderable(), null, object, object.getModelOrientation(), 0, 0, 0, 0, objectChunkUpdates, newlyCapturedObjects);
        }
    }

    /**
     * Decorations are stored as kind 1 and 1x1 at their own tile, and each renderable keeps its
     * own x/y offset for exact-mesh placement.
     */
    private void captureCliffDecoration(
            TileObject object,
            Renderable renderable1,
            Renderable renderable2,
            int xOffset1,
            int yOffset1,
            int xOffset2,
            int yOffset2,
            Map<Integer, ObjectChunkData> objectChunkUpdates,
            List<WorldPoint> newlyCapturedObjects
    ) {
        WorldPoint point = object.getWorldLocation();
        if (point != null) {
            storeObject(object.getId(), 1, point.getX(), point.getY(),
                    point.getPlane(), 0, 0, 0, 1, 1, object.getZ(), renderable1,
                    renderable2, object, 0, xOffset1, yOffset1, xOffset2, yOffset2, objectChunkUpdates, newlyCapturedObjects);
        }
    }

    static boolean isCliffId(int objectId) {
        return CLIFF_IDS.contains(objectId);
    }

    /**
     * getFields returns only public fields; each int constant whose name contains one of the four
     * substrings contributes its value to the set.
     */
    private static Set<Integer> cliffIds() {
        Set<Integer> ids = new HashSet<>();
        for (Field field : ObjectID.class.getFields()) {
            String name = field.getName();
            if (field.getType() == int.class && (name.contains("CAVEWALL") || name.contains("CLIFF") || name.contains("ROCKFACE") || name.contains("MOUNTAINROCK"))) {
                try {
                    field.setAccessible(true);
                    ids.add(field.getInt(null));
                } catch (IllegalAccessException exception) {
                    // Turning the access error into an unchecked exception stops the class from
                    // loading instead of leaving it with a partial cliff set.
                    throw new IllegalStateException("Cannot read public cliff object ID", exception);
                }
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * True only when the object is already stored and its identity is marked. For cliffs an exact
     * mesh must also be present, so a cliff stored without one is retried on each capture.
     */
    private boolean alreadyRefreshed(RememberedObject existing, long identity, boolean cliff) {
        return existing != null
                && objectColorRefreshAttempted.contains(identity)
                && (!cliff || existing.exactVertices != null);
    }

    /**
     * A case-insensitive substring test, so "Stone wall" or "Old house" match, and a null name
     * never does.
     */
    private static boolean isStructureName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("wall") || lower.contains("house") || lower.contains("building")
                || lower.contains("rampart") || lower.contains("battlement") || lower.contains("parapet");
    }

    /**
     * Decides whether a captured object should replace what the pending or committed chunk holds,
     * and stages the replacement.
     */
    private void storeObject(
            int objectId,
            int kind,
            int sw_x,
            int sw_y,
            int plane,
            int orientationA,
            int orientationB,
            int rotation,
            int sizeX,
            int sizeY,
            int baseHeight,
            Renderable renderable1,
            Renderable renderable2,
            TileObject tileObject,
            int modelOrientation,
            int xOffset1,
            int yOffset1,
            int xOffset2,
            int yOffset2,
            Map<Integer, ObjectChunkData> objectChunkUpdates,
            List<WorldPoint> newlyCapturedObjects
    ) {
        // Coordinates that KnownTileMemory does not support are dropped before any chunk key is
        // computed.
        if (!KnownTileMemory.isSupportedWorldCoordinates(sw_x, sw_y, plane)) {
            return;
        }
        int chunkKey = KnownTileMemory.chunkKeyForWorld(sw_x, sw_y, plane);
        long identity = RememberedObject.identity(kind, objectId, sw_x, sw_y);
        ObjectChunkData pendingChunk = objectChunkUpdates.get(chunkKey);
        ObjectChunkData chunk = pendingChunk != null ? pendingChunk : objectChunks.get(chunkKey);
        RememberedObject existing = chunk == null ? null : chunk.get(identity);
        boolean cliff = isCliffId(objectId);
        if (alreadyRefreshed(existing, identity, cliff)) {
            return;
        }

        // Uses the taller renderable, falls back to 160 when neither has a positive height, then
        // clamps to 64..512: 40 becomes 64, 0 becomes 160 and 700 becomes 512.
        int height = Math.max(renderableHeight(renderable1), renderableHeight(renderable2));
        if (height <= 0) {
            height = 160;
        }
        height = Math.max(64, Math.min(512, height));
        Model model1 = renderable1 == null ? null : renderable1.getModel();
        Model model2 = renderable2 == null ? null : renderable2.getModel();
        // A negative colour from the colorizer counts as no colour. Two colours are averaged, one
        // is used as is, and with none a fixed fallback colour is used.
        int color1 = colorizer.renderableColor(renderable1, model1);
        int color2 = colorizer.renderableColor(renderable2, model2);
        boolean hasModelMetadata = hasModel(renderable1, model1) || hasModel(renderable2, model2);
        int color = color1 >= 0 && color2 >= 0
                ? KnownTileColorizer.averageRgb(color1, color2)
                : color1 >= 0 ? color1 : color2 >= 0 ? color2 : 0x77766B;
        // Filled by both sampling passes with three entries per emitted face, in the same order as
        // the faces in vertices.
        List<Short> colors = new ArrayList<>();
        // The two renderables share a budget of 64 faces: if the first yields 40 faces (360
        // shorts), the second may add at most 24.
        short[] vertices = sampleVertices(renderable1, model1, 64, colors, color);
        int faceBudget = 64 - (vertices == null ? 0 : vertices.length / 9);
        if (faceBudget > 0) {
            short[] second = sampleVertices(renderable2, model2, faceBudget, colors, color);
            if (second != null) {
                if (vertices == null) {
                    vertices = second;
                } else {
                    vertices = Arrays.copyOf(vertices, vertices.length + second.length);
                    System.arraycopy(second, 0, vertices, vertices.length - second.length, second.length);
                }
            }
        }
        short[] vertexColors = null;
        // Per-vertex colours are kept only when at least one Model was obtained from a renderable.
        // Faces sampled from a bare renderable mesh would otherwise carry only the fallback
        // colour.
        if (vertices != null && (model1 != null || model2 != null)) {
            vertexColors = new short[colors.size()];
            for (int index = 0; index < vertexColors.length; index++) {
                vertexColors[index] = colors.get(index);
            }
        }
        // The exact mesh is placed relative to the footprint centre, for example southwest 3199
        // with size 3 gives centre 3200.
        ExactMesh exactMesh = cliff
                ? captureExactMesh(tileObject, renderable1, model1, renderable2, model2, sw_x + (sizeX / 2), sw_y + (sizeY / 2), baseHeight, modelOrientation, xOffset1, yOffset1, xOffset2, yOffset2, color)
                : null;

        // Orientations are masked to one byte, rotation to 0..3, and sizes are clamped again
        // because wall and decoration callers pass them unchecked.
        RememberedObject remembered = new RememberedObject(objectId, kind, sw_x, sw_y,
                orientationA & 0xFF, orientationB & 0xFF, rotation & 3,
                Math.max(1, Math.min(32, sizeX)), Math.max(1, Math.min(32, sizeY)), baseHeight, height,
                KnownTileMemory.rgb565(color), vertices, vertexColors,
                exactMesh == null ? null : exactMesh.vertices,
                exactMesh == null ? null : exactMesh.colors);
        // An object already stored is overwritten only when this capture had real model data.
        if (existing != null && !hasModelMetadata) {
            return;
        }
        // Never downgrades: a stored exact mesh is not replaced by a capture without one. Without
        // an exact mesh, stored detailed vertices or colours are not replaced by a capture missing
        // them.
        if (existing != null && ((existing.exactVertices != null && exactMesh == null)
                || (exactMesh == null && ((existing.detailedVertices != null && vertices == null)
                || (existing.detailedColors != null && vertexColors == null))))) {
            return;
        }
        // The refresh is marked only after the downgrade checks, so skipped captures can be tried
        // again later.
        if (vertexColors != null || exactMesh != null) {
            objectColorRefreshAttempted.add(identity);
        }
        // An identical result writes nothing, although the refresh mark above has already been
        // recorded.
        if (existing != null
                && existing.color == remembered.color
                && existing.baseHeight == remembered.baseHeight
                && existing.height == remembered.height
                && Arrays.equals(existing.detailedVertices, remembered.detailedVertices)
                && Arrays.equals(existing.detailedColors, remembered.detailedColors)
                && Arrays.equals(existing.exactVertices, remembered.exactVertices)
                && Arrays.equals(existing.exactColors, remembered.exactColors)) {
            return;
        }
        // Copy-on-write per chunk: the first store in a batch copies the committed chunk, or
        // starts an empty one, and later stores reuse that pending copy.
        ObjectChunkData pending = objectChunkUpdates.computeIfAbsent(chunkKey, ignored -> {
            ObjectChunkData base = objectChunks.get(chunkKey);
            return base == null ? new ObjectChunkData() : base.copy();
        });
        pending.put(remembered);
        // Only objects that had no stored entry are reported as newly captured; updates to
        // existing ones are not.
        if (existing == null) {
            newlyCapturedObjects.add(new WorldPoint(sw_x, sw_y, plane));
        }
    }

    /**
     * Combines both renderables' exact meshes into one, or returns null when either present
     * renderable cannot be meshed.
     */
    private ExactMesh captureExactMesh(
            TileObject object,
            Renderable renderable1,
            Model model1,
            Renderable renderable2,
            Model model2,
            int centerX,
            int centerY,
            int baseHeight,
            int orientation,
            int xOffset1,
            int yOffset1,
            int xOffset2,
            int yOffset2,
            int fallbackColor
    ) {
        WorldPoint point = object.getWorldLocation();
        LocalPoint local = object.getLocalLocation();
        // Origin in local units of 128 per tile, relative to the footprint centre, using the
        // sub-tile part of the local position or 64 without one. An object one tile east of the
        // centre at local x 6592 gives 128 + (6592 & 0x7f) = 192.
        int originX = (point.getX() - centerX) * 128 + (local == null ? 64 : local.getX() & 0x7f);
        int originY = (point.getY() - centerY) * 128 + (local == null ? 64 : local.getY() & 0x7f);
        ExactMesh mesh1 = exactMesh(renderable1, model1, originX + xOffset1, originY + yOffset1, baseHeight, orientation, fallbackColor);
        ExactMesh mesh2 = exactMesh(renderable2, model2, originX + xOffset2, originY + yOffset2, baseHeight, orientation, fallbackColor);
        // A renderable that exists but yields no mesh voids the whole result, so storeObject
        // treats the object as having no exact mesh.
        if ((renderable1 != null && mesh1 == null) || (renderable2 != null && mesh2 == null)) {
            return null;
        }
        if (mesh1 == null) {
            return mesh2 == null || mesh2.vertices.length <= 0 ? null : mesh2;
        }
        if (mesh2 == null) {
            return mesh1.vertices.length <= 0 ? null : mesh1;
        }
        // The combined mesh is limited to 8192 faces, the same cap exactMesh applies to each
        // single mesh.
        int faceCount = (mesh1.vertices.length + mesh2.vertices.length) / 9;
        if (faceCount > 8192) {
            return null;
        }
        short[] vertices = Arrays.copyOf(mesh1.vertices, mesh1.vertices.length + mesh2.vertices.length);
        short[] colors = Arrays.copyOf(mesh1.colors, mesh1.colors.length + mesh2.colors.length);
        System.arraycopy(mesh2.vertices, 0, vertices, mesh1.vertices.length, mesh2.vertices.length);
        System.arraycopy(mesh2.colors, 0, colors, mesh1.colors.length, mesh2.colors.length);
        return faceCount == 0 ? null : new ExactMesh(vertices, colors);
    }

    /**
     * Holds nine shorts per face (x, y, z of three corners) and three RGB565 colours per face.
     */
    private static final class ExactMesh {
        final short[] vertices;
        final short[] colors;

        ExactMesh(short[] vertices, short[] colors) {
            this.vertices = vertices;
            this.colors = colors;
        }
    }

    private ExactMesh exactMesh(
            Renderable renderable,
            Model model,
            int originX,
            int originY,
            int baseHeight,
            int orientation,
            int fallbackColor
    ) {
        // A Model is preferred; otherwise the renderable itself is used when it is a Mesh.
        Mesh<?> source = model != null ? model : renderable instanceof Mesh ? (Mesh<?>) renderable : null;
        if (source == null) {
            return null;
        }
        float[] xPositions = source.getVerticesX();
        float[] yPositions = source.getVerticesY();
        float[] zPositions = source.getVerticesZ();
        int[] faceIndices1 = source.getFaceIndices1();
        int[] faceIndices2 = source.getFaceIndices2();
        int[] faceIndices3 = source.getFaceIndices3();
        int faceCount = source.getFaceCount();
        if (xPositions == null || yPositions == null || zPositions == null
                || faceIndices1 == null || faceIndices2 == null || faceIndices3 == null
                || faceCount < 1 || faceCount > 8192
                || faceCount > faceIndices1.length || faceCount > faceIndices2.length
                || faceCount > faceIndices3.length) {
            return null;
        }
        // The third face colours are checked for hidden faces, so the array must cover every face
        // or the mesh is rejected.
        int[] alphas = model == null ? null : model.getFaceColors3();
        if (alphas != null && alphas.length < faceCount) {
            return null;
        }
        // Perspective's tables hold values scaled by 65536 over 2048 angle steps, so the
        // orientation is masked to 0..2047 and the value is divided back to a unit fraction.
        float sine = Perspective.SINE[orientation & 0x7ff] / 65536.0f;
        float cosine = Perspective.COSINE[orientation & 0x7ff] / 65536.0f;
        short[] vertices = new short[faceCount * 9];
        short[] colors = new short[faceCount * 3];
        int emitted = 0;
        for (int f = 0; f < faceCount; f++) {
            // A third face colour of -2 marks a face that is not drawn.
            if (alphas != null && alphas[f] == -2) {
                continue;
            }
            int[] indices = {faceIndices1[f], faceIndices2[f], faceIndices3[f]};
            short[] faceVertices = new short[9];
            for (int v = 0; v < 3; v++) {
                int index = indices[v];
                if (index < 0 || index >= xPositions.length || index >= yPositions.length || index >= zPositions.length) {
                    return null;
                }
                // Rotates about the vertical axis, keeping y and raising it by the base height,
                // then shifts x and z to the origin.
                float worldX = xPositions[index] * cosine + zPositions[index] * sine + originX;
                float worldY = yPositions[index] + baseHeight;
                float worldZ = zPositions[index] * cosine - xPositions[index] * sine + originY;
                // A single corner outside the short range rejects the whole mesh rather than just
                // that face.
                if (!fitsShort(worldX) || !fitsShort(worldY) || !fitsShort(worldZ)) {
                    return null;
                }
                faceVertices[v * 3] = (short) Math.round(worldX);
                faceVertices[v * 3 + 1] = (short) Math.round(worldY);
                faceVertices[v * 3 + 2] = (short) Math.round(worldZ);
            }
            // Only non-degenerate faces are packed at the emitted position, and both arrays are
            // trimmed to the emitted count at the end.
            if (!isDegenerate(faceVertices)) {
                System.arraycopy(faceVertices, 0, vertices, emitted * 9, faceVertices.length);
                for (int v = 0; v < 3; v++) {
                    colors[emitted * 3 + v] = model == null
                            ? KnownTileMemory.rgb565(fallbackColor)
                            : colorizer.modelVertexColor(model, f, v);
                }
                emitted++;
            }
        }
        return new ExactMesh(Arrays.copyOf(vertices, emitted * 9), Arrays.copyOf(colors, emitted * 3));
    }

    private static boolean fitsShort(float value) {
        return Float.isFinite(value) && value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
    }

    /**
     * Picks up to faceBudget evenly spaced faces, keeping x and z as given and replacing y with a
     * height fraction scaled to 0..128. Colours are appended to the caller's list.
     */
    private short[] sampleVertices(Renderable renderable, Model model, int faceBudget, List<Short> colors, int color) {
        Mesh<?> mesh = null;
        if (model != null) {
            mesh = model;
        } else if (renderable instanceof Model) {
            mesh = (Model) renderable;
        } else if (renderable instanceof ModelData) {
            mesh = (ModelData) renderable;
        }
        if (mesh == null || faceBudget <= 0) {
            return null;
        }
        float[] xs = mesh.getVerticesX();
        float[] ys = mesh.getVerticesY();
        float[] zs = mesh.getVerticesZ();
        int[] a = mesh.getFaceIndices1();
        int[] b = mesh.getFaceIndices2();
        int[] c = mesh.getFaceIndices3();
        int faceCount = mesh.getFaceCount();
        if (xs == null || ys == null || zs == null || a == null || b == null || c == null || faceCount <= 0) {
            return null;
        }
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // Any non-finite y rejects the mesh, and a flat mesh (height 0) is rejected below, since
        // the height fraction would divide by zero.
        for (float y : ys) {
            if (!Float.isFinite(y)) {
                return null;
            }
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        float height = maxY - minY;
        if (height <= 0f) {
            return null;
        }
        // When the lowest y is at least as far from zero as the highest, the minimum end counts as
        // the top. With minY -200 and maxY 0, y -200 maps to 128 and y 0 maps to 0.
        boolean risesUpward = Math.abs(minY) >= Math.abs(maxY);
        int sampledFaces = Math.min(faceCount, faceBudget);
        short[] all = new short[faceBudget * 9];
        int out = 0;
        for (int index = 0; index < sampledFaces && out < faceBudget; index++) {
            // Spreads the samples over all faces: with 100 faces and 64 samples, sample 0 is face
            // 0, sample 32 is face 3168/63 = 50 and sample 63 is face 99.
            int faceIndex = sampledFaces == 1 ? 0 : index * (faceCount - 1) / (sampledFaces - 1);
            // Hidden faces are skipped, and no other face is sampled in their place.
            if (model != null && model.getFaceColors3() != null && model.getFaceColors3()[faceIndex] == -2) {
                continue;
            }
            // The face index never decreases across samples, so once one index runs past the face
            // arrays, every later one would as well.
            if (faceIndex >= a.length || faceIndex >= b.length || faceIndex >= c.length) {
                break;
            }
            int[] idx = {a[faceIndex], b[faceIndex], c[faceIndex]};
            boolean valid = true;
            for (int i : idx) {
                // y is not range-checked here because it is replaced by the clamped fraction; x
                // and z must fit a short.
                valid &= i >= 0 && i < xs.length && i < ys.length && i < zs.length
                        && Float.isFinite(xs[i])
                        && Float.isFinite(ys[i])
                        && Float.isFinite(zs[i])
                        && xs[i] >= Short.MIN_VALUE && xs[i] <= Short.MAX_VALUE
                        && zs[i] >= Short.MIN_VALUE && zs[i] <= Short.MAX_VALUE;
            }
            if (!valid) {
                continue;
            }
            short[] projected = new short[9];
            for (int v = 0; v < 3; v++) {
                int i = idx[v];
                float topFraction = risesUpward
                        ? (maxY - ys[i]) / height
                        : (ys[i] - minY) / height;
                projected[v * 3] = (short) Math.round(xs[i]);
                projected[v * 3 + 1] = (short) Math.round(Math.max(
                        0f,
                        Math.min(1f, topFraction)
                ) * 128.0f);
                projected[v * 3 + 2] = (short) Math.round(zs[i]);
            }
            if (isDegenerate(projected)) {
                continue;
            }
            System.arraycopy(projected, 0, all, out * 9, projected.length);
            for (int v = 0; v < 3; v++) {
                colors.add(model == null
                        ? KnownTileMemory.rgb565(color)
                        : colorizer.modelVertexColor(model, faceIndex, v));
            }
            out++;
        }
        return out == 0 ? null : Arrays.copyOf(all, out * 9);
    }

    /**
     * Squared length of the cross product of two edges. With short coordinates it is a whole
     * number, so below 0.01 means exactly zero area: repeated or collinear corners.
     */
    private static boolean isDegenerate(short[] vertices) {
        double abx = vertices[3] - vertices[0];
        double aby = vertices[4] - vertices[1];
        double abz = vertices[5] - vertices[2];
        double acx = vertices[6] - vertices[0];
        double acy = vertices[7] - vertices[1];
        double acz = vertices[8] - vertices[2];
        double cx = aby * acz - abz * acy;
        double cy = abz * acx - abx * acz;
        double cz = abx * acy - aby * acx;
        return cx * cx + cy * cy + cz * cz < 0.01;
    }

    private static int renderableHeight(Renderable renderable) {
        return renderable == null ? 0 : renderable.getModelHeight();
    }

    /**
     * True when either a model was obtained or the renderable is itself a Model or ModelData,
     * which is the model data storeObject needs before it overwrites an entry.
     */
    private static boolean hasModel(Renderable renderable, Model renderableModel) {
        return renderableModel != null
                || renderable instanceof Model
                || renderable instanceof ModelData;
    }
}
