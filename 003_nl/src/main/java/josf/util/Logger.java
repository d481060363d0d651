package josf.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * The project's logger over log4j2. Every message is written with the secrets of the running
 * test context masked.
 */
public class Logger {

    /**
     * Shared by all instances. It starts empty, so nothing is masked until setSecrets is called.
     */
    private static Set<String> secrets = Collections.emptySet();

    private final org.apache.logging.log4j.Logger logger;

    /**
     * Each getLogger call builds a new wrapper. LogManager decides which log4j2 logger the name
     * maps to.
     */
    private Logger(String name) {
        this.logger = LogManager.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }

    public static Set<String> getSecrets() {
        return secrets;
    }

    /**
     * Copies the given set, so later changes to the caller's set have no effect. A null set clears
     * all masking.
     */
    public static void setSecrets(Set<String> secrets) {
        Logger.secrets = secrets == null ? Collections.emptySet() : new HashSet<>(secrets);
    }

    /**
     * String.valueOf turns a null message into "null". For example, with the secret "abc", the
     * message "token=abc" is logged as "token=*****".
     */
    private static String mask(Object message) {
        return StringUtils.obfuscateSecret(String.valueOf(message), secrets);
    }

    public void trace(Object message) {
        logger.trace(mask(message));
    }

    public void debug(Object message) {
        logger.debug(mask(message));
    }

    public void debug(Object message, Throwable error) {
        logger.debug(mask(message), error);
    }

    public void info(Object message) {
        logger.info(mask(message));
    }

    public void info(Object message, Throwable error) {
        logger.info(mask(message), error);
    }

    public void warn(Object message) {
        logger.warn(mask(message));
    }

    public void warn(Object message, Throwable error) {
        logger.warn(mask(message), error);
    }

    /**
     * Alias of warn, with the same masking.
     */
    public void warning(Object message) {
        warn(message);
    }

    public void error(Object message) {
        logger.error(mask(message));
    }

    public void error(Object message, Throwable error) {
        logger.error(mask(message), error);
    }

    public void fatal(Object message) {
        logger.fatal(mask(message));
    }

    public void fatal(Object message, Throwable error) {
        logger.fatal(mask(message), error);
    }
}
