// Stand-in for the skin manager: night mode kept in memory; loading a skin switches to night, and
// colours and drawables come from the app's own resources (see ResourceManager).
package com.skin.manager;

import com.skin.manager.attr.DynamicAttr;
import com.skin.manager.listener.IDynamicNewView;
import com.skin.manager.listener.ILoaderListener;

import java.util.List;

public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();

    private final ResourceManager resourceManager = new ResourceManager();
    private volatile boolean nightMode;

    public static SettingsManager getInstance() {
        return instance;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isEnabled() {
        return nightMode;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void load(String skinPath, String skinPackage, ILoaderListener listener) {
        listener.onStart();
        nightMode = true;
        listener.onSuccess();
    }

    /** Applies the attributes to their views; the host is not called back. */
    public void dynamicAddView(IDynamicNewView host, List<DynamicAttr> attrs) {
        for (DynamicAttr attr : attrs) {
            attr.apply(resourceManager);
        }
    }
}
