// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public enum GameState {
    /**
     * RuneLite's enum has many more states; this stub keeps only LOGGED_IN.
     */
    LOGGED_IN
}
