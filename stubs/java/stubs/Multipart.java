/*
 * multipart/form-data reader for stubs.Backend (the stand-in for the app's PHP backend): text
 * fields come back as String, file parts as FilePart.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart body on its boundary into a map from field name to text or FilePart; unlike
 * PHP's $_POST and $_FILES, a name ending in [] stays a literal key holding only its last part,
 * and a file part keeps just its filename and bytes, not its type or size.
 */
final class Multipart {
    static final class FilePart {
        final String filename;
        final byte[] data;

        FilePart(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {}

    static Map<String, Object> parse(byte[] raw, String contentType) {
        Map<String, Object> out = new HashMap<>();
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return out;
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break; // closing delimiter
            start = skipCrlf(raw, start);
            int next = indexOf(raw, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && raw[end - 2] == '\r' && raw[end - 1] == '\n') end -= 2;
            else if (end >= 1 && raw[end - 1] == '\n') end -= 1;
            int hdrEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int bodyStart = hdrEnd + 4;
            if (hdrEnd < 0 || hdrEnd > end) {
                hdrEnd = indexOf(raw, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                bodyStart = hdrEnd + 2;
            }
            if (hdrEnd >= 0 && bodyStart <= end) {
                String headers = new String(raw, start, hdrEnd - start, StandardCharsets.UTF_8);
                Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
                byte[] body = Arrays.copyOfRange(raw, bodyStart, end);
                if (n.find()) {
                    if (f.find()) out.put(n.group(1), new FilePart(f.group(1), body));
                    else out.put(n.group(1), new String(body, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return out;
    }

    private static int skipCrlf(byte[] raw, int i) {
        if (i < raw.length && raw[i] == '\r') i++;
        if (i < raw.length && raw[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
