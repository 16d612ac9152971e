/*
 * Joins elements with the separator placed only between them, so "|" with [a, b] gives "a|b" and
 * an empty iterable gives "". Each element is cast to CharSequence, so any other element type
 * throws ClassCastException.
 */
package app.cache;

import java.util.Iterator;

public class Strings {
    public static String join(CharSequence separator, Iterable iterable) {
        StringBuilder sb = new StringBuilder();
        Iterator it = iterable.iterator();
        if (it.hasNext()) {
            while (true) {
                sb.append((CharSequence) it.next());
                if (!it.hasNext()) {
                    break;
                }
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
