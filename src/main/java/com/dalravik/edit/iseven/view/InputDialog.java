/*
 * Shows a dialog in the CustomDialog style with the dialog_input layout. Its close and save views
 * both only dismiss the dialog; nothing is read or returned.
 */
package com.dalravik.edit.iseven.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import premiere.audio.video.editing.R;

public class InputDialog extends Dialog {


    public InputDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        initView();
    }

    private void initView() {
        findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        findViewById(R.id.save).setOnClickListener(this::onSaveClick);
    }

    private void onSaveClick(View view) {

        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

}
