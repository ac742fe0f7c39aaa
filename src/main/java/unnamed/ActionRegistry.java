package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The step keywords, by normalized name (no spaces or parentheses, lower case). Each checks an
 * attribute or CSS value of the element found by the step's locator against the test value.
 */
public class ActionRegistry {
    /**
     * Keys are the normalized keyword, e.g. "Compare Attribute (id)" is looked up as
     * "compareattributeid"'s prefix "compareattribute"; a name that is not normalized finds
     * nothing.
     */
    public static final Map<String, BiFunction<TestStep, ResultReporter, ActionResult>> actions = new HashMap<>();

    static {
        actions.put("compareattribute", (step, reporter) -> check(step, reporter, "compareattribute", "", false, false));
        // The "2" spellings share the same function object, so both behave identically.
        actions.put("compareattribute2", actions.get("compareattribute"));
        actions.put("comparecssvalue", (step, reporter) -> check(step, reporter, "comparecssvalue", "", true, false));
        actions.put("comparecssvalue2", actions.get("comparecssvalue"));
        // Prefix and suffix bracket the name: "Attribute (class) Contains" becomes
        // "attributeclasscontains", giving name "class".
        actions.put("attributecontains", (step, reporter) -> check(step, reporter, "attribute", "contains", false, true));
        actions.put("cssvaluecontains", (step, reporter) -> check(step, reporter, "cssvalue", "contains", true, true));
    }

    /**
     * The attribute or property name stands in the keyword between prefix and suffix
     * ("Compare Attribute (id)", "Attribute (class) Contains"); when nothing stands there, the test
     * value is name=expected.
     */
    private static ActionResult check(TestStep step, ResultReporter reporter, String prefix, String suffix, boolean css, boolean contains) {
        String action = step.getAction().replace(" ", "").replace("(", "").replace(")", "").toLowerCase();
        // Example: "compareattributeid" with prefix "compareattribute" and suffix "" gives "id";
        // "compareattribute" alone gives "", so the name comes from the test value.
        String name = action.substring(action.indexOf(prefix) + prefix.length(), action.length() - suffix.length());
        String expected = step.getTest();
        if(name.isEmpty()) {
            // Here the test value must contain '=', or indexOf gives -1 and substring throws; only
            // the first '=' splits, so "a=b=c" expects "b=c".
            name = expected.substring(0, expected.indexOf('='));
            expected = expected.substring(expected.indexOf('=') + 1);
        }
        String locator = step.getLocator().trim();
        // A locator starting with "/" or "(" is XPath, as in "//div" or "(//a)[2]"; anything else
        // is CSS. A missing element makes findElement throw instead of giving FAIL.
        WebElement element = step.getDriver().findElement(locator.startsWith("/") || locator.startsWith("(") ? By.xpath(locator) : By.cssSelector(locator));
        String found = css ? element.getCssValue(name) : element.getAttribute(name);
        // A null attribute or CSS value always fails, even against an empty expected value.
        if(found != null && (contains ? found.contains(expected) : found.equals(expected))) return ActionResult.PASS;
        return reporter.reportStepError(step, new ErrorResult("FAIL", step.getAction() + " failed on " + locator, "expected " + expected + ", found " + found));
    }
}
