/*
 * Serves Vert.x Web HTTP endpoints that inspect the page open in a test context's browser session
 * through Selenium. Each request names a contextId that is looked up in Starter.contextMap; the
 * handlers turn optional tag filters and search text into an XPath locator, then count matches,
 * list the matching elements with suggested locators, or return a highlighted screenshot of one
 * element. A scan takes one full-page screenshot up front, crops each element's picture from it,
 * derives a readable label, and asks every registered object strategy for a locator and its match
 * count. Every handler ends the response itself with pretty-printed JSON.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import josf.action.web.WebAUT;
import josf.action.web.WebObject;
import josf.locators.XPathLocator;
import josf.model.testStep.TestObject;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.object.strategy.ObjectStrategyParser;
import josf.object.strategy.WebObjectStrategy;
import josf.packs.ActionPack;
import josf.selenium.SeleniumHelpers;
import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.models.pageScanner.HtmlTagFilterElement;
import nl.sellavik.models.webelements.WebElementList;
import nl.sellavik.models.webelements.WebElementLocation;
import nl.sellavik.models.webelements.WebElementLocationStrategy;
import nl.sellavik.test.TestContextController;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.locators.RelativeLocator;

import webApp.Starter;

/**
 * All members are static and the handlers take a RoutingContext, so they are wired as route
 * handlers rather than through the verticle's lifecycle.
 */
public class WebElementRoutes extends AbstractVerticle  {


    /**
     * Receives the errors that scanning and filter parsing catch and then swallow, so callers
     * still get whatever result was gathered.
     */
    private static Logger logger = Logger.getLogger("WebElementRoutes");

    /**
     * Reads contextId, showHidden, filters and mustContainText from the JSON body, builds one
     * XPath locator, runs the full scan (parallel, with screenshots) and returns the
     * WebElementList.
     */
    public static void getAllElements(RoutingContext rc) {
        List<Class<ObjectStrategy>> strategies = ActionPack.getObjectStrategyClasses();
        int statusCode = 200;
        JsonObject request = rc.body().asJsonObject();
        String contextId = request.getString("contextId");
        // A request without showHidden defaults to excluding hidden elements.
        boolean showHidden = request.getBoolean("showHidden", false);
        JsonArray filters = request.getJsonArray("filters");
        String mustContainText = request.getString("mustContainText");

        XPathLocator locator = new XPathLocator();

        if (filters == null || filters.size() == 0)
            locator.setStrategyLocation("xpath=//*" + toXpathFilterContainsText(mustContainText));
        else {
            // With filters, each one becomes its own //tag query carrying the text condition, and
            // the queries are joined as an XPath union.
            locator.setStrategyLocation("xpath=" + getLocation(filters, mustContainText));
        }

        TestContext context = Starter.contextMap.get(contextId);
        WebElementList webElementList = scan(strategies, context, showHidden, locator);

        // Always 200: scan logs its own failures and returns what it collected, which may be an
        // empty list.
        rc.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(webElementList));
    }

    /**
     * Convenience overload that always processes elements in parallel and always takes the
     * full-page screenshot for element images.
     */
    public static WebElementList scan(List<Class<ObjectStrategy>> strategies, TestContext context, boolean showHidden, XPathLocator locator) {
        return scan(strategies, context, showHidden, locator, true, true);
    }

    /**
     * Builds one WebElementLocation per visible element (or per element when showHidden is set),
     * each carrying label, tag, text, value, state flags, an optional cropped image and one
     * locator suggestion per strategy class. Failures at any level are logged or dropped rather
     * than thrown: a failing element or strategy is skipped, a failure while collecting stops the
     * rest, and an IOException or ApplicationUnderTestException leaves the list empty.
     */
    public static WebElementList scan(List<Class<ObjectStrategy>> strategies, TestContext context, boolean showHidden, XPathLocator locator, boolean doParallel, boolean takeScreenshot) {

        WebElementList webElementList = new WebElementList();

        ObjectStrategyParser parser = new ObjectStrategyParser();

        try {
            TestContextController contextController = new TestContextController(context);
            WebAUT webAUT = contextController.getWebAUT();

            WebObject object = new WebObject(webAUT, locator, 0);

            // Held in an AtomicReference because the lambdas below need an effectively final
            // capture, while the image is only set after the declaration.
            AtomicReference<BufferedImage> fullImage  = new AtomicReference<>(null);

            if(takeScreenshot) {
                try {
                    fullImage.set(screenshotFullPage(webAUT));
                } catch (Exception error) {
                    logger.error(error);
                }
            }

            try {

                List<WebElement> allElements = object.getWebElements();
                Stream<WebElement> stream = null;

                // Parallel mode sends the per-element driver calls from several threads at once;
                // sequential mode keeps them in list order.
                if (doParallel) {
                    stream = allElements.stream().parallel();
                } else {
                    stream = allElements.stream();
                }

                stream.filter(element -> {
                            try {
                                // Equivalent to showHidden || isDisplayed(): hidden elements pass
                                // only when showHidden is true. A driver error while checking,
                                // such as a stale element, drops the element instead of failing
                                // the scan.
                                return (showHidden && !element.isDisplayed()) || element.isDisplayed();
                            } catch (WebDriverException ignore) {
                                ignore.printStackTrace();
                                return false;
                            }
                        })

                        .forEach(element -> {
                            try {

                                WebElementLocation elementLocation = new WebElementLocation();

                                elementLocation.label = getLabelName(element);
                                elementLocation.tagName = element.getTagName();
                                elementLocation.type = element.getDomAttribute("type");
                                elementLocation.text = element.getText();
                                elementLocation.value = element.getDomAttribute("value");
                                String ariaLabel = element.getDomAttribute("aria-label");
                                String ariaLabelledBy = element.getDomAttribute("aria-labelledby");
                                // When neither visible text nor the value attribute has content,
                                // aria-label is used, else aria-labelledby, which may itself be
                                // null.
                                if ((elementLocation.text == null || elementLocation.text.isEmpty()) && (elementLocation.value == null || elementLocation.value.isEmpty())) {
                                    elementLocation.text = ariaLabel != null ? ariaLabel : ariaLabelledBy;
                                }
                                // Without showHidden the filter already guaranteed visibility, so
                                // true is stored without another driver call.
                                elementLocation.isDisplayed = showHidden ? element.isDisplayed() : true;
                                elementLocation.isEnabled = element.isEnabled();
                                elementLocation.isSelected = element.isSelected();
                                // Crops from the single full-page image rather than taking a
                                // screenshot per element.
                                if (fullImage.get() != null) {
                                    elementLocation.image = getElementImage(element, fullImage.get());
                                }

                                // Submit each strategy for processing in parallel
                                strategies.parallelStream().forEach(strategy -> {
                                        try {
                                            // Create an instance of the objectStrategy
                                            WebObjectStrategy objectStrategy = (WebObjectStrategy) strategy.getDeclaredConstructor().newInstance();
                                            // The by value from the strategy's annotation is the
                                            // prefix the parser expects, joined below as by + "="
                                            // + scanLocation.
                                            String by = strategy.getAnnotation(JosfObjectStrategy.class).by();

                                            // Retrieve the location of the object relevant to this object
                                            String scanLocation = objectStrategy.scanLocation(element);

                                            // Continue if there is no location
                                            if (StringUtils.IsNullBlankOrEmtpy(scanLocation)) return;

                                            // Parse and construct the needed webObjectStrategy
                                            ObjectStrategy webObjectStrategy = parser.parse(by + "=" + scanLocation);

                                            // Create the webObject for this strategy
                                            WebObject webObject = new WebObject(webAUT, (WebObjectStrategy) webObjectStrategy, 0);

                                            // Get the number of elements matching this strategy
                                            int number = webObject.getWebElements().size();
                                            // The count shows how specific the suggested locator
                                            // is: 1 means it finds only this element on the page,
                                            // and larger numbers mean it also matches others.
                                            elementLocation.webElementLocations.add(new WebElementLocationStrategy(
                                                    by, scanLocation, number
                                            ));

                                        } catch (WebDriverException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ignore) {
                                        }
                                });

                                // Elements are added in completion order, which in parallel mode
                                // need not match document order.
                                webElementList.webElementList.add(elementLocation);
                            } catch (WebDriverException errorOnScan) {
                                logger.error("Error on scanning an object", errorOnScan);
                            }
                        });
            } catch (Throwable ignore) {
                // Catches anything thrown while collecting or streaming, so whatever was added
                // before the failure is still returned.
                logger.error(ignore);
            }
        } catch (IOException | ApplicationUnderTestException e) {
            // Reached when no application under test can be obtained for the context; the returned
            // list is then empty.
            logger.error("Error getting the application under test. ", e);
        }

        return webElementList;
    }

    /**
     * Picks the first non-blank readable name for an element, in this order: placeholder, text of
     * the element whose for attribute equals its id, its own text, the nearest label, the nearest
     * span, the text of up to five ancestors, its value attribute, and finally the tag name. The
     * element must be a RemoteWebElement, since the driver is taken from it for the document-wide
     * searches.
     */
    private static String getLabelName(WebElement element) {
        WebDriver driver = ((RemoteWebElement) element).getWrappedDriver();

        // The tag name is the fallback result when every other source is blank or fails.
        String label = element.getTagName();


        String placeholder = element.getDomAttribute("placeholder");
        if (!StringUtils.IsNullBlankOrEmtpy(placeholder)) {
            return placeholder;
        }

        String id = element.getDomProperty("id");
        if (!StringUtils.IsNullBlankOrEmtpy(id)) {
            try {

                // The search runs from the driver, so the leading "." is the document and any
                // element with a matching for attribute counts; its text is returned as is, even
                // if blank, and a lookup failure moves on to the next source.
                String withForEqualsId = driver.findElement(By.xpath(".//*[@for=" + toXpathLiteral(id) + "]")).getText();
                return withForEqualsId;

            } catch (Exception e) {
            }

        }

        String text = element.getText();
        if (!StringUtils.IsNullBlankOrEmtpy(text)) {
            return text;
        }

        try {
            // The Selenium 4 relative locator picks a label positioned near the element on screen,
            // which need not be connected to it in the DOM.
            String nearLabel = driver.findElement(RelativeLocator.with(By.tagName("label")).near(element)).getText();
            if (!StringUtils.IsNullBlankOrEmtpy(nearLabel)) {
                return nearLabel;
            }

        } catch (Exception e) {
        }

        try {
            String nearSpan = driver.findElement(RelativeLocator.with(By.tagName("span")).near(element)).getText();
            if (!StringUtils.IsNullBlankOrEmtpy(nearSpan)) {
                return nearSpan;
            }

        } catch (Exception e) {
        }

        // Climbs one ancestor per try, at most five. An ancestor's getText includes its
        // descendants' text, so the first non-blank one usually contains this element's own
        // surroundings. A failed step leaves parent unchanged and still uses up a try.
        int tries = 0;
        WebElement parent = element;
        while (tries < 5) {
            tries++;
            try {
                parent = parent.findElement(By.xpath("parent::*"));
                String nearText = parent.getText();

                if (!StringUtils.IsNullBlankOrEmtpy(nearText)) {
                    return nearText;
                }

            } catch (Exception e) {
            }

        }

        String value = element.getDomAttribute("value");
        if (!StringUtils.IsNullBlankOrEmtpy(value)) {
            return value.toString();
        }

        return label;
    }

    /**
     * Crops the element's rectangle, padded by a margin, from the full-page screenshot and returns
     * it as Base64 PNG, or "" when the crop is out of bounds or cannot be encoded.
     */
    private static String getElementImage(WebElement element, BufferedImage fullImage) {
        // Get the device pixel ratio; a headless JVM has no screen to ask and the screenshot is
        // taken at ratio 1
        double scalingFactor = GraphicsEnvironment.isHeadless() ? 1.0 : Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;

        // The 10-pixel margin is scaled as well; at 144 dpi the factor is 144/96 = 1.5, giving a
        // 15-pixel margin.
        double bufferPx = 10 * scalingFactor;

        // Get the element's bounds
        Rectangle elementRect = element.getRect();
        int x = elementRect.getX();
        int y = elementRect.getY();
        int width = elementRect.getWidth();
        int height = elementRect.getHeight();

        //Scaling des pixels
        x = (int) (scalingFactor * x);
        y = (int) (scalingFactor * y);
        height = (int) (scalingFactor * height);
        width = (int) (scalingFactor * width);

        // Add 10 pixels in buffer around
        if (x >= 2 * bufferPx) x = (int) (x - bufferPx);
        if (y >= 2 * bufferPx) y = (int) (y - bufferPx);
        if (width + 2 * bufferPx + x < fullImage.getWidth()) width = (int) (width + 2 * bufferPx);
        if (height + 2 * bufferPx + y < fullImage.getHeight()) height = (int) (height + 2 * bufferPx);

        //Bounds on the highest x and y posibilities.
        if (y + height > fullImage.getHeight()) y = fullImage.getHeight() - height;
        if (x + width > fullImage.getWidth()) x = fullImage.getWidth() - width;


        try {
            BufferedImage croppedImage = fullImage.getSubimage(x, y, width, height);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(croppedImage, "png", baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.getEncoder().encodeToString(imageBytes);
        } catch (IOException |
                 RasterFormatException e) { // If it can't be converted into an image, return an empty string
            return "";
        }
    }

    /**
     * Stitches two images together.
     *
     * @param image1  The first image.
     * @param image2  The second image.
     * @param overlap The number of pixels to overlap at the seam.
     * @return A single image containing the two images stitched together.
     */
    public static BufferedImage stitchImages(BufferedImage image1, BufferedImage image2, int overlap) {
        // Example: 800x600 over 1000x400 with overlap 50 gives a 1000x950 canvas with the second
        // image drawn at y=550, covering the last 50 rows of the first. Areas that neither image
        // covers stay black in the TYPE_INT_RGB canvas.
        int width = Math.max(image1.getWidth(), image2.getWidth());
        int height = image1.getHeight() + image2.getHeight() - overlap;

        BufferedImage stitchedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = stitchedImage.createGraphics();
        g2d.drawImage(image1, 0, 0, null);
        g2d.drawImage(image2, 0, image1.getHeight() - overlap, null);
        g2d.dispose();

        return stitchedImage;
    }

    /**
     * Takes a full-page screenshot of a web application.
     *
     * @param webAUT The WebAUT instance representing the web application.
     * @return A BufferedImage containing the full-page screenshot.
     */
    public static BufferedImage screenshotFullPage(WebAUT webAUT) throws IOException {

        // Scroll back to the top of the page
        JavascriptExecutor js = webAUT.getJavascriptExecutor();
        // Scrolling to the top makes the capture start at the document origin, so the element
        // rectangles used for cropping line up with image pixels.
        js.executeScript("window.scrollTo(0, 0);");

        // Get full page height
        Long scrollHeight = (Long) js.executeScript("return Math.max( document.body.scrollHeight, document.body.offsetHeight, document.documentElement.clientHeight, document.documentElement.scrollHeight, document.documentElement.offsetHeight );");
        Long viewHeight = (Long) js.executeScript("return window.innerHeight;");

        // Set window height to full page height
        Dimension windowSize = webAUT.getWebDriver().manage().window().getSize();
        // Enlarges the window to the page height plus one viewport height, e.g. 3000 + 700 = 3700,
        // so the whole document fits in a single screenshot; the width is kept.
        int desiredWindowHeight = scrollHeight.intValue() + viewHeight.intValue();
        webAUT.getWebDriver().manage().window().setSize(new Dimension(windowSize.getWidth(), desiredWindowHeight));

        // Take screenshot
        byte[] screenshotBytes = webAUT.getTakesScreenshot().getScreenshotAs(OutputType.BYTES);

        // Decoded into a BufferedImage so getElementImage can crop it with getSubimage.
        BufferedImage fullPageImage = ImageIO.read(new ByteArrayInputStream(screenshotBytes));

        // Reset to original screen height
        webAUT.getWebDriver().manage().window().setSize(windowSize);

        return fullPageImage;
    }

    // Builds an XPath string literal, using concat() when the text contains single quotes
    private static String toXpathLiteral(String text) {
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        // Splits the text at each quote and reinserts the quote as a double-quoted piece: it's
        // becomes concat('it', "'", 's').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Produces a predicate that matches when text(), value, placeholder, aria-label or
     * aria-labelledby contains the search text, ignoring case. Null or empty text yields "", so
     * the caller's path is left unfiltered.
     */
    private static String toXpathFilterContainsText(String mustContainText) {
        // The search text is lowercased here while translate lowercases the page side; translate
        // only maps the 26 ASCII capitals A–Z.
        mustContainText = mustContainText == null ? "" : mustContainText.toLowerCase();
        if (mustContainText.length() == 0) {
            return "";
        } else {
            String literal = toXpathLiteral(mustContainText);
            return "[contains(translate(text(),'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')," + literal + ")" +
                    " or contains(translate(@value,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')," + literal + ")" +
                    " or contains(translate(@placeholder,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')," + literal + ")" +
                    " or contains(translate(@aria-label,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')," + literal + ")" +
                    " or contains(translate(@aria-labelledby,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')," + literal + ")]";
        }
    }

    /**
     * Builds the same locator as getAllElements and returns {"count": n}. A missing element, an
     * I/O problem or an unavailable application under test gives a 500 with an ErrorResponse body
     * instead.
     */
    public static void countAllElements(RoutingContext rc) {
        int statusCode = 200;
        JsonObject request = rc.body().asJsonObject();

        String contextId = request.getString("contextId");

        JsonArray filters = request.getJsonArray("filters");
        String mustContainText = request.getString("mustContainText");

        XPathLocator locator = new XPathLocator();

        if (filters == null || filters.size() == 0)
            locator.setStrategyLocation("xpath=//*" + toXpathFilterContainsText(mustContainText));
        else {
            locator.setStrategyLocation("xpath=" + getLocation(filters, mustContainText));
        }


        JsonObject response = new JsonObject();


        TestContextController contextController = new TestContextController(Starter.contextMap.get(contextId));
        int count = 0;
        try {
            WebAUT webAUT = contextController.getWebAUT();

            WebObject object = new WebObject(webAUT, locator, 0);

            count = object.getWebElements().size();
            response.put("count", count);
        } catch (NoSuchElementException | IOException | ApplicationUnderTestException exception) {
            statusCode = 500;
            ErrorResponse errorResponse = new ErrorResponse("0", exception.getMessage(), request);
            response = errorResponse.getErrorResponse();

        }
        rc.response().setStatusCode(statusCode).putHeader("content-type",
                "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Finds one element from a list of {by, location} strategies and an optional 1-based index,
     * then returns a highlighted screenshot plus indexSize, the number of elements the combined
     * strategy matches. Each failure type maps to its own status and message.
     */
    public static void screenshotWebElement(RoutingContext rc) {
        int statusCode = 200;
        JsonObject request = rc.body().asJsonObject();
        JsonObject response = new JsonObject();
        String contextId = request.getString("contextId");
        WebObjectStrategy webObjectStrategy = null;
        List<TestObject> objectList = new ArrayList<>();
        int listLength = 1;
        int index = 0;

        try {
            TestContext context = Starter.contextMap.get(contextId);
            TestContextController contextController = new TestContextController(context);
            WebAUT webAUT = contextController.getWebAUT();

            JsonArray strategies = request.getJsonArray("WebElementLocationStrategies");
            WebElementLocationStrategy[] locationStrategies = ObjectMapper.getMapper().readValue(strategies.toString(), WebElementLocationStrategy[].class);

            Arrays.stream(locationStrategies).forEach((strategy) -> {
                TestObject testObject = new TestObject();
                // Each strategy is turned into by=location text and then passed through
                // ActionRoutes.translateBuffers with this context before the strategies are
                // combined.
                testObject.object = String.format("%s=%s", strategy.by, strategy.location);
                testObject.object = ActionRoutes.translateBuffers(testObject.object, context);
                objectList.add(testObject);
            });

            webObjectStrategy = ActionRoutes.combineStrategies(objectList);
            if (request.getString("index") != null) {
                String translated = ActionRoutes.translateBuffers(request.getString("index"), context);
                // The request index is 1-based while WebObject takes 0-based: "3" becomes 2.
                index = Integer.parseInt(translated) - 1;
            }
            WebObject webObject = new WebObject(webAUT, webObjectStrategy, index);
            listLength = webObject.getWebElements().size();

            String screenshot = getScreenShot(webAUT, webObject);

            response.put("screenshot", screenshot);
            response.put("indexSize", listLength);

        } catch (IndexOutOfBoundsException e) {
            statusCode = 404;
            index++;
            ErrorResponse errorResponse = new ErrorResponse("0", "No element is present with index " + index + ". Max is " + listLength, request);
            response = errorResponse.getErrorResponse();
        } catch (NoSuchElementException e) {
            statusCode = 404;
            ErrorResponse errorResponse = new ErrorResponse("0", "That element is not present", request);
            response = errorResponse.getErrorResponse();
        } catch (ApplicationUnderTestException | NullPointerException e) {
            statusCode = 404;
            ErrorResponse errorResponse = new ErrorResponse("0", "Start a debug session first", request);
            response = errorResponse.getErrorResponse();
        } catch (NumberFormatException e) {
            statusCode = 400;
            ErrorResponse errorResponse = new ErrorResponse("0", "The variable index is not set to a number", request);
            response = errorResponse.getErrorResponse();
        } catch (Exception e) {
            statusCode = 400;
            ErrorResponse errorResponse = new ErrorResponse("0", "Unable to retrieve the screenshot", request);
            response = errorResponse.getErrorResponse();
        }
        rc.response().setStatusCode(statusCode).putHeader("content-type",
                "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Counts matches for one full strategy string such as by=location and always answers 200; any
     * failure, including an unknown contextId, is printed and reported as count 0.
     */
    public static void countWebElementsByStrategy(RoutingContext rc) {
        int statusCode = 200;
        JsonObject request = rc.body().asJsonObject();
        JsonObject response = new JsonObject();
        String byStrategy = request.getString("strategy");
        String contextId = request.getString("contextId");
        ObjectStrategyParser parser = new ObjectStrategyParser();

        ObjectStrategy webObjectStrategy;

        // Strings starting with "xpath" are handed whole to an XPathLocator instead of going
        // through the parser.
        if (byStrategy.startsWith("xpath")) {
            XPathLocator xPathLocator = new XPathLocator();
            xPathLocator.setStrategyLocation(byStrategy);
            webObjectStrategy = xPathLocator;
        } else {
            webObjectStrategy = parser.parse(byStrategy);
        }

        int count = 0;
        try {
            WebObject webObject = new WebObject(Starter.contextMap.get(contextId).getWebAUT(), (WebObjectStrategy) webObjectStrategy, 0);
            count = webObject.getWebElements().size();
        } catch (Throwable ignore) {
            System.out.println(ignore);
        }

        response.put("count", count);

        rc.response().setStatusCode(statusCode).putHeader("content-type",
                "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    /**
     * Returns a JSON array with the by name of every registered object strategy annotation, i.e.
     * the prefixes accepted in strategy strings.
     */
    public static void getAllLocators(RoutingContext rc) {
        int statusCode = 200;
        List<String> response = new ArrayList<>();


        Stream<JosfObjectStrategy> strategies = ActionPack.getObjectStrategies();
        List<JosfObjectStrategy> collect = strategies.collect(Collectors.toList());

        collect.forEach((strategy) -> response.add(strategy.by()));

        rc.response().setStatusCode(statusCode).putHeader("content-type",
                "application/json; charset=utf-8").end(Json.encodePrettily(response));
    }

    private static String getLocation(JsonArray filters, String mustContainText) {
        JsonArray concatFilters = new JsonArray();
        filters.forEach(filter -> {
            try {
                HtmlTagFilterElement htmlFilter = ObjectMapper.getMapper().readValue(filter.toString().getBytes(), HtmlTagFilterElement.class);
                String query;
                if (htmlFilter.value.contains(":")) {
                    String[] tagAndAttributes = htmlFilter.value.split(":");
                    String tag = tagAndAttributes[0];
                    query = "//" + tag + "[" + tagAndAttributes[1] + "]";
                } else {
                    query = "//" + htmlFilter.value;
                }
                if (mustContainText != null && mustContainText.length() > 0) {
                    query += toXpathFilterContainsText(mustContainText);
                }
                concatFilters.add(query);
            } catch (IOException e) {
                logger.error("Error translating to HtmlTagFilterElement: " + filter.toString(), e);
            }
        });
        String xpathLocation = org.apache.commons.lang3.StringUtils.join(concatFilters.getList(), " | ");
        return xpathLocation;
    }


    /**
     * Scrolls the element into view, replaces its style attribute with a yellow background and a
     * dashed red border, captures the driver's screenshot as Base64, then restores the style.
     */
    public static String getScreenShot(WebAUT aut, WebObject webObject) {

        WebElement visibleElement = webObject.getWebElement();
        // scroll the element into view
        SeleniumHelpers.scrollIntoViewPort(visibleElement, aut.getJavascriptExecutor());


        // backup of the original style of the object
        String originalStyle = visibleElement.getDomAttribute("style");

        // change background colour
        String highlightColor = "yellow";
        // The format fills background and border, so the script sets style to "background:yellow;
        // border: 3px dashed red", replacing any inline style until it is restored.
        String borderColor = "3px dashed red";
        String jsColorChange = "arguments[0].setAttribute('style', 'background:%s; border: %s')";
        aut.getJavascriptExecutor().executeScript(String.format(jsColorChange, highlightColor, borderColor), visibleElement);

        // screenshot
        String screenshot = aut.getTakesScreenshot().getScreenshotAs(OutputType.BASE64);

        // change back colour
        aut.getJavascriptExecutor().executeScript("if (arguments[1] === null) arguments[0].removeAttribute('style'); else arguments[0].setAttribute('style', arguments[1]);", visibleElement, originalStyle);
        // Restoration removes the style attribute when the element had none, so no empty style is
        // left behind. The returned string is the screenshot as taken while the highlight was
        // applied.
        return screenshot;

    }

}
