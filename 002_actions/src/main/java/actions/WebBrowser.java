/*
 * Implements a web browser test action whose execute method dispatches on the sub-action id to one
 * private handler per sub-action. Each handler appends its outcome text to a shared StringBuilder
 * and returns a Status, and execute stores both as the step result. Most handlers drive the
 * WebDriver held by the application under test: navigation, tabs, window size, file inputs and
 * scripts. Network tracking spans three sub-actions. Start sets a context flag and installs a
 * Selenium NetworkInterceptor whose filter converts each request and response into SendableRequest
 * and ApiResponse objects and records them in the context. Stop removes the interceptor. Collect
 * later searches the recorded list with regex filters and registers the first match as an API
 * step.
 */
package actions;

import io.restassured.http.Method;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.BrowserNetwork;
import josf.action.web.BrowserNetworkFilter;
import josf.action.web.HttpRequestFilter;
import josf.action.web.HttpResponseFilter;
import josf.action.web.WebAction;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Body;
import josf.model.apiModelling.components.Cookie;
import josf.model.apiModelling.components.Header;
import josf.model.apiModelling.components.Protocol;
import josf.model.apiModelling.components.authentication.NoAuthentication;
import josf.model.testStep.actionTypes.ApiStep;
import josf.test.ApplicationUnderTestException;
import josf.util.Logger;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.devtools.NetworkInterceptor;
import org.openqa.selenium.remote.http.Filter;
import org.openqa.selenium.remote.http.HttpHandler;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

/**
 * The subActionId values declared here are the strings matched by the switch in execute. Each
 * option name must equal the string passed to getOption in its handler, such as "Maximize" or
 * "Request name". Each option's initialValue of "" or "false" is what a handler reads when the
 * user sets nothing.
 */
@JosfAction(name = "Web browser", icon = "web_asset", description = "Execute different behaviour on the browser or active opened tab.", actionPack = "Web browser actions", category = "1. Common", actionId = "web-browser", subActions = {
    @JosfSubAction(name = "Navigate", subActionId = "web-navigate", description = "Opens a webpage. Use a protocol (http://) when visiting pages outside your AUT, otherwise start with a slash, like /maps to open the maps page", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(label = "URL or path")),

    @JosfSubAction(name = "New tab", subActionId = "web-new-tab", description = "Opens a new tab in the browser", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(label = "URL or path")),
    @JosfSubAction(name = "Switch to tab", subActionId = "web-switch-to-tab", description = "Switches to a opened tab based on the index number (starting at 1) or its title in the browser", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(label = "Index or title")),
    @JosfSubAction(name = "Close tab", subActionId = "web-close-tab", description = "Closes the current tab in the browser", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true)),

    @JosfSubAction(name = "Resize", subActionId = "web-resize", description = "Resizes the current browser window", options = {
        @JosfActionOption(name = "Maximize", type = Boolean.class, description = "Maximizes the current browser to the current resolution", initialValue = "false") }, objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(label = "Resolution")),
    @JosfSubAction(name = "Refresh", subActionId = "web-refresh", description = "Refreshes the current tab in the browser", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true)),

    @JosfSubAction(name = "Upload file", subActionId = "web-upload-file", description = "Handles a file uploader object on the web page.", objectFieldOptions = @JosfObjectFieldOptions(label = "File element location strategy"), dataFieldOptions = @JosfDataFieldOptions(label = "File", type = DataFieldType.file)),

    @JosfSubAction(name = "Execute JavaScript", subActionId = "web-execute-javascript", description = "Executes JavaScript and stores the result in a buffer. Use: `bufferName=script`", dataFieldOptions = @JosfDataFieldOptions(type = DataFieldType.code, acceptedFormat = "(.*)=(.*)", label = "JavaScript"), objectFieldOptions = @JosfObjectFieldOptions(label = "Location strategy")),

    @JosfSubAction(name = "Start network tracking", subActionId = "web-start-network-tracking", description = "Enables JOSF to store every request-response that the browser makes.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true)),
    @JosfSubAction(name = "Stop network tracking", subActionId = "web-stop-network-tracking", description = "Stops the storage of every request-response that the browser makes.", objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true)),
    @JosfSubAction(name = "Collect network", subActionId = "web-collect-network", description = "Finds and stores a network request/response in JOSF for testing", options = {
            @JosfActionOption(name = "Request name", type = String.class, description = "Place a filter on the last part of a request URL", initialValue = ""),
            @JosfActionOption(name = "Request path", type = String.class, description = "Place a filter on the path part of the URL", initialValue = ""),
            @JosfActionOption(name = "Request URL", type = String.class, description = "Place a filter on the entire URL, the request is sent to", initialValue = ""),
            @JosfActionOption(name = "Request method", type = String.class, description = "Place a filter on the request method", initialValue = ""),
            @JosfActionOption(name = "Response status code", type = String.class, description = "Place a filter on the response status code", initialValue = "") }, objectFieldOptions = @JosfObjectFieldOptions(hidden = true), dataFieldOptions = @JosfDataFieldOptions(hidden = true)),
}, tags = { "navigate", "open", "close", "tab", "switch", "iframe", "resize", "refresh", "javascript" }, version = 2)
public class WebBrowser extends WebAction {
  private Logger logger = Logger.getLogger("Action: Web browser");

  /**
   * With this you can
   * <ul>
   * <li>Navigate a page</li>
   * <li>Open a new tab in your browser</li>
   * <li>Switch between opened tabs</li>
   * <li>Close the current tab</li>
   * <li>Resize the browser's window</li>
   * <li>Maximize the browser's window</li>
   * <li>Refresh the current tab</li>
   * <li>Find a file uploader and add a file to it.</li>
   * </ul>
   */
  @Override
  public WebBrowser execute() {
    // An id that matches no case falls to default, so the step ends as INFO with an empty message.
    Status resultStatus = Status.INFO;
    StringBuilder resultMessage = new StringBuilder();
    // Select the correct possibility
    switch (getSubActionId().toLowerCase()) {
      // The id is lower-cased before matching, so ids are case-insensitive; "WEB-NAVIGATE" also
      // reaches subActionNavigate.
      case "web-navigate":
        resultStatus = subActionNavigate(resultMessage);
        break;
      case "web-new-tab":
        resultStatus = subActionNewTab(resultMessage);
        break;
      case "web-switch-to-tab":
        resultStatus = subActionSwitchToTab(resultMessage);
        break;
      case "web-close-tab":
        resultStatus = subActionCloseTab(resultMessage);
        break;
      case "web-resize":
        resultStatus = subActionResize(resultMessage);
        break;
      case "web-refresh":
        resultStatus = subActionRefresh(resultMessage);
        break;
      case "web-upload-file":
        resultStatus = subActionUploadFile(resultMessage);
        break;
      case "web-execute-javascript":
        resultStatus = subActionJavaScript(resultMessage);
        break;
      case "web-start-network-tracking":
        resultStatus = subActionNetworkTrackStart(resultMessage);
        break;
      case "web-stop-network-tracking":
        resultStatus = subActionNetworkTrackStop(resultMessage);
        break;
      case "web-collect-network":
        resultStatus = subActionCollectNetwork(resultMessage);
        break;
      default:
        break;
    }
    // The result is set in this one place, after exactly one handler has run; the handlers only
    // fill the builder and return a status.
    this.setResult(resultStatus, resultMessage.toString());
    return this;
  }

  // The returned Selenium Filter wraps the next handler. Every request is forwarded and the
  // original response is returned to the browser. Recording depends on the context flag at the
  // moment of each request, so clearing the flag stops recording even while this filter is still
  // installed.
  private Filter webdriverNetworkInterceptor() {
    return next -> {
      return req -> {
        Date start = new Date();
        HttpResponse response = next.execute(req);

        if (getContext().isAllowBrowserNetworkTracking()) {
          // Time is measured in wall-clock milliseconds around next.execute only, before any
          // conversion runs. A request that starts at 1000 and returns at 1250 gets timeMs 250.
          long executionTime = new Date().getTime() - start.getTime();
          ApiResponse ourResponse = toResponse(response);
          ourResponse.timeMs = executionTime;
          SendableRequest ourRequest = toRequest(req);

          // Entries are appended to the context list in the order responses arrive;
          // subActionCollectNetwork later searches this same list.
          getContext().addBrowserNetwork(new BrowserNetwork(ourRequest, ourResponse));
        }
        return response;
      };
    };
  }

  // The interceptor is installed only when the flag is not yet set, so a repeat call while
  // tracking is on only reports it and installs nothing. The flag is set before the interceptor is
  // built, so the filter records from its first request.
  private Status subActionNetworkTrackStart(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;
    if (!getContext().isAllowBrowserNetworkTracking()) {
      getContext().setAllowBrowserNetworkTracking(true);
      try {
        // NetworkInterceptor attaches through the browser's DevTools connection. A driver that
        // cannot provide one throws WebDriverException, which is caught below.
        getAUT().setInterceptor(new NetworkInterceptor(
            getAUT().getWebDriver(),
            webdriverNetworkInterceptor()));
        logger.info("Added a network interceptor");
        resultMessage.append("Enabled browser network tracking");

      } catch (WebDriverException interceptionAddException) {
        // A failed install is reported as ERROR with the driver's message, and the test run goes
        // on without an interceptor.
        logger.warn("Failed adding an interceptor. Continuing without the interceptor.");
        resultMessage.append("Failed adding an interceptor. " + interceptionAddException.getLocalizedMessage());
        resultStatus = Status.ERROR;
      }
    } else {
      resultMessage.append("Network tracking was already enabled.");
    }
    return resultStatus;
  }

  // Stopping hands null to the application under test and clears the flag. Already recorded
  // entries are not touched here.
  private Status subActionNetworkTrackStop(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;
    if (getContext().isAllowBrowserNetworkTracking()) {
      getAUT().setInterceptor(null);
      getContext().setAllowBrowserNetworkTracking(false);
      resultMessage.append("Disabled browser network tracking");
    } else {
      resultMessage.append("Network tracking was already disabled.");
    }
    return resultStatus;
  }

  // Each filter option defaults to "" through its annotation initialValue, and findNetwork ignores
  // any criterion whose value is "".
  private Status subActionCollectNetwork(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;
    String requestName = getOption("Request name", String.class);
    String requestUrl = getOption("Request URL", String.class);
    String requestPath = getOption("Request path", String.class);
    String requestMethod = getOption("Request method", String.class);
    String responseStatusCode = getOption("Response status code", String.class);

    BrowserNetworkFilter filter = new BrowserNetworkFilter(
        new HttpRequestFilter(requestName, requestUrl, requestPath, requestMethod),
        new HttpResponseFilter(responseStatusCode));

    // The list is read when this step runs, so only traffic recorded before this step can match.
    List<BrowserNetwork> completeList = getContext().getBrowserNetworkList();
    try {
      BrowserNetwork foundNetwork = findNetwork(completeList, filter);
      foundNetwork.getResponse();
      // The match is wrapped as an ApiStep flagged as sent, holding the recorded request and
      // response, and is added to the context's API responses for later API actions.
      ApiStep pair = new ApiStep();
      pair.hasBeenSent = true;
      pair.sentRequest = foundNetwork.getRequest();
      pair.response = foundNetwork.getResponse();
      getContext().addApiResponse(pair);
      resultMessage.append(
          "Found the network and transformed it to an API request/response pair. Use API actions to verify data on this pair.");

    } catch (ApplicationUnderTestException e) {
      // When nothing matches, the step fails and the message includes the filter's text form.
      resultStatus = Status.FAIL;
      resultMessage.append(e.getMessage());
    }

    return resultStatus;
  }

  // Returns the first entry, in recording order, that passes every non-empty criterion.
  // Pattern.matches requires the whole string to match, so a path filter "users" does not match
  // "/api/users" but ".*users" does. The method throws ApplicationUnderTestException when no entry
  // matches.
  private BrowserNetwork findNetwork(List<BrowserNetwork> browserNetworkList,
                                     BrowserNetworkFilter filter) throws ApplicationUnderTestException {
    Optional<BrowserNetwork> foundNetwork = browserNetworkList.stream()
        .filter(v -> {
          String expectedName = filter.getRequestFilter().getName();
          boolean matchesName = true;

          String expectedMethod = filter.getRequestFilter().getMethod();
          boolean matchesMethod = true;

          String expectedPath = filter.getRequestFilter().getPath();
          boolean matchesPath = true;

          String expectedUrl = filter.getRequestFilter().getUrl();
          boolean matchesUrl = true;

          String expectedStatusCode = filter.getResponseFilter().getStatusCode();
          boolean matchesStatusCode = true;

          String url = String.format(
              "%s://%s%s",
              v.getRequest().scheme,
              v.getRequest().baseUrl,
              v.getRequest().path);
          // Encoding turns the whole URL into a single relative path of escaped characters, and
          // URI.getPath decodes those escapes again, so the name check below sees the original
          // text.
          URI uri = URI.create(URLEncoder.encode(url, StandardCharsets.UTF_8));

          if (!"".equals(expectedName)) {
            matchesName = false;
            String[] parts = uri.getPath().split("(?<=/)");
            if (parts.length > 0) {
              String uriName = parts[parts.length - 1];
              Pattern.compile(expectedName);
              matchesName = Pattern.matches(expectedName, uriName);
            }
          }
          if (!"".equals(expectedMethod)) {
            // The method is compared by its enum name, so "GET" or "POST|PUT" are valid filters.
            matchesMethod = Pattern.matches(expectedMethod, v.getRequest().method.toString());
          }
          if (!"".equals(expectedUrl)) {
            // The URL filter is applied to the unencoded rebuilt URL, including scheme and host.
            matchesUrl = Pattern.matches(expectedUrl, url);
          }
          if (!"".equals(expectedPath)) {
            try {
              // The path goes through the same encode-then-getPath round trip as the URL above. If
              // the encoding exception were thrown, matchesPath would stay true.
              String path = URLEncoder.encode(v.getRequest().path, StandardCharsets.UTF_8.toString());
              matchesPath = Pattern.matches(
                  expectedPath, URI.create(path).getPath());
            } catch (UnsupportedEncodingException uee) {
            }
          }
          if (!"".equals(expectedStatusCode)) {

            // The status code is compared as decimal text, so "2\\d\\d" accepts 200 through 299
            // and "404" accepts only 404.
            matchesStatusCode = Pattern.matches(expectedStatusCode, String.valueOf(v.getResponse().statusCode));
          }
          return matchesName && matchesMethod && matchesPath && matchesUrl && matchesStatusCode;
        }).findFirst();
    if (foundNetwork.isPresent()) {
      return foundNetwork.get();
    }
    throw new ApplicationUnderTestException(
        "The web browser network has not been found with the filter " + filter.toString());
  }

  // Converts a Selenium request into a SendableRequest. The URI is split into scheme, host and
  // path, with basePath left empty, and the method is mapped by name onto the REST Assured Method
  // enum. Headers, cookies and, for non-GET requests, the body are copied over.
  private SendableRequest toRequest(HttpRequest request) {
    SendableRequest sentRequest = new SendableRequest();
    URI uri = URI.create(request.getUri());
    sentRequest.scheme = uri.getScheme();
    sentRequest.baseUrl = uri.getHost();
    sentRequest.basePath = "";
    sentRequest.path = uri.getPath();
    sentRequest.method = Method.valueOf(request.getMethod().toString());

    sentRequest.headers = new ArrayList<>();
    request.getHeaderNames().forEach(headerName -> {
      Header myHeader = new Header();
      myHeader.key = headerName;
      myHeader.value = request.getHeader(headerName);
      sentRequest.headers.add(myHeader);
    });

    sentRequest.cookies = new ArrayList<>();

    // The Cookie header is split on "; " and each pair at its first "=", so "a=1; b=x=y" gives
    // cookie a with value "1" and cookie b with value "x=y".
    String cookies = request.getHeader("cookie");
    if (cookies != null) {
      Stream.of(cookies.split("; "))
          .forEach(c -> {
            String[] cookieKV = c.split("=", 2);
            Cookie myCookie = new Cookie();
            myCookie.name = cookieKV[0];
            myCookie.value = cookieKV[1];

            sentRequest.cookies.add(myCookie);
          });
    }

    sentRequest.parameters = new ArrayList<>(); // TODO: figure out how to use this one
    // Protocol and authorization are fixed values for every recorded request. Any Authorization
    // header the browser sent still appears in the header list copied above.
    sentRequest.protocol = Protocol.HTTP;
    sentRequest.authorization = new NoAuthentication();

    sentRequest.body = new Body();
    // Only non-GET requests get a body; a GET keeps an empty Body. The content type falls back to
    // "" when the header is absent.
    if (!Method.GET.equals(sentRequest.method)) {
      String contentType = request.getHeader("content-type");
      sentRequest.body.contentType = contentType == null ? "" : contentType;

      sentRequest.body.content = getContentFromInputStream(request.getContent().get(), request.getContentEncoding());
    }

    return sentRequest;
  }

  // Converts a Selenium response into an ApiResponse with headers, cookies from set-cookie
  // headers, status code and the full body. Unlike requests, the body is read for every response.
  private ApiResponse toResponse(HttpResponse response) {
    ApiResponse receivedResponse = new ApiResponse();

    receivedResponse.headers = new ArrayList<>();
    // for each headerName, add that header
    response.getHeaderNames().forEach(headerName -> {
      Header myHeader = new Header();
      myHeader.key = headerName;
      myHeader.value = response.getHeader(headerName);
      receivedResponse.headers.add(myHeader);
    });

    receivedResponse.cookies = new ArrayList<>();

    // Response cookies are read from every "set-cookie" header. The attributes after the first ";"
    // are dropped and the pair is split at the first "=".
    for (String setCookie : response.getHeaders("set-cookie")) {
      // For example, "id=7; Path=/; HttpOnly" gives a cookie named "id" with value "7".
      String[] cookieKV = setCookie.split(";", 2)[0].split("=", 2);
      Cookie myCookie = new Cookie();
      myCookie.name = cookieKV[0];
      myCookie.value = cookieKV[1];

      receivedResponse.cookies.add(myCookie);
    }

    receivedResponse.statusCode = response.getStatus();

    receivedResponse.body = new Body();
    String contentType = response.getHeader("content-type");

    receivedResponse.body.contentType = contentType == null ? "" : contentType;
    // The body is decoded with the charset the response declares for its content.
    receivedResponse.body.content = getContentFromInputStream(response.getContent().get(),
        response.getContentEncoding());

    return receivedResponse;
  }

  // Reads the whole stream into one String. The "\\A" delimiter matches only at the start of
  // input, so a single next() returns everything, and an empty stream gives "". Closing the
  // scanner also closes the stream.
  private String getContentFromInputStream(InputStream inputStream, Charset charset) {
    // TODO: mogelijks beter en efficienter met org.apache.commons.io.IOUtils
    Scanner scanner = new Scanner(inputStream, charset).useDelimiter("\\A");
    String content = scanner.hasNext() ? scanner.next() : "";
    scanner.close();
    return content;
  }

  // Upload a file to an input of file type
  private Status subActionUploadFile(StringBuilder resultMessage) {
    // The target element comes from the object field, and the file path comes from the data field.
    WebElement element = getObject().getWebElement();
    JavascriptExecutor js = (JavascriptExecutor) getAUT().getWebDriver();
    Status resultStatus = Status.INFO;
    try {
      // Get verbose path
      Path filePath = Paths.get(String.valueOf(getData())).toRealPath();
      // Check if type is file
      String fileInput = js.executeScript("return arguments[0].type === 'file'", element).toString();

      // A failed type check is signalled with IllegalArgumentException, which the second catch
      // turns into the "not an input of type 'file'" message.
      if (fileInput != "true") {
        throw new IllegalArgumentException();
      }
      // A hidden file input is made visible with display 'block' so sendKeys can reach it. The
      // inline display value read beforehand, for example "none", is written back afterwards.
      String currentDisplay = js.executeScript("return arguments[0].style.display", element).toString();
      js.executeScript("return arguments[0].style.display = 'block'", element);
      element.sendKeys(String.valueOf(filePath));
      try {
        // Any failure while restoring the display value is ignored, so a completed upload is still
        // reported as successful.
        js.executeScript("return arguments[0].style.display = '" + currentDisplay + "'", element);
      } catch (Throwable npe) {
        // TODO: npe's in de logs
      }
      resultMessage.append("File uploaded successfully.");
    } catch (NoSuchFileException nsf) {
      resultStatus = Status.ERROR;
      resultMessage.append("Unable to upload file. File '" + getData().toString() + "' was not found.");
    } catch (IllegalArgumentException iae) {
      resultStatus = Status.ERROR;
      resultMessage.append("Unable to upload file. Object is not an input of type 'file'.");
    } catch (Exception e) {
      resultStatus = Status.ERROR;
      resultMessage.append("File upload was unsuccessful.");
    }
    return resultStatus;
  }

  // The data has the form bufferName=script. The buffer name is the text before the first "=", and
  // the script is everything after it. "x = return a==b" gives buffer "x" and script "return
  // a==b", and "total=return 1+2" stores 3 in buffer "total".
  private Status subActionJavaScript(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;
    try {
      JavascriptExecutor js = (JavascriptExecutor) getAUT().getWebDriver();
      String flatData = getData().toString().trim();
      String bufferName = flatData.split("=")[0].trim();
      String script = flatData.replaceFirst(bufferName, "").replaceFirst("=", "").trim();
      Object eval;
      // When an object location strategy is set, the found element is passed to the script as
      // arguments[0]; otherwise the script runs without arguments.
      if (getObject().getObjectStrategy() != null
          && getObject().getObjectStrategy().toString().length() > 0) {
        logger.info("Using an object: " + getObject().getObjectStrategy().toString());
        eval = js.executeScript(script, getObject().getWebElement());
      } else {
        logger.info("Not using an object");

        eval = js.executeScript(script);
      }

      // The script's return value is stored as-is. A script that returns nothing stores null, and
      // the message then shows "null".
      getContext().addBuffer(bufferName, eval);
      resultStatus = Status.INFO;
      resultMessage.append(String.format("buffer `%s` set to `%s`", bufferName, eval));

    } catch (RuntimeException error) {
      resultStatus = Status.ERROR;
      resultMessage
          .append("An error occurred during the execution of this JavaScript. Make sure you follow the correct syntax, found in the JOSF-docs.\n");
      resultMessage.append(error.getMessage());
    }

    return resultStatus;
  }

  // Refresh the current active tab
  private Status subActionRefresh(StringBuilder resultMessage) {
    // After the reload, the message reports the URL the tab ended up on, which may differ after
    // redirects.
    getAUT().getWebDriver().navigate().refresh();
    resultMessage.append(String.format("Current URL: %s", getAUT().getWebDriver().getCurrentUrl()));
    return Status.INFO;
  }

  // Resize the browser's window to a passed resolution
  private Status subActionResize(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;
    // The Maximize option takes priority; when it is true, the data field is not read at all.
    if (getOption("Maximize", Boolean.class)) {
      String currentResolution;
      getAUT().getWebDriver().manage().window().maximize();
      currentResolution = getAUT().getWebDriver().manage().window().getSize().toString();
      resultMessage.append(String.format("Maximized browser to %s (width x height)", currentResolution));
    } else {
      // Get the resolution formatted to 'width,height' in Dimension
      int width = 0, height = 0;
      Dimension currentWindowSize = getAUT().getWebDriver().manage().window().getSize();
      // TODO: use deklarative data
      String requestedDimensions = getData().toString().toLowerCase().replaceAll("\\s", "");
      boolean executeResize = true;

      // Support for three different ways of declaring a resolution
      // Example 1204x720
      if (requestedDimensions.matches("\\d+x\\d+")) {
        width = Integer.parseInt(requestedDimensions.split("x")[0]);
        height = Integer.parseInt(requestedDimensions.split("x")[1]);
      }
      // Example 1204,720
      else if (requestedDimensions.matches("\\d+,\\d+")) {
        width = Integer.parseInt(requestedDimensions.split(",")[0]);
        height = Integer.parseInt(requestedDimensions.split(",")[1]);
      }
      // Example 1204
      else if (getData().toString().matches("\\d+")) {
        width = Integer.parseInt(requestedDimensions);
        height = currentWindowSize.height;
      } else {
        // TODO: use keywords instead
        if (requestedDimensions.equals("fullscreen")) {
          getAUT().getWebDriver().manage().window().maximize();
          width = getAUT().getWebDriver().manage().window().getSize().width;
          height = getAUT().getWebDriver().manage().window().getSize().height;
          executeResize = false;
        } else {
          executeResize = false;
          resultStatus = Status.ERROR;
          resultMessage.append("Provide a desired resolution like: 1200x1600");
        }

      }
      if (executeResize) {
        Dimension preferredDimension = new Dimension(width, height);
        getAUT().getWebDriver().manage().window().setSize(preferredDimension);
        // The size is read back and accepted within 2 pixels per side. A request of 1280x720 that
        // lands at 1279x720 passes, while 1270x720 is reported as ERROR with the old, requested
        // and actual sizes.
        if (Math.abs(getAUT().getWebDriver().manage().window().getSize().width - preferredDimension.width) > 2
            || Math.abs(getAUT().getWebDriver().manage().window().getSize().height - preferredDimension.height) > 2) {
          resultMessage.append("Unable to set window size from Width " + currentWindowSize.width + " to "
              + preferredDimension.width + " and Height " + currentWindowSize.height + " to " + preferredDimension.height
              + ". Current dimension: "
              + getAUT().getWebDriver().manage().window().getSize().width + " x "
              + getAUT().getWebDriver().manage().window().getSize().height);
          resultStatus = Status.ERROR;
        }
      }
    }
    return resultStatus;
  }

  // Close the current active tab
  private Status subActionCloseTab(StringBuilder resultMessage) {
    // If this was the last tab... Close the browser
    try {
      // The handle set and current handle are read before closing, so the indices below refer to
      // the tabs as they were before the close.
      Set<String> handles = getAUT().getWebDriver().getWindowHandles();
      String currentHandle = getAUT().getWebDriver().getWindowHandle(), newHandle;
      // With a single tab, the whole driver session is quit instead of closing the tab.
      if (handles.size() == 1) {
        getAUT().getWebDriver().quit();
        resultMessage.append("Closed the browser");
        return Status.INFO;
      }
      // Switch handles after closing current tab
      else if (handles.size() > 1) {
        // After close() the driver has no current window, so it must switch to a remaining handle
        // before any further command.
        getAUT().getWebDriver().close();
        // New handle
        int indexOfActiveHandle = handles.stream().map(Object::toString).toList().indexOf(currentHandle);
        newHandle = handles.toArray()[0].toString();
        // Handle switching to the correct new handle
        if (indexOfActiveHandle == 0) {
          newHandle = handles.toArray()[1].toString();
        } else {
          newHandle = handles.toArray()[(indexOfActiveHandle - 1)].toString();
        }

        // Switch to new tab
        getAUT().getWebDriver().switchTo().window(newHandle);
        resultMessage.append("Closed the tab");

        return Status.INFO;
      } else {
        resultMessage.append("No window to close");
        return Status.ERROR;
      }
    } catch (NoSuchWindowException exception) {
      resultMessage.append("No window to close");
      return Status.ERROR;
    }
  }

  // Switch between opened tabs with an index number starting at 1
  private Status subActionSwitchToTab(StringBuilder resultMessage) {
    Status resultStatus = Status.INFO;

    WebDriver driver = getAUT().getWebDriver();
    List<String> tabs;
    // Tabs are numbered in the order getWindowHandles returns them; a number n selects tabs.get(n
    // - 1).
    tabs = new ArrayList<>(driver.getWindowHandles());

    // Non-numeric data is treated as a title. Each tab is visited in turn until one has exactly
    // that title, and the driver then stays on that tab.
    if (!testDataIsANumber()) {
      boolean switched = false;
      String current = driver.getWindowHandle();
      // Find the name of the tab
      String expectedTitle = getData().toString();

      // Switch tabs until you arrive at the expected tab
      for (String tab : tabs) {
        driver.switchTo().window(tab);

        if (expectedTitle.equals(driver.getTitle())) {
          switched = true;
          break;
        }
      }
      if (!switched) {
        // Restore the active handle
        driver.switchTo().window(current);

        resultStatus = Status.ERROR;
        resultMessage.append(String.format(
            "Unable to switch to tab with title %s. There are only %s tab(s) present.", expectedTitle, tabs.size()));
      }
      return resultStatus;
    } else {
      // Switch to a tab number
      int index = Integer.parseInt(getData().toString());
      // A number above the tab count is reported as an error. For example, 4 with three tabs
      // fails, while 2 selects tabs.get(1).
      if (index <= tabs.size()) {
        getAUT().getWebDriver().switchTo().window(tabs.get(index - 1));
        resultMessage.append(
            String.format("Switched to tab number %s", index));
      } else {
        resultStatus = Status.ERROR;
        resultMessage.append(String.format(
            "Unable to switch to tab number %s. There are only %s tab(s) present.", index, tabs.size()));
      }
    }

    return resultStatus;
  }

  // Integer.parseInt accepts an optional sign but no spaces or decimals, so "-1" counts as a
  // number, while " 2" and "1.0" are searched as titles.
  private boolean testDataIsANumber() {
    try {
      Integer.parseInt(getData().toString());
      return true;
    } catch (NumberFormatException ignore) {
      return false;
    }
  }

  // Open a new tab and navigate to the correct URL
  private Status subActionNewTab(StringBuilder resultMessage) {
    // The new tab becomes the current window before navigating. The navigation's message is
    // appended to the same builder, and its status is the result, so empty data leaves a blank new
    // tab with INFO.
    getAUT().getWebDriver().switchTo().newWindow(WindowType.TAB);
    resultMessage.append("A new tab has opened");
    return subActionNavigate(resultMessage);
  }

  // Navigate to a URL
  private Status subActionNavigate(StringBuilder resultMessage) {
    // The object strategy text, when present, takes priority over the data field as the page to
    // open.
    String page = getObject().getObjectStrategy() != null ? getObject().getObjectStrategy().toString()
        : getData().toString();
    // An empty page opens nothing and still returns INFO.
    if (page.length() > 0) {
      try {
        URI uriAUT = new URI(getAUT().getPath());
        URI uri = new URI(page);

        // See if using an absolute link or a link based on the AUT
        if (uri.isAbsolute()) {
          page = uri.toString();
        } else {
          String relocation = String.join("", uriAUT.toString(), page);
          page = relocation;
        }

        getAUT().getWebDriver().get(page);

        resultMessage.append(String.format("Current page: %s", getAUT().getWebDriver().getCurrentUrl()));
        return Status.INFO;
      } catch (URISyntaxException noGoodPath) {
        resultMessage.append(String.format("Incorrect path: %s", noGoodPath.getMessage()));
        return Status.ERROR;
      }
    }
    return Status.INFO;
  }
}
