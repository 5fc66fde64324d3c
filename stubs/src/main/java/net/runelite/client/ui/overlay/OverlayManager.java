// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.List;

// Holds the overlays that the client draws every frame.
public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<>();

    public void add(Overlay overlay) {
        overlays.add(overlay);
    }

    public void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }
}
