// Stand-in for the host platform's open style (kd.bos.form.StyleCss): written from the project's calls.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private ShowType showType;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }
}
