package unnamed;

import java.util.List;

import com.google.api.services.drive.model.File;

/** A spreadsheet found in the Drive folder, with its sheets in order. */
public class SpreadsheetFile {
    private final File metadata;
    private final List<SpreadsheetSheet> sheets;

    /**
     * metadata's id addresses the Sheets calls; sheets are in tab order.
     */
    public SpreadsheetFile(File metadata, List<SpreadsheetSheet> sheets) {
        this.metadata = metadata;
        this.sheets = sheets;
    }

    public File getMetadata() { return metadata; }
    public List<SpreadsheetSheet> getSheets() { return sheets; }
}
