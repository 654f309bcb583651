// Stand-in for the host platform's FormShowParameter (kd.bos.form): written from the project's calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** How a form is opened: its id, page ids, app, custom parameters, style and status. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final StyleCss openStyle = new StyleCss();
    private OperationStatus status;
    private CloseCallBack closeCallBack;

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getPageId() { return pageId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getParentFormId() { return parentFormId; }

    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = new LinkedHashMap<>(customParams); }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public StyleCss getOpenStyle() { return openStyle; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    /** The parameter the form was shown with (this one). */
    public FormShowParameter getShowParameter() { return this; }
}
