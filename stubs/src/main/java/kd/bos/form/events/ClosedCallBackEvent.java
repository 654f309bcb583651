// Stand-in for the host platform's ClosedCallBackEvent (kd.bos.form.events): written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised when a child form opened with a CloseCallBack closes, with what it returns. */
public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() { return actionId; }

    public Object getReturnData() { return returnData; }
}
