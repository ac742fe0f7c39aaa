package unnamed;

import java.io.File;

/**
 * The start: reads settings.properties (or the file named by the first argument) in the project
 * dir, then runs the Google Sheets tests when sheetsId is set, else the Excel workbooks in ./tests.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // The path is relative to the working directory; a missing file throws IOException and
        // ends the run.
        RunSettings settings = RunSettings.load(new File(args.length > 0 ? args[0] : "settings.properties"));
        ResultReporter reporter = new ResultReporter();
        // The value is trimmed, so a sheetsId of only spaces still selects the Excel run.
        if(!settings.getSheetsId().isEmpty()) new SheetsTestRunner(reporter, settings).run();
        else new ExcelTestRunner(reporter, settings).run();
    }
}
