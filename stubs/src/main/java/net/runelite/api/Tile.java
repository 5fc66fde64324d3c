// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Tile {
    WallObject getWallObject();

    GroundObject getGroundObject();

    DecorativeObject getDecorativeObject();

    GameObject[] getGameObjects();

    SceneTilePaint getSceneTilePaint();

    WorldPoint getWorldLocation();

    Point getSceneLocation();

    Tile getBridge();
}
