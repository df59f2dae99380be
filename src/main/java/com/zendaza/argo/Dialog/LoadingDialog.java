/*
 * A progress dialog on a transparent window that the user cannot close; its spinner can be hidden
 * while the dialog stays up.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * Shown while a request runs; it cannot be cancelled by the user.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        // Neither the back key nor a tap outside closes it, so the caller has to dismiss it.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * INVISIBLE keeps the spinner's space, so the layout does not shift.
     */
    public void setProgressVisibility(boolean visible) {
        findViewById(R.id.loading_progress).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
