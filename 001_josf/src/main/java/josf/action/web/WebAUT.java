/*
 * Wraps one WebDriver session as the application under test. The constructor opens the given path
 * if there is one. The object then hands out the driver, casts of it for scripts and screenshots,
 * and ten-second waits. It also keeps browser network mocks, network filters, an interceptor and
 * the stop-when-not-found flag.
 */
package josf.action.web;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import josf.action.ApplicationUnderTest;
import josf.model.mock.BrowserNetworkMock;

import lombok.Getter;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.NetworkInterceptor;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebAUT implements ApplicationUnderTest{
    private final WebDriver webDriver;
    private final String path;
    private boolean stopWhenObjectNotFound;
    private NetworkInterceptor interceptor;
    private List<BrowserNetworkMock> browserNetworkMocks;
    @Getter
    private List<BrowserNetworkFilter> networkFilters;

    public WebAUT(WebDriver webDriver, String path) {
        this.webDriver = webDriver;
        this.path = path;
        // A null or empty path skips navigation, so the browser stays on whatever page it already
        // shows.
        if(path != null && path.length() > 0){
            this.webDriver.get(path);
        }
        this.networkFilters = new ArrayList<>();
        this.browserNetworkMocks = new ArrayList<>();
    }

    public WebDriver getWebDriver(){
        return this.webDriver;
    }

    public void addBrowserNetworkMock(BrowserNetworkMock mock){
        this.browserNetworkMocks.add(mock);
    }

    public void removeBrowserNetworkMock(String mockId){
        // Removes every mock whose id matches, so all mocks sharing that id go at once.
        this.browserNetworkMocks.removeIf(existingMock -> existingMock.getId().equals(mockId));
    }

    public List<BrowserNetworkMock> getBrowserNetworkMocks(){
        // Callers get a read-only view that still reflects later add and remove calls.
        return Collections.unmodifiableList(this.browserNetworkMocks);
    }

    public void setInterceptor(NetworkInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public NetworkInterceptor getInterceptor() {
        return interceptor;
    }


    public JavascriptExecutor getJavascriptExecutor(){
        // Throws ClassCastException if the driver does not implement JavascriptExecutor.
        return (JavascriptExecutor) this.webDriver;
    }

    public TakesScreenshot getTakesScreenshot(){
        return (TakesScreenshot) this.webDriver;
    }

    public WebDriverWait getWebDriverWait(){
        // A new wait is built on each call, always with a fixed 10-second timeout.
        return new WebDriverWait(this.getWebDriver(), Duration.ofSeconds(10));
    }

    public boolean stopsWhenObjectNotFound() {
        return stopWhenObjectNotFound;
    }

    public void setStopWhenObjectNotFound(boolean doesStop) {
        this.stopWhenObjectNotFound = doesStop;
    }
    
    @Override
    public String getPath(){
        return this.path;
    }

}
