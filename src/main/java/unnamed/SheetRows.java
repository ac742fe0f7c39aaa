package unnamed;

import java.util.List;

/** The values of an A1 range of a spreadsheet, row by row. */
public class SheetRows {
    private final String range;
    private final List<List<Object>> rows;

    /**
     * range is A1 notation such as "'Steps'!G3"; rows are the values as Sheets sends or takes
     * them.
     */
    public SheetRows(String range, List<List<Object>> rows) {
        this.range = range;
        this.rows = rows;
    }

    public String getRange() { return range; }
    public List<List<Object>> getRows() { return rows; }
}
