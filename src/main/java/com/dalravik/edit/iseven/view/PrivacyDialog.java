/*
 * Shows a first-run consent dialog whose message contains two tappable links that open
 * PrivacyActivity with code 1 or 0. The dialog cannot be cancelled by back or by an outside tap,
 * so only the agree and disagree buttons close it. Agreeing stores first=false in the LuckyPrivacy
 * preferences, and showPrivacy shows the dialog only while that flag is still true. Disagreeing
 * stores nothing, so the dialog appears again on the next showPrivacy call. The message text and
 * span offsets are rebuilt on every show.
 */
package com.dalravik.edit.iseven.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalravik.edit.iseven.activity.PrivacyActivity;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;

import premiere.audio.video.editing.R;

/**
 * 用户协议弹框
 */
public class PrivacyDialog extends Dialog {
    private TextView messageTv;
    private QMUIAlphaTextView negtiveBn;
    private QMUIAlphaTextView positiveBn;


    /**
     * Exactly one method is called per button press, just before the dialog dismisses itself.
     */
    public interface OnClickBottomListener {
        /**
         * 点击同意
         */
        void onPositiveClick();

        /**
         * 点击不同意
         */
        void onNegtiveClick();
    }

    public OnClickBottomListener onClickBottomListener;

    /**
     * The listener is required: both button handlers call it without a null check.
     */
    public PrivacyDialog(Context context, OnClickBottomListener onClickBottomListener) {
        super(context, R.style.CustomDialog);

        this.onClickBottomListener = onClickBottomListener;
    }

    /**
     * The flag is written before the callback, so showPrivacy returns false from then on. apply()
     * stores it asynchronously.
     */
    private void onAgreeClick(View v) {
        getContext().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).edit().putBoolean("first", false).apply();
        onClickBottomListener.onPositiveClick();
        dismiss();
    }

    /**
     * No preference is written, so consent is asked again next time.
     */
    private void onDisagreeClick(View v) {
        onClickBottomListener.onNegtiveClick();
        dismiss();
    }

    /**
     * The order matters: initView finds messageTv and the buttons, refreshView needs messageTv,
     * and initEvent needs both buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initView();
        refreshView();
        initEvent();
    }

    private void initEvent() {
        positiveBn.setOnClickListener(this::onAgreeClick);
        negtiveBn.setOnClickListener(this::onDisagreeClick);
    }

    /**
     * Builds a first message whose link spans sit at fixed character offsets. refreshView then
     * replaces this text with its own in the same onCreate.
     */
    private void initView() {
        negtiveBn = findViewById(R.id.disagree);
        positiveBn = findViewById(R.id.agree);
        messageTv = findViewById(R.id.message);

        SpannableStringBuilder html = new SpannableStringBuilder();

        html.append("请您先阅读并了解《用户协议》和《隐私政策》" +
                "我们将严格按照上述协议为您提供服务，保护您的信息安全，点击“同意”即表示您已阅读并同意全部条款，可以继续使用我们的产品和服务。");

        ClickableSpan agreementLink = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.start(getContext(), 1);
            }
        };

        ClickableSpan policyLink = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.start(getContext(), 0);
            }
        };

        // The ranges 9–13 and 16–20 are hard-coded offsets into the string above; changing the
        // text means recounting them.
        html.setSpan(agreementLink, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        html.setSpan(policyLink, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setText(html);
        // 设置字体颜色
        html.setSpan(new ForegroundColorSpan(Color.parseColor("#7A46FF")), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        html.setSpan(new ForegroundColorSpan(Color.parseColor("#7A46FF")), 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置可点击
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        // Set again so the colour spans added after the first setText are shown.
        messageTv.setText(html);
    }

    /**
     * Dialog.show runs onCreate on first display, so messageTv exists before refreshView rebuilds
     * the message.
     */
    @Override
    public void show() {
        super.show();
        refreshView();
    }

    /**
     * Rebuilds the displayed message and replaces whatever initView set. Both links draw without
     * an underline, in the colour set in updateDrawState.
     */
    private void refreshView() {
        SpannableStringBuilder html = new SpannableStringBuilder();

        html.append("  请你务必审慎阅读、充分理解”服务协议“和”隐私政策“各条款，包括但不限于：" +
                "为了更好的想你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。\n" +
                "  你可阅读完整的《用户协议》和《隐私政策》理解详细信息。如果你同意，请点击下面的按钮开始接受我们的服务");

        ClickableSpan agreementLink = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.start(getContext(), 1);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FD7B7F"));
                ds.setUnderlineText(false);    //去掉下划线
                ds.clearShadowLayer();
            }

        };

        ClickableSpan policyLink = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.start(getContext(), 0);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.parseColor("#FD7B7F"));
                ds.setUnderlineText(false);    //去掉下划线
                ds.clearShadowLayer();
            }

        };

        // The offsets 94–98 and 101–105 are fixed positions in the three concatenated strings,
        // including the leading spaces and the newline; editing any earlier text shifts them.
        html.setSpan(agreementLink, 94, 98, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        html.setSpan(policyLink, 101, 105, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(html);
    }

    /**
     * Reads the first flag, which defaults to true when it was never written. The dialog is shown
     * only while the flag is true, and the return value tells the caller whether it was shown.
     */
    public static boolean showPrivacy(Context context, OnClickBottomListener onClickBottomListener) {
        boolean first = context.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).getBoolean("first", true);

        if (first) {
            PrivacyDialog privacyDialog = new PrivacyDialog(context, onClickBottomListener);

            privacyDialog.show();
        }

        return first;
    }
}
