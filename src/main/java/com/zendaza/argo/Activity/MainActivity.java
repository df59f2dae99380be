package com.zendaza.argo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;

/**
 * The launcher: the login screen while logged out, else the main screen with its tab bar.
 */
public class MainActivity extends BaseActivity implements LoginFragment.LoginFragmentEventListener {
    private static MainActivity mThis;

    private LoadingDialog mLoadingDialog;

    public static MainActivity getThis() {
        return mThis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_main);

        ArgoConstants.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ArgoConstants.mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        ArgoConstants.initFilePath(this);
        DBHelper.setInstance(this);
        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        ArgoConstants.NETWORK_COUNTRY_CODE = (country == null || country.isEmpty())
                ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.US);
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, Object>());

        if (Utils.getSharedPrefBoolean("AutoLogin", false)) {
            showMain();
        } else {
            showLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mThis == this) {
            mThis = null;
        }
    }

    private void showLogin() {
        LoginFragment fragment = new LoginFragment();
        fragment.addLoginFragmentEventListener(this);
        findViewById(R.id.main_tab_bar).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    private void showMain() {
        String callNumber = Utils.getSharedPrefString("myUserCallNumber");
        ArgoConstants.setMyCallNumber(callNumber);
        ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(callNumber));
        androidx.fragment.app.Fragment login = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (login != null) {
            getSupportFragmentManager().beginTransaction().remove(login).commitAllowingStateLoss();
        }
        setTabVisibility(true);
        loadTokenCost();
    }

    private void loadTokenCost() {
        ApiHelper.getInstance().getTokenCost(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                HashMap<String, Integer> costs = new Gson().fromJson(new String(body),
                        new TypeToken<HashMap<String, Integer>>() {}.getType());
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, costs);
            }
        });
    }

    public void setTabVisibility(boolean visible) {
        findViewById(R.id.main_tab_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUserCheck(boolean mode) {
        dismissLoading();
        showMain();
    }

    @Override
    public void showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.show();
    }

    @Override
    public void dismissLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
