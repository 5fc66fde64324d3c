// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface WallObject extends TileObject {
    int getOrientationA();

    int getOrientationB();

    Renderable getRenderable1();

    Renderable getRenderable2();
}
