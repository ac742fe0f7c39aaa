package unnamed;

/** A step's failure: result is an ActionResult name ("ERROR", "FAIL"). */
public class ErrorResult {
    private final String result, summary, detail;

    /**
     * result must be an exact ActionResult name, since reportStepError passes it to valueOf, which
     * throws otherwise.
     */
    public ErrorResult(String result, String summary, String detail) {
        this.result = result;
        this.summary = summary;
        this.detail = detail;
    }

    public String getResult() { return result; }
    public String getSummary() { return summary; }
    public String getDetail() { return detail; }
}
