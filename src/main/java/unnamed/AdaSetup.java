/*
 * Sets the accessibility library's audit standard to WCAG2AA once, through one shared instance.
 */
package unnamed;

import io.github.sridharbandi.Accessibility;

/** Sets the accessibility audit's standard once per run. */
public class AdaSetup {
    private static final AdaSetup instance = new AdaSetup();
    private boolean initialized;

    public static AdaSetup getInstance() { return instance; }

    /**
     * Synchronized so that concurrent callers set the standard only once.
     */
    public synchronized void initialize() {
        if(initialized) return;
        Accessibility.STANDARD = "WCAG2AA";
        initialized = true;
    }
}
