/*
 * Shows a non-cancelable warning whose OK button stays locked while a countdown in seconds runs.
 * setWarningTime sets the count and can save the end moment in shared preferences. show() locks
 * the button and starts a one-second Timer whose task posts each tick to the UI thread through the
 * owning Activity. When the count runs out, the button unlocks, the time text becomes the confirm
 * label, and the saved end moment is cleared.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class WarningDialog extends BaseDialog{

    /**
     * Seconds still left to count; each tick displays this value and then decrements it.
     */
    private int mWarningTime = 0;
    private TextView dialog_warning_time;
    /**
     * Stays null for a non-Activity context, yet show() and every tick use it, so the context must
     * be an Activity.
     */
    private Activity mActivity;

    public WarningDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_warning);
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
        // Called here so the views are found and setWarningTime can write the time text before
        // show().
        onCreate(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        dialog_warning_time = findViewById(R.id.dialog_warning_time);
        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_warning_ok_btn).setOnClickListener((v) -> {
            dismiss();
        });
    }

    public void setWarningTime(int warningTime, boolean isSaved) {
        mWarningTime = warningTime;
        setTimeText(warningTime);

        //Save the time when the warning ends
        if(isSaved) {
            // Stores the end as epoch milliseconds: warningTime 90 at current time T gives T +
            // 90000.
            String savedStr = String.valueOf(System.currentTimeMillis()+mWarningTime*1000);
            Utils.putSharedPrefString(CallPagerFragment.KEY_WARNING_TIME, savedStr);
        }
    }

    private void setTimeText(int time) {
        // Example: 125 seconds gives 02:05; minutes are not wrapped into hours, so 3600 gives
        // 60:00.
        int minute = time / 60;
        int sec = time % 60;
        String convert_minute = String.format("%02d", minute);
        String convert_sec = String.format("%02d", sec);
        if(dialog_warning_time != null){
            dialog_warning_time.setText(convert_minute+":"+convert_sec);
        }
    }

    @Override
    public void show() {
        super.show();
        //버튼 잠금 처리
        okBtnSetEnabled(false);
        // With zero delay the first tick shows the full time: a count of 3 shows 03, 02 and 01,
        // then unlocks on the fourth tick, about 3 seconds after show().
        startTimer();
    }

    private void startTimer() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() ->{
                    try{
                        if(mWarningTime > 0) {
                            setTimeText(mWarningTime);
                            mWarningTime--;
                        }else{
                            okBtnSetEnabled(true);
                            TextView textView = findViewById(R.id.dialog_warning_time);
                            textView.setText(mActivity.getString(R.string.LN_CONFIRM));
                            Utils.putSharedPrefString(CallPagerFragment.KEY_WARNING_TIME, null);
                            timer.cancel();
                        }
                    }catch (NullPointerException e) {
                        // A null view or string lookup stops the countdown the same way as normal
                        // completion: the saved end is cleared and the timer is cancelled.
                        Utils.putSharedPrefString(CallPagerFragment.KEY_WARNING_TIME, null);
                        timer.cancel();
                    }
                });
            }
        }, 0, 1000);
    }

    private void okBtnSetEnabled(boolean isEnabled) {
        if(isEnabled) {
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(true);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn_enable));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.GONE);
        }else{
            findViewById(R.id.dialog_warning_ok_btn).setEnabled(false);
            findViewById(R.id.dialog_warning_ok_btn).setBackground(mActivity.getResources().getDrawable(R.drawable.bg_warning_btn));
            findViewById(R.id.dialog_warning_lock_img).setVisibility(View.VISIBLE);
        }
    }
}
