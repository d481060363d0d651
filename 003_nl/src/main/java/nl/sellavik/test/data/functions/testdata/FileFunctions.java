/*
 * Reads a file from disk and returns its content as Base64 text. The path is checked for existence
 * first. The bytes are then streamed through a Base64 encoder that writes into an in-memory
 * buffer, and the buffer is read out as text once the encoder is closed.
 */
package nl.sellavik.test.data.functions.testdata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import josf.test.ApplicationUnderTestException;
import josf.test.TestContext;

import nl.sellavik.test.data.functions.FunctionalTestData;
import nl.sellavik.test.data.functions.JosfFunction;

/**
 * The Class FileFunctions.
 */
public class FileFunctions extends FunctionalTestData {

    public FileFunctions(TestContext ctx) {
        super(ctx);
    }

    @JosfFunction(description = "Converts a file to a base64 representative string.", name = "${fileToBase64(file-path)}")
    public String fileToBase64String(String filePath) throws ApplicationUnderTestException {
        File file = Paths.get(filePath).toFile();
        // A missing path is reported as ApplicationUnderTestException before any stream is opened,
        // and read errors later on are wrapped the same way.
        if (!Paths.get(filePath).toFile().exists()) {
            throw new ApplicationUnderTestException("The given file does not exist: " + filePath);
        }
        // The Base64 stream is closed before the byte buffer is read, as closing writes the final
        // partial group and padding.
        try (InputStream in = Files.newInputStream(file.toPath()); ByteArrayOutputStream baos = new ByteArrayOutputStream(); OutputStream base64Out = Base64.getEncoder().wrap(baos)) {
            // transferTo copies until end of file. An empty file yields "", and a 4-byte file
            // yields 8 characters ending in "==".
            in.transferTo(base64Out);
            base64Out.close();
            // Base64 output contains only ASCII characters, so US_ASCII decodes it exactly one
            // byte per character.
            return baos.toString(StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new ApplicationUnderTestException("Unable to parse to : " + filePath);
        }
    }

}
