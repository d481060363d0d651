package cli.reporting.junit;

import cli.reporting.junit.model.Testcase;
import cli.reporting.junit.model.Testsuite;

/**
 * Interface to report test suites and test cases.
 */
public interface TestReporter {

    /**
     * Receives a finished suite to include in the report.
     */
    void addTestsuite(Testsuite suite);

    /**
     * Receives a single finished test case result.
     */
    void addTestcase(Testcase testcase);
}
