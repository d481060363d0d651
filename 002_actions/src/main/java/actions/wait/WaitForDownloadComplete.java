/*
 * Pauses a web action until the context's tracked downloads are all done or a timeout passes, then
 * reports the outcome as its result. After the start delay it counts files whose isDone is false,
 * then re-counts every 500 ms while time remains. The final count picks the status: INFO when
 * zero, FAIL otherwise, and ERROR if the polling sleep is interrupted.
 */
package actions.wait;

import java.time.Duration;
import java.time.Instant;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

/**
 * Waits for all downloads in the current browser session to complete before continuing.
 */
@JosfAction(name = "Wait for download", icon = "timer", description = "Waits for all downloads in the current browser session to complete.",
        actionId = "files-wait-for-download-complete",
        actionPack = "File actions",
        version = 2,
        category = "1. Common",
        subActions = {
                @JosfSubAction(name = "Wait for download complete", description = "Waits for all downloads in the current browser session to complete.",
                        subActionId = "files-wait-for-download-complete",
                        objectFieldOptions = @JosfObjectFieldOptions(hidden=true),
                        dataFieldOptions = @JosfDataFieldOptions(hidden=true),
                        options = {
                                @JosfActionOption(name = "Start delay (milliseconds)", description = "Delay this many milliseconds before checking download status", initialValue="1000", type = Integer.class),
                                @JosfActionOption(name = "Timeout (milliseconds)", description = "Waits this many milliseconds to complete downloads", initialValue="60000", type = Integer.class)
                        })
        }
)
public class WaitForDownloadComplete extends WebAction {

    @Override 
    public BaseAction execute() {
        // Both values come from the sub-action options declared above (defaults 1000 and 60000
        // ms), so these names must match those declarations exactly.
        var startDelay = getOption("Start delay (milliseconds)", Integer.class);
        var timeout = getOption("Timeout (milliseconds)", Integer.class);
        try {
            // The delay gives a download time to be registered in the context before the first
            // count; an interrupt here only prints the trace and the wait goes on.
            Thread.sleep(startDelay);
        }catch(InterruptedException ignore) {
            ignore.printStackTrace();
        }
        var count = getContext().getDownloadedFiles().stream()
                .filter(file -> !file.isDone())
                .count();
        var now = Instant.now();
        // The deadline is fixed once; with the default 60000 ms the loop runs roughly 120 polls of
        // 500 ms before giving up.
        var until = now.plus(Duration.ofMillis(timeout));
        // If nothing is pending after the delay, or the timeout is 0, the body never runs and the
        // result rests on the first count.
        while (now.isBefore(until) && count > 0) {
            now = Instant.now();
            try {
                Thread.sleep(500);
                count = getContext().getDownloadedFiles().stream()
                        .filter(file -> !file.isDone())
                        .count();
            }catch (InterruptedException e) {
                setResult(Status.ERROR, "Interrupted while waiting for downloads to complete");
                return this;
            }
        }
        if (count > 0L) {
            setResult(Status.FAIL, String.format("Waited for %d milliseconds but there are still %d incomplete downloads", timeout, count));
        }else {
            setResult(Status.INFO, "All downloads completed");
        }
        return this;
    }
    
    
}
