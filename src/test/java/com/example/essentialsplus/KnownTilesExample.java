package com.example.essentialsplus;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.SceneFile;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

// The start command (README): plays the RuneLite client's part for one session on a scene file.
// Arguments: the scene file, the RuneLite home folder (its known-tiles folder is the cache), the frame's PNG.
public final class KnownTilesExample {
    public static void main(String[] args) throws Exception {
        BufferedImage frame = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        File home = new File(args[1]);
        EssentialsPlusPlugin plugin = run(Path.of(args[0]), home, frame);
        ImageIO.write(frame, "png", new File(args[2]));
        System.out.println("Remembered: " + plugin.memory);
        System.out.println("Cache files: " + Arrays.toString(new File(home, "known-tiles").list()));
        System.out.println("Frame " + args[2] + ": " + drawnPixels(frame) + " pixels drawn");
    }

    // Creates the plugin through Guice as the client does, starts it, posts one game tick, draws one frame, stops it.
    static EssentialsPlusPlugin run(Path scene, File home, BufferedImage frame) throws Exception {
        Client client = SceneFile.load(scene);
        // This is a static field, so every later run in the same JVM uses this home until it is
        // set again. It is set before the plugin starts.
        RuneLite.RUNELITE_DIR = home;
        OverlayManager overlayManager = new OverlayManager();
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(Client.class).toInstance(client);
            binder.bind(OverlayManager.class).toInstance(overlayManager);
            binder.bind(ConfigManager.class).toInstance(new ConfigManager());
            binder.bind(Gson.class).toInstance(new Gson());
        });
        EssentialsPlusPlugin plugin = new EssentialsPlusPlugin();
        // The plugin is itself a Guice module, so the child injector adds its bindings to the four
        // above before its @Inject members are filled.
        injector.createChildInjector(plugin).injectMembers(plugin);
        plugin.startUp();
        plugin.onGameTick(new GameTick());
        Graphics2D graphics = frame.createGraphics();
        for (Overlay overlay : overlayManager.getOverlays()) {
            overlay.render(graphics);
        }
        graphics.dispose();
        plugin.shutDown();
        return plugin;
    }

    /**
     * A new TYPE_INT_ARGB image is all zero, so only drawn pixels are nonzero and an untouched
     * frame counts 0.
     */
    public static long drawnPixels(BufferedImage frame) {
        return Arrays.stream(frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth()))
                .filter(argb -> argb != 0).count();
    }
}
