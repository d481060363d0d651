/*
 * Per-test shared state: web applications under test, API and query responses, accessibility
 * reports, database clients, buffers, mocks, file downloads, browser network data and cookies,
 * identified by a random UUID. Instances come only from the two init factories, one registering a
 * first subscriber and the other setting preferences. Each add, trigger, remove or download-update
 * method changes its collection and then passes the whole live context to every subscriber through
 * onNext. The getters for latest API, query and accessibility results throw
 * ApplicationUnderTestException when nothing is stored. close empties the collections and signals
 * onComplete to all subscribers.
 */
package josf.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.vertx.ext.sql.SQLClient;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Flow;

import javax.net.ssl.SSLContext;

import josf.action.Status;
import josf.action.web.BrowserNetwork;
import josf.action.web.WebAUT;
import josf.model.accessibility.AccessibilityReport;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.Cookie;
import josf.model.mock.MockTriggerResult;
import josf.model.testStep.WebBrowserFileDownload;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.QueryResult;
import josf.util.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * The Test Context.
 */
public class TestContext implements Flow.Publisher<TestContext> {

    /**
     * Cap on apiResponses, set to 5 in the constructor with no setter, so only the five most
     * recent API steps are kept.
     */
    @Getter
    private int maxStoredApiResponses;
    @Getter
    private String id;
    /**
     * The first entry is what getWebAUT returns, so order matters.
     */
    @JsonIgnore
    private List<WebAUT> webAUTList;
    @Getter
    private List<AccessibilityReport> accessibilityReports;
    @Getter
    private HashMap<String, SQLClient> dbClients;
    @Getter
    private List<ApiStep> apiResponses;
    /**
     * triggerMock finds entries by mock id; addMock does not check for an existing id, so one id
     * can appear more than once.
     */
    private List<ActivatedMock> activeMocks;
    @Getter
    private List<QueryResult> queryResponses;
    /**
     * Free-form objects keyed by buffer id.
     */
    @Getter
    private HashMap<String, Object> buffers;
    @Getter
    private TestPreferences preferences;
    /**
     * Starts as Status.INFO; no setter is declared here.
     */
    @Getter
    private Status status;
    @Getter
    @Setter
    private String title;
    @Getter
    @Setter
    private boolean isDebug;
    @Getter
    @Setter
    private boolean allowBrowserNetworkTracking;
    @JsonIgnore
    @Getter
    @Setter
    private SSLContext sslContext;
    /**
     * Keyed by download id; one entry per id, merged in updateFileDownloadState.
     */
    @JsonIgnore
    private Map<String, WebBrowserFileDownload> downloadedFiles;
    @JsonIgnore
    private List<BrowserNetwork> browserNetworkList;
    @JsonIgnore
    private List<MockTriggerResult> mockTriggerResults;
    /**
     * Its cookie store is what getCookies converts.
     */
    @JsonIgnore
    @Getter
    private CookieManager cookieManager;
    /**
     * One request per base URL whose authentication can be reused; a later addPreviousRequest for
     * the same URL replaces the earlier one.
     */
    @JsonIgnore
    private HashMap<String, SendableRequest> resuableRequestAuthentication;
    @Getter
    @Setter
    private String projectId;
    @JsonIgnore
    private List<Flow.Subscriber<? super TestContext>> subscribers; // Listens for changes in the context

    /**
     * Private so contexts come only from the init factories; every collection starts empty and
     * non-null, so the add and get methods need no null checks, while preferences stays null until
     * set.
     */
    private TestContext() {
        id = java.util.UUID.randomUUID().toString();
        this.apiResponses = new ArrayList<>();
        this.activeMocks = new ArrayList<>();
        this.webAUTList = new ArrayList<>();
        this.dbClients = new HashMap<>();
        this.queryResponses = new ArrayList<>();
        this.buffers = new HashMap<>();
        this.status = Status.INFO;
        this.subscribers = new ArrayList<>();
        this.browserNetworkList = new ArrayList<>();
        this.accessibilityReports = new ArrayList<>();
        this.mockTriggerResults = new ArrayList<>();
        this.downloadedFiles = new HashMap<>();
        this.cookieManager = new CookieManager();
        this.resuableRequestAuthentication = new HashMap<>();
        this.maxStoredApiResponses = 5;
    }

    /**
     * The subscriber is added straight to the list, without onSubscribe, and preferences stays
     * null until setPreferences.
     */
    public static TestContext init(Flow.Subscriber<TestContext> subscriber) {
        TestContext ctx = new TestContext();
        ctx.subscribers.add(subscriber);
        return ctx;
    }

    /**
     * Starts with no subscribers, so changes notify nobody until subscribe is called.
     */
    public static TestContext init(TestPreferences preferences) {
        TestContext ctx = new TestContext();
        ctx.preferences = preferences;
        return ctx;
    }

    @JsonIgnore
    public void addBrowserNetwork(BrowserNetwork browserNetwork) {
        browserNetworkList.add(browserNetwork);
        notifySubscribers();
    }

    @JsonIgnore
    public void addMockTriggerResult(MockTriggerResult result) {
        this.mockTriggerResults.add(result);
        notifySubscribers();
    }

    @JsonIgnore
    public void triggerMock(String mockId) {
        // Counts a hit on the first mock with this id; an unknown id is added with one hit, so a
        // trigger before addMock is still recorded. Example: addMock then two triggers gives
        // hitCount 2.
        Optional<ActivatedMock> optionalMock = activeMocks.stream().filter(mock -> mock.getMockId().equals(mockId)).findFirst();
        if(optionalMock.isPresent()) {
            optionalMock.get().addHit();
        } else {
            ActivatedMock mock = new ActivatedMock(mockId, 1);
            activeMocks.add(mock);
        }
        notifySubscribers();
    }

    @JsonIgnore
    public void addMock(String mockId) {
        // Starts at zero hits; a second addMock for the same id adds another entry, and
        // triggerMock counts only on the first.
        ActivatedMock mock = new ActivatedMock(mockId, 0);
        activeMocks.add(mock);
        notifySubscribers();
    }

    @JsonIgnore
    public void removeMock(String mockId) {
        // Removes every entry with this id.
        activeMocks.removeIf(mock -> mock.getMockId().equals(mockId));
        // Needs at least one WebAUT registered, since the browser-side mock is removed through
        // getWebAUT.
        this.getWebAUT().removeBrowserNetworkMock(mockId);
        notifySubscribers();
    }

    @JsonIgnore
    public synchronized void updateFileDownloadState(WebBrowserFileDownload file) {
        if(file == null) return;
        WebBrowserFileDownload present = downloadedFiles.get(file.getId());
        // The browser's events reach the listeners on several threads, so an earlier progress
        // event can come in after the one that finished the download: a finished one stays so.
        if(present != null && present.isDone()) return;
        // Later events copy their state onto the stored object instead of replacing it.
        if(present != null) {
            present.setDone(file.isDone());
            present.setFilePath(file.getFilePath());
            present.setState(file.getState());
            present.setTotalBytes(file.getTotalBytes());
            present.setReceivedBytes(file.getReceivedBytes());
            // A file name is kept when a later event carries none.
            if(file.getFileName() != null) {
                present.setFileName(file.getFileName()); // File name can change
            }
        } else {
            // First event for this id: the given object itself is stored and later events update
            // it.
            present = file;
        }
        downloadedFiles.put(file.getId(), present);
        notifySubscribers();
    }

    @JsonIgnore
    public boolean hasRequestAuthentication(final String baseUrl) {
        return this.resuableRequestAuthentication.containsKey(baseUrl);
    }

    @JsonIgnore
    public SendableRequest getPreviousRequest(final String baseUrl) throws ApplicationUnderTestException {
        if (hasRequestAuthentication(baseUrl)) {
            return resuableRequestAuthentication.get(baseUrl);
        }
        throw new ApplicationUnderTestException("There is no previously known authentication request on the domain " + baseUrl);
    }

    @JsonIgnore
    public void addPreviousRequest(final String baseUrl, final SendableRequest request) {
        this.resuableRequestAuthentication.put(baseUrl, request);
    }

    /**
     * Returns unmodifiable Downloaded file list
     */
    public List<WebBrowserFileDownload> getDownloadedFiles() {
        // Copies the values into a new list: a snapshot that later downloads don't change, ordered
        // by the HashMap, not by arrival.
        return Collections.unmodifiableList(new ArrayList<>(this.downloadedFiles.values()));
    }

    /**
     * Returns unmodifiable list of activated mocks
     */
    public List<ActivatedMock> getActiveMocks() {
        // A read-only view, not a copy, so it reflects later mock changes; the ActivatedMock
        // entries themselves remain mutable.
        return Collections.unmodifiableList(this.activeMocks);
    }

    public List<BrowserNetwork> getBrowserNetworkList() {
        return Collections.unmodifiableList(browserNetworkList);
    }

    public List<MockTriggerResult> getMockTriggerResults() {
        return Collections.unmodifiableList(mockTriggerResults);
    }

    public List<WebAUT> getWebAUTList() {
        return Collections.unmodifiableList(webAUTList);
    }

    public WebAUT getWebAUT() {
        // The first WebAUT added is the default; null when none is registered.
        if(webAUTList.size() > 0) return webAUTList.get(0);
        return null;
    }

    public SQLClient getSqlClient(String dbId) {
        // null for an unknown database id.
        return this.dbClients.get(dbId);
    }

    public List<Cookie> getCookies() {
        // Converts each stored java.net.HttpCookie into the framework's Cookie; toList returns an
        // unmodifiable list.
        return this.cookieManager.getCookieStore().getCookies().stream().map(cookie -> {
            Cookie josfCookie = new Cookie();
            josfCookie.name = cookie.getName();
            josfCookie.value = cookie.getValue();
            josfCookie.comment = cookie.getComment();
            josfCookie.domain = cookie.getDomain();
            josfCookie.enabled = true; // By default, response cookies are to enabled when sent again
            // getMaxAge is a long of seconds, cast to int here; -1 marks a cookie with no max age.
            josfCookie.maxAge = (int) cookie.getMaxAge();
            // Holds the same max-age seconds as text, e.g. 3600 gives "3600", not a date.
            josfCookie.expiryDate = Long.toString(cookie.getMaxAge());
            josfCookie.isHttpOnly = cookie.isHttpOnly();
            josfCookie.isSecured = cookie.getSecure();
            josfCookie.version = cookie.getVersion();
            josfCookie.path = cookie.getPath();
            return josfCookie;
        }).toList();
    }

    @JsonIgnore
    public ApiStep getApiResponse() throws ApplicationUnderTestException {
        // Returns the newest of at most maxStoredApiResponses steps.
        if(this.getApiResponses().size() == 0) throw new ApplicationUnderTestException("No API response present");
        int last = this.getApiResponses().size() - 1;
        return this.getApiResponses().get(last);
    }

    @JsonIgnore
    public AccessibilityReport getAccessibilityReport() throws ApplicationUnderTestException {
        if(this.getAccessibilityReports().size() == 0) throw new ApplicationUnderTestException("No accessibility reports present");
        // return the latest report in the array
        int last = this.getAccessibilityReports().size() - 1;
        return this.getAccessibilityReports().get(last);
    }

    @JsonIgnore
    public QueryResult getQueryResponse() throws ApplicationUnderTestException {
        if(this.getQueryResponses().size() == 0) throw new ApplicationUnderTestException("No query response present");
        // return the latest result in the array
        int last = this.getQueryResponses().size() - 1;
        return this.getQueryResponses().get(last);
    }

    public void addApiResponse(ApiStep apistep) {
        // Appends, then drops the oldest once above the cap: with cap 5, the sixth add leaves
        // steps 2 to 6. One removal is enough since the list grows by one per call.
        apiResponses.add(apistep);
        if(apiResponses.size() > maxStoredApiResponses) {
            apiResponses.remove(0); // removes oldest in history
        }
        notifySubscribers();
    }

    public void addAccessibilityReport(AccessibilityReport report) {
        this.accessibilityReports.add(report);
        notifySubscribers();
    }

    public void addWebAut(WebAUT webAUT) {
        webAUTList.add(webAUT);
        notifySubscribers();
    }

    public void removeWebAut(WebAUT webAUT) {
        // Removes the first equal entry; if that was the first, getWebAUT moves on to the next.
        webAUTList.remove(webAUT);
        notifySubscribers();
    }

    /**
     * Deposits an object into the context Buffer.
     *
     * @param id     Buffer ID
     * @param object Object to be stored
     */
    public void addBuffer(final String id, final Object object) {
        // An existing id is overwritten.
        buffers.put(id, object);
        notifySubscribers();
    }

    /**
     * Sets the test preferences
     *
     * @param preferences the test preferences
     * @return this context
     */
    public TestContext setPreferences(TestPreferences preferences) {
        // Returns this for chaining and does not notify subscribers.
        this.preferences = preferences;
        return this;
    }

    /**
     * Runs each subscriber's onNext on the caller's thread, handing over this live context, not a
     * copy.
     */
    private void notifySubscribers() {
        logger.trace(String.format("Notifying %d subscribers", this.subscribers.size()));
        for(Flow.Subscriber<? super TestContext> subscriber: this.subscribers) {
            subscriber.onNext(this);
        }
    }

    @JsonIgnore
    public void close() {
        // Authentication requests and the cookie store are not cleared here.
        this.getBuffers().clear();
        this.accessibilityReports.clear();
        this.apiResponses.clear();
        this.dbClients.clear();
        this.downloadedFiles.clear();
        this.mockTriggerResults.clear();
        this.browserNetworkList.clear();
        this.activeMocks.clear();
        this.webAUTList.clear();
        // Subscribers stay in the list after onComplete.
        subscribers.forEach(Flow.Subscriber::onComplete);
    }

    @Override
    public void subscribe(Flow.Subscriber<? super TestContext> subscriber) {
        // No duplicate check: a subscriber added twice gets each onNext twice.
        this.subscribers.add(subscriber);
    }

    /**
     * Declared last, yet set before the constructor body runs, as field initialisers run first.
     */
    private Logger logger = Logger.getLogger("Test context");
}
