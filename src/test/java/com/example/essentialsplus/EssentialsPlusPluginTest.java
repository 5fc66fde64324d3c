/*
 * Starts the plugin twice through KnownTilesExample.run, first on sample.scene and then on
 * moved.scene, with the same temporary home folder for both, and checks that the second session
 * remembers exactly what the first did.
 */
package com.example.essentialsplus;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EssentialsPlusPluginTest
{
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void restartedOnAnEmptySceneRemembersWhatTheFirstSessionSaw() throws Exception
	{
		BufferedImage frame = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
		String first = KnownTilesExample.run(Path.of("stubs/sample.scene"), temporaryFolder.getRoot(), frame).memory.toString();
		String second = KnownTilesExample.run(Path.of("stubs/moved.scene"), temporaryFolder.getRoot(), frame).memory.toString();

		// The message is the whole summary, so a failure shows the counts actually remembered.
		assertTrue(first, first.startsWith("15 tiles, 5 objects"));
		assertEquals(first, second);
	}
}
