// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.api.events;

public final class GameTick {
}
