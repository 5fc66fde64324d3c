// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface Renderable {
    Model getModel();

    int getModelHeight();
}
