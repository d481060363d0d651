package josf.model.base;

/**
 * External reporters that run results can be synced with.
 */
public enum ExternalReporterType {
    /**
     * Only one external reporter is supported; add new targets here.
     */
    TESTMONITOR
}
