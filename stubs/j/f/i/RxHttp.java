// Stand-in for RxHttp's entry point (j.f.i): RxHttp.postForm(path) starts a form POST to the API.
package j.f.i;

public class RxHttp {

    /** A form POST to {@code path}, relative to the API base address (see {@link RxHttpForm}). */
    public static RxHttpForm postForm(String path) {
        return new RxHttpForm(path);
    }
}
