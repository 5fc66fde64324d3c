// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public interface TileObject {
    int getId();

    WorldPoint getWorldLocation();

    LocalPoint getLocalLocation();

    int getZ();
}
