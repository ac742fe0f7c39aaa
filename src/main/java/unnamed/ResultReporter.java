/*
 * Prints progress to the console and appends totals, summaries and timings to one text file named
 * by the run id. Counters are atomic and record is synchronized because parallel partitions share
 * one reporter. The audit-issue count is per thread, so resetAudit, reportIssue and reportResult
 * for one file must all run on the same thread. finish writes the totals last.
 */
package unnamed;

import io.github.sridharbandi.modal.Issue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The console and the run's record (results/<runId>.txt beside the audit reports). Parallel
 * partitions share one reporter; each runs on its own thread, which keeps its own audit count.
 */
public class ResultReporter {
    static final File RESULTS = new File("application - Acme Test Suite/results");

    /**
     * A millisecond timestamp, so record files sort by start time; the tests rely on this when
     * they pick the newest.
     */
    private final String runId = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
    private final AtomicInteger errors = new AtomicInteger(), warnings = new AtomicInteger(), passed = new AtomicInteger(), failed = new AtomicInteger();
    private final ThreadLocal<AtomicInteger> auditIssues = ThreadLocal.withInitial(AtomicInteger::new);
    /**
     * Volatile so that an ABORT reported on one thread is seen by isAborted on any other.
     */
    private volatile boolean aborted;

    public String getRunId() { return runId; }
    public boolean isAborted() { return aborted; }

    public void reportError(String message) {
        System.out.println(message);
        errors.incrementAndGet();
    }

    public void reportWarning(String message) {
        System.out.println("WARNING: " + message);
        warnings.incrementAndGet();
    }

    /**
     * The error's result text must be an exact ActionResult name such as "FAIL", or valueOf
     * throws; the detail goes to the file's failures and the summary only to the console.
     */
    public ActionResult reportStepError(TestStep step, ErrorResult error) {
        System.out.println(">>> " + step.getFileName() + " row " + step.getRow() + " step " + step.getStepId() + ": " + error.getSummary());
        step.getTestResult().addFailure("row " + step.getRow() + " step " + step.getStepId() + ": " + error.getDetail());
        return ActionResult.valueOf(error.getResult());
    }

    public void reportStep(String stepId, ActionResult outcome, TestResult testResult) {
        System.out.println(">>> Step " + stepId + ": " + outcome);
        if(outcome == ActionResult.ABORT) aborted = true;
    }

    public void reportIssue(TestResult testResult, String file, Issue issue) {
        System.out.println(">>> ADA " + issue.getIssueType() + " in " + file + ": " + issue.getIssueCode() + " - " + issue.getIssueMsg());
        auditIssues.get().incrementAndGet();
    }

    public void resetAudit() { auditIssues.get().set(0); }

    public void reportResult(TestResult testResult, String browser, String fileName) {
        // Counts the file as passed only with zero failures; the audit count shown is the calling
        // thread's.
        System.out.println(">>> " + fileName + " on " + browser + ": " + testResult.getSummary() + ", " + auditIssues.get() + " ADA issues");
        (testResult.getFailureCount() == 0 ? passed : failed).incrementAndGet();
    }

    public void reportSummary(String summary, String details) { record(summary + System.lineSeparator() + details); }

    public void finish() {
        String totals = "Run " + runId + " finished: files passed " + passed + ", files failed " + failed + ", errors " + errors + ", warnings " + warnings;
        System.out.println(">>> " + totals);
        record(totals);
    }

    /** Appends to the run's record. */
    synchronized void record(String text) {
        try {
            // Creates the results folder on first use; an I/O failure is printed but not counted
            // among the warnings.
            RESULTS.mkdirs();
            Files.writeString(new File(RESULTS, runId + ".txt").toPath(), text + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch(IOException e) { System.out.println("WARNING: Could not write the run's record: " + e); }
    }
}
