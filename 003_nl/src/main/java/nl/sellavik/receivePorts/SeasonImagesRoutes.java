package nl.sellavik.receivePorts;

import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.client.WebClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import webApp.Starter;

public class SeasonImagesRoutes {

    private SeasonImagesRoutes() {
    }

    private static final Logger log = Logger.getLogger(SeasonImagesRoutes.class.getName());

    public static void getImages(RoutingContext routingContext) {
        // first obtain the name of the requested image.
        String targetImage = routingContext.request().getParam("imageName");
        String hubspotEndpoint = "https://images.example/seasonal-images/";
        // The name is form-encoded, so it stays a single path segment. For example "winter/tree"
        // becomes "winter%2Ftree".
        String imageUrl = hubspotEndpoint + URLEncoder.encode(targetImage, StandardCharsets.UTF_8);

        // User can supply the parameter to not use any seasonal images.
        boolean allowSeasonImages = Starter.config.getBoolean("allowSeasonImages", true);
        if (! allowSeasonImages) {
            // A disabled setting answers with an empty body and default status 200.
            routingContext.response().end();
            return;
        }

        // we obtain the image from the endpoint. No body needed. Sending it back is easy.
        WebClient client = WebClient.create(routingContext.vertx());
        client.getAbs(imageUrl)
                .followRedirects(false)
                .send(response -> {
                    if (response.succeeded() && response.result().statusCode() == 200) {
                        routingContext.response()
                                .putHeader("content-type", "image/png")
                                .end(response.result().bodyAsBuffer());
                    } else {
                        // If anything somehow fails, we don't provide the image.
                        int statusCode = response.succeeded() ? response.result().statusCode() : -1;
                        log.warning("Failed to get image: " + imageUrl + " (status: " + statusCode + ")");
                        // Empty response
                        routingContext.response().end();
                    }
                });
    }
}
