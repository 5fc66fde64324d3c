/*
 * User settings for the known-tile feature: whether tiles and objects are captured and drawn at
 * all, and how far around the camera the overlay looks for remembered chunks.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config {
    @ConfigItem(
            keyName = "knownTiles",
            name = "Known tiles",
            description = "Remember the tiles and objects seen, and draw them where the loaded scene no longer shows them"
    )
    default boolean knownTiles() {
        return true;
    }

    @ConfigItem(
            keyName = "knownTilesDistance",
            name = "Known tiles distance",
            description = "How many tiles around the camera the remembered tiles and objects are drawn"
    )
    default int knownTilesDistance() {
        // Counted in tiles each way from the camera's tile; the overlay starts its search at the
        // chunk boundary of 8 just below.
        return 40;
    }
}
