package unnamed;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Reads cells as the text Excel shows; a formula cell gives its cached value. */
public class XSSFCellHelper {
    public static String getCellText(XSSFSheet sheet, int row, int col) { return getCellText(sheet.getRow(row), col); }

    public static String getCellText(Row row, int col) {
        // A missing row or cell reads as "".
        Cell cell = row == null ? null : row.getCell(col);
        if(cell == null) return "";
        DataFormatter formatter = new DataFormatter(); // not thread-safe: one a call
        // Formula cells give their stored result; nothing is evaluated here.
        formatter.setUseCachedValuesForFormulaCells(true);
        return formatter.formatCellValue(cell);
    }

    public static Row getRow(XSSFSheet sheet, int row) { return sheet.getRow(row); }

    /** The index of the first row whose cell in col is blank: step rows are contiguous. */
    public static int getRowCount(XSSFSheet sheet, int col) {
        int row = 0;
        while(getCellText(sheet, row, col).trim().length() > 0) row++;
        return row;
    }
}
