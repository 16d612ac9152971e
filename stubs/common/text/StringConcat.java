// Stand-in for the small text utility library whose string-building helpers the code calls.
package common.text;

public final class StringConcat {
    private StringConcat() {
    }

    /** A new builder holding first then second. */
    public static StringBuilder concat(String first, String second) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        return sb;
    }

    /** Appends the number then the text and returns the builder's text. */
    public static String appendAndBuild(StringBuilder sb, int number, String text) {
        sb.append(number);
        sb.append(text);
        return sb.toString();
    }
}
