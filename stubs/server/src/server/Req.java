/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request: the parameters of its query string and of its body, which is either a form
 * (application/x-www-form-urlencoded) or multipart. Multipart is read as the app writes it
 * (boundary "*****", a CRLF before the first boundary, parts headed
 * {@code Content-Disposition: form-data; name="Token";} and a file part headed
 * {@code Content-Disposition: post-data; name=file[];filename="..."}); file parts are streamed
 * into temporary files.
 */
final class Req {

    /** An uploaded file part; temp holds its bytes; complete is false if the body ended early. */
    record Upload(String fileName, Path temp, boolean complete) {
    }

    final HttpExchange exchange;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final List<Upload> uploads = new ArrayList<>();

    private Req(HttpExchange exchange) {
        this.exchange = exchange;
    }

    static Req read(HttpExchange ex, Path tmpDir) throws IOException {
        Req r = new Req(ex);
        r.addForm(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                r.readMultipart(in, boundaryOf(type), tmpDir);
            } else {
                byte[] body = in.readAllBytes();
                if (body.length > 0) {
                    r.addForm(new String(body, StandardCharsets.UTF_8));
                }
            }
        }
        return r;
    }

    /** The first value of a parameter (exact name first, then ignoring case), or null. */
    String get(String name) {
        List<String> v = values(name);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The first value, or null when it is missing or blank. */
    String opt(String name) {
        String v = get(name);
        return v == null || v.isBlank() ? null : v;
    }

    /** The first value; a missing or blank one is status 3001 (a required parameter). */
    String need(String name) {
        String v = opt(name);
        if (v == null) {
            throw new ApiError(3001, "The parameter " + name + " is required");
        }
        return v;
    }

    List<String> values(String name) {
        List<String> v = params.get(name);
        if (v != null) {
            return v;
        }
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return List.of();
    }

    boolean flag(String name, boolean dflt) {
        String v = opt(name);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    String task() {
        String t = get("Task");
        return t == null ? "" : t.trim();
    }

    /** {user, password} from an Authorization: Basic header, or null. */
    String[] basic() {
        String h = exchange.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String s = new String(Base64.getDecoder().decode(h.substring(6).trim()),
                    StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    String remoteIp() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /** The Host header as the client sent it (with a port when not 443), or null. */
    String host() {
        String h = exchange.getRequestHeaders().getFirst("Host");
        return h == null || h.isBlank() ? null : h.trim();
    }

    void deleteTemps() {
        for (Upload u : uploads) {
            try {
                Files.deleteIfExists(u.temp());
            } catch (IOException ignored) {
                // left in the data folder's tmp/, which is emptied at start
            }
        }
    }

    private void add(String key, String value) {
        params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private void addForm(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
                return unquote(p.substring(9).trim());
            }
        }
        return "*****";
    }

    private void readMultipart(InputStream raw, String boundary, Path tmpDir) throws IOException {
        // A virtual CRLF in front lets the first boundary be found like every later one, whether
        // or not the client put a CRLF before it (the app does).
        InputStream in = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] {'\r', '\n'}), raw), 1 << 16);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int[] fail = failureTable(delim);
        if (!copyUntil(in, delim, fail, OutputStream.nullOutputStream())) {
            return;
        }
        while (true) {
            String rest = readLine(in);
            if (rest == null || rest.startsWith("--")) {
                return; // closing boundary
            }
            String disposition = "";
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    disposition = line.substring(colon + 1);
                }
            }
            if (line == null) {
                return;
            }
            Map<String, String> attrs = dispositionParams(disposition);
            String filename = attrs.get("filename");
            if (filename != null) {
                Path tmp = Files.createTempFile(tmpDir, "upload", ".part");
                boolean found;
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp))) {
                    found = copyUntil(in, delim, fail, out);
                }
                uploads.add(new Upload(filename, tmp, found));
                if (!found) {
                    return;
                }
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                boolean found = copyUntil(in, delim, fail, value);
                String name = attrs.get("name");
                if (name != null) {
                    add(name, value.toString(StandardCharsets.UTF_8));
                }
                if (!found) {
                    return;
                }
            }
        }
    }

    /** Parameters of a Content-Disposition value; quoted or bare values, ';' separated. */
    private static Map<String, String> dispositionParams(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            int semi = i;
            boolean quoted = false;
            while (semi < n && (quoted || s.charAt(semi) != ';')) {
                if (s.charAt(semi) == '"') {
                    quoted = !quoted;
                }
                semi++;
            }
            String item = s.substring(i, semi).trim();
            int eq = item.indexOf('=');
            if (eq > 0) {
                m.put(item.substring(0, eq).trim().toLowerCase(Locale.ROOT), unquote(item.substring(eq + 1).trim()));
            }
            i = semi + 1;
        }
        return m;
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /** A header line without its CRLF; UTF-8 when valid, else ISO-8859-1 (DataOutputStream.writeBytes). */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            b.write(c);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        byte[] bytes = b.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes, 0, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
        }
    }

    private static int[] failureTable(byte[] d) {
        int[] f = new int[d.length];
        for (int i = 1, k = 0; i < d.length; i++) {
            while (k > 0 && d[i] != d[k]) {
                k = f[k - 1];
            }
            if (d[i] == d[k]) {
                k++;
            }
            f[i] = k;
        }
        return f;
    }

    /** Copies bytes to out up to the delimiter (Knuth-Morris-Pratt); false at end of stream. */
    private static boolean copyUntil(InputStream in, byte[] d, int[] fail, OutputStream out) throws IOException {
        int j = 0;
        int c;
        while ((c = in.read()) != -1) {
            byte b = (byte) c;
            while (j > 0 && b != d[j]) {
                int k = fail[j - 1];
                out.write(d, 0, j - k);
                j = k;
            }
            if (b == d[j]) {
                if (++j == d.length) {
                    return true;
                }
            } else {
                out.write(b);
            }
        }
        out.write(d, 0, j);
        return false;
    }
}
