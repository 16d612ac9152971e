// Stand-in for AndroidX Fragment (androidx.fragment:fragment ships only as an AAR): the SDK only
// takes fragments and reads their class, so a plain class will do.
package androidx.fragment.app;

public class Fragment {
    public Fragment() {
    }
}
