// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api.coords;

/**
 * Equality is identity in this stub, unlike RuneLite's LocalPoint, which compares its fields.
 */
public final class LocalPoint {
    private final int x;
    private final int y;

    public LocalPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
