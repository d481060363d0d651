/*
 * Stores the data field's text in the context buffer named by the object field. It then reports an
 * INFO result that quotes both the buffer name and the value.
 */
package actions;

import josf.action.BaseAction;
import josf.action.Status;
import josf.action.common.CommonAction;

public class Buffer extends CommonAction {

    @Override
    public BaseAction execute() {
        String bufferName = this.getObject().toString();
        String value = this.getData().toString();
        this.getContext().addBuffer(bufferName, value);
        this.setResult(Status.INFO, String.format("Buffer `%s` set to `%s`", bufferName, value));
        return this;
    }

}
