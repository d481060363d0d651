/*
 * Handles browser alert dialogs and registers HTTP basic-authentication credentials for the
 * driver. Authentication does not wait for a dialog, because it must be registered before one
 * appears. All other sub-actions first wait for an alert, switch to it, then accept it, dismiss
 * it, store its text in the context buffer, or type into it. Each branch yields an INFO or ERROR
 * status that execute passes to setResult.
 */
package actions;

import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

import org.openqa.selenium.Alert;
import org.openqa.selenium.HasAuthentication;
import org.openqa.selenium.UsernameAndPassword;
import org.openqa.selenium.support.ui.ExpectedConditions;

@JosfAction(actionId = "web-alert", name = "Alerts", icon = "sms_failed", description = "Handles web browser alerts.", tags = {
        "alert", "popup", "authentication" }, category = "1. Common", actionPack = "Web browser actions", subActions = {
                @JosfSubAction(subActionId = "web-alert-accept", name = "Accept", description = "Simulate a click on the accept button and dismisses the alert.", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(subActionId = "web-alert-cancel", name = "Cancel", description = "Simulate a click on the cancel button and dismisses the alert.", dataFieldOptions = @JosfDataFieldOptions(hidden = true), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(subActionId = "web-alert-store-text", name = "Store text in variable", description = "Stores the alert text in the given variable and dismisses the alert.", dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(subActionId = "web-alert-type-text", name = "Type text", description = "Types text in the input field of the alert.", dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true)),
                @JosfSubAction(subActionId = "web-alert-authenticate", name = "Authenticate", description = "Setup for basic authentication in the web browser. Use this action before any authentication alert is present.", dataFieldOptions = @JosfDataFieldOptions(label = "username:password"), objectFieldOptions = @JosfObjectFieldOptions(hidden = true))

        }, version = 2)

public class WebBrowserAlert extends WebAction {

    public WebBrowserAlert() {
        super();
    }

    @Override
    public WebBrowserAlert execute() {
        var resultStatus = Status.ERROR;
        var subAction = getSubActionId()
                .toLowerCase();
        var resultMessage = new StringBuilder();

        // Authentication is handled before the alert wait, so it works when no dialog is present.
        if (subAction.equals("web-alert-authenticate")) {
            resultStatus = setupAuthentication(resultMessage);
        } else {
            // Every other sub-action, including an unknown id, waits for an alert before the
            // switch below.
            getAUT().getWebDriverWait()
                    .until(ExpectedConditions.alertIsPresent());
            Alert alert = getAUT().getWebDriver()
                    .switchTo()
                    .alert();

            switch (subAction) {
                case "web-alert-accept":
                    alert.accept();
                    resultStatus = Status.INFO;
                    break;
                case "web-alert-cancel":
                    alert.dismiss();
                    resultStatus = Status.INFO;
                    break;
                case "web-alert-store-text":
                    // The data field is the buffer key and the alert text its value; the alert is
                    // accepted afterwards so the page can continue.
                    getContext().addBuffer(getData()
                            .toString(), alert.getText());
                    alert.accept();
                    resultStatus = Status.INFO;
                    break;
                case "web-alert-type-text":
                    // The typed text is submitted by accepting the alert; it is not left open for
                    // a later step.
                    alert.sendKeys(getData()
                            .toString());
                    alert.accept();
                    resultStatus = Status.INFO;
                    break;
                default:
                    break;
            }
        }
        // Alert sub-actions add no message text, so their result carries only the status.
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status setupAuthentication(StringBuilder resultMessage) {
        // Splitting at the first colon with limit 2 keeps later colons in the password:
        // `user:pa:ss` gives user `user` and password `pa:ss`.
        var username = getData().toString().split(":", 2)[0];
        var password = getData().toString().split(":", 2)[1];

        try {
            // A driver that does not implement HasAuthentication fails this cast with a
            // ClassCastException, which the catch below reports as an error.
            HasAuthentication authentication = (HasAuthentication) getAUT().getWebDriver();
            // The supplier form of register is not limited to one host, so the credentials are
            // offered to every domain the browser visits.
            authentication.register(() -> new UsernameAndPassword(username, password));
            resultMessage.append("Registered the given username and password to all domains");
            return Status.INFO;
        } catch (Exception unknownException) {
            // The exception message is appended after the fixed text, so the cause is shown in the
            // result.
            resultMessage.append("Unable to register the username and password to all domains.");
            resultMessage.append(unknownException.getMessage());
            return Status.ERROR;
        }
    }
}
