/*
 * Runs the data field's script in a GraalVM JavaScript context and stores the script's result, as
 * text, in the buffer named by the object field. The action reports INFO on success and ERROR when
 * the script yields undefined or throws.
 */
package actions;

import josf.action.BaseAction;
import josf.action.DataFieldType;
import josf.action.JosfAction;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.common.CommonAction;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

@JosfAction(
        actionId = "com-javascript",
        name = "Execute JavaScript",
        icon = "attach_money",
        description = "Executes the provided JavaScript code and assigns the returned value from the script to the specified buffer.",
        actionPack = "Common actions",
        category = JosfCategory.Common,
        subActions = {
                @JosfSubAction(
                        subActionId = "com-execute-javascript",
                        name = "Execute JavaScript",
                        objectFieldOptions = @JosfObjectFieldOptions(
                                label = "Buffer name"
                        ),
                        dataFieldOptions = @JosfDataFieldOptions(
                                label = "Script",
                                type = DataFieldType.code
                        ),
                        description = "Executes the provided JavaScript code and assigns the returned value from the script to the specified buffer."
                )
        },
        tags = {},
        version = 2
)
public class Javascript extends CommonAction {

    @Override
    public BaseAction execute() {
        String bufferName = this.getObject().toString();
        String script = this.getData().toString();

        // A new context per execution means no globals carry over between runs, and
        // try-with-resources closes it even when eval throws.
        try (Context context = Context.create()) {
            // eval returns the value of the last evaluated statement, so a script ending in a
            // declaration such as var x = 1; yields undefined.
            Value result = context.eval("js", script);

            // Every result is stored as its toString text; for example, the script 1+1 stores 2.
            String value = result.toString();
            if (!"undefined".equals(value)) {
                this.getContext().addBuffer(bufferName, value);
                this.setResult(Status.INFO, String.format("Buffer `%s` set to `%s`", bufferName, value));
            } else {
                this.setResult(Status.ERROR, "Failed to execute javascript: executed script did not return any value.");
            }
        } catch (Exception e) {
            this.setResult(Status.ERROR, "Failed to execute javascript: " + e.getMessage());
        }

        return this;
    }

}
