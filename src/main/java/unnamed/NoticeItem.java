package unnamed;

/**
 * What tapping a notice of the message centre does: open a channel (value = its name), an article
 * (value = docid), a web page (value = URL) or download an app (value = APK URL).
 */
public class NoticeItem {
    public enum Type {
        NONE, OPENCHANNEL, OPENDOC, OPENWEBVIEW, DOWNLOADAPK
    }

    public Type type = Type.NONE;
    public String value;

    /** Builds an item from a notice's "action" and "actionParam"; an unknown action does nothing. */
    public static class Builder {
        private final NoticeItem item = new NoticeItem();

        public Builder(String action) {
            for (Type t : Type.values()) {
                if (t.name().equalsIgnoreCase(action)) {
                    item.type = t;
                }
            }
        }

        public Builder setActionParam(String param) {
            item.value = param;
            return this;
        }

        public NoticeItem build() {
            return item;
        }
    }
}
