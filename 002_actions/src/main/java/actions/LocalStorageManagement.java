/*
 * Manages the browser's local storage through two sub-actions: removing one named item, or
 * clearing all items. execute dispatches on the lower-cased sub-action id to a helper that runs a
 * JavaScript snippet through the page's script executor. The helper's status is combined with a
 * fixed success message and passed to setResult.
 */
package actions;

import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

@JosfAction(
        name = "Local storage",
        actionId = "web-local-storage",
        icon = "storage",
        description = "Handles browser local storage.",
        actionPack = "Web browser actions",
        category = "1. Common",
        subActions =
            {
        		@JosfSubAction(
        				name = "Delete",
        				subActionId = "web-local-storage-delete",
        				description = "Deletes a local storage.",
        				dataFieldOptions = @JosfDataFieldOptions(
        						label = "Storage name"
        						),
        				objectFieldOptions = @JosfObjectFieldOptions(
        						hidden = true
        						)
        				),
        		@JosfSubAction(
        				name = "Delete all",
        				subActionId = "web-local-storage-delete-all",
        				description = "Delete all local storage.",
        				dataFieldOptions = @JosfDataFieldOptions(
        						hidden = true
        						),
        				objectFieldOptions = @JosfObjectFieldOptions(
        						hidden = true
        						)
        				)

            },
        tags = "storage",
        version = 2)
public class LocalStorageManagement extends WebAction {

    @Override
    public LocalStorageManagement execute() {
        // An unmatched sub-action id leaves this ERROR with an empty message.
        Status resultStatus = Status.ERROR;
        String subAction = getSubActionId().toLowerCase();
        StringBuilder resultMessage = new StringBuilder();
        switch (subAction) {
            case "web-local-storage-delete" -> {
                // The data field holds the storage key name to remove.
                resultStatus = delete(getData().toString());
                // The message is fixed and does not show whether the key existed; under the Web
                // Storage standard, removing a missing key simply does nothing.
                resultMessage.append("Local storage item deleted");
            }
            case "web-local-storage-delete-all" -> {
                resultStatus = deleteAll();
                resultMessage.append("All local storage items deleted");
            }
            // No default
        }
        setResult(resultStatus, resultMessage.toString());
        return this;
    }

    private Status deleteAll() {
        // Runs the standard Storage clear() on the page's window, removing every item for the
        // current origin.
        this.getAUT().getJavascriptExecutor().executeScript("window.localStorage.clear();");
        return Status.INFO;
    }

    private Status delete(String lsName) {
        // The name is passed as a script argument so it cannot break out of the script.
        this.getAUT().getJavascriptExecutor().executeScript("window.localStorage.removeItem(arguments[0]);", lsName);
        // Always INFO, because a failure shows up as a thrown exception rather than as a status.
        return Status.INFO;
    }
}
