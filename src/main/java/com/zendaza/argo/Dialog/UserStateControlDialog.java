/*
 * Shows a menu of actions on one friend: hide, cut out after a second confirmation, and a third
 * action whose label depends on the friend's state. Which actions appear is decided from a state
 * string taken out of DataCash under CASH_KEY_USER_STATE_TYPE when onCreate runs, so the caller
 * has to store that string before showing the dialog. Every action calls its listener method and
 * then closes the menu.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

public class UserStateControlDialog extends BaseDialog{

    public interface UserStateControlListener {
        void onUserHide();
        void onUserCutout();
        void onUserBackToFriendList();
    }
    private final UserStateControlListener mListener;
    private final String mFriendName;
    private Button mBackToFriendBtn;

    public UserStateControlDialog(Context context, String name, UserStateControlListener listener) {
        super(context);
        mFriendName = name;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_state_control);
        // Clears the default dialog window background so only what the layout itself draws is
        // visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView)findViewById(R.id.dialog_text_name)).setText(mFriendName);
        // Kept as a field because changeLayout relabels this button for each state.
        mBackToFriendBtn = findViewById(R.id.dialog_text_back_to_friendlist);

        findViewById(R.id.dialog_text_hide).setOnClickListener((v)->{
            mListener.onUserHide();
            dismiss();
        });

        findViewById(R.id.dialog_text_cutout).setOnClickListener((v)->{
            // Cut out asks again in an AlertDialog; its cancel button does nothing, which leaves
            // the menu open.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));
            builder.setPositiveButton(getContext().getString(R.string.LN_CONFIRM), (dialog, which) -> {
                mListener.onUserCutout();
                // This dismiss() closes the menu itself; the alert closes on its own when its
                // button is clicked.
                dismiss();
            });
            builder.setNegativeButton(getContext().getString(R.string.LN_CANCEL), (dialog, which) -> {});
            AlertDialog alertDialog = builder.create();
            // Requested before show(), because window features have to be set before the alert's
            // content is created.
            alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        });

        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener((v)->{
            mListener.onUserBackToFriendList();
            dismiss();
        });
        // Must run after mBackToFriendBtn is assigned, because two branches call setText on it.
        changeLayout();
    }

    private void changeLayout() {
        // getAndRemove consumes the value, so the state must be stored again for each new dialog;
        // a null result makes the String switch throw NullPointerException.
        String status = DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_USER_STATE_TYPE);
        // A state that matches none of the cases leaves every view as the layout defines it.
        switch (status) {
            case ArgoConstants.CASH_KEY_USER_STATE_NORMAL:
                findViewById(R.id.dialog_text_hide).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.GONE);
                break;

            case ArgoConstants.CASH_KEY_USER_STATE_HIDE:
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_RESTORE);
                break;

            case ArgoConstants.CASH_KEY_USER_STATE_CUTOUT:
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
                break;
        }
    }
}
