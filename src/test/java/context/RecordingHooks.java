/*
 * Hook methods, each picked out by its annotation, that append a line to the shared FIRED list
 * when their point in a context's life is reached. ContextTest compares that list against the
 * expected order. Each instance is bound to the context passed to its constructor, and some lines
 * carry that context's title or page count.
 */
package context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import josf.hooks.types.AfterTestContextStarts;
import josf.hooks.types.AfterWebAction;
import josf.hooks.types.AfterWebDriverStarts;
import josf.hooks.types.AfterWebDriverStops;
import josf.hooks.types.BeforeTestContextStops;
import josf.hooks.types.BeforeWebAction;
import josf.hooks.types.BeforeWebDriverStarts;
import josf.hooks.types.BeforeWebDriverStops;
import josf.model.testStep.TestStep;
import josf.test.TestContext;

/** Hooks of the provider "Any" that write down when they fire. */
public class RecordingHooks {

    /**
     * Static so the test can read it; a copy-on-write list lets hooks on other threads append
     * while the test reads.
     */
    static final List<String> FIRED = new CopyOnWriteArrayList<>();
    private final TestContext ctx;

    public RecordingHooks(TestContext ctx) {
        this.ctx = ctx;
    }

    @AfterTestContextStarts
    public void contextStarted() {
        FIRED.add("context started " + ctx.getTitle());
    }

    @BeforeWebDriverStarts
    public void driverStarting() {
        FIRED.add("driver starting");
    }

    @AfterWebDriverStarts
    public void driverStarted() {
        // The page count once the driver is up, which is 1 in ContextTest.
        FIRED.add("driver started " + ctx.getWebAUTList().size());
    }

    @BeforeWebAction
    public void beforeAction(TestStep step) {
        FIRED.add("before " + step.webAction.subActionId);
    }

    @AfterWebAction
    public void afterAction(TestStep step) {
        // step.result holds the action's outcome, such as INFO for a timed pause.
        FIRED.add("after " + step.webAction.subActionId + " " + step.result);
    }

    @BeforeWebDriverStops
    public void driverStopping() {
        FIRED.add("driver stopping");
    }

    @AfterWebDriverStops
    public void driverStopped() {
        FIRED.add("driver stopped");
    }

    @BeforeTestContextStops
    public void contextStopping() {
        FIRED.add("context stopping");
    }
}
