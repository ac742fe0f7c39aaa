package unnamed;

/** One sheet (tab) of a Google spreadsheet. */
public class SpreadsheetSheet {
    private final String title;

    /**
     * The title builds quoted A1 ranges such as "'Steps'!G3".
     */
    public SpreadsheetSheet(String title) { this.title = title; }

    public String getTitle() { return title; }
}
