// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api.gameval;

public final class ObjectID {
    public static final int FAI_VARROCK_HOUSE_WALL = 1415;
    public static final int MOUNTAINROCK_CLIFFSIDE = 1417;
    public static final int CAVEWALL_CLIFF_CORNER = 1431;
    public static final int ROCKFACE_CLIFF_TOP = 1434;
}
