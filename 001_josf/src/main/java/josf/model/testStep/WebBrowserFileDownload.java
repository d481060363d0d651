package josf.model.testStep;

import lombok.Data;

/**
 * State of one file downloaded by the web browser, kept up to date from the browser's download
 * events and identified by the download id.
 */
@Data
public class WebBrowserFileDownload {
    /**
     * Later events for the same download are matched to this entry by id.
     */
    private String id;
    private String fileName;
    /**
     * Only known once the download is done.
     */
    private String filePath;
    /**
     * Download state as named by the browser, for example "inProgress" or "completed".
     */
    private String state;
    private boolean done;
    /**
     * When true the file is deleted when the test context stops.
     */
    private boolean shouldDelete;
    /**
     * Byte counts stay null until set. Number accepts any numeric type.
     */
    private Number receivedBytes;
    private Number totalBytes;
}
