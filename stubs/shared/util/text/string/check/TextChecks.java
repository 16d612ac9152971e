// Stand-in for the small text utility library whose blank check the code calls.
package shared.util.text.string.check;

public final class TextChecks {
    private TextChecks() {
    }

    /** True when the text is non-null and holds more than whitespace. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
