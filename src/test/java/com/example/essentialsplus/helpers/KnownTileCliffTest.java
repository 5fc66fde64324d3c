/*
 * Tests for how cliff and rock objects are captured, cached and rendered, using reflective
 * interface stubs instead of a live client. The model() helper builds synthetic models in which
 * every face is the same triangle. The helpers wallTile, capture and captureWall pass those models
 * through KnownTileObjectCapture.captureTileObjects and read the resulting RememberedObject out of
 * the update map for the chunk holding (3080, 3100, 0). Other tests pass captured objects to
 * KnownTileCacheCodec for file round trips and to KnownTileOverlay for vertex buffers sized at 24
 * bytes per vertex. The last tests reach KnownTileMemory's private chunks map and
 * captureTerrainTile by reflection to check how terrain heights are updated.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.Model;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Point;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KnownTileCliffTest
{
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so cache files
	 * written by different tests cannot collide.
	 */
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void capturesUnnamedCliffCapsInsteadOfDiscardingThem()
	{
		// The stubbed definition's name is the literal four-character string "null", not a Java
		// null, and the client stub returns this definition for any id.
		ObjectComposition definition = proxy(ObjectComposition.class, Map.of("getName", "null"));
		Client client = proxy(Client.class, Map.of("getObjectDefinition", definition));
		// A flat single-face model placed at height -200, keyed by ObjectComposition-free
		// GameObject stubs; kind 1 is the identity kind used for game objects below.
		GameObject cap = proxy(GameObject.class, Map.of(
			"getId", 1434,
			"getWorldLocation", new WorldPoint(3080, 3100, 0),
			"sizeX", 1,
			"sizeY", 1,
			"getRenderable", model(1, true),
			"getZ", -200));
		// The two empty collections are the current chunk map and the set of identities already
		// attempted, as the later tests show by passing populated versions.
		KnownTileObjectCapture capture = new KnownTileObjectCapture(
			client,
			new KnownTileColorizer(client, new HashMap<>()),
			new HashMap<>(),
			new HashSet<>());
		Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();

		// Capture only fills the supplied updates map, so the test looks up the chunk and object
		// there.
		capture.captureTileObjects(proxy(Tile.class, Map.of("getGameObjects", new GameObject[] {cap})), updates, new ArrayList<>());

		KnownTileMemory.ObjectChunkData chunk = updates.get(KnownTileMemory.chunkKeyForWorld(3080, 3100, 0));
		assertNotNull("Unnamed rock caps are part of the actual cliff, not disposable decoration", chunk);
		KnownTileMemory.RememberedObject remembered = chunk.get(
			KnownTileMemory.RememberedObject.identity(1, 1434, 3080, 3100));
		assertNotNull(remembered);
		assertNull("A flat cap cannot be represented by the old normalized-height sampler", remembered.detailedVertices);
		// Each model vertex x and z shifts by 64 and its height adds getZ, so for example (-64,
		// -700, -64) becomes (0, -900, 0).
		assertArrayEquals(new short[] {0, -900, 0, 128, -900, 0, 0, -900, 128}, remembered.exactVertices);
		assertEquals(3, remembered.exactColors.length);
	}

	@Test
	public void retainsAllVisibleCliffFacesAndActualHeightsBeyondOldLimit()
	{
		Model model = model(80, false);
		// Face 10's third colour is set to -2, and that face is then absent from the capture.
		model.getFaceColors3()[10] = -2;
		KnownTileMemory.RememberedObject cliff = captureWall(model, null);

		// With face 10 dropped, 79 faces remain: 79 × 3 vertices × 3 coordinates = 711 values, and
		// 79 × 3 = 237 colours.
		assertEquals(711, cliff.exactVertices.length);
		assertEquals(237, cliff.exactColors.length);
		// The first vertex of the non-flat model has height 0, so only getZ contributes: 0 + -200
		// = -200.
		assertEquals(-200, cliff.exactVertices[1]);
		assertEquals(-900, cliff.exactVertices[4]);
		assertEquals(-900, cliff.exactVertices[7]);
		KnownTileColorizer colorizer = new KnownTileColorizer(null, new HashMap<>());
		// The last stored colour comes from face 79, corner 2, which shows the per-vertex colours
		// run in face order up to the final face.
		assertEquals(colorizer.modelVertexColor(model, 79, 2), cliff.exactColors[cliff.exactColors.length - 1]);
	}

	@Test
	public void usesNativeModelRotationAndSubtileAnchorOnlyOnce()
	{
		// Orientation 1024 and model orientation 512 differ, so the expected vertices show which
		// of the two is applied.
		GameObject source = proxy(GameObject.class, Map.of(
			"getId", 1431,
			"getWorldLocation", new WorldPoint(3080, 3100, 0),
			"getLocalLocation", new LocalPoint(96, 32),
			"sizeX", 1,
			"sizeY", 1,
			"getOrientation", 1024,
			"getModelOrientation", 512,
			"getRenderable", model(1, false),
			"getZ", -200));
		KnownTileMemory.RememberedObject cliff = capture(proxy(Tile.class, Map.of("getGameObjects", new GameObject[] {source})), 1431, 1);
		// A 512 turn maps (x, z) to (z, -x), and the anchor (96, 32) is then added. For example,
		// (64, -64) becomes (-64, -64) and then (32, -32). Orientation 1024 leaves no trace in
		// these values.
		short[] expected = {32, -200, 96, 32, -900, -32, 160, -900, 96};

		assertArrayEquals(expected, cliff.exactVertices);
		// The buffer holds exactly vertexCount() records of 24 bytes, so a filled buffer shows
		// that every counted vertex was written.
		ByteBuffer buffer = ByteBuffer.allocate(cliff.vertexCount() * 24).order(ByteOrder.nativeOrder());
		KnownTileOverlay.appendRememberedObject(buffer, cliff, new HashMap<>(), 0);
		assertEquals(buffer.capacity(), buffer.position());
		// Thirty vertex records (30 × 24 = 720 bytes) come before the captured mesh in the buffer.
		int meshStart = 720;
		for (int vertex = 0; vertex < 3; vertex++)
		{
			int start = meshStart + vertex * 24;
			assertEquals(expected[vertex * 3], buffer.getShort(start));
			assertEquals(expected[vertex * 3 + 1], buffer.getShort(start + 2));
			assertEquals(expected[vertex * 3 + 2], buffer.getShort(start + 4));
			assertEquals(cliff.exactColors[vertex], buffer.getShort(start + 6));
			// Within each record, bytes 0, 2 and 4 hold x, height and z, byte 6 holds the colour,
			// and the short at byte 16 reads 12 for these mesh vertices.
			assertEquals(12, buffer.getShort(start + 16));
		}
	}

	@Test
	public void storesATurnedEvenSizedObjectAtItsSouthWestTileWithTheClientsFootprint()
	{
		GameObject source = proxy(GameObject.class, Map.of(
			"getId", 1431,
			"getWorldLocation", new WorldPoint(3080, 3101, 0),
			"sizeX", 1,
			"sizeY", 2,
			"getOrientation", 512,
			"getRenderable", model(1, false),
			"getZ", -200));
		// The source reports y 3101, but capture() looks the object up at 3100, so this footprint
		// two tiles tall is stored one tile to the south.
		KnownTileMemory.RememberedObject cliff = capture(proxy(Tile.class, Map.of("getGameObjects", new GameObject[] {source})), 1431, 1);

		assertEquals(1, cliff.sizeX);
		assertEquals(2, cliff.sizeY);
		// sizeX and sizeY are kept as given rather than swapped, and orientation 512 is stored as
		// rotation 1.
		assertEquals(1, cliff.rotation);
	}

	@Test
	public void capturesGroundAndBothOffsetDecorativeCliffModels()
	{
		GroundObject ground = proxy(GroundObject.class, Map.of(
			"getId", 1434,
			"getWorldLocation", new WorldPoint(3080, 3100, 0),
			"getRenderable", model(1, true),
			"getZ", -200));
		// A single-face ground model yields one triangle: 3 vertices × 3 coordinates = 9 values.
		assertEquals(9, capture(proxy(Tile.class, Map.of("getGroundObject", ground)), 1434, 1).exactVertices.length);

		DecorativeObject decoration = proxy(DecorativeObject.class, Map.of(
			"getId", 1417,
			"getWorldLocation", new WorldPoint(3080, 3100, 0),
			"getRenderable", model(1, false),
			"getRenderable2", model(1, true),
			"getZ", -200,
			"getXOffset", 16,
			"getYOffset", -24,
			"getXOffset2", 48,
			"getYOffset2", 56));
		KnownTileMemory.RememberedObject cliff = capture(proxy(Tile.class, Map.of("getDecorativeObject", decoration)), 1417, 1);
		assertEquals(18, cliff.exactVertices.length);
		// Each renderable is shifted by its own offset pair. The first triangle uses (16, -24):
		// -64 + 64 + 16 = 16 and -64 + 64 - 24 = -24. The second uses (48, 56), giving 48 and 56
		// at its first corner.
		assertArrayEquals(new short[] {16, -200, -24, 144, -900, -24, 16, -900, 104,
			48, -900, 56, 176, -900, 56, 48, -900, 184}, cliff.exactVertices);
	}

	@Test
	public void completeCacheRoundTripKeepsLegacySampleAndEveryNewFace() throws Exception
	{
		// 80 faces from the first renderable plus 1 from the second give 81 faces, which is why
		// the test expects 81 × 9 exact values.
		KnownTileMemory.RememberedObject cliff = captureWall(model(80, false), model(1, true));
		KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
		chunk.add(cliff);
		int key = KnownTileMemory.chunkKeyForWorld(3080, 3100, 0);
		Path file = temporaryFolder.newFile("complete.kto").toPath();

		// Each pass rewrites the file from the previously loaded chunk, so any loss or drift in
		// encoding would build up over the three reloads.
		for (int reload = 0; reload < 3; reload++)
		{
			KnownTileCacheCodec.writeObjectChunk(file, key, chunk);
			chunk = KnownTileCacheCodec.readObjectChunk(file).data;
			KnownTileMemory.RememberedObject loaded = chunk.get(cliff.identity());
			assertArrayEquals(cliff.detailedVertices, loaded.detailedVertices);
			assertArrayEquals(cliff.detailedColors, loaded.detailedColors);
			assertArrayEquals(cliff.exactVertices, loaded.exactVertices);
			assertArrayEquals(cliff.exactColors, loaded.exactColors);
			assertEquals(81 * 9, loaded.exactVertices.length);
		}
	}

	@Test
	public void savesFlatCapsWithoutAnyLegacyMesh() throws Exception
	{
		// A flat cap gets no detailed mesh, and the test checks that the null detailed arrays
		// still survive the cache.
		KnownTileMemory.RememberedObject cliff = captureWall(model(1, true), null);
		assertNull(cliff.detailedVertices);
		KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
		chunk.add(cliff);
		Path file = temporaryFolder.newFile("flat-cap.kto").toPath();
		KnownTileCacheCodec.writeObjectChunk(file, KnownTileMemory.chunkKeyForWorld(3080, 3100, 0), chunk);

		KnownTileMemory.RememberedObject loaded = KnownTileCacheCodec.readObjectChunk(file).data.get(cliff.identity());
		assertArrayEquals(cliff.exactVertices, loaded.exactVertices);
		assertArrayEquals(cliff.exactColors, loaded.exactColors);
		assertNull(loaded.detailedVertices);
	}

	@Test
	public void oldSampledCliffsAreReplacedEvenWhenColorRefreshWasAlreadyAttempted()
	{
		// This object has a detailed array of 81 × 7 and 189 colours but no exact mesh, the shape
		// of an older sampled capture.
		KnownTileMemory.RememberedObject legacy = new KnownTileMemory.RememberedObject(1417, 0, 3080, 3100,
			1, 0, 0, 1, 1, -200, 512, (short) 0x1234, new short[81 * 7], new short[189]);
		int key = KnownTileMemory.chunkKeyForWorld(3080, 3100, 0);
		KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
		chunk.add(legacy);
		Map<Integer, KnownTileMemory.ObjectChunkData> current = Map.of(key, chunk);
		HashSet<Long> attempted = new HashSet<>();
		// Marking the legacy identity as attempted checks that an earlier attempt does not stop
		// the full mesh from replacing it.
		attempted.add(legacy.identity());
		Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();

		new KnownTileObjectCapture(null, new KnownTileColorizer(null, new HashMap<>()), current, attempted)
			.captureTileObjects(wallTile(model(80, false), null), updates, new ArrayList<>());

		// 80 faces × 9 = 720 exact values reach the new update.
		assertEquals(720, updates.get(key).get(legacy.identity()).exactVertices.length);
		// The object in the current chunk is left unchanged, because capture writes replacements
		// only into the updates map.
		assertNull(chunk.get(legacy.identity()).exactVertices);
	}

	@Test
	public void missingSecondRenderableNeverOverwritesPreviouslyCompleteCliff()
	{
		KnownTileMemory.RememberedObject good = captureWall(model(2, false), model(1, true));
		KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
		chunk.add(good);
		// With no configured values, this model reports 0 faces and null vertex arrays.
		Model unavailable = proxy(Model.class, Map.of());
		Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();
		new KnownTileObjectCapture(null, new KnownTileColorizer(null, new HashMap<>()),
			Map.of(KnownTileMemory.chunkKeyForWorld(3080, 3100, 0), chunk), new HashSet<>())
			.captureTileObjects(wallTile(model(2, false), unavailable), updates, new ArrayList<>());

		// The incomplete capture is discarded, so the stored 3-face mesh (2 + 1 faces, 27 values)
		// stays as it was.
		assertTrue(updates.isEmpty());
		assertEquals(3 * 9, chunk.get(good.identity()).exactVertices.length);
	}

	@Test
	public void doesNotRenderOldIncompleteCliffSamplesAsFinishedMeshes()
	{
		KnownTileMemory.RememberedObject legacy = new KnownTileMemory.RememberedObject(
			1417, 0, 3080, 3100, 1, 0, 0, 1, 1, -200, 512, (short) 0x1234, new short[81 * 7], new short[189]);
		ByteBuffer buffer = ByteBuffer.allocate(legacy.vertexCount() * 24)
			.order(ByteOrder.nativeOrder());
		KnownTileOverlay.appendRememberedObject(buffer, legacy, new HashMap<>(), 0);
		// Although the buffer is sized for all counted vertices, only six 24-byte records are
		// written for the legacy sample, and its first record carries 5 at byte 16.
		assertEquals(6 * 24, buffer.position());
		assertEquals(5, buffer.getShort(16));
	}

	@Test
	public void completeDiagonalCliffUsesDistantOnlyProxy()
	{
		KnownTileMemory.RememberedObject captured = captureWall(model(1, false), null);
		// The fifth constructor argument is 16 here instead of the 1 used elsewhere. Every other
		// value is copied from the real capture.
		KnownTileMemory.RememberedObject diagonal = new KnownTileMemory.RememberedObject(
			captured.id, 0, captured.worldX, captured.worldY, 16, 0, 0, 1, 1, captured.baseHeight, captured.height,
			captured.color, captured.detailedVertices, captured.detailedColors, captured.exactVertices, captured.exactColors);
		ByteBuffer buffer = ByteBuffer.allocate(diagonal.vertexCount() * 24)
			.order(ByteOrder.nativeOrder());
		KnownTileOverlay.appendRememberedObject(buffer, diagonal, new HashMap<>(), 0);
		assertEquals(buffer.capacity(), buffer.position());
		// The first record reads 11 at byte 16 and the seventh reads 12, so six records of one
		// kind come before the mesh.
		assertEquals(11, buffer.getShort(16));
		assertEquals(12, buffer.getShort(16 + 6 * 24));
	}

	@Test
	public void invalidCompleteMeshCannotReplaceAnExistingCacheFile() throws Exception
	{
		KnownTileMemory.RememberedObject good = captureWall(model(1, true), null);
		KnownTileMemory.ObjectChunkData chunk = new KnownTileMemory.ObjectChunkData();
		chunk.add(good);
		Path file = temporaryFolder.newFile("preserved.kto").toPath();
		int key = KnownTileMemory.chunkKeyForWorld(3080, 3100, 0);
		KnownTileCacheCodec.writeObjectChunk(file, key, chunk);
		byte[] original = Files.readAllBytes(file);
		// This replacement pairs 9 exact vertex values with a single colour, so geometry and
		// colours no longer line up.
		chunk.put(new KnownTileMemory.RememberedObject(good.id, good.kind, good.worldX, good.worldY, 1, 0, 0, 1, 1,
			good.baseHeight, good.height, good.color, null, null, good.exactVertices, new short[1]));

		try
		{
			KnownTileCacheCodec.writeObjectChunk(file, key, chunk);
			fail("A misaligned color/geometry extension must fail before replacing the saved cache");
		}
		catch (IOException expected)
		{
			// The write failed with IOException and the file bytes are identical to the earlier
			// good write.
			assertArrayEquals(original, Files.readAllBytes(file));
		}
	}

	@Test
	public void upperBridgeDoesNotOverwritePreviouslyStoredUnderlayHeight() throws Exception
	{
		// The memory is built with null dependencies and an empty config stub, which is enough for
		// the reflective calls below.
		KnownTileMemory memory = new KnownTileMemory(null, proxy(EssentialsPlusConfig.class, Map.of()),
			null, new Gson());
		Field field = KnownTileMemory.class.getDeclaredField("chunks");
		field.setAccessible(true);
		// The private chunks map is filled directly so that a tile already has stored heights
		// before capture runs.
		Map<Integer, KnownTileMemory.ChunkData> chunks = (Map<Integer, KnownTileMemory.ChunkData>) field.get(memory);
		int key = KnownTileMemory.chunkKeyForWorld(3200, 3200, 0);
		KnownTileMemory.ChunkData old = new KnownTileMemory.ChunkData();
		old.add(0, (short) 0x6321);
		old.setHeights(0, new int[] {-10, -20, -30, -40});
		chunks.put(key, old);

		WorldPoint location = new WorldPoint(3200, 3200, 0);
		Tile underlay = proxy(Tile.class, Map.of("getWorldLocation", location));
		SceneTilePaint paint = proxy(SceneTilePaint.class, Map.of(
			"getSwColor", 20, "getSeColor", 40, "getNeColor", 60,
			"getNwColor", 80, "getTexture", -1));
		// The upper tile's getBridge returns the underlay tile at the same world location.
		Tile upper = proxy(Tile.class, Map.of(
			"getSceneTilePaint", paint,
			"getWorldLocation", location,
			"getSceneLocation", new Point(0, 0),
			"getBridge", underlay));
		Map<Integer, KnownTileMemory.ChunkData> updates = new HashMap<>();
		Method capture = KnownTileMemory.class.getDeclaredMethod("captureTerrainTile",
			Tile.class, Map.class, int[][][].class, int.class, boolean.class);
		capture.setAccessible(true);
		// The heights are indexed [plane][x][y], and the final int and boolean arguments are
		// passed as 0 and false.
		capture.invoke(memory, upper, updates, new int[][][] {{{-100, -400}, {-200, -300}}}, 0, false);

		// With a bridge present, the previously stored corner heights are carried over instead of
		// the new sample.
		assertArrayEquals(new int[] {-10, -20, -30, -40}, updates.get(key).cornerHeights(0));
	}

	private static KnownTileMemory.RememberedObject captureWall(Model first, Model second)
	{
		return capture(wallTile(first, second), 1417, 0);
	}

	private static Tile wallTile(Model first, Model second)
	{
		// A HashMap is used because Map.of rejects null values, and the second model may be null.
		Map<String, Object> values = new HashMap<>();
		values.put("getId", 1417);
		values.put("getWorldLocation", new WorldPoint(3080, 3100, 0));
		values.put("getRenderable1", first);
		values.put("getRenderable2", second);
		values.put("getOrientationA", 1);
		values.put("getZ", -200);
		return proxy(Tile.class, Map.of("getWallObject", proxy(WallObject.class, values)));
	}

	private static KnownTileMemory.RememberedObject capture(Tile tile, int id, int kind)
	{
		Map<Integer, KnownTileMemory.ObjectChunkData> updates = new HashMap<>();
		new KnownTileObjectCapture(null, new KnownTileColorizer(null, new HashMap<>()),
			new HashMap<>(), new HashSet<>()).captureTileObjects(tile, updates, new ArrayList<>());
		// If capture produced nothing for this chunk, the chained get fails with
		// NullPointerException instead of returning null.
		return updates.get(KnownTileMemory.chunkKeyForWorld(3080, 3100, 0))
			.get(KnownTileMemory.RememberedObject.identity(kind, id, 3080, 3100));
	}

	@Test
	public void revisitingRepairsStaleHeightEdgesWithoutMutatingPublishedSnapshot() throws Exception
	{
		KnownTileMemory memory = new KnownTileMemory(null, proxy(EssentialsPlusConfig.class, Map.of()),
			null, new Gson());
		Field field = KnownTileMemory.class.getDeclaredField("chunks");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Integer, KnownTileMemory.ChunkData> chunks =
			(Map<Integer, KnownTileMemory.ChunkData>) field.get(memory);
		int key = KnownTileMemory.chunkKeyForWorld(3200, 3200, 0);
		KnownTileMemory.ChunkData old = new KnownTileMemory.ChunkData();
		old.add(0, (short) 0x6321);
		old.setHeights(0, new int[] {-10, -20, -30, -40});
		chunks.put(key, old);
		SceneTilePaint paint = proxy(SceneTilePaint.class, Map.of(
			"getSwColor", 20, "getSeColor", 40, "getNeColor", 60,
			"getNwColor", 80, "getTexture", -1));
		Tile tile = proxy(Tile.class, Map.of(
			"getSceneTilePaint", paint,
			"getWorldLocation", new WorldPoint(3200, 3200, 0),
			"getSceneLocation", new Point(0, 0)));
		Map<Integer, KnownTileMemory.ChunkData> updates = new HashMap<>();
		Method capture = KnownTileMemory.class.getDeclaredMethod(
			"captureTerrainTile", Tile.class, Map.class, int[][][].class, int.class, boolean.class);
		capture.setAccessible(true);
		capture.invoke(memory, tile, updates, new int[][][] {{{-100, -400}, {-200, -300}}}, 0, false);
		// Corners come out as south-west, south-east, north-east, north-west: [0][0][0] = -100,
		// [0][1][0] = -200, [0][1][1] = -300, [0][0][1] = -400.
		assertArrayEquals(new int[] {-100, -200, -300, -400}, updates.get(key).cornerHeights(0));
		// The published chunk keeps its old heights, because the repair goes only into the fresh
		// updates map.
		assertArrayEquals(new int[] {-10, -20, -30, -40}, old.cornerHeights(0));
	}

	private static Model model(int faces, boolean flat)
	{
		// Index arrays default to 0, and b and c are filled with 1 and 2, so every face is the
		// triangle over vertices 0, 1 and 2, coloured 20, 40 and 60 at its corners.
		int[] a = new int[faces], b = new int[faces], c = new int[faces];
		int[] ca = new int[faces], cb = new int[faces], cc = new int[faces];
		Arrays.fill(b, 1);
		Arrays.fill(c, 2);
		Arrays.fill(ca, 20);
		Arrays.fill(cb, 40);
		Arrays.fill(cc, 60);
		Map<String, Object> values = new HashMap<>();
		values.put("getVerticesX", new float[] {-64, 64, -64});
		// The flat variant puts all three vertices at -700. The other variant raises vertex 0 to
		// 0.
		values.put("getVerticesY", flat ? new float[] {-700, -700, -700} : new float[] {0, -700, -700});
		values.put("getVerticesZ", new float[] {-64, -64, 64});
		values.put("getFaceIndices1", a);
		values.put("getFaceIndices2", b);
		values.put("getFaceIndices3", c);
		values.put("getFaceColors1", ca);
		values.put("getFaceColors2", cb);
		values.put("getFaceColors3", cc);
		values.put("getFaceCount", faces);
		values.put("getModelHeight", 700);
		Model model = proxy(Model.class, values);
		// The stub reads the map on each call, so this entry added after creation still makes
		// getModel return the model itself.
		values.put("getModel", model);
		return model;
	}

	// Interface stub answering configured values by method name, otherwise primitive defaults or null.
	private static <T> T proxy(Class<T> type, Map<String, Object> values)
	{
		// The handler also receives Object methods such as hashCode, equals and toString, which
		// fall through to 0, false and null unless configured.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
			(object, method, args) ->
			{
				Object value = values.get(method.getName());
				// A missing key and an explicit null value both fall through to the defaults
				// below.
				if (value != null)
				{
					return value;
				}
				Class<?> result = method.getReturnType();
				if (result == boolean.class) return false;
				if (result == byte.class) return (byte) 0;
				if (result == short.class) return (short) 0;
				if (result == int.class) return 0;
				if (result == long.class) return 0L;
				if (result == float.class) return 0F;
				if (result == double.class) return 0D;
				return null;
			});
	}
}
