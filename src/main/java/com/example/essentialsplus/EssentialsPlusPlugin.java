/*
 * Wires the known-tile memory and its overlay into the plugin lifecycle. Start-up builds the
 * memory over a known-tiles folder in the RuneLite directory and loads it before the overlay that
 * reads it is registered. Each game tick while logged in scans the loaded scene into memory, and
 * shut-down writes what changed and removes the overlay.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.gson.Gson;
import com.google.inject.Provides;

import java.io.File;
import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin {
    @Inject
    private Client client;
    @Inject
    private OverlayManager overlayManager;
    @Inject
    private Gson gson;
    @Inject
    private EssentialsPlusConfig config;
    KnownTileMemory memory;
    private KnownTileOverlay overlay;

    @Provides
    EssentialsPlusConfig provideConfig(ConfigManager configManager) {
        return configManager.getConfig(EssentialsPlusConfig.class);
    }

    @Override
    protected void startUp() {
        memory = new KnownTileMemory(client, config, new File(RuneLite.RUNELITE_DIR, "known-tiles").toPath(), gson);
        memory.load();
        overlay = new KnownTileOverlay(client, config, memory);
        overlayManager.add(overlay);
    }

    @Override
    protected void shutDown() {
        // The only save in this plugin, so chunks changed during the session reach disk here and
        // not before.
        memory.save();
        overlayManager.remove(overlay);
    }

    @Subscribe
    public void onGameTick(GameTick tick) {
        if (client.getGameState() == GameState.LOGGED_IN) {
            memory.scan();
        }
    }
}
