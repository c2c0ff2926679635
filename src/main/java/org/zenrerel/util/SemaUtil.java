package org.zenrerel.util;

/**
 * Small helpers for text, URLs and numbers, kept to the CLDC 1.1 API.
 */
public final class SemaUtil {

    private static final String BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final String HEX = "0123456789ABCDEF";

    private SemaUtil() {
    }

    /**
     * Standard Base64 with '=' padding. Example: the bytes of "ab" give "YWI=".
     */
    public static String base64Encode(byte[] data) {
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int remaining = data.length - i;
            int bits = (data[i] & 0xff) << 16;
            if (remaining > 1) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (remaining > 2) {
                bits |= data[i + 2] & 0xff;
            }
            out.append(BASE64.charAt(bits >> 18 & 0x3f));
            out.append(BASE64.charAt(bits >> 12 & 0x3f));
            out.append(remaining > 1 ? BASE64.charAt(bits >> 6 & 0x3f) : '=');
            out.append(remaining > 2 ? BASE64.charAt(bits & 0x3f) : '=');
        }
        return out.toString();
    }

    /**
     * Appends name=value to url, after '?' or, when url already has a query, after '&'. The value
     * is percent-encoded as UTF-8, so a whole URL survives as one parameter.
     */
    public static String addParameterToURL(String url, String name, String value) {
        StringBuffer out = new StringBuffer(url);
        out.append(url.indexOf('?') >= 0 ? '&' : '?').append(name).append('=');
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
            }
        }
        return out.toString();
    }

    /**
     * Lower-cases a leading scheme and leaves the rest as it is. Example: "HTTP://X/Y" gives
     * "http://X/Y" and "TEL:123" gives "tel:123"; text without a scheme comes back unchanged.
     */
    public static String autoConvertToURL(String text) {
        int colon = text.indexOf(':');
        if (colon <= 0) {
            return text;
        }
        for (int i = 0; i < colon; i++) {
            char c = text.charAt(i);
            boolean letter = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))) {
                return text;
            }
        }
        return text.substring(0, colon).toLowerCase() + text.substring(colon);
    }

    /**
     * The integer square root: the largest r with r * r <= n.
     */
    public static int sqrt(int n) {
        int r = (int) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }
}
