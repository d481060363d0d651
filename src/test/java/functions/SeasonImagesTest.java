package functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import support.TestServer;
import webApp.Starter;

/**
 * Season images with "allowSeasonImages" false in the server's config answer empty. With it true
 * (the default) the route fetches from an outside image host, which no test may call.
 */
class SeasonImagesTest {

    @Test
    void switchedOffAnswersEmpty() throws Exception {
        TestServer.start();
        // as started with -conf '{"allowSeasonImages": false}'
        Starter.config.put("allowSeasonImages", false);
        HttpResponse<String> image = TestServer.send("GET", "/api/season-images/winter.png", null);
        assertEquals(200, image.statusCode());
        assertEquals("", image.body());
        assertEquals(null, image.headers().firstValue("content-type").orElse(null));
    }
}
