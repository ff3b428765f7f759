package com.dalravik.edit.iseven.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of every page: inflates getLayoutId, binds ButterKnife, keeps mContext and mActivity, then
 * calls initViews. A page with @Subscribe methods is registered with EventBus while its view
 * exists.
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    protected FragmentActivity mActivity;

    /**
     * Bound to the main looper, so work posted from other threads runs where the views live.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Unbinder unbinder;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The host is attached by the time onAttach runs, so requireActivity returns it.
        mActivity = requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Unbinder is kept so onDestroyView can drop the view references while the fragment
        // itself lives on.
        unbinder = ButterKnife.bind(this, view);
        // The isRegistered check keeps a recreated view from registering this page a second time,
        // which EventBus rejects.
        if (hasSubscribeMethods() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
    }

    @Override
    public void onDestroyView() {
        dismissLoadingDialog();
        // Unregistered together with the view, so events that arrive while the page has no view
        // are not delivered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows a loading dialog the user cannot dismiss, replacing one already shown. Safe to call
     * from any thread.
     */
    public void showLoading(CharSequence text) {
        runOnMain(() -> {
            dismissLoadingDialog();
            Context context = getContext();
            // Nothing is shown when the page is detached or has no view. The old dialog is already
            // gone.
            if (context == null || getView() == null) {
                return;
            }
            loadingDialog = new QMUITipDialog.Builder(context)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(text)
                    .create(false);
            loadingDialog.show();
        });
    }

    /**
     * Closes the loading dialog, if one is shown. Safe to call from any thread.
     */
    public void hideLoading() {
        runOnMain(this::dismissLoadingDialog);
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs at once, so a showLoading and a hideLoading made
        // there keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * EventBus refuses to register an object without public @Subscribe methods.
     */
    private boolean hasSubscribeMethods() {
        // getMethods lists public methods only, inherited ones included.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }
}
