package cli.reporting.junit.adapter;

import cli.reporting.junit.model.Testsuites;

/**
 * Interface to create JUnit Test reports from other types of objects
 * <p>
 * Each implementation which implemented this interface should create a
 * JUnit-style report by transforming various test results into a
 * {@link cli.reporting.junit.model.Testsuites} model to satisfy the syntax of a
 * JUnit file.
 * </p>
 *
 * @see Testsuites
 */
public interface ReportAdapter {

    /**
     * Provides a JUnit test report.
     *
     * @return JUnit test report
     */
    Testsuites output();
}
