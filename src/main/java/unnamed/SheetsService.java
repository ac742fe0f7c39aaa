/*
 * Builds static Drive and Sheets clients from credentials.json. Later calls use them to list a
 * folder's spreadsheets with their sheet titles, read every sheet's values in one batch per
 * spreadsheet, and write result cells back in one batch. init must run first; if it fails, the
 * clients stay unset and the later calls fail.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

/**
 * Google Drive and Sheets access with the credentials in ./credentials.json. The JVM property
 * sheets.rootUrl, when set, is both clients' root URL.
 */
public class SheetsService {
    private static Drive drive;
    private static Sheets sheets;

    public static void init(ResultReporter reporter) {
        try(FileInputStream in = new FileInputStream("credentials.json")) {
            // Drive access is read-only while Sheets gets read and write, since results are
            // written back into the spreadsheets.
            HttpRequestInitializer credentials = new HttpCredentialsAdapter(GoogleCredentials.fromStream(in).createScoped(DriveScopes.DRIVE_READONLY, SheetsScopes.SPREADSHEETS));
            NetHttpTransport transport = new NetHttpTransport();
            Drive.Builder driveBuilder = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), credentials).setApplicationName("Acme Test Suite");
            Sheets.Builder sheetsBuilder = new Sheets.Builder(transport, GsonFactory.getDefaultInstance(), credentials).setApplicationName("Acme Test Suite");
            // Pointing both clients at one root URL lets a single local server answer every Drive
            // and Sheets call, as the tests do.
            String rootUrl = System.getProperty("sheets.rootUrl");
            if(rootUrl != null) {
                driveBuilder.setRootUrl(rootUrl);
                sheetsBuilder.setRootUrl(rootUrl);
            }
            drive = driveBuilder.build();
            sheets = sheetsBuilder.build();
        } catch(Exception e) { reporter.reportError("ERROR: Make sure credentials.json is in project dir. " + e); }
    }

    /** The folder's spreadsheets, each with its sheet titles in order. */
    public static List<SpreadsheetFile> loadFiles(String folderId) throws IOException {
        List<SpreadsheetFile> files = new ArrayList<>();
        // Matches only native Google spreadsheets whose direct parent is the folder, so uploaded
        // Excel files are not listed.
        String query = "'" + folderId + "' in parents and mimeType='application/vnd.google-apps.spreadsheet'";
        // One list call asks for up to 1000 files; each file then costs one more call to read its
        // sheet titles.
        for(com.google.api.services.drive.model.File metadata : drive.files().list().setQ(query).setPageSize(1000).execute().getFiles()) {
            List<SpreadsheetSheet> titles = new ArrayList<>();
            for(Sheet sheet : sheets.spreadsheets().get(metadata.getId()).execute().getSheets())
                titles.add(new SpreadsheetSheet(sheet.getProperties().getTitle()));
            files.add(new SpreadsheetFile(metadata, titles));
        }
        return files;
    }

    /** One SheetRows a sheet, in sheet order. */
    public static List<SheetRows> readValues(SpreadsheetFile file) throws IOException {
        List<String> ranges = new ArrayList<>();
        // Titles are single-quoted so that names with spaces form valid A1 ranges, for example
        // 'Test Steps'.
        for(SpreadsheetSheet sheet : file.getSheets()) ranges.add("'" + sheet.getTitle() + "'");
        List<SheetRows> values = new ArrayList<>();
        for(ValueRange range : sheets.spreadsheets().values().batchGet(file.getMetadata().getId()).setRanges(ranges).execute().getValueRanges())
            values.add(new SheetRows(range.getRange(), range.getValues() == null ? new ArrayList<>() : range.getValues()));
        return values;
    }

    public static void writeValues(SpreadsheetFile file, List<SheetRows> rows) throws IOException {
        if(rows.isEmpty()) return;
        List<ValueRange> data = new ArrayList<>();
        for(SheetRows row : rows) data.add(new ValueRange().setRange(row.getRange()).setValues(row.getRows()));
        // RAW stores each value as given, so a code 1 stays the number 1 and nothing is parsed as
        // a formula.
        sheets.spreadsheets().values().batchUpdate(file.getMetadata().getId(), new BatchUpdateValuesRequest().setValueInputOption("RAW").setData(data)).execute();
    }
}
