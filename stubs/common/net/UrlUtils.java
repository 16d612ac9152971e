// Stand-in for the small URL utility library the code calls for joining a base URL and a path.
package common.net;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Joins with exactly one slash between: "http://h/" and "/p" give "http://h/p", as do
     * "http://h" and "p".
     */
    public static String joinUrl(String base, String path) {
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') {
            end--;
        }
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return base.substring(0, end) + "/" + path.substring(start);
    }
}
