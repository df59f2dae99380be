package com.zendaza.argo.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * Asks why a user is reported and hands (callNumber, reportCode) to the listener: IMPROPER_PHOTO,
 * VERBAL_ABUSE and, in a call (ReportType.matching), IMPROPER_VIDEO with the captured frame shown.
 * The cancel button cancels the dialog, so an OnCancelListener hears it.
 */
public class ReportDialog extends BaseDialog {

    public enum ReportType { history, matching }

    public interface ReportDialogListener {
        void onReport(String callNumber, String reportCode);
    }

    private final String mCallNumber;
    private final ReportType mType;
    private final ReportDialogListener mListener;
    private Bitmap mReportBitmap;

    public ReportDialog(Context context, String callNumber, ReportType type, ReportDialogListener listener) {
        super(context);
        mCallNumber = callNumber;
        mType = type;
        mListener = listener;
        setContentView(R.layout.dialog_report);
        reason(R.id.report_improper_photo, "IMPROPER_PHOTO");
        reason(R.id.report_improper_video, "IMPROPER_VIDEO");
        reason(R.id.report_verbal_abuse, "VERBAL_ABUSE");
        findViewById(R.id.report_cancel).setOnClickListener(v -> cancel());
    }

    private void reason(int id, String code) {
        findViewById(id).setOnClickListener(v -> {
            if (mListener != null) mListener.onReport(mCallNumber, code);
        });
    }

    /** The frame of the call at the moment of the report. */
    public void setReportBitmap(Bitmap bitmap) {
        mReportBitmap = bitmap;
    }

    /** Shows the reasons of the report type, and the captured frame when there is one. */
    public void ready() {
        boolean call = mType == ReportType.matching;
        findViewById(R.id.report_improper_video).setVisibility(call ? View.VISIBLE : View.GONE);
        ImageView capture = findViewById(R.id.report_capture);
        capture.setImageBitmap(call ? mReportBitmap : null);
        capture.setVisibility(call && mReportBitmap != null ? View.VISIBLE : View.GONE);
    }
}
