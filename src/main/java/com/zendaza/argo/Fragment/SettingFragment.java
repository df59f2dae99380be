/*
 * Backs the settings screen, where one shared click listener routes six menu rows to other
 * screens, the Play Store page, call-history deletion or logout. Two switches read and write
 * shared preferences directly; the blur switch can also be refreshed from outside through
 * onMessage. Logout clears auto-login, signs out of Facebook for Facebook users, shows a loading
 * dialog and then either finishes at once or first posts device info to the server. The host
 * activity is cast to MainActivity, so the fragment assumes it is hosted there.
 */
package com.zendaza.argo.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.facebook.login.LoginManager;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class SettingFragment extends BaseFragment implements FragmentLifeCycle {

    private String mPackageName;

    private LoadingDialog mLoadingDialog;
    private View mView;

    /**
     * Dispatches on the clicked view's id; ids not listed fall through to the empty default.
     */
    private final View.OnClickListener mOnClicklistener = view -> {
        switch (view.getId()) {
            case R.id.setting_menu_hide_friends: {
                Intent intent = new Intent(getActivity(), UserManageDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // The two friend rows open the same activity and differ only in this extra, 0 here
                // and 1 below.
                intent.putExtra("manageType", 0); // show type
                startActivity(intent);
                break;
            }
            case R.id.setting_menu_cutout_friends: {
                Intent intent = new Intent(getActivity(), UserManageDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("manageType", 1); // show type
                startActivity(intent);
                break;
            }

            case R.id.setting_menu_logout: {
                logout();
                break;
            }
            case R.id.setting_menu_contact: {
                Intent intent = new Intent(getActivity(), IntroduseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
                break;
            }
            case R.id.setting_menu_delete_call_history: {
                // getActivity() is null once the fragment is detached, so the call is skipped
                // rather than throwing.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) mainActivity.deleteCallHistory();
                break;
            }
            case R.id.setting_menu_review: {
                try {
                    // mPackageName is set in initComponent before any listener is attached, so it
                    // is filled in by the time a row can be tapped.
                    Intent goMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + mPackageName));
                    startActivity(goMarket);
                }catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so when the view is recreated the same instance is returned
        // and listeners and switches are not wired twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting, container, false);
            initComponent();
        }
        return mView;
    }

    private void initComponent() {
        mView.findViewById(R.id.setting_menu_hide_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_cutout_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_logout).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_contact).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_delete_call_history).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_review).setOnClickListener(mOnClicklistener);

        // The preference stores "ignore all alarms", the opposite of the switch: a stored true
        // shows the switch off, and turning it on stores false.
        boolean bAllAlarmIgnore = Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);

        mPackageName = getActivity().getPackageName();
        CustomLog.e("ARGO","mPackageName : "+mPackageName);

        Switch AllAlarmSwitch = mView.findViewById(R.id.setting_menu_switch_all_alarm);
        AllAlarmSwitch.setChecked(!bAllAlarmIgnore);
        AllAlarmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked));

        /** 블러처리 */
        String prefBlurrySetting = getContext().getString(R.string.pref_blurry_option_enable);
        // Unlike the alarm switch, this one stores its checked state as is, and it defaults to off
        // when the key is missing.
        boolean bBlurrySettingEnable = Utils.getSharedPrefBoolean(prefBlurrySetting, false);
        Switch blurryOptionSwitch = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurryOptionSwitch.setChecked(bBlurrySettingEnable);
        blurryOptionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.putSharedPrefBoolean(prefBlurrySetting, isChecked));
    }

    /**
     * Re-reads the blur preference into the switch; it needs mView, so it only works after
     * onCreateView has run. If the state changes, setChecked fires the listener, which writes back
     * the same value.
     */
    public void updateBlurInfo(){
        String prefBlurrySetting = getContext().getString(R.string.pref_blurry_option_enable);
        boolean bBlurrySettingEnable = Utils.getSharedPrefBoolean(prefBlurrySetting, false);
        Switch blurryOptionSwitch = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurryOptionSwitch.setChecked(bBlurrySettingEnable);
    }

    private void facebookLogout(){
        LoginManager.getInstance().logOut();
    }

    private void logout() {
        // Auto-login is turned off before the request, so it stays off even if the server call
        // below fails.
        Utils.putSharedPrefBoolean("AutoLogin", false);
        String userType  = Utils.getSharedPrefString(getString(R.string.pref_login_type));
        // Only the Facebook login type triggers a Facebook sign-out; a missing preference gives
        // null and is skipped.
        if(userType != null && userType.equals(ArgoConstants.LOGIN_TYPE_FACEBOOK))
            facebookLogout();
        // The dialog is created before the request so that either callback can dismiss it.
        mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.show();

        // The full logout in MainActivity runs from the success callback of this request, or at
        // once when there is no call number to send.
        userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
    }

    private void userDeviceInfoSave(String callNumber) {
        CustomLog.e("ARGO","userDeviceInfoSave");
        // With no call number, no request is sent and the logout completes at once.
        if (null == callNumber) {
            mLoadingDialog.dismiss();
            ((MainActivity)getActivity()).logout(true);
            return;
        }

        RequestParams params = new RequestParams();
        params.add("osType",       ArgoConstants.OS_TYPE);
        params.add("osVersion",    "" + ArgoConstants.OS_VERSION);
        params.add("deviceModel",  ArgoConstants.DEVICE_MODEL);
        // The device token is sent as an empty string.
        params.add("deviceToken",  "");
        params.add("deviceImei",   DeviceInfo.getInstance().getImei());
        params.add("appVersion",   ArgoConstants.APP_VERSION);

        ApiHelper.getInstance().userDeviceInfoSave(callNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response can arrive after the fragment is detached; the null check then
                // drops the logout, and the UI work is posted to the main thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ((MainActivity)getActivity()).logout(true);

                        if(mLoadingDialog.isShowing())
                            mLoadingDialog.dismiss();
                    });
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base handler runs first; then only the dialog and a retry toast follow, so
                // the user stays logged in on this screen with auto-login already off.
                super.onFailure(statusCode, headers, responseBody, error);
                if(mLoadingDialog.isShowing())
                    mLoadingDialog.dismiss();
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            }
        });
    }

    @Override
    public void onMessage(FragmentMessage fragMessage, HashMap<String, Object> hashArgs) {
        // Only UPDATE_BLUR_FLAG is handled; any other message is ignored.
        switch(fragMessage) {
            case UPDATE_BLUR_FLAG:{
                updateBlurInfo();
                break;
            }
        }
    }

    @Override
    public void onPauseFragment() {}

    @Override
    public void onResumeFragment() {}
}
