// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client.config;

public interface Config {
}
