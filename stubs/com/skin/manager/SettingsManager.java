// Stand-in for the skin manager: night mode kept in memory. Loading a skin reads its night colours
// (a zip holding colors.properties, "sk_name=#RRGGBB" by resource name) and switches to night;
// the views registered through dynamicAddView (and the sk_* colours of the layouts, see
// SkinInflaterFactory) are remembered and coloured again when a skin loads or the day colours come back.
package com.skin.manager;

import android.graphics.Color;

import com.skin.manager.attr.DynamicAttr;
import com.skin.manager.listener.IDynamicNewView;
import com.skin.manager.listener.ILoaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingsManager {

    private static final SettingsManager instance = new SettingsManager();

    private final ResourceManager resourceManager = new ResourceManager();
    private final List<DynamicAttr> skinnedViews = new ArrayList<DynamicAttr>();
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
        Map<String, Integer> colors;
        try {
            colors = readColors(skinPath);
        } catch (Exception e) {
            listener.onFailed(e);
            return;
        }
        resourceManager.setSkinColors(colors);
        nightMode = true;
        applySkin();
        listener.onSuccess();
    }

    /** Back to the app's own colours, on the registered views too. */
    public void restoreDefaultTheme() {
        nightMode = false;
        applySkin();
    }

    private void applySkin() {
        for (Iterator<DynamicAttr> it = skinnedViews.iterator(); it.hasNext(); ) {
            if (!it.next().apply(resourceManager)) {
                it.remove();
            }
        }
    }

    /** Applies the attributes to their views and keeps them for the next skin; the host is not called back. */
    public void dynamicAddView(IDynamicNewView host, List<DynamicAttr> attrs) {
        for (DynamicAttr attr : attrs) {
            if (attr.apply(resourceManager)) {
                skinnedViews.add(attr);
            }
        }
    }

    private static Map<String, Integer> readColors(String skinPath) throws IOException {
        ZipFile skin = new ZipFile(skinPath);
        try {
            ZipEntry entry = skin.getEntry("colors.properties");
            if (entry == null) {
                throw new IOException("no colors.properties in " + skinPath);
            }
            Properties values = new Properties();
            InputStream in = skin.getInputStream(entry);
            try {
                values.load(in);
            } finally {
                in.close();
            }
            Map<String, Integer> colors = new HashMap<String, Integer>();
            for (String name : values.stringPropertyNames()) {
                colors.put(name, Color.parseColor(values.getProperty(name).trim()));
            }
            if (colors.isEmpty()) {
                throw new IOException("no colours in " + skinPath);
            }
            return colors;
        } finally {
            skin.close();
        }
    }
}
