/*
 * Collects throwables raised while an action runs, in the order added; the getter returns the live
 * list.
 */
package action;

import java.util.ArrayList;
import java.util.List;

public class ActionResult {
    private List<Throwable> actionExceptions = new ArrayList<>();

    public void addException(Throwable ex) {
        this.actionExceptions.add(ex);
    }

    public List<Throwable> getActionExceptions() {
        return actionExceptions;
    }
}
