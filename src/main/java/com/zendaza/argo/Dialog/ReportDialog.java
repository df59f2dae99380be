package com.zendaza.argo.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * Asks why a user is reported: IMPROPER_PHOTO, IMPROPER_VIDEO (only from a call, which shows its
 * capture) or VERBAL_ABUSE. The choice goes to the listener; the cancel button cancels the dialog.
 */
public class ReportDialog extends BaseDialog {

    public enum ReportType { history, matching }

    public interface ReportDialogListener {
        void onReport(String callNumber, String reportCode);
    }

    private final ReportType mType;
    private Bitmap mReportBitmap;

    public ReportDialog(Context context, String callNumber, ReportType type, ReportDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_report);
        mType = type;
        findViewById(R.id.report_improper_photo).setOnClickListener(v -> listener.onReport(callNumber, "IMPROPER_PHOTO"));
        findViewById(R.id.report_improper_video).setOnClickListener(v -> listener.onReport(callNumber, "IMPROPER_VIDEO"));
        findViewById(R.id.report_verbal_abuse).setOnClickListener(v -> listener.onReport(callNumber, "VERBAL_ABUSE"));
        findViewById(R.id.report_cancel_btn).setOnClickListener(v -> cancel());
    }

    public void setReportBitmap(Bitmap bitmap) {
        mReportBitmap = bitmap;
    }

    /** Fills the shown dialog for its type. */
    public void ready() {
        boolean matching = mType == ReportType.matching;
        findViewById(R.id.report_improper_video).setVisibility(matching ? View.VISIBLE : View.GONE);
        ImageView capture = findViewById(R.id.report_capture);
        capture.setVisibility(matching && mReportBitmap != null ? View.VISIBLE : View.GONE);
        capture.setImageBitmap(mReportBitmap);
    }
}
