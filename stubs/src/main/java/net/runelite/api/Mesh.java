// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api;

public interface Mesh<T extends Mesh<T>> {
    float[] getVerticesX();

    float[] getVerticesY();

    float[] getVerticesZ();

    int[] getFaceIndices1();

    int[] getFaceIndices2();

    int[] getFaceIndices3();

    int getFaceCount();
}
