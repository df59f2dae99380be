package com.zendaza.argo.Activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Fragment.SettingFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher: the login screen while logged out, else the main screen with its tab bar.
 */
public class MainActivity extends BaseActivity implements LoginFragment.LoginFragmentEventListener {
    private static MainActivity mThis;

    public static final int FRAGMENT_CALL = 14;
    public static final int FRAGMENT_HISTORY = 15;
    public static final int FRAGMENT_SETTING = 16;

    private LoadingDialog mLoadingDialog;
    private final LinkedHashMap<Integer, Fragment> mTabFragments = new LinkedHashMap<>();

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
        Fragment login = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (login != null) {
            getSupportFragmentManager().beginTransaction().remove(login).commitAllowingStateLoss();
        }
        initTabs();
        loadTokenCost();
    }

    /** The main screen's tabs: each fragment is held under its index and shown by its tab. */
    private void initTabs() {
        mTabFragments.clear();
        mTabFragments.put(FRAGMENT_CALL, new CallPagerFragment());
        mTabFragments.put(FRAGMENT_SETTING, new SettingFragment());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mTabFragments.values()) {
            transaction.add(R.id.main_container, fragment);
        }
        transaction.commitNow();
        findViewById(R.id.tab_call).setOnClickListener(v -> selectTab(FRAGMENT_CALL));
        findViewById(R.id.tab_history).setOnClickListener(v -> selectTab(FRAGMENT_HISTORY));
        findViewById(R.id.tab_setting).setOnClickListener(v -> selectTab(FRAGMENT_SETTING));
        selectTab(mTabFragments.keySet().iterator().next());
        setTabVisibility(true);
    }

    private void selectTab(int index) {
        if (!mTabFragments.containsKey(index)) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Map.Entry<Integer, Fragment> entry : mTabFragments.entrySet()) {
            if (entry.getKey() == index) transaction.show(entry.getValue());
            else transaction.hide(entry.getValue());
        }
        transaction.commitNowAllowingStateLoss();
        findViewById(R.id.tab_call).setSelected(index == FRAGMENT_CALL);
        findViewById(R.id.tab_history).setSelected(index == FRAGMENT_HISTORY);
        findViewById(R.id.tab_setting).setSelected(index == FRAGMENT_SETTING);
    }

    /** Hands the message to the fragment held under the index; an index with none is ignored. */
    public void sendMessageToFragment(int index, FragmentMessage msg, HashMap<String, Object> args) {
        Fragment fragment = mTabFragments.get(index);
        if (fragment instanceof FragmentLifeCycle) {
            ((FragmentLifeCycle) fragment).onMessage(msg, args);
        }
    }

    public void movePreviewPage() {
        selectTab(FRAGMENT_CALL);
        CallPagerFragment call = (CallPagerFragment) mTabFragments.get(FRAGMENT_CALL);
        if (call != null && call.mViewPager != null) {
            call.mViewPager.setCurrentItem(0, true);
        }
    }

    // TEMPORARY (matching branch): the region expiry belongs to the call-extras issue.
    public void checkRegionExpireTime() {
    }

    /** Leaves the main screen for the login screen; the stored email stays for the next login. */
    public void logout(boolean byUser) {
        Utils.putSharedPrefBoolean("AutoLogin", false);
        ArgoConstants.MY_USER_INFO = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mTabFragments.values()) {
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
        mTabFragments.clear();
        showLogin();
    }

    public void deleteCallHistory() {
        DBHelper.getInstance().deleteAllHistory();
        sendMessageToFragment(FRAGMENT_HISTORY, FragmentMessage.DELETE_ALL_HISTORY, null);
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
