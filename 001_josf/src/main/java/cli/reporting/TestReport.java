/*
 * Pairs a test's outcome status with its title, fixed at construction and read through Lombok
 * getters.
 */
package cli.reporting;

import josf.action.Status;

import lombok.Getter;

public class TestReport {

    @Getter
    private Status result;
    @Getter
    private String title;

    public TestReport(Status result, String title) {
        this.result = result;
        this.title = title;
    }

}
