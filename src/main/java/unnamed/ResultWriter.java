package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Row;

/** Writes a step's result code (1 pass, 2 fail, 3 error) into column G of its row. */
public class ResultWriter {
    public static final AtomicInteger activeWrites = new AtomicInteger(); // saves under way, by every partition

    public static void write(TestStep step, ResultReporter reporter, int code) {
        try {
            // an Excel step writes into the workbook, which the runner saves; a Sheets step adds
            // the cell to the values that the runner sends
            if(step.getSheet() != null) step.getSheet().getRow(step.getRow() - 1).getCell(6, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(code);
            else step.getResultValues().add(new SheetRows("'" + step.getSpreadsheetSheet().getTitle() + "'!G" + step.getRow(), List.of(List.<Object>of(code))));
        } catch(Exception e) { reporter.reportWarning("ERROR writing result of step " + step.getStepId() + ": " + e); }
    }
}
