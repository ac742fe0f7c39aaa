/*
 * Starts the run's browsers (local Chrome, headed or headless, or a remote Chrome) and registers
 * each in one list so that closeAll can quit them at the end. configure sets timeouts and window
 * size from the entry, and prepareSheet fills a TestResult's keyword-to-type-letters map before a
 * sheet's steps run. A browser that fails to start is reported as an error and gives null, so
 * callers must check.
 */
package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Creates, sets up and keeps the run's browsers: chrome, or headless Chrome. */
public class DriverFactory {
    /**
     * The window class the run is tested as; RunSettings holds the current one, DESKTOP by
     * default.
     */
    public enum ViewportType { MOBILE, TABLET, DESKTOP }

    private static final List<WebDriver> drivers = new ArrayList<>();

    public static WebDriver createDriver(BrowserSpec spec, ResultReporter reporter) {
        String name = spec.getBrowserName().toLowerCase();
        // The name is compared lower-cased, so "Headless" or "CHROME" also pass.
        if(!name.equals("chrome") && !name.equals("headless")) {
            reporter.reportError("ERROR: Unsupported browser [" + spec.getBrowserName() + "]: use chrome or headless");
            return null;
        }
        try {
            ChromeOptions options = new ChromeOptions();
            options.setHeadless(name.equals("headless"));
            return keep(new ChromeDriver(options));
        } catch(Exception e) {
            reporter.reportError("ERROR: Could not start " + spec.getBrowserName() + ": " + e);
            return null;
        }
    }

    /** A remote Chrome on the sharedDriver end point. */
    public static WebDriver createSharedDriver(ResultReporter reporter, RunSettings settings) {
        try { return keep(new RemoteWebDriver(new URL(settings.getSharedDriverUrl()), new ChromeOptions())); }
        catch(Exception e) {
            reporter.reportError("ERROR: Could not reach the shared driver at " + settings.getSharedDriverUrl() + ": " + e);
            return null;
        }
    }

    /**
     * Synchronized because parallel partitions may start browsers at the same time, and closeAll
     * walks the same list.
     */
    private static synchronized WebDriver keep(WebDriver driver) {
        drivers.add(driver);
        return driver;
    }

    public static synchronized void closeAll() {
        // A quit that throws, for instance on a browser already gone, is ignored so that the
        // others still close.
        for(WebDriver driver : drivers)
            try { driver.quit(); } catch(Exception e) { /* already gone */ }
        drivers.clear();
    }

    public static void configureChrome(WebDriver driver) {
        // The implicit wait lets each findElement retry for up to 5 seconds before failing; pages
        // get 60 seconds to load.
        driver.manage().timeouts().implicitlyWait(5, TimeUnit.SECONDS);
        driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
    }

    public static void configure(WebDriver driver, BrowserSpec spec, RunSettings settings) {
        configureChrome(driver);
        driver.manage().window().setSize(new Dimension(spec.getWidth(), spec.getHeight()));
    }

    /** Announces the sheet and notes each step keyword's type letters (column F). */
    public static void prepareSheet(WebDriver driver, XSSFSheet sheet, TestResult testResult, String browser, String fileName) {
        System.out.println(">>> Running sheet " + sheet.getSheetName() + " of " + fileName + " on " + browser);
        // Rows run from 1, past the header, up to the first blank cell in column A; a keyword
        // repeated later overwrites its earlier letters.
        for(int i = 1, rows = XSSFCellHelper.getRowCount(sheet, 0); i < rows; i++)
            testResult.actionTypes().put(XSSFCellHelper.getCellText(sheet, i, 1), XSSFCellHelper.getCellText(sheet, i, 5));
    }

    public static void prepareSheet(WebDriver driver, List<List<Object>> rows, TestResult testResult, String browser, String fileName) {
        System.out.println(">>> Running next sheet of " + fileName + " on " + browser);
        // Index 0 is the header; getCellValue gives "" for short rows, so a row without column F
        // maps its keyword to "".
        for(int i = 1; i < rows.size(); i++)
            testResult.actionTypes().put(TestUtils.getCellValue(rows.get(i), 1), TestUtils.getCellValue(rows.get(i), 5));
    }
}
