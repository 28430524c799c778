/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a task answers: by default the XML document
 * {@code <Response><Status>..</Status><Message>..</Message>...</Response>}, with further elements
 * added through open/el/close; or an HTML page, or the bytes of a stored file.
 */
final class Reply {

    int http = 200;
    final int status;
    final String message;
    private final StringBuilder extra = new StringBuilder();
    final Map<String, String> headers = new LinkedHashMap<>();
    private String rawType;
    private byte[] raw;
    Path file;

    private Reply(int status, String message) {
        this.status = status;
        this.message = message;
    }

    static Reply ok(String message) {
        return new Reply(1, message);
    }

    static Reply status(int status, String message) {
        return new Reply(status, message);
    }

    static Reply html(String page) {
        Reply r = new Reply(1, "");
        r.rawType = "text/html; charset=utf-8";
        r.raw = page.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply file(Path file) {
        Reply r = new Reply(1, "");
        r.rawType = "application/octet-stream";
        r.file = file;
        return r;
    }

    Reply open(String tag) {
        extra.append('<').append(tag).append('>');
        return this;
    }

    Reply close(String tag) {
        extra.append("</").append(tag).append('>');
        return this;
    }

    /** An element with text; null gives an empty element. */
    Reply el(String tag, Object value) {
        extra.append('<').append(tag).append('>');
        if (value != null) {
            extra.append(esc(String.valueOf(value)));
        }
        extra.append("</").append(tag).append('>');
        return this;
    }

    String contentType() {
        return rawType != null ? rawType : "text/xml; charset=utf-8";
    }

    byte[] body() {
        if (raw != null) {
            return raw;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Status>" + status
                + "</Status><Message>" + esc(message == null ? "" : message) + "</Message>"
                + extra + "</Response>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&apos;");
                default -> {
                    // characters XML 1.0 cannot carry are left out
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        b.append(c);
                    }
                }
            }
        }
        return b.toString();
    }
}
