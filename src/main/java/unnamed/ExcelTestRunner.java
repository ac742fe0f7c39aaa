/*
 * Runs keyword-driven browser tests stored as Excel workbooks in the tests folder. The constructor
 * collects the workbook files, and run() either spreads them over worker partitions or runs them
 * in one pass. Each partition opens a driver per browser spec and takes every file through
 * start-URL resolution, an optional accessibility audit, its test sheets and a final save. Each
 * step row is mapped to an action through ActionRegistry, and its outcome goes to the shared
 * ResultReporter and, when results are saved, into the workbook. Partitions share fileCount, the
 * settings (each one sets its viewport) and the reporter, and run() always ends with
 * reporter.finish().
 */
package unnamed;

import io.github.sridharbandi.Accessibility;
import io.github.sridharbandi.AccessibilityRunner;
import io.github.sridharbandi.modal.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

public class ExcelTestRunner {
    /**
     * Filled once by the constructor and never changed afterwards; when the folder is missing it
     * stays empty, so run() only calls reporter.finish().
     */
    private final List<File> testFiles;
    private final ResultReporter reporter;
    private final RunSettings settings;
    private final AtomicInteger fileCount = new AtomicInteger(); // files taken, by every partition

    /**
     * Scans ./tests one level deep and keeps readable regular files whose names end in "xlsx".
     * Problems are reported through the reporter instead of thrown, so a missing folder or an I/O
     * error leaves an empty file list rather than failing construction.
     */
    public ExcelTestRunner(ResultReporter reporter, RunSettings settings) {
        this.reporter = reporter;
        this.settings = settings;
        testFiles = new ArrayList<>();
        try {
            // listFiles returns null when the path is not a readable directory, which is the case
            // handled just below.
            File[] files = new File("./tests").listFiles();
            if(files == null) {
                System.out.println("No files found in test folder.");
                reporter.reportError("ERROR: Make sure tests folder exists in project dir.");
                return;
            }
            for(File file : files)
                if(file != null && file.isFile() && file.canRead() && file.getName().endsWith("xlsx")) {
                    // A hidden file whose name starts with "~" is taken as the lock file of a
                    // workbook that is open in Excel. A warning is reported and the file is skipped.
                    if(file.isHidden() && file.getName().startsWith("~")) {
                        reporter.reportError("ERROR: Make sure all excel test files are closed before running");
                        continue;
                    }
                    testFiles.add(file);
                }
        } catch(Exception e) { reporter.reportError("ERROR: Make sure tests folder exists in project dir. "+e.toString()); }
    }

    /**
     * Files are split only when parallel mode is on and there are at least two. n is the processor
     * count minus one, floored at 1: with 8 processors n is 7, so 5 files give five single-file
     * partitions. With 10 files they are dealt by index modulo 7, so partitions 0 to 2 get two
     * files each (0 and 7, 1 and 8, 2 and 9) and partitions 3 to 6 get one each.
     */
    public void run() {
        List<List<File>> partitions = new ArrayList<>();
        int size = testFiles.size();
        if(settings.isParallel() && size > 1) {
            int n = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1); // one less than available processors, at least one
            if(size <= n) for(File file : testFiles) partitions.add(Collections.singletonList(file)); // each file one thread
            else { // pre-partition files to N threads
                for(int i = 0; i < n; i++) partitions.add(new ArrayList<>());
                for(int i = 0; i < size; i++) partitions.get(i % n).add(testFiles.get(i));
            }
            // Every partition calls runOnDrivers separately, so each one opens its own driver per
            // browser. They share one fileCount, so the two-file trial cap applies to the whole run.
            partitions.parallelStream().forEach(files -> runOnDrivers(settings.getBrowsers(), files));
        } else runOnDrivers(settings.getBrowsers(), testFiles);
        // forEach on the parallel stream returns only after every partition has finished, so
        // finish runs once, after all files.
        reporter.finish();
    }

    /**
     * For each browser spec this opens one driver, classifies its window width and runs every file
     * in the given list on that same driver. A null driver skips that browser. A checked exception
     * from opening a workbook, or a runtime exception rethrown from the setup block, reaches the
     * outer catch. That catch closes drivers through DriverFactory.closeAll and drops the rest of
     * this list for this browser, and the loop then goes on to the next spec.
     */
    private void runOnDrivers(List<BrowserSpec> browsers, List<File> files) {
        for(BrowserSpec spec : browsers) {
            // A missing or empty name becomes "Unknown", and "headless" in any letter case becomes
            // "Headless Chrome". This label is what timings and results are recorded under.
            String browser = spec.getBrowserName() == null || spec.getBrowserName().length() == 0 ? "Unknown" : spec.getBrowserName();
            if(browser.equalsIgnoreCase("headless")) browser = "Headless Chrome";
            WebDriver driver = settings.usesSharedDriver() ? DriverFactory.createSharedDriver(reporter, settings) : DriverFactory.createDriver(spec, reporter);
            if(driver == null) continue;
            try {
                DriverFactory.configure(driver, spec, settings);
                int width = driver.manage().window().getSize().width;
                // A width below 720 is MOBILE, 720 to 1279 is TABLET, and 1280 or more is DESKTOP,
                // so a 1024-pixel window is TABLET. The viewport is stored on the shared settings
                // object.
                DriverFactory.ViewportType viewport = width < 720 ? DriverFactory.ViewportType.MOBILE : (width < 1280 ? DriverFactory.ViewportType.TABLET : DriverFactory.ViewportType.DESKTOP);
                settings.setViewport(viewport);
                for(File testFile : files) {
                    // getAndIncrement returns the count before this file. With the cap on, the
                    // first two files taken anywhere in the run see 0 and 1 and proceed, and the
                    // third sees 2 and ends this list. The counter is never decremented or reset
                    // between browsers, so files run under one browser count against the next.
                    if(TrialLimits.enabled && fileCount.getAndIncrement() >= 2) {
                        System.out.println(">>> Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        reporter.reportWarning("Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        break;
                    }
                    // This keeps the name up to the last dot, so "login.v2.xlsx" becomes "login.v2".
                    // The same name is later used to write tests/<name>.xlsx, the file read.
                    String fileName = testFile.getName().substring(0, testFile.getName().lastIndexOf("."));
                    System.out.println(">>> Starting " + fileName + " test...");
                    TestResult testResult = new TestResult(reporter, settings, fileName, reporter.getRunId());
                    // Timing starts before the workbook is opened, so the recorded time includes
                    // loading, formula evaluation and the accessibility audit.
                    long start = System.currentTimeMillis();
                    FileInputStream inputStream = new FileInputStream(testFile);
                    XSSFWorkbook wb = new XSSFWorkbook(inputStream);
                    String homeUrl;
                    try {
                        // Evaluates every formula up front so that formula cells hold computed
                        // results before any cell is read.
                        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
                        // A runtime exception from any of these three calls closes the stream and
                        // workbook here, because the rethrow skips the saveWorkbook call below.
                        homeUrl = resolveStartUrl(wb, settings);
                        runAdaAudit(testResult, homeUrl, fileName);
                    } catch(RuntimeException e) { inputStream.close(); wb.close(); throw e; } // nothing to save yet
                    // first sheet is home URL -- skip data
                    try {
                        // Spaces are removed and the text is lower-cased, so "Func tional" and
                        // "Smoke" match their cases. Functional runs only steps whose flag
                        // contains "f", and smoke only those with "s". Any other mode, such as
                        // "Smoke Test", which becomes "smoketest", runs every step with no mode
                        // filter.
                        switch(spec.getMode().replace(" ", "").toLowerCase()) {
                            case "functional": runSheets(testResult, driver, wb, homeUrl, "f", browser, fileName); break;
                            case "smoke": runSheets(testResult, driver, wb, homeUrl, "s", browser, fileName); break;
                            default: runSheets(testResult, driver, wb, homeUrl, "", browser, fileName); break;
                        }
                    } catch(Exception e) {
                        // On failure the workbook is still saved, once, below.
                        e.printStackTrace();
                        reporter.reportError("ERROR: "+e.toString());
                    }
                    // Reached after both a normal run and a caught sheet failure, so the workbook
                    // is saved or just closed exactly once either way.
                    saveWorkbook(testResult, wb, inputStream, fileName);
                    if(testResult.isEnabled()) testResult.recordTime(fileName, browser, System.currentTimeMillis() - start);
                    // The summary is reported only when results are saved, but the per-file result
                    // on the next line is always reported.
                    if(settings.isSaveResults()) reporter.reportSummary(testResult.getSummary(), testResult.getDetails());
                    reporter.reportResult(testResult, browser, fileName);
                }
                // Quit only after every file in this list; on an exception, the catch below closes
                // drivers through DriverFactory.closeAll instead.
                driver.quit();
            } catch(Exception e) {
                DriverFactory.closeAll();
                reporter.reportError("FATAL ERROR: "+e.toString());
            }
        }
    }

    /**
     * Reads the home URL from the cell at (0, 1) of the first sheet. A value of four or more
     * characters starting with "http" is returned as is. Anything else has every "domain/" removed
     * and is joined to the configured start URL with exactly one slash. With start URL "base",
     * both "domain/login" and "/login" give "base/login", and "base/" gives the same. An empty
     * value, a single space or "." gives "base" unchanged.
     */
    private String resolveStartUrl(XSSFWorkbook wb, RunSettings settings) {
        String startUrl = XSSFCellHelper.getCellText(wb.getSheetAt(0), 0, 1);
        String startDomain = settings.getStartUrl();
        if(startUrl.length() < 4 || !startUrl.startsWith("http")) { // not an absolute URL
            startUrl = startUrl.replace("domain/", "");
            if(startUrl.length() == 0 || startUrl.equals(" ") || startUrl.equals(".")) startUrl = startDomain;
            else { // combine with start URL
                if(startUrl.charAt(0) == '/') startUrl = startUrl.substring(1);
                startUrl = startDomain.charAt(startDomain.length() - 1) == '/' ? startDomain + startUrl : startDomain + '/' + startUrl;
            }
        }
        return startUrl;
    }

    /**
     * Runs the accessibility scan on its own headless Chrome, separate from the test driver, and
     * only when the ADA level is yes, web, tablet or mobile. The library's static logging flag and
     * report path are set before that check, so they change even when the audit is skipped. A
     * failed page load or scan is reported as a warning, the audit driver is quit on that path,
     * and the file's tests still run afterwards.
     */
    private void runAdaAudit(TestResult testResult, final String startURL, String file) {
        // disable ADA result logging and set report directory
        Accessibility.LOG_RESULTS = false;
        Accessibility.REPORT_PATH = "application - Acme Test Suite/accessibility";
        String ada = settings.getAdaLevel();
        if(!(ada.equals("yes") || ada.equals("web") || ada.equals("tablet") || ada.equals("mobile"))) return; // ADA disabled
        System.out.println(">>> Running ADA audit for "+file+" file");
        reporter.resetAudit();
        AdaSetup.getInstance().initialize();
        // These are JVM-wide system properties, so every thread and partition sees them once they
        // are set.
        System.setProperty("webdriver.chrome.args", "--disable-logging");
        System.setProperty("webdriver.chrome.silentOutput", "true");
        ChromeOptions co = new ChromeOptions();
        LoggingPreferences cLogs = new LoggingPreferences();
        cLogs.enable(LogType.BROWSER, Level.ALL);
        co.setCapability("goog:loggingPrefs", cLogs);
        co.setHeadless(true);
        WebDriver driver = new ChromeDriver(co);
        DriverFactory.configureChrome(driver);
        // mobile gives 480x800 and tablet gives 800x600; yes and web both give 1920x1080.
        Dimension size = ada.equals("mobile") ? new Dimension(480, 800) : (ada.equals("tablet") ? new Dimension(800, 600) : new Dimension(1920, 1080));
        driver.manage().window().setSize(size);
        AccessibilityRunner runner = new AccessibilityRunner(driver);
        try { driver.get(startURL); } catch(Exception e) { reporter.reportWarning("ERROR finding page: " + e.toString()); driver.quit(); return; }
        // The scan target is built from the page title after the home URL has loaded.
        try { runner.execute(TestUtils.buildAdaTarget(driver.getTitle())); }
        catch(Exception e) { reporter.reportWarning("ERROR RUNNING ADA for ["+startURL+"]: " + e.toString()); driver.quit(); return; }
        // Every issue the scan found is reported against this file's TestResult.
        for(Issue issue : runner.getIssueList())
            reporter.reportIssue(testResult, file, issue);
        driver.quit();
        System.out.println(">>> ADA audit complete. Executing tests...");
    }

    /**
     * Loads the home URL once, then runs sheets from index 1, because sheet 0 holds the home URL.
     * If that load fails, a warning is reported and no sheet runs. The outcome of the last step
     * executed on a sheet decides the next sheet: ABORT ends the loop, and SKIP leaves outcome
     * unchanged, so every remaining sheet is skipped. An ABORT in the middle of a sheet does not
     * stop the rows after it on that sheet.
     */
    private void runSheets(TestResult testResult, WebDriver driver, XSSFWorkbook wb, String homeUrl, String mode, String browser, String fileName) {
        try { driver.get(homeUrl); }
        catch(Exception e) { reporter.reportWarning("ERROR finding page: " + e.toString()); return; }
        ActionResult outcome = ActionResult.PASS;
        for(int sh = 1; sh < wb.getNumberOfSheets(); sh++) { // check sheets (skip first -- home URL page sheet)
            // sh starts at 1, so with the cap on only sheets 1 and 2 run, and reaching sheet 3
            // gives the warning.
            if(TrialLimits.enabled && sh >= 3) {
                System.out.println(">>> Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                reporter.reportWarning("Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                break;
            }
            if (outcome == ActionResult.ABORT) break;
            else if (outcome == ActionResult.SKIP) continue;
            XSSFSheet sheet = wb.getSheetAt(sh);
            DriverFactory.prepareSheet(driver, sheet, testResult, browser, fileName);
            // Row 0 is the header, so rows 1 to rowTotal minus 1 are steps. Each step gets i + 1,
            // the 1-based sheet row number, so i = 1 is reported as row 2.
            int rowTotal = XSSFCellHelper.getRowCount(sheet, 0);
            for (int i = 1; i < rowTotal; i++) { // check all rows excluding header
                Row row = XSSFCellHelper.getRow(sheet, i);
                String stepId = XSSFCellHelper.getCellText(row, 0);
                String action = XSSFCellHelper.getCellText(row, 1);
                String locator = XSSFCellHelper.getCellText(row, 2);
                String test = XSSFCellHelper.getCellText(row, 3).replace((char) 160, ' '); // replace non-breaking spaces with regular spaces
                String platform = XSSFCellHelper.getCellText(row, 4).toLowerCase();
                // The action type is looked up with the raw action text, before the normalizing
                // that executeAction does.
                TestStep testStep = new TestStep(driver, browser, fileName, homeUrl, wb, sheet, i + 1, stepId, action, locator, test, platform, testResult.actionTypes().get(action), settings, testResult);
                try {
                    // A flag containing "n" never runs. With no mode, every other step that passes
                    // shouldRun runs. With mode "f" or "s" the flag must also contain that letter,
                    // so a flag "fs" runs in both functional and smoke modes.
                    String flag = testStep.getFlag().toLowerCase();
                    if (mode.length() == 0) { // run all
                        if (!flag.contains("n") && TestUtils.shouldRun(testStep, flag)) {
                            outcome = executeAction(testStep);
                            // nextStep is called only for steps that actually executed, and only
                            // after the action returns.
                            testResult.nextStep();
                            if(settings.isSaveResults()) {
                                reporter.reportStep(stepId, outcome, testResult);
                                // PASS and UNDETERMINED are written with 1, ERROR with 3, and
                                // every other outcome with 2.
                                switch(outcome) {
                                    case PASS:
                                    case UNDETERMINED:
                                        ResultWriter.write(testStep, reporter, 1);
                                        break;
                                    case ERROR:
                                        ResultWriter.write(testStep, reporter, 3);
                                        break;
                                    default:
                                        ResultWriter.write(testStep, reporter, 2);
                                        break;
                                }
                            }
                        }
                    } else if (!flag.contains("n") && flag.contains(mode)) { // matches type
                        // Same handling as the run-all branch, applied only to steps whose flag
                        // carries the mode letter.
                        if (TestUtils.shouldRun(testStep, flag)) {
                            outcome = executeAction(testStep);
                            testResult.nextStep();
                            if (settings.isSaveResults()) {
                                reporter.reportStep(stepId, outcome, testResult);
                                switch(outcome) {
                                    case PASS:
                                    case UNDETERMINED:
                                        ResultWriter.write(testStep, reporter, 1);
                                        break;
                                    case ERROR:
                                        ResultWriter.write(testStep, reporter, 3);
                                        break;
                                    default:
                                        ResultWriter.write(testStep, reporter, 2);
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A step that throws is reported as an error and the loop moves to the next
                    // row. outcome keeps its previous value, so the failure does not affect sheet
                    // skipping.
                    reporter.reportStepError(testStep, new ErrorResult("ERROR", e.toString(), e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes spaces and parentheses and lower-cases the action, then tries four name patterns
     * before an exact lookup. "Compare Attribute (id)" becomes "compareattributeid", which
     * contains "compareattribute" without equalling it, so it goes to "compareattribute2".
     * "Attribute href contains" becomes "attributehrefcontains" and matches "attribute.+contains".
     * Exact names, including "attributecontains", since .+ needs at least one character, fall
     * through to the map lookup. A name fitting both a compare and a contains pattern goes to the
     * compare action, because that check comes first.
     */
    private ActionResult executeAction(TestStep testStep) {
        String action = testStep.getAction().replace(" ", "").replace("(", "").replace(")", "").toLowerCase();
        try {
            if(!action.equals("compareattribute") && action.contains("compareattribute")) return ActionRegistry.actions.get("compareattribute2").apply(testStep, reporter);
            if(!action.equals("comparecssvalue") && action.contains("comparecssvalue")) return ActionRegistry.actions.get("comparecssvalue2").apply(testStep, reporter);
            if(action.matches("attribute.+contains")) return ActionRegistry.actions.get("attributecontains").apply(testStep, reporter);
            if(action.matches("cssvalue.+contains")) return ActionRegistry.actions.get("cssvaluecontains").apply(testStep, reporter);
        } catch(Exception e) {
            String detail = "Action execution error: " + e.toString();
            e.printStackTrace();
            return reporter.reportStepError(testStep, new ErrorResult("ERROR", detail, detail));
        }
        // An unknown keyword is reported, and reportStepError's result is returned instead of an
        // exception being thrown.
        if (ActionRegistry.actions.get(action) == null) {
            String detail = "ERROR: Unrecognized action keyword";
            return reporter.reportStepError(testStep, new ErrorResult("ERROR", detail, detail));
        } else {
            try { return ActionRegistry.actions.get(action).apply(testStep, reporter); }
            catch(Exception e) {
                String detail = "Action execution error: " + e.toString();
                e.printStackTrace();
                return reporter.reportStepError(testStep, new ErrorResult("ERROR", detail, detail));
            }
        }
    }

    /**
     * Writes the workbook over tests/<fileName>.xlsx, but never after the reporter has aborted.
     * activeWrites is raised around the write, and write errors are caught inside, so the
     * decrement always follows the increment. The input stream and workbook are closed whether or
     * not a write happened.
     */
    private void saveWorkbook(TestResult testResult, XSSFWorkbook wb, FileInputStream inputStream, String fileName) {
        try {
            if (!reporter.isAborted() && (settings.isSaveResults() || testResult.getFailureCount() > 0)) {
                // only save test results if enabled or a step failed
                ResultWriter.activeWrites.incrementAndGet();
                try(FileOutputStream outputStream = new FileOutputStream(new File("tests/" + fileName + ".xlsx"))) {
                    wb.write(outputStream);
                } catch(Exception e) {
                    reporter.reportWarning("ERROR: Make sure all test files are closed before running" + e.toString());
                }
                ResultWriter.activeWrites.decrementAndGet();
            }
            inputStream.close();
            wb.close();
        } catch(Exception e) {
            reporter.reportWarning("ERROR: Make sure all test files are closed before running "+e.toString());
        }
    }
}
