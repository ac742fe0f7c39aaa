/*
 * Wraps the loaded properties in typed getters that trim values and apply defaults, plus one
 * mutable viewport that runners set and read.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The run's settings, read from a properties file (settings.properties lists every key). */
public class RunSettings {
    private final Properties properties;
    /**
     * Volatile so that a viewport set on one thread is seen by the others.
     */
    private volatile DriverFactory.ViewportType viewport = DriverFactory.ViewportType.DESKTOP;

    private RunSettings(Properties properties) { this.properties = properties; }

    /**
     * A missing or unreadable file throws, so Main stops before any test starts.
     */
    public static RunSettings load(File file) throws IOException {
        Properties properties = new Properties();
        try(FileInputStream in = new FileInputStream(file)) { properties.load(in); }
        return new RunSettings(properties);
    }

    /**
     * A missing key gives the fallback, but a key that is present and blank gives "", not the
     * fallback.
     */
    private String get(String key, String fallback) { return properties.getProperty(key, fallback).trim(); }

    public String getStartUrl() { return get("startUrl", ""); }

    public List<BrowserSpec> getBrowsers() {
        List<BrowserSpec> browsers = new ArrayList<>();
        // "chrome, headless:smoke" gives two specs; blank entries, such as one left by a trailing
        // comma, are skipped.
        for(String entry : get("browsers", "headless").split(","))
            if(!entry.isBlank()) browsers.add(new BrowserSpec(entry));
        return browsers;
    }

    public String getAdaLevel() { return get("ada", "no"); }
    public String getSheetsId() { return get("sheetsId", ""); }
    /**
     * parseBoolean is true only for "true" in any case, so "yes" or "1" count as false.
     */
    public boolean isParallel() { return Boolean.parseBoolean(get("parallel", "false")); }
    public boolean isSaveResults() { return Boolean.parseBoolean(get("saveResults", "false")); }
    public boolean shouldClearResults() { return Boolean.parseBoolean(get("clearResults", "false")); }
    public boolean usesSharedDriver() { return !getSharedDriverUrl().isEmpty(); }
    public String getSharedDriverUrl() { return get("sharedDriver", ""); }
    public void setViewport(DriverFactory.ViewportType viewport) { this.viewport = viewport; }
    public DriverFactory.ViewportType getViewport() { return viewport; }
}
