/*
 * Collects one test file's run on one browser: a step count, the failure details and the
 * keyword-to-type-letters map that prepareSheet fills. The reporter turns these into the console
 * line and the record.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One test file's run on one browser: steps run, failures, and the keywords' type letters. */
public class TestResult {
    private final ResultReporter reporter;
    private final RunSettings settings;
    private final String fileName;
    private final Map<String, String> actionTypes = new HashMap<>();
    private final List<String> failures = new ArrayList<>();
    private int steps;

    public TestResult(ResultReporter reporter, RunSettings settings, String fileName, String runId) {
        this.reporter = reporter;
        this.settings = settings;
        this.fileName = fileName;
    }

    /** Deletes earlier runs' records. */
    public static void initialize(ResultReporter reporter, RunSettings settings) {
        // listFiles gives null when the results folder does not exist yet, and then nothing is
        // deleted.
        File[] records = ResultReporter.RESULTS.listFiles();
        if(records != null) for(File record : records) record.delete();
        System.out.println(">>> Cleared earlier results");
    }

    public void nextStep() { steps++; }
    void addFailure(String detail) { failures.add(detail); }
    public int getFailureCount() { return failures.size(); }
    public String getDetails() { return String.join(System.lineSeparator(), failures); }
    /**
     * For example, "login.v2: 8 steps, 2 failed" for eight steps with two failures.
     */
    public String getSummary() { return fileName + ": " + steps + " steps, " + failures.size() + " failed"; }
    public Map<String, String> actionTypes() { return actionTypes; }
    public boolean isEnabled() { return settings.isSaveResults(); }

    /**
     * Goes through the reporter's synchronized record, so timings from parallel partitions land in
     * the same file.
     */
    public void recordTime(String fileName, String browser, long ms) { reporter.record(fileName + " on " + browser + ": " + ms + " ms"); }
}
