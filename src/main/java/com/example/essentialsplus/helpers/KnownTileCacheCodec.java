/*
 * Reads and writes the binary file of one object chunk, and supplies the temporary-file replace
 * that terrain saves also use. Writing builds the whole file in memory first, so a mesh that fails
 * its check throws before anything reaches disk. Reading walks the same layout in the same order
 * and rejects any other magic or version.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.helpers.KnownTileMemory.ObjectChunkData;
import com.example.essentialsplus.helpers.KnownTileMemory.RememberedObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

// The .kto file of one object chunk: a header (magic, version, key, count), then each object's fields, its sampled
// mesh and, as the extension of version 2, its exact mesh; a missing mesh is written as the length -1.
final class KnownTileCacheCodec {
    private static final int MAGIC = 0x4B544F43;
    /**
     * Reading accepts only this version, so a file of any other version fails to load and its
     * chunk is captured again.
     */
    private static final int VERSION = 2;

    static final class ObjectChunkFile {
        final int key;
        final ObjectChunkData data;

        ObjectChunkFile(int key, ObjectChunkData data) {
            this.key = key;
            this.data = data;
        }
    }

    // Checks every object before the file is touched, then replaces the file whole.
    static void writeObjectChunk(Path file, int key, ObjectChunkData chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(key);
        // The count leads the objects, and a reader loops exactly this many times.
        out.writeInt(chunk.values().size());
        for (RememberedObject object : chunk.values()) {
            checkMesh(object.detailedVertices, object.detailedColors, false);
            checkMesh(object.exactVertices, object.exactColors, true);
            // These eleven ints, in this order, are what readObjectChunk hands back as fields[0]
            // to fields[10]; changing one side alone shifts every later value.
            for (int field : new int[] {object.id, object.kind, object.worldX, object.worldY, object.orientationA,
                    object.orientationB, object.rotation, object.sizeX, object.sizeY, object.baseHeight, object.height}) {
                out.writeInt(field);
            }
            out.writeShort(object.color);
            // Null and empty differ on disk: null writes -1 with no shorts, while an empty array
            // writes 0. An object with no meshes therefore takes 44 + 2 + 4 × 4 = 62 bytes.
            for (short[] values : new short[][] {object.detailedVertices, object.detailedColors, object.exactVertices, object.exactColors}) {
                out.writeInt(values == null ? -1 : values.length);
                for (int index = 0; values != null && index < values.length; index++) {
                    out.writeShort(values[index]);
                }
            }
        }
        replace(file, bytes.toByteArray());
    }

    // Each colour belongs to one vertex of whole triangles; an exact mesh always has its colours.
    private static void checkMesh(short[] vertices, short[] colors, boolean colorsRequired) throws IOException {
        // Vertices come as x, height, y triples, three per triangle, hence multiples of 9, with
        // one colour per vertex. For example, 18 coordinates make two triangles and need 6
        // colours; null vertices allow no colours, and missing colours pass only for the sampled
        // mesh.
        if (vertices == null ? colors != null
                : vertices.length % 9 != 0 || (colors == null ? colorsRequired : colors.length * 3 != vertices.length)) {
            throw new IOException("Mesh of " + (vertices == null ? 0 : vertices.length) + " coordinates does not match its colours");
        }
    }

    static ObjectChunkFile readObjectChunk(Path file) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        // Both checks short-circuit, so the version is read only after the magic matches.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("Not a known-tile object chunk: " + file);
        }
        int key = in.readInt();
        int count = in.readInt();
        ObjectChunkData data = new ObjectChunkData();
        for (int object = 0; object < count; object++) {
            int[] fields = new int[11];
            for (int index = 0; index < fields.length; index++) {
                fields[index] = in.readInt();
            }
            short color = in.readShort();
            short[][] meshes = new short[4][];
            for (int mesh = 0; mesh < meshes.length; mesh++) {
                int length = in.readInt();
                // available() on a byte-array stream gives the bytes left, so a length above the
                // shorts remaining throws instead of allocating a huge array; any negative length
                // passes and reads as null.
                if (length > in.available() / 2) {
                    throw new IOException("Object chunk cut short: " + file);
                }
                meshes[mesh] = length < 0 ? null : new short[length];
                for (int index = 0; index < length; index++) {
                    meshes[mesh][index] = in.readShort();
                }
            }
            // add keeps the first object of a repeated identity.
            data.add(new RememberedObject(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                    fields[7], fields[8], fields[9], fields[10], color, meshes[0], meshes[1], meshes[2], meshes[3]));
        }
        return new ObjectChunkFile(key, data);
    }

    // Writes beside the file and moves over it, so that a failure never leaves it half written.
    static void replace(Path file, byte[] data) throws IOException {
        // The temporary file sits beside the target, so the move stays within one folder.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, data);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
