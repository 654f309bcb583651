// Stand-in for the host platform's LocaleString (kd.bos.dataentity.entity): written from the project's calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A display text; only one language here. */
public class LocaleString implements Serializable {
    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
