package josf.action.web;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Helper class to traverse iframes and find web elements
 */
class IframeHelper {
    /**
     * Each entry is a full path of frame indexes from the top document, e.g. [2, 0] means frame 2,
     * then its frame 0.
     */
    private final List<ArrayList<Integer>> iframeIndexes = new ArrayList<>();
    private final WebDriver driver;

    /**
     * Create an iframe helper, scanning the driver's current web page for frames
     *
     * @param drv the web driver to scan
     */
    IframeHelper(WebDriver drv) {
        this.driver = drv;
        // Scanning happens once here, so frames added to the page later are not in the index list.
        driver.switchTo().defaultContent();
        scanIframe(null);
        driver.switchTo().defaultContent();
    }

    /**
     * Scan all iframe in a recursive manner, discovering all possible paths
     *
     * @param historyPath the iframe path
     */
    private void scanIframe(ArrayList<Integer> historyPath) {
        // Copied so that adding and removing indexes below never alters the caller's path.
        var currentPath = new ArrayList<Integer>();
        if (historyPath != null) currentPath.addAll(historyPath);
        int numberOfIframes = getNumberOfIframes();
        if (numberOfIframes > 0) {
            // scan all frames
            while (numberOfIframes > 0) {
                // Frames are visited from the last index down to 0.
                int currentIndex = numberOfIframes - 1;
                currentPath.add(currentIndex);
                ArrayList<Integer> addToPath = new ArrayList<>(currentPath);
                // Skips a path already recorded, so the same path is never scanned twice.
                if (!iframeIndexes.contains(addToPath)) {
                    iframeIndexes.add(addToPath);
                    // The driver must be inside the new frame before recursing, since the frame
                    // count is read from the current context.
                    goIntoIframes(currentPath);
                    scanIframe(currentPath);
                }
                numberOfIframes--;
                // Drops the index just tried so the next sibling replaces it at the same depth.
                currentPath.remove(currentPath.size() - 1);
            }
        }
    }

    /**
     * Switch the current frame context
     *
     * @param indexes indexes of the frame to switch into
     */
    private void goIntoIframes(List<Integer> indexes) {
        // Frame indexes are relative, so every switch starts again from the top document.
        driver.switchTo().defaultContent();
        for (Integer index : indexes) {
            driver.switchTo().frame(index);
        }
    }

    /**
     * Get the number of iframes and frames in the current web page
     *
     * @return the number of frames and iframes
     */
    private Integer getNumberOfIframes() {
        // Both iframe and frame tags are counted because both can be entered by index.
        int iframes = driver.findElements(By.tagName("iframe")).size();
        int frames = driver.findElements(By.tagName("frame")).size();
        return iframes + frames;
    }

    /**
     * Find web elements using an object strategy. This method accounts for frames
     *
     * @param locationStrategy the object strategy to use
     * @return a list of found elements
     * @throws NoSuchElementException Exception for when no web element was found
     */
    List<WebElement> findElements(By locationStrategy) {
        // Searches the current context first, which may already be inside a frame.
        List<WebElement> listOfElements = driver.findElements(locationStrategy);
        if (listOfElements.size() > 0) {
            return listOfElements;
        }

        driver.switchTo().defaultContent();
        listOfElements = driver.findElements(locationStrategy);
        if (listOfElements.size() > 0) {
            return listOfElements;
        }

        // Paths are tried in scan order; the first frame with any match wins and the driver stays
        // switched into it.
        for (List<Integer> iframeIndex : iframeIndexes) {
            goIntoIframes(iframeIndex);
            try {
                listOfElements = driver.findElements(locationStrategy);
                if (listOfElements.size() > 0)
                    return listOfElements;
                else
                    throw new NoSuchElementException("No such element found");

            } catch(NoSuchElementException ignore) {
            }
        }
        // Reached when neither the top document nor any scanned frame has a match.
        throw new NoSuchElementException("No such element found");
    }
}
