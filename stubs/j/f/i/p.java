// Stand-in for RxHttp's entry point (j.f.i.p): p.n(path) starts a form POST to the API.
package j.f.i;

public class p {

    /** A form POST to {@code path}, relative to the API base address (see {@link r}). */
    public static r n(String path) {
        return new r(path);
    }
}
