/*
 * Scans sample.scene into memory, then renders the overlay onto a fresh frame for each of two
 * scenes: over the same scene nothing is drawn, and over moved.scene some pixels are.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.example.essentialsplus.KnownTilesExample;
import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.runelite.client.SceneFile;
import net.runelite.client.config.ConfigManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KnownTileOverlayTest
{
	private final EssentialsPlusConfig config = new ConfigManager().getConfig(EssentialsPlusConfig.class);

	@Test
	public void drawsRememberedTilesOnlyWhereTheLoadedSceneNoLongerShowsThem() throws Exception
	{
		// A null folder is enough because this test only scans and renders, and never saves or
		// loads.
		KnownTileMemory memory = new KnownTileMemory(SceneFile.load(Path.of("stubs/sample.scene")), config, null, new Gson());
		memory.scan();

		assertEquals(0, drawnPixels(memory, "stubs/sample.scene"));
		assertTrue(drawnPixels(memory, "stubs/moved.scene") > 0);
	}

	private long drawnPixels(KnownTileMemory memory, String scene) throws Exception
	{
		// A new ARGB image starts with every pixel 0, so the count covers only this one render.
		BufferedImage frame = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = frame.createGraphics();
		new KnownTileOverlay(SceneFile.load(Path.of(scene)), config, memory).render(graphics);
		graphics.dispose();
		return KnownTilesExample.drawnPixels(frame);
	}
}
