package com.evderio.ebookreader.readers;

import com.evderio.ebookreader.readers.exceptions.PluginNotFoundException;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;

import java.util.ArrayList;
import java.util.List;

public class ReaderPlugins {

    private List<ReaderPlugin> plugins = new ArrayList<ReaderPlugin>();

    /**
     * The first registered plugin whose canOpen accepts the path wins. When none does, this
     * throws PluginNotFoundException rather than returning null.
     */
    public ReaderPlugin findPlugin(String fullPath) {
        for (ReaderPlugin plugin : plugins)
            if (plugin.canOpen(fullPath))
                return plugin;

        throw new PluginNotFoundException();
    }

    /**
     * Duplicates by equals are ignored, and registration order is the search order.
     */
    public void addPlugin(ReaderPlugin plugin) {
        if (!plugins.contains(plugin))
            plugins.add(plugin);
    }

}
