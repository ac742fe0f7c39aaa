package unnamed;

/** The trial edition runs at most two test files a run and two step sheets a file. */
public final class TrialLimits {
    public static final boolean enabled = true;
}
