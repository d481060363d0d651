/*
 * Retries a Runnable until it returns normally, its time budget runs out, or it throws something
 * not listed as expected. The caller sets duration before calling Execute, since it has no
 * default; interval defaults to two seconds and must stay positive. Between attempts the thread
 * waits out interval, and each retry is logged with the throwing frame.
 */
package nl.sellavik.utility;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import josf.util.Logger;

public class TimedExecution {
    /**
     * Total time budget, measured from the start of Execute.
     */
    public java.time.Duration duration;
    public java.time.Duration interval;
    /**
     * A caught throwable is retried only if it is an instance of one of these classes, subclasses
     * included; with an empty list every failure is rethrown at once.
     */
    public List<Class<?>> expectedExceptions;
    private Logger LOG = Logger.getLogger(getClass());
    /**
     * When true, the first failure is rethrown without retrying.
     */
    public boolean skipRetry;

    public TimedExecution() {
        expectedExceptions = new ArrayList<Class<?>>();
        interval = java.time.Duration.ofSeconds(2);
        skipRetry = false;
    }

    public void Execute(Runnable runCode) throws Throwable {

        LocalDateTime maxTime = LocalDateTime.now().plus(duration);
        SetUp();
        // With a zero or negative duration this timestamp is already not before maxTime, so the
        // loop never runs and runCode is never called.
        LocalDateTime Elapsed = LocalDateTime.now();
        while (Elapsed.isBefore(maxTime)) {
            // Elapsed holds the start time of the current attempt, so a failure is retried
            // whenever its attempt began before the deadline.
            Elapsed = LocalDateTime.now();
            try {
                runCode.run();
                return;
            } catch (Throwable e) {

                Class<?> theCaughtException = e.getClass();
                AtomicBoolean isAssignable = new AtomicBoolean(false);
                expectedExceptions.forEach(exception -> {
                    if (exception.isAssignableFrom(theCaughtException)) {
                        isAssignable.set(true);
                    }
                });
                // The original throwable is rethrown unchanged, so callers see the real failure
                // type.
                if (skipRetry || !isAssignable.get() || !Elapsed.isBefore(maxTime)) {
                    throw e;
                }

                String fileName = e.getStackTrace()[0].getFileName();
                String methodName = e.getStackTrace()[0].getMethodName();
                int lineNumber = e.getStackTrace()[0].getLineNumber();
                LOG.debug(String.format("Retry action after a `%s` in file `%s`, method `%s`, line `%d` ", theCaughtException.getTypeName(), fileName, methodName, lineNumber));
                // wait for the interval before retrying
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime max = LocalDateTime.now().plus(interval);
                // Busy-waits, keeping the thread occupied for the whole interval rather than
                // sleeping.
                while (now.isBefore(max)) {
                    now = LocalDateTime.now();
                }
            }
        }
    }

    /**
     * Rejects a zero or negative interval before any attempt runs.
     */
    private void SetUp() {
        if (interval.isZero() || interval.isNegative())
            throw new IllegalArgumentException("interval must be set to more than zero");
    }
}
