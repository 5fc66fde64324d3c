// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface GameObject extends TileObject {
    int sizeX();

    int sizeY();

    int getOrientation();

    int getModelOrientation();

    Renderable getRenderable();
}
