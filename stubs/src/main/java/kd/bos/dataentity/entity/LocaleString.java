// Stand-in for the host platform's LocaleString: a text, here in one locale.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleString() {
        return text;
    }
}
