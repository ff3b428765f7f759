package com.dalravik.edit.iseven.activity;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalravik.edit.iseven.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import premiere.audio.video.editing.R;

/**
 * Settings' advice screen: a text box and a submit button. Empty text is refused with a tip;
 * otherwise the user is thanked and the screen closes.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.setTitle("意见反馈");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());

        EditText content = findViewById(R.id.et_feedback);
        Button submit = findViewById(R.id.btn_submit);
        submit.setOnClickListener(v -> {
            // Text made only of spaces counts as empty. The tip is shown on the top bar and the
            // screen stays open.
            if (content.getText().toString().trim().isEmpty()) {
                showNormalTip(topBar, "请输入您的意见或建议");
                return;
            }
            Toast.makeText(this, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
            // The screen closes right after the toast.
            finish();
        });
    }
}
