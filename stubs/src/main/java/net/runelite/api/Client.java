// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

/**
 * Declares only a small part of RuneLite's Client interface.
 */
public interface Client {
    ObjectComposition getObjectDefinition(int objectId);

    Scene getScene();

    int[][][] getTileHeights();

    int getBaseX();

    int getBaseY();

    int getPlane();

    GameState getGameState();

    TextureProvider getTextureProvider();

    int getCameraX();

    int getCameraY();

    int getCameraZ();

    int getCameraPitch();

    int getCameraYaw();

    int getViewportWidth();

    int getViewportHeight();
}
