package org.cocos2dx.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity's plugins, kept by name.
 */
public class PluginManager {
    private final Map<String, Object> mPlugins = new HashMap<>();

    public void addPlugin(String name, Object plugin) {
        mPlugins.put(name, plugin);
    }
}
