// Stand-in for the AndroidX data binding runtime's ViewDataBinding (not served). No layout of the
// app uses data binding, so no binding is ever made.
package androidx.databinding;

/**
 * Unlike AndroidX's class, this declares no getRoot() or executePendingBindings().
 */
public abstract class ViewDataBinding {
}
