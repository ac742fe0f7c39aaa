/*
 * Runs keyword-driven browser tests whose steps live in spreadsheets loaded through SheetsService
 * for the configured sheets id. The constructor loads the files. run() optionally clears earlier
 * results, partitions the files for parallel runs and hands each partition to runOnDrivers. For
 * every browser spec, runOnDrivers reads each file's values, resolves its home URL, runs the
 * optional accessibility audit and then the test sheets. Step results collect in a list that is
 * written back only when result saving is on; the partitions share fileCount, the settings and the
 * reporter.
 */
package unnamed;

import io.github.sridharbandi.Accessibility;
import io.github.sridharbandi.AccessibilityRunner;
import io.github.sridharbandi.modal.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

public class SheetsTestRunner {
    /**
     * Replaced once in the constructor by the list that SheetsService.loadFiles returns.
     */
    private List<SpreadsheetFile> spreadsheetFiles = new ArrayList<>();

    private final ResultReporter reporter;
    private final RunSettings settings;
    private final AtomicInteger fileCount = new AtomicInteger(); // files taken, by every partition

    public SheetsTestRunner(ResultReporter reporter, RunSettings settings) {
        this.reporter = reporter;
        this.settings = settings;
        // The service is initialized before loading. If loading fails, spreadsheetFiles stays empty
        // and run() does nothing but finish.
        SheetsService.init(reporter);
        // A load error is reported as a fatal drive error and is not rethrown.
        try {
            spreadsheetFiles = SheetsService.loadFiles(settings.getSheetsId());
        } catch(Exception e) { reporter.reportError("FATAL DRIVE ERROR: " + e.toString()); }
    }

    /**
     * Result clearing happens once, before any file runs, and only when the settings ask for it.
     * With 4 processors n is 3, so 7 files are dealt by index modulo 3 into partitions holding
     * files 0, 3 and 6; 1 and 4; and 2 and 5.
     */
    public void run() {
        if(settings.shouldClearResults())
            TestResult.initialize(reporter, settings);
        List<List<SpreadsheetFile>> partitions = new ArrayList<>();
        int size = spreadsheetFiles.size();
        if(settings.isParallel() && size > 1) {
            int n = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1); // one less than available processors, at least one
            if(size <= n) for(SpreadsheetFile file : spreadsheetFiles) partitions.add(Collections.singletonList(file)); // each file one thread
            else { // pre-partition files to N threads
                for(int i = 0; i < n; i++) partitions.add(new ArrayList<>());
                for(int i = 0; i < size; i++) partitions.get(i % n).add(spreadsheetFiles.get(i));
            }
            partitions.parallelStream().forEach(files -> runOnDrivers(settings.getBrowsers(), files));
        } else runOnDrivers(settings.getBrowsers(), spreadsheetFiles);
        // Reached only after the parallel forEach has returned, so every partition has finished by
        // then.
        reporter.finish();
    }

    private void runOnDrivers(List<BrowserSpec> browsers, List<SpreadsheetFile> files) {
        // This counter is shared across browsers and partitions. Under the trial limit, only the
        // first two files in total run.
        for(BrowserSpec spec : browsers) {
            // A missing or empty name becomes "Unknown", and "headless" in any letter case becomes
            // "Headless Chrome"; this label keys the recorded time and results.
            String browser = spec.getBrowserName() == null || spec.getBrowserName().length() == 0 ? "Unknown" : spec.getBrowserName();
            if(browser.equalsIgnoreCase("headless")) browser = "Headless Chrome";
            WebDriver driver = settings.usesSharedDriver() ? DriverFactory.createSharedDriver(reporter, settings) : DriverFactory.createDriver(spec, reporter);
            if(driver == null) continue;
            try {
                // One driver per browser spec serves every file in this list. A failure outside
                // the per-file try blocks goes to the outer catch, which closes drivers through
                // DriverFactory.closeAll and drops the rest of this list for this browser.
                DriverFactory.configure(driver, spec, settings);
                int width = driver.manage().window().getSize().width;
                // 1280 or wider is DESKTOP, an 800-pixel window is TABLET, and a 600-pixel one is
                // MOBILE. The result is stored on the settings that all partitions share.
                DriverFactory.ViewportType viewport = width < 720 ? DriverFactory.ViewportType.MOBILE : (width < 1280 ? DriverFactory.ViewportType.TABLET : DriverFactory.ViewportType.DESKTOP);
                settings.setViewport(viewport);
                for(SpreadsheetFile file : files) {
                    // A file that is taken but then skipped gives its slot back by decrementing
                    // fileCount, so an unreadable file or one without a home URL does not use up
                    // one of the two allowed files.
                    if(TrialLimits.enabled && fileCount.getAndIncrement() >= 2) {
                        System.out.println(">>> Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        reporter.reportWarning("Trial version does not support more than 2 test files. Please contact Acme Testing to license and support the development of our codeless automation framework");
                        break;
                    }
                    String fileName = file.getMetadata().getName();
                    System.out.println(">>> Starting " + fileName + " test...");
                    List<SheetRows> fileValues;
                    // fileValues holds one entry per sheet; index 0 is read for the home URL and
                    // the rest by sheet index in runSheets.
                    try { fileValues = SheetsService.readValues(file); }
                    catch(Exception e) { reporter.reportWarning("ERROR getting values for File = " + fileName + ": " + e.toString()); fileCount.decrementAndGet(); continue; }
                    TestResult testResult = new TestResult(reporter, settings, fileName, reporter.getRunId());
                    // Timing starts after the values are read, so it covers the audit and the
                    // steps but not the download.
                    long start = System.currentTimeMillis();
                    String homeUrl = resolveStartUrl(file, fileValues, settings);
                    // A null home URL means resolveStartUrl has already warned; the file is
                    // skipped before any audit or step.
                    if(homeUrl == null) {
                        reporter.reportWarning("Skipping tests for file " + file.getMetadata().getName() + " due to missing homeURL");
                        fileCount.decrementAndGet();
                        continue;
                    }
                    // A failed audit only warns, and the file's steps still run.
                    runAdaAudit(testResult, homeUrl, fileName);
                    // first sheet is home URL, skip it
                    List<SheetRows> resultValues = new ArrayList<>();
                    try {
                        switch(spec.getMode().replace(" ", "").toLowerCase()) {
                            case "functional": runSheets(testResult, driver, file, fileValues, resultValues, homeUrl, "f", browser, fileName); break;
                            case "smoke": runSheets(testResult, driver, file, fileValues, resultValues, homeUrl, "s", browser, fileName); break;
                            default: runSheets(testResult, driver, file, fileValues, resultValues, homeUrl, "", browser, fileName); break;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        reporter.reportError("ERROR: "+e.toString());
                    }
                    // The summary depends on the save setting, but the per-file result is always
                    // reported.
                    if(testResult.isEnabled()) testResult.recordTime(fileName, browser, System.currentTimeMillis() - start);
                    if(settings.isSaveResults()) reporter.reportSummary(testResult.getSummary(), testResult.getDetails());
                    reporter.reportResult(testResult, browser, fileName);
                    // Written only when results are saved; failures alone never cause a
                    // write-back. The decrement sits after the catch, so activeWrites returns to
                    // its earlier value even if writeValues throws.
                    if(settings.isSaveResults()) {
                        try {
                            ResultWriter.activeWrites.incrementAndGet();
                            SheetsService.writeValues(file, resultValues);
                        } catch(Exception e) { reporter.reportWarning("ERROR writing back to google sheets: " + e.toString()); }
                        ResultWriter.activeWrites.decrementAndGet();
                    }
                }
                // Quit only after every file in this list; the catch below uses
                // DriverFactory.closeAll instead.
                driver.quit();
            } catch(Exception e) {
                DriverFactory.closeAll();
                reporter.reportError("FATAL ERROR: "+e.toString());
            }
        }
    }

    /**
     * Takes the second cell of the first row of the first sheet's values. A missing sheet, row or
     * cell throws inside the try, which warns and returns null, and the caller then skips the
     * file. A relative value has every "domain/" removed and is joined with one slash. With start
     * URL "base", "domain/home" gives "base/home", "/home" gives the same, and "." gives "base".
     */
    private String resolveStartUrl(SpreadsheetFile file, List<SheetRows> fileValues, RunSettings settings) {
        String startUrl;
        try { startUrl = fileValues.get(0).getRows().get(0).get(1).toString(); }
        catch(Exception e) { reporter.reportWarning("ERROR while getting homeURL for file = " + file.getMetadata().getName() + ": " + e.toString()); return null; }
        if(startUrl == null) {
            reporter.reportWarning("ERROR: Missing homeURL for file = " + file.getMetadata().getName());
            return null;
        }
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
     * Runs the accessibility scan only for the ADA levels yes, web, tablet and mobile, on a
     * separate headless Chrome that is quit after a failed load, a failed scan or a normal finish.
     * The library's static flag and report path are set even when the level turns the audit off.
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
        // JVM-wide system properties, so they stay set for every thread and later driver start.
        System.setProperty("webdriver.chrome.args", "--disable-logging");
        System.setProperty("webdriver.chrome.silentOutput", "true");
        ChromeOptions co = new ChromeOptions();
        LoggingPreferences cLogs = new LoggingPreferences();
        cLogs.enable(LogType.BROWSER, Level.ALL);
        co.setCapability("goog:loggingPrefs", cLogs);
        co.setHeadless(true);
        WebDriver driver = new ChromeDriver(co);
        DriverFactory.configureChrome(driver);
        // mobile uses 480x800 and tablet 800x600; yes and web use 1920x1080.
        Dimension size = ada.equals("mobile") ? new Dimension(480, 800) : (ada.equals("tablet") ? new Dimension(800, 600) : new Dimension(1920, 1080));
        driver.manage().window().setSize(size);
        AccessibilityRunner runner = new AccessibilityRunner(driver);
        try { driver.get(startURL); } catch(Exception e) { reporter.reportWarning("ERROR finding page: " + e.toString()); driver.quit(); return; }
        try { runner.execute(TestUtils.buildAdaTarget(driver.getTitle())); }
        catch(Exception e) { reporter.reportWarning("ERROR RUNNING ADA for ["+startURL+"]: " + e.toString()); driver.quit(); return; }
        // Each issue found is reported against this file's TestResult.
        for(Issue issue : runner.getIssueList())
            reporter.reportIssue(testResult, file, issue);
        driver.quit();
        System.out.println(">>> ADA audit complete. Executing tests...");
    }

    /**
     * Loads the home URL once; on failure it warns and runs no sheet. The outcome of the last step
     * executed on a sheet decides what happens next: ABORT ends the loop, and SKIP is never reset,
     * so all later sheets are skipped. A step's ABORT does not stop the rows after it on the same
     * sheet.
     */
    private void runSheets(TestResult testResult, WebDriver driver, SpreadsheetFile file, List<SheetRows> fileValues, List<SheetRows> resultValues, String homeUrl, String mode, String browser, String fileName) {
        try { driver.get(homeUrl); }
        catch(Exception e) { reporter.reportWarning("ERROR finding page: " + e.toString()); return; }
        ActionResult outcome = ActionResult.PASS;
        // Sheet 0 is the home-URL sheet. The trial stops at index 3. The sheet list and fileValues
        // are indexed together, so they must be in the same order.
        for(int sh = 1; sh < file.getSheets().size(); sh++) {
            // With the cap on only sheets 1 and 2 run, and index 3 gives the warning and stops.
            if(TrialLimits.enabled && sh >= 3) {
                System.out.println(">>> Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                reporter.reportWarning("Trial version does not support more than 2 test sheets. Please contact Acme Testing to license and support the development of our codeless automation framework");
                break;
            }
            if(outcome == ActionResult.ABORT) break;
            else if(outcome == ActionResult.SKIP) continue;
            SpreadsheetSheet sheet = file.getSheets().get(sh);
            DriverFactory.prepareSheet(driver, fileValues.get(sh).getRows(), testResult, browser, fileName);
            List<List<Object>> sheetValues = fileValues.get(sh).getRows();
            // Row 0 is the title row. Each step gets i + 1, its 1-based row number, so i = 1 is
            // row 2.
            for(int i = 1; i < sheetValues.size(); i++) { // start check at row 2 (exclude title row)
                List<Object> row = sheetValues.get(i);
                // The first row with fewer than three cells, or with an empty step id or locator,
                // ends the whole sheet, so no step after a blank row runs. For example, a row "4",
                // "click", "" stops the sheet there.
                if(row.size() < 3 || row.get(0) == null || row.get(2) == null || row.get(0).toString().isEmpty() || row.get(2).toString().isEmpty()) break; // end of testable rows
                String stepId = TestUtils.getCellValue(row, 0);
                String action = TestUtils.getCellValue(row, 1);
                String locator = TestUtils.getCellValue(row, 2);
                String test = TestUtils.getCellValue(row, 3);
                String platform = TestUtils.getCellValue(row, 4);
                // The action type is looked up with the raw action text, and the step also gets
                // the sheet's values and the shared result list.
                TestStep testStep = new TestStep(driver, browser, fileName, homeUrl, file, sheet, sheetValues, resultValues, i + 1, stepId, action, locator, test, platform, testResult.actionTypes().get(action), settings, testResult);
                try {
                    // A flag containing "n" never runs. Run-all mode needs only shouldRun, while
                    // "f" or "s" mode also needs that letter in the flag, so "fs" runs in both
                    // modes.
                    String flag = testStep.getFlag().toLowerCase();
                    if (mode.length() == 0) { // run all
                        if (!flag.contains("n") && TestUtils.shouldRun(testStep, flag)) {
                            outcome = executeAction(testStep);
                            testResult.nextStep();
                            if(settings.isSaveResults()) {
                                reporter.reportStep(stepId, outcome, testResult);
                                // PASS and UNDETERMINED are written with 1, ERROR with 3, and any
                                // other outcome with 2.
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
                        // Same steps as the run-all branch, reached only for flags that carry the
                        // mode letter.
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
                    // The exception is reported for this step and the next row runs. outcome is
                    // left as it was, so sheet skipping ignores this failure.
                    reporter.reportStepError(testStep, new ErrorResult("ERROR", e.toString(), e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Strips spaces and parentheses and lower-cases the action before matching. "Compare CSS Value
     * (color)" becomes "comparecssvaluecolor", which contains but does not equal
     * "comparecssvalue", so it runs "comparecssvalue2". "CSS Value color contains" becomes
     * "cssvaluecolorcontains" and matches "cssvalue.+contains". Plain "comparecssvalue" or
     * "cssvaluecontains" skip the patterns and use the exact lookup below. The compare checks come
     * first, so they win over the contains patterns.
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
        // An unrecognized keyword is reported as a step error and its result returned; nothing is
        // thrown.
        if (ActionRegistry.actions.get(action) == null) {
            String detail = "ERROR: Unrecognized action keyword";
            return reporter.reportStepError(testStep, new ErrorResult("ERROR", detail, detail));
        } else {
            try {
                // Exceptions from the looked-up action are turned into an ERROR result the same
                // way as for pattern actions.
                return ActionRegistry.actions.get(action).apply(testStep, reporter);
            } catch(Exception e) {
                String detail = "Action execution error: "+e.toString();
                e.printStackTrace();
                return reporter.reportStepError(testStep, new ErrorResult("ERROR", detail, detail));
            }
        }
    }
}
