package unnamed;

/** The outcome of one test step. */
public enum ActionResult { PASS, FAIL, ERROR, SKIP, ABORT, UNDETERMINED }
