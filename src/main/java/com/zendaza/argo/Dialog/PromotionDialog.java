package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Intent;

import com.zendaza.argo.Activity.PurchaseActivity;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * Offers gems after a match with a host: one button opens the purchase screen, the other goes on.
 * Either way the listener is told when the dialog closes.
 */
public class PromotionDialog extends BaseDialog {

    public PromotionDialog(Activity activity, BaseActivity.DoneListener doneListener) {
        super(activity);
        setContentView(R.layout.dialog_promotion);
        findViewById(R.id.promotion_buy_btn).setOnClickListener(v -> {
            activity.startActivity(new Intent(activity, PurchaseActivity.class));
            dismiss();
        });
        findViewById(R.id.promotion_close_btn).setOnClickListener(v -> dismiss());
        setOnDismissListener(dialog -> doneListener.done());
    }
}
