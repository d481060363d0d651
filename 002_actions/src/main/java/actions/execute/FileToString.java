/*
 * Encodes a file on disk as a Base64 string and stores it in the run context's buffer under a
 * variable name the user supplies. execute dispatches on the sub-action id, and only
 * "files-file-to-base64" does any work. fileToBase64String streams the file's bytes through an
 * encoding wrapper into an in-memory buffer. Any failure comes back as an
 * ApplicationUnderTestException, which execute turns into an ERROR result.
 */
package actions.execute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import josf.action.BaseAction;
import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.file.FileAction;
import josf.test.ApplicationUnderTestException;

@JosfAction(name = "File to string", icon = "convert_to_text", description = "A set of actions that convert files into their string representations", actionId = "files-file-to-string", subActions = {
        @JosfSubAction(name = "File to base64", subActionId = "files-file-to-base64", description = "Receives a file path, and changes the found file into a base64 string.",
        objectFieldOptions = @JosfObjectFieldOptions(label = "Variable name"), dataFieldOptions = @JosfDataFieldOptions(label = "File path", type = DataFieldType.file))}, category = "1. Common", actionPack = "File actions", version =2)
public class FileToString extends FileAction {
    @Override
    public BaseAction execute() {
        // Sets a default INFO result with an empty message, so an unmatched sub-action id still
        // returns a status.
        setResult(Status.INFO, "");
        switch (getSubActionId()) {
            case "files-file-to-base64":
                    // The data field holds the file path and the object field holds the variable
                    // name, matching the labels in the annotation.
                    String filePath = getData().toString();
                    String variableName = getObject().toString();
                    try {
                            String variableValue = fileToBase64String(filePath);
                            // The buffer is written only after encoding succeeds, so on failure
                            // the variable is left unset.
                            getContext().addBuffer(variableName, variableValue);
                            setResult(Status.INFO, String.format(
                                    "Succesfully transformed the file into a base64 string and set into `%s`. View the variable value from the View variables overview.",
                                    variableName));
                    } catch (ApplicationUnderTestException e) {
                            setResult(Status.ERROR, e.getLocalizedMessage());
                    }
                    break;
            }
        return this;
    }

    private String fileToBase64String(String filePath) throws ApplicationUnderTestException {
            File file = Paths.get(filePath).toFile();
            // A missing path gets its own message here. A path that exists but cannot be opened or
            // read falls through to the IOException branch instead.
            if (! Paths.get(filePath).toFile().exists()) {
                    throw new ApplicationUnderTestException("The given file does not exist: "+ filePath);
            }
            // Encoded characters collect here. Every 3 input bytes become 4 characters, so a
            // 5-byte file gives 8 characters ending in one '='.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (
                InputStream in = Files.newInputStream(file.toPath());
                OutputStream base64Out = Base64.getEncoder().wrap(baos)
            ) {
                in.transferTo(base64Out);
                // Flushing does not write the final padding. The wrapper adds the last partial
                // group only on close, so the string is read after the try-with-resources has
                // closed base64Out.
                base64Out.flush();
            } catch (IOException e) {
                // The path is reported, but the message of the underlying IOException is dropped.
                throw new ApplicationUnderTestException("Unable to parse to : " + filePath );
            }
            // US_ASCII is enough because Base64 output contains only ASCII characters.
            return baos.toString(StandardCharsets.US_ASCII);
    }
}
