/*
 * Parses one browsers entry into a browser name, a mode and a window size, defaulting to an empty
 * mode and 1920x1080.
 */
package unnamed;

/** One entry of the browsers setting: name[:mode[:WIDTHxHEIGHT]]; an empty mode runs all types. */
public class BrowserSpec {
    private final String browserName, mode;
    private final int width, height;

    public BrowserSpec(String entry) {
        String[] parts = entry.trim().split(":");
        browserName = parts[0].trim();
        mode = parts.length > 1 ? parts[1].trim() : "";
        // For "headless:smoke:480x800" this gives 480 and 800; lower-casing also accepts
        // "480X800", and a size without an "x" throws here.
        String[] size = (parts.length > 2 ? parts[2] : "1920x1080").trim().toLowerCase().split("x");
        width = Integer.parseInt(size[0].trim());
        height = Integer.parseInt(size[1].trim());
    }

    public String getBrowserName() { return browserName; }
    public String getMode() { return mode; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
