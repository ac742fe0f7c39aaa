package unnamed;

import java.util.Arrays;
import java.util.List;

public class TestUtils {
    public static String getCellValue(List<Object> row, int col) {
        // Sheets drops trailing empty cells, so a column past the row's end, or a null, reads as
        // "".
        return col >= row.size() || row.get(col) == null ? "" : row.get(col).toString();
    }

    /** True when the step's platform is empty or names the current viewport. */
    public static boolean shouldRun(TestStep step, String flag) {
        String platform = step.getPlatform().trim().toLowerCase();
        if(platform.isEmpty()) return true;
        // Any run of non-letters splits: "tablet, mobile" gives tablet and mobile.
        List<String> names = Arrays.asList(platform.split("[^a-z]+"));
        switch(step.getSettings().getViewport()) {
            case MOBILE: return names.contains("mobile");
            case TABLET: return names.contains("tablet");
            // DESKTOP accepts either "web" or "desktop".
            default: return names.contains("web") || names.contains("desktop");
        }
    }

    /** A file-safe page name for the audit report. */
    public static String buildAdaTarget(String title) { return title.replaceAll("[^A-Za-z0-9]+", "_"); }
}
