/*
 * Carries everything one step row needs: the browser, the keyword, locator, test value and
 * platform read from the row, its type letters, and where its result goes. A step comes from
 * either an Excel workbook sheet or a Google spreadsheet sheet. ResultWriter checks getSheet() to
 * pick the target: it writes into the workbook, or adds a range to the resultValues list that the
 * runner sends later.
 */
package unnamed;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.WebDriver;

/** One step row of a workbook sheet or a spreadsheet sheet; row is the 1-based spreadsheet row. */
public class TestStep {
    private final WebDriver driver;
    /**
     * actionType may be null; getFlag turns that into "".
     */
    private final String fileName, stepId, action, locator, test, platform, actionType;
    /**
     * Set only for workbook steps and null for Sheets steps.
     */
    private final XSSFSheet sheet;
    private final SpreadsheetSheet spreadsheetSheet;
    /**
     * The list the runner sends later; ResultWriter appends one single-cell range to it per
     * result.
     */
    private final List<SheetRows> resultValues;
    /**
     * 1-based, so ResultWriter uses row - 1 for the workbook and the row itself in the A1 range;
     * for example, row 3 is cell G3.
     */
    private final int row;
    private final RunSettings settings;
    private final TestResult testResult;

    /**
     * Workbook form: the Sheets fields stay null, so results go into the sheet.
     */
    public TestStep(WebDriver driver, String browser, String fileName, String homeUrl, XSSFWorkbook wb, XSSFSheet sheet, int row, String stepId, String action, String locator, String test, String platform, String actionType, RunSettings settings, TestResult testResult) {
        this(driver, fileName, sheet, null, null, row, stepId, action, locator, test, platform, actionType, settings, testResult);
    }

    /**
     * Sheets form: the workbook sheet stays null, so results go to resultValues.
     */
    public TestStep(WebDriver driver, String browser, String fileName, String homeUrl, SpreadsheetFile file, SpreadsheetSheet sheet, List<List<Object>> sheetValues, List<SheetRows> resultValues, int row, String stepId, String action, String locator, String test, String platform, String actionType, RunSettings settings, TestResult testResult) {
        this(driver, fileName, null, sheet, resultValues, row, stepId, action, locator, test, platform, actionType, settings, testResult);
    }

    private TestStep(WebDriver driver, String fileName, XSSFSheet sheet, SpreadsheetSheet spreadsheetSheet, List<SheetRows> resultValues, int row, String stepId, String action, String locator, String test, String platform, String actionType, RunSettings settings, TestResult testResult) {
        this.driver = driver;
        this.fileName = fileName;
        this.sheet = sheet;
        this.spreadsheetSheet = spreadsheetSheet;
        this.resultValues = resultValues;
        this.row = row;
        this.stepId = stepId;
        this.action = action;
        this.locator = locator;
        this.test = test;
        this.platform = platform;
        this.actionType = actionType;
        this.settings = settings;
        this.testResult = testResult;
    }

    /** The type letters of the step's keyword (f functional, s smoke, n never), or "". */
    public String getFlag() { return actionType == null ? "" : actionType; }

    public WebDriver getDriver() { return driver; }
    public String getFileName() { return fileName; }
    public XSSFSheet getSheet() { return sheet; }
    public SpreadsheetSheet getSpreadsheetSheet() { return spreadsheetSheet; }
    public List<SheetRows> getResultValues() { return resultValues; }
    public int getRow() { return row; }
    public String getStepId() { return stepId; }
    public String getAction() { return action; }
    public String getLocator() { return locator; }
    public String getTest() { return test; }
    public String getPlatform() { return platform; }
    public RunSettings getSettings() { return settings; }
    public TestResult getTestResult() { return testResult; }
}
