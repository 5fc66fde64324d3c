// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay {
    public abstract Dimension render(Graphics2D graphics);

    /**
     * Position and layer are ignored in this stub, unlike RuneLite, whose Overlay stores them.
     */
    public void setPosition(OverlayPosition position) {
    }

    public void setLayer(OverlayLayer layer) {
    }
}
