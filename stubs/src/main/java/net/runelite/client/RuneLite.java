// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client;

import java.io.File;

public final class RuneLite {
    // The client's home folder; the host that starts a plugin may point it elsewhere.
    public static File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
