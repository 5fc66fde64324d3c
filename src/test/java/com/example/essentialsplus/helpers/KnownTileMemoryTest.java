/*
 * Checks three parts of the known-tile memory: how world coordinates group into chunk keys, how
 * tile paint becomes an RGB colour, and how load copes with saved object files cut short.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import net.runelite.api.Client;
import net.runelite.client.SceneFile;
import net.runelite.client.config.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class KnownTileMemoryTest
{
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void chunkKeysSeparateChunksAndPlanesAndRejectUnsupportedCoordinates()
	{
		// These put chunk edges 8 tiles apart on both axes: 3200 and 3207 share a key, 3208 starts
		// the next one, and the same tile on plane 1 gets another key.
		assertEquals(KnownTileMemory.chunkKeyForWorld(3200, 3200, 0), KnownTileMemory.chunkKeyForWorld(3207, 3207, 0));
		assertNotEquals(KnownTileMemory.chunkKeyForWorld(3200, 3200, 0), KnownTileMemory.chunkKeyForWorld(3208, 3200, 0));
		assertNotEquals(KnownTileMemory.chunkKeyForWorld(3200, 3200, 0), KnownTileMemory.chunkKeyForWorld(3200, 3208, 0));
		assertNotEquals(KnownTileMemory.chunkKeyForWorld(3200, 3200, 0), KnownTileMemory.chunkKeyForWorld(3200, 3200, 1));
		// A negative x and plane 4 both fall outside what the memory accepts.
		assertFalse(KnownTileMemory.isSupportedWorldCoordinates(-1, 3200, 0));
		assertFalse(KnownTileMemory.isSupportedWorldCoordinates(3200, 3200, 4));
	}

	@Test
	public void colorsTilesFromJagexHslAndTexturedTilesFromTheirTextureAverage() throws Exception
	{
		Client client = SceneFile.load(Path.of("stubs/sample.scene"));
		KnownTileColorizer colorizer = new KnownTileColorizer(client, new HashMap<>());

		// The packed value here is 960 (7 << 7 is 896, plus 64).
		assertEquals(0xF71308, KnownTileColorizer.hslToRgb(7 << 7 | 64));
		assertEquals(0x8C6F46, colorizer.tileColor(client.getScene().getTiles()[0][28][28].getSceneTilePaint()));
	}

	@Test
	public void loadSkipsAnObjectChunkCutShortAndKeepsTheTerrain() throws Exception
	{
		Path folder = temporaryFolder.getRoot().toPath();
		// The stub manager answers each item's default, so this config holds the default settings.
		EssentialsPlusConfig config = new ConfigManager().getConfig(EssentialsPlusConfig.class);
		KnownTileMemory saved = new KnownTileMemory(SceneFile.load(Path.of("stubs/sample.scene")), config, folder, new Gson());
		saved.scan();
		saved.save();
		for (Path file : Files.newDirectoryStream(folder, "*.kto"))
		{
			// Only the .kto files are cut, to their first 60 bytes, and the other saved files stay
			// whole, so the 15 tiles survive while objects and cliff faces drop to 0.
			Files.write(file, Arrays.copyOf(Files.readAllBytes(file), 60));
		}

		// Here load runs with no client at all.
		KnownTileMemory loaded = new KnownTileMemory(null, config, folder, new Gson());
		loaded.load();
		assertEquals("15 tiles, 0 objects, 0 cliff faces", loaded.toString());
	}
}
