// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface TextureProvider {
    Texture[] getTextures();
}
