// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface DecorativeObject extends TileObject {
    Renderable getRenderable();

    Renderable getRenderable2();

    int getXOffset();

    int getYOffset();

    int getXOffset2();

    int getYOffset2();
}
