// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client.ui.overlay;

public enum OverlayLayer {
    ABOVE_SCENE
}
