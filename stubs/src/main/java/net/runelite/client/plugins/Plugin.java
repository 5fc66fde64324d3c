// Stand-in for the RuneLite client, which no registry serves.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

// The client installs each plugin as a Guice module, so its @Provides methods serve its injector.
public abstract class Plugin implements Module {
    @Override
    public void configure(Binder binder) {
    }

    protected void startUp() throws Exception {
    }

    protected void shutDown() throws Exception {
    }
}
