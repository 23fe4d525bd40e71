/*
 * Loads key-value settings from an asset file once, at construction, and answers every lookup from
 * the in-memory Properties. A missing or unreadable file leaves the Properties empty rather than
 * failing construction.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's settings, read once from assets/config.properties.
 */
@Singleton
public class Config {

    public static final String CONFIG_FILE_NAME = "config.properties";

    private Properties properties = new Properties();

    @Inject
    public Config(Context context) {
        try {
            // Closing in finally releases the asset stream even when load throws. A read error is
            // only logged, so every getProperty then returns null.
            InputStream in = context.getApplicationContext().getAssets().open(CONFIG_FILE_NAME);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(Config.class, "Can`t read " + CONFIG_FILE_NAME, e);
        }
    }

    /**
     * Returns null when the property is absent.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
