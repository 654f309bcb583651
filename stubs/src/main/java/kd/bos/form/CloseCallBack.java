// Stand-in for the host platform's CloseCallBack (kd.bos.form): written from the project's calls.
package kd.bos.form;

/** Who is told when a child form closes (closedCallBack), and with which action id. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }

    public String getActionId() { return actionId; }
}
