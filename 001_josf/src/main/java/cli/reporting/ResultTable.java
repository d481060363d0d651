/*
 * Collects test outcomes as TestReport entries and prints them to standard out as a two-column
 * ASCII table, headed by pass, skip and fail counts. printResultTable sizes the title column from
 * the longest title and prints one row per report. It throws an AssertionError after the table
 * when any report failed, so callers see the full table before the run is marked as failed.
 */
package cli.reporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import josf.action.Status;

public class ResultTable {

    /**
     * Width of the title column. It only grows, to the longest title seen, and stays widened for
     * later calls on the same table.
     */
    private int minimalLength = 50;
    private String rowFormat;
    private List<TestReport> reports = new ArrayList<>();


    public void addReport(TestReport report){
        reports.add(report);
    }

    public void addReport(Status result, String title){

        TestReport report = new TestReport(result, title);
        reports.add(report);

    }



    public void printResultTable(){

        // WARNING outcomes count as passed in the summary, although their rows read WARN.
        long passedTests = reports.stream().filter(r -> r.getResult().equals(Status.PASS) || r.getResult().equals(Status.WARNING)).count();
        long failedTests = reports.stream().filter(r -> r.getResult().equals(Status.FAIL)).count();
        long skippedTests = reports.stream().filter(r -> r.getResult().equals(Status.SKIP)).count();

        Optional<TestReport> longestTitles = reports.stream()
                .sorted((r1, r2) -> r1.getTitle().length() == r2.getTitle().length() ? 0 : r1.getTitle().length() > r2.getTitle().length() ? -1 : 1)
                .findFirst();

        String summary = passedTests + " Passed / " + skippedTests + " Skipped / " + failedTests + " Failed";

        if(longestTitles.isPresent()){
            int titleLength = longestTitles.get().getTitle().length();
            minimalLength = titleLength >= minimalLength ? titleLength : minimalLength;
        }

        // The cell is padded to minimalLength. The dash lines are minimalLength + 2 long to cover
        // the spaces on both sides of it, and "+--------+" matches the 10-character result cell.
        rowFormat = "| %-6s | %-"+ minimalLength + "s |%n";

        System.out.format("+--------+" + getColumnLine(minimalLength) + "+%n");
        // The title cell is padded to minimalLength minus the summary and one space, so the
        // summary ends at the column edge. With width 50 and a 31-character summary, "Title" gets
        // 13 spaces: 18 + 1 + 31 = 50. If the result is negative, no padding is added.
        System.out.format("| Result | " + getTitleCell("Title", (minimalLength - summary.length() - 1)) + " %s |%n", summary);
        System.out.format("+--------+" + getColumnLine(minimalLength) + "+%n");


        if(reports.size() > 0){
            reports.forEach(report -> {
                switch (report.getResult()){
                    case PASS:
                        pass(report.getTitle());
                        break;
                    case FAIL:
                        fail(report.getTitle());
                        break;
                    case SKIP:
                        skip(report.getTitle());
                        break;
                    case WARNING:
                        warning(report.getTitle());
                        break;
                    // Any other status prints no row.
                    default:{
                        break;
                    }
                }
            });
        }
        else{
            noTests();
        }


        System.out.format("+--------+" + getColumnLine(minimalLength) + "+%n");

        if (failedTests > 0){
            throw new AssertionError("The test run has failures");

        }


    }

    private void fail(String name) {
        System.out.format(rowFormat, "FAIL", name);
    }

    private void warning(String name) {
        System.out.format(rowFormat, "WARN", name);
    }

    private void pass(String name) {
        System.out.format(rowFormat, "PASS", name);
    }

    private void skip(String name) {
        System.out.format(rowFormat, "SKIP", name);
    }

    private void empty() {
        System.out.format(rowFormat, "PASS", "");
    }
    private void noTests() {
        System.out.format(rowFormat, "", " No test run");
    }

    private String getColumnLine(long length){
        StringBuilder separator = new StringBuilder("--");

        for( int i = 0; length > i; i++){
            separator.append("-");
        }

        return separator.toString();

    }

    private String getTitleCell(String heading,long length){
        StringBuilder separator = new StringBuilder(heading);
        for( int i = 0; (length - heading.length()) > i; i++){
            separator.append(" ");
        }

        return separator.toString();

    }
}
