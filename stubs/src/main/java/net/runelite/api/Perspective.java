// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public final class Perspective {
    public static final int[] SINE = new int[2048];
    public static final int[] COSINE = new int[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            SINE[i] = (int) (65536.0 * Math.sin(i * Math.PI / 1024));
            COSINE[i] = (int) (65536.0 * Math.cos(i * Math.PI / 1024));
        }
    }

    // Projects a local point (x east, y north, z height with up negative) with the client's camera; null behind it.
    public static Point localToCanvas(Client client, int x, int y, int z) {
        double yaw = client.getCameraYaw() * Math.PI / 1024;
        double pitch = client.getCameraPitch() * Math.PI / 1024;
        double east = x - client.getCameraX();
        double north = y - client.getCameraY();
        double down = z - client.getCameraZ();
        double right = east * Math.cos(yaw) - north * Math.sin(yaw);
        double ahead = east * Math.sin(yaw) + north * Math.cos(yaw);
        double depth = ahead * Math.cos(pitch) + down * Math.sin(pitch);
        double below = down * Math.cos(pitch) - ahead * Math.sin(pitch);
        if (depth < 50) {
            return null;
        }
        // This stub uses a fixed scale of 512 and no viewport offset, whereas RuneLite uses
        // client.getScale() and the viewport offsets.
        return new Point((int) (client.getViewportWidth() / 2 + right * 512 / depth),
                (int) (client.getViewportHeight() / 2 + below * 512 / depth));
    }
}
