/*
 * Turns a JSON document into a parameterized form, or rebuilds that form from earlier output, and
 * returns the results as JSON over HTTP. The request body is bound to ParameterizationOptions,
 * whose text fields carry base64. When reset is set, a JSONParameterized is built from the decoded
 * original. Otherwise it is built from the decoded guified text plus the existing content
 * parameters. The parameterized text, the parameters and the guified text are written back into
 * the same options object, which is returned as the response.
 */
package nl.sellavik.receivePorts.parameterization;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.Base64;

import josf.contentParameterized.JSONParameterized;

public class JsonParametizerRoutes {

    private JsonParametizerRoutes() {
    }

    public static void parameterize(RoutingContext routingContext) {
        int statusCode = 200;
        // Binding and base64 decoding happen before the try block, so their exceptions leave the
        // handler without reaching the catch blocks or the finally response.
        ParameterizationOptions options = routingContext.body().asPojo(ParameterizationOptions.class);

        Buffer response = Buffer.buffer();
        byte[] body = Base64.getDecoder().decode(options.getOriginal());

        try {
            JSONParameterized sut;
            if (options.isReset()) {
                // A reset ignores any earlier guified text and parameters and starts again from
                // the original, using the minifyArrays flag.
                sut = new JSONParameterized(new String(body), options.isMinifyArrays());
            } else {
                final String guified = new String(Base64.getDecoder().decode(options.getGuified()));
                // The parameter list is serialized back to a JSON string because that is the form
                // this constructor takes, paired with the decoded guified text.
                sut = new JSONParameterized(guified, Json.encode(options.getContentParameters()));
            }
            // All three outputs are base64-encoded again, so the client receives the same encoding
            // it sent; String and getBytes use the platform default charset.
            options.setParameterized(new String(Base64.getEncoder().encode(sut.toString().getBytes())));
            options.setContentParameters(sut.getParameters());
            options.setGuified(new String(Base64.getEncoder().encode(sut.getGuified().getBytes())));
            // The whole options object is echoed back, including original and reset as they came
            // in.
            response.appendBytes(Json.encode(options).getBytes());
        } catch (DecodeException noJson) {
            statusCode = 417;
            // The body is plain text, though the header set in finally still declares JSON.
            response.appendString("This seems to be no JSON");
        } catch (RuntimeException failed) {
            // No body is appended for this case, so content-length is 0.
            statusCode = 500;
        } finally {
            routingContext.response()
                    .setStatusCode(statusCode)
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .putHeader("content-length", "" + response.length())
                    .end(response);

        }
    }
}
