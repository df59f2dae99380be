/*
 * A two-button dialog whose title stays hidden until setTitleText supplies one; each button first
 * dismisses the dialog and then calls the single listener, which may be absent.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * A message with confirm and cancel; the listener, when added, hears which one was tapped.
 */
public class CustomConfirmDialog extends BaseDialog {
    private ConfirmDialogListener mListener;

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    public CustomConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_custom_confirm);
        // Hidden from the start so a dialog without a title leaves no empty title space.
        findViewById(R.id.confirm_title).setVisibility(View.GONE);
        findViewById(R.id.confirm_ok).setOnClickListener(v -> {
            // The dialog is already dismissed when the listener runs, for both buttons.
            dismiss();
            if (mListener != null) mListener.onConfirm();
        });
        findViewById(R.id.confirm_cancel).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) mListener.onCancel();
        });
    }

    /**
     * Setting a title also makes the hidden title view visible.
     */
    public void setTitleText(String title) {
        TextView view = findViewById(R.id.confirm_title);
        view.setText(title);
        view.setVisibility(View.VISIBLE);
    }

    public void setContentText(String content) {
        ((TextView) findViewById(R.id.confirm_content)).setText(content);
    }

    public void setConfirmText(String text) {
        ((TextView) findViewById(R.id.confirm_ok)).setText(text);
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    public void addConfirmDialogListener(ConfirmDialogListener listener) {
        mListener = listener;
    }
}
