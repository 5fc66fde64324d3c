// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface Model extends Mesh<Model>, Renderable {
    int[] getFaceColors1();

    int[] getFaceColors2();

    int[] getFaceColors3();

    short[] getFaceTextures();
}
