// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api.coords;

/**
 * Equality is identity in this stub, unlike RuneLite's WorldPoint, which compares x, y and plane.
 */
public final class WorldPoint {
    private final int x;
    private final int y;
    private final int plane;

    public WorldPoint(int x, int y, int plane) {
        this.x = x;
        this.y = y;
        this.plane = plane;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPlane() {
        return plane;
    }
}
