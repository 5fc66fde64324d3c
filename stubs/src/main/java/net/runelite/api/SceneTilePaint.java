// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface SceneTilePaint {
    int getSwColor();

    int getSeColor();

    int getNeColor();

    int getNwColor();

    int getTexture();
}
