/*
 * This is the app's entry screen. On creation it fills the process-wide values in ArgoConstants
 * and opens the database and item cache. It then shows either the login fragment or, when the
 * stored AutoLogin flag is set, the main tabs. Showing the main screen loads the own user from the
 * database, logs in to the XMPP chat, builds three tab fragments in one container, and asks the
 * server for token costs and the account balance. Other screens reach the live instance through
 * getThis() to switch tabs, pass messages to tab fragments or log out. The chat listener turns
 * incoming chat events into toasts, picture downloads, account refreshes or a forced logout.
 */
package com.zendaza.argo.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.HistoryFragment;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Fragment.PreviewFragment;
import com.zendaza.argo.Fragment.SettingFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.TokenContent;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.BroadcastReceiverMgr;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher: the login screen while logged out, else the main screen with its tab bar.
 */
public class MainActivity extends BaseActivity implements LoginFragment.LoginFragmentEventListener {
    /**
     * The live instance returned by getThis(). It is set in onCreate and cleared in onDestroy, but
     * only if no newer instance has replaced it.
     */
    private static MainActivity mThis;
    /** The user whose chat session ChatXMPP holds; cleared by logout. */
    private static String mChatUser;
    /** When set, a closed chat connection is reconnected at once instead of after 30 s (once). */
    public static boolean XMPP_RECONNECT_TRY = false;

    /**
     * These are the tab keys into mTabFragments; selectTab and sendMessageToFragment ignore any
     * other number.
     */
    public static final int FRAGMENT_CALL = 14;
    public static final int FRAGMENT_HISTORY = 15;
    public static final int FRAGMENT_SETTING = 16;

    private LoadingDialog mLoadingDialog;
    private BroadcastReceiverMgr mNetworkReceiver;
    /**
     * Insertion order is kept, so the first key is FRAGMENT_CALL.
     */
    private final LinkedHashMap<Integer, Fragment> mTabFragments = new LinkedHashMap<>();

    public static MainActivity getThis() {
        return mThis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_main);

        // These values are filled before showMain or showLogin runs, since showMain reads the user
        // database and the chat settings.
        ArgoConstants.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ArgoConstants.mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        ArgoConstants.initFilePath(this);
        DBHelper.setInstance(this);
        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
        // The country comes from the mobile network when there is one, upper-cased, so "kr"
        // becomes "KR". Without a telephony service, or when the answer is empty, the default
        // locale's country is used.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        ArgoConstants.NETWORK_COUNTRY_CODE = (country == null || country.isEmpty())
                ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.US);
        // Each creation starts an empty report-user map in the shared cache.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, Object>());
        ItemContentManager.getInstance().init(this);
        // The receiver is registered only between onResume and onPause, so connectivity changes
        // while the screen is paused are not seen.
        mNetworkReceiver = new BroadcastReceiverMgr(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean wifi = Utils.isWifiConnected(context);
                if (wifi) XMPP_RECONNECT_TRY = true;
                // the gateway search talks to the network: not on the main thread
                new Thread(() -> {
                    if (wifi) NatHelper.getInstance().wifiConnected();
                    else NatHelper.getInstance().wifiDisconnected();
                }).start();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The stored AutoLogin flag decides which screen shows. Logout sets it false, and a fresh
        // install has none, so both get the login screen.
        if (Utils.getSharedPrefBoolean("AutoLogin", false)) {
            showMain();
        } else {
            showLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNetworkReceiver.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNetworkReceiver.unregister();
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
        // The tab bar is hidden while logging in; initTabs shows it again.
        findViewById(R.id.main_tab_bar).setVisibility(View.GONE);
        // commitAllowingStateLoss keeps the swap from throwing if the activity's state was already
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    private void showMain() {
        // The call number and user are set before connectChat, which logs in under MY_CALL_NUMBER
        // with the chat password taken from MY_USER_INFO.
        String callNumber = Utils.getSharedPrefString("myUserCallNumber");
        ArgoConstants.setMyCallNumber(callNumber);
        ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(callNumber));
        connectChat();
        // After a login the login fragment still fills the container, so it is removed before the
        // tabs are added to the same container.
        Fragment login = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (login != null) {
            getSupportFragmentManager().beginTransaction().remove(login).commitAllowingStateLoss();
        }
        initTabs();
        loadTokenCost();
        // With false, only the balance is refreshed; the stored user just read stays.
        syncMyAccount(false);
    }

    /** The main screen's tabs: each fragment is held under its index and shown by its tab. */
    private void initTabs() {
        // Clearing first leaves exactly the three new fragments in the map.
        mTabFragments.clear();
        mTabFragments.put(FRAGMENT_CALL, new CallPagerFragment());
        mTabFragments.put(FRAGMENT_HISTORY, new HistoryFragment());
        mTabFragments.put(FRAGMENT_SETTING, new SettingFragment());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mTabFragments.values()) {
            transaction.add(R.id.main_container, fragment);
        }
        // commitNow attaches all three fragments before selectTab, whose show and hide calls need
        // them added.
        transaction.commitNow();
        findViewById(R.id.tab_call).setOnClickListener(v -> selectTab(FRAGMENT_CALL));
        findViewById(R.id.tab_history).setOnClickListener(v -> selectTab(FRAGMENT_HISTORY));
        findViewById(R.id.tab_setting).setOnClickListener(v -> selectTab(FRAGMENT_SETTING));
        // Selecting the first tab hides the other two fragments, which were all added visible.
        selectTab(mTabFragments.keySet().iterator().next());
        setTabVisibility(true);
    }

    private void selectTab(int index) {
        // An unknown index leaves the tabs as they are.
        if (!mTabFragments.containsKey(index)) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Exactly one fragment is shown. For example, selectTab(15) shows HistoryFragment, hides
        // the call and setting fragments, and then marks only tab_history as selected.
        for (Map.Entry<Integer, Fragment> entry : mTabFragments.entrySet()) {
            if (entry.getKey() == index) transaction.show(entry.getValue());
            else transaction.hide(entry.getValue());
        }
        // The commit runs at once, so the shown fragment is current when this returns, even after
        // the state was saved.
        transaction.commitNowAllowingStateLoss();
        findViewById(R.id.tab_call).setSelected(index == FRAGMENT_CALL);
        findViewById(R.id.tab_history).setSelected(index == FRAGMENT_HISTORY);
        findViewById(R.id.tab_setting).setSelected(index == FRAGMENT_SETTING);
    }

    /** Hands the message to the fragment held under the index; an index with none is ignored. */
    public void sendMessageToFragment(int index, FragmentMessage msg, HashMap<String, Object> args) {
        Fragment fragment = mTabFragments.get(index);
        // A held fragment that does not implement FragmentLifeCycle also drops the message.
        if (fragment instanceof FragmentLifeCycle) {
            ((FragmentLifeCycle) fragment).onMessage(msg, args);
        }
    }

    public void movePreviewPage() {
        // Switches to the call tab first, then scrolls its pager smoothly to page 0. The pager can
        // be null before the fragment has built its view.
        selectTab(FRAGMENT_CALL);
        CallPagerFragment call = (CallPagerFragment) mTabFragments.get(FRAGMENT_CALL);
        if (call != null && call.mViewPager != null) {
            call.mViewPager.setCurrentItem(0, true);
        }
    }

    /** A region filter whose stored expiry has passed goes back to all regions, and the preview is told. */
    public void checkRegionExpireTime() {
        String expire = Utils.getSharedPrefString(PreviewFragment.PREF_FILTER_REGION_EXPIRE);
        // Returns when no expiry is stored or when it is still ahead. Any expiry not later than
        // now resets the filter; for example, 1000 against a clock of 2000 resets.
        if (expire == null || Utils.parseLong(expire, 0) > System.currentTimeMillis()) return;
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION, ArgoConstants.REGION_ALL);
        // Clearing the expiry stops the reset from repeating on the next check.
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION_EXPIRE, null);
        sendMessageToFragment(FRAGMENT_CALL, FragmentMessage.PREVIEW_UPDATE_REGION, null);
    }

    public void deleteCallHistory() {
        // The stored history is deleted before the history fragment is told.
        DBHelper.getInstance().deleteAllHistory();
        sendMessageToFragment(FRAGMENT_HISTORY, FragmentMessage.DELETE_ALL_HISTORY, null);
    }

    private void loadTokenCost() {
        ApiHelper.getInstance().getTokenCost(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The body is a JSON object mapping string keys to integer costs. Only a
                // successful answer replaces the cached map.
                HashMap<String, Integer> costs = new Gson().fromJson(new String(body),
                        new TypeToken<HashMap<String, Integer>>() {}.getType());
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, costs);
            }
        });
    }

    /**
     * Reads the own account from the server: its balance is stored and the preview shows it; with
     * updateUser the answer also replaces the stored own user.
     */
    private void syncMyAccount(boolean updateUser) {
        ApiHelper.getInstance().lookupUserInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String json = new String(body);
                // The balance is written to the pref_remain_token preference, the value
                // PurchaseActivity displays, before the call tab is told to update it.
                Utils.putSharedPrefInt(getString(R.string.pref_remain_token), Utils.parseJsonData(json, TokenContent.class).getTokenBalances());
                sendMessageToFragment(FRAGMENT_CALL, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                if (updateUser) {
                    // The same body is parsed a second time as the full user, which replaces both
                    // the database row and the in-memory own user.
                    UserInfo me = Utils.parseJsonData(json, UserInfo.class);
                    DBHelper.getInstance().updateUser(me.getUserCallNumber(), me);
                    ArgoConstants.setMyUserInfo(me);
                }
            }
        });
    }

    public void setTabVisibility(boolean visible) {
        findViewById(R.id.main_tab_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUserCheck(boolean mode) {
        // mode is not used: every successful check dismisses the loading dialog and opens the main
        // screen.
        dismissLoading();
        showMain();
    }

    @Override
    public void showLoading() {
        // One dialog is created on first use and reused after that.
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

    // ------------------------------------------------------------------ chat (XMPP)

    /**
     * Logs in to the chat server as the logged-in user with the chat password of the login answer.
     * A session of the same user that is still connected (a second start in this process) is kept
     * and handed to this activity: a second login would close it with a conflict.
     */
    private void connectChat() {
        // The password and call number are read on every call, so a login after a logout uses the
        // new user.
        ArgoConstants.CHAT_PASSWORD = ArgoConstants.MY_USER_INFO.getChatPassword();
        ChatXMPP chat = ChatXMPP.getInstance();
        // These are set even when the session is kept, which is how the session is handed to this
        // activity.
        chat.mContext = this;
        chat.addChatListener(mChatListener);
        if (chat.isConnected() && ArgoConstants.MY_CALL_NUMBER.equals(mChatUser)) return;
        // The user is recorded before connecting, so the check above recognizes this user's
        // session on the next call.
        mChatUser = ArgoConstants.MY_CALL_NUMBER;
        chat.init(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.CHAT_PASSWORD);
        chat.connectConnection();
    }

    /** Connects the chat again after the given seconds if still logged in and not connected by then. */
    public void reconnectXmpp(int seconds) {
        // Runs on the main thread. For example, 30 seconds gives 30000 ms; the long multiply keeps
        // large values from overflowing int.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skipped if this activity is no longer the live one, the user has logged out in the
            // meantime, or the chat has reconnected by itself.
            if (mThis == this && Utils.getSharedPrefBoolean("AutoLogin", false) && !ChatXMPP.getInstance().isConnected()) {
                connectChat();
            }
        }, seconds * 1000L);
    }

    /**
     * Leaves the chat, clears the login state and shows the login screen (the stored email stays
     * for the next login). byUser false (another login of this account, a suspended account)
     * tells the user.
     */
    public void logout(boolean byUser) {
        // Posted to the UI thread so logout can be called from any thread; the fragment work below
        // needs the main thread.
        runOnUiThread(() -> {
            if (ChatXMPP.getInstance().isConnected()) ChatXMPP.getInstance().disconnectConnection();
            // Clearing the flag makes the next start show the login screen.
            Utils.putSharedPrefBoolean("AutoLogin", false);
            mChatUser = null;
            ArgoConstants.MY_CALL_NUMBER = null;
            ArgoConstants.MY_USER_INFO = null;
            ArgoConstants.CHAT_PASSWORD = null;
            // A forced logout after a suspension shows two toasts: the server's text and this one.
            if (!byUser) Utils.showSimpleToast(this, R.string.LN_LOGOUT_FORCED);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Tab fragments are removed and the map is cleared, so the next showMain builds fresh
            // ones.
            for (Fragment fragment : mTabFragments.values()) {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
            mTabFragments.clear();
            showLogin();
        });
    }

    /** Toasts unless the user turned all alarms off. */
    private void tell(String text) {
        // A missing preference counts as alarms being on.
        if (!Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false)) {
            Utils.showSimpleToast(this, text);
        }
    }

    private String nameOf(String callNumber) {
        FriendItem friend = DBHelper.getInstance().getFriendUser(callNumber);
        // Falls back to the bare call number when the caller is not a stored friend or the friend
        // row has no user.
        return friend != null && friend.getFriendUser() != null ? friend.getFriendUser().getUserName() : callNumber;
    }

    /** ChatXMPP has stored what needs storing; this tells the user and fetches received pictures. */
    private final ChatXMPP.ChatListener mChatListener = new ChatXMPP.ChatListener() {
        @Override
        public void onRecvMessage(String fromUsername, String message, boolean isOffline) {
            // The stored separator character, which ChatDialogActivity also shows as a line break,
            // is turned into one here; any open chat with the sender then reloads.
            tell(getString(R.string.LN_CHAT_NEW_MESSAGE, nameOf(fromUsername), message.replace('\u11a0', '\n')));
            ChatDialogActivity.refresh(fromUsername);
        }

        @Override
        public void onRecvPrivateChat(String fromUsername, String message, boolean isOffline) {
            tell(getString(R.string.LN_CHAT_NEW_MESSAGE, nameOf(fromUsername), message));
        }

        @Override
        public void onDirectCall(String fromUsername, String callNumber, int call_type, boolean isOffline, int isFree, String language) {
            // call_type indexes the LN_CHAT_DIRECT_CALL string array, and the chosen entry gets
            // the caller's name in its placeholder.
            tell(String.format(getResources().getStringArray(R.array.LN_CHAT_DIRECT_CALL)[call_type], nameOf(fromUsername)));
        }

        @Override
        public void notifyFileRecv(HashMap<String, String> userInfo) {
            String from = userInfo.get("userCallNumber");
            String url = userInfo.get("downloadUrl");
            // A notice without a download address is dropped.
            if (url == null) return;
            // The download runs on a new thread because network access is not allowed on the main
            // thread.
            new Thread(() -> {
                // The file is saved under its UUID in the download folder, where
                // ChatDialogActivity opens a photo line by its message text.
                File file = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, userInfo.get("fileUUID"));
                // Creates the download folder if it does not exist yet.
                file.getParentFile().mkdirs();
                try {
                    byte[] data = Utils.inputStreamToByteArray(new URL(url).openStream());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                } catch (IOException e) {
                    // On failure the user is not told and the chat is not refreshed.
                    CustomLog.e("xmpp", "file download failed: " + url + " " + e);
                    return;
                }
                tell(getString(R.string.LN_CHAT_NEW_PHOTO, nameOf(from)));
                ChatDialogActivity.refresh(from);
            }).start();
        }

        @Override
        public void onSystemMessage(String text, int subType) {
            CustomLog.d("xmpp", "system message " + subType + ": " + text);
            // subType holds the ordinal of an ArgoConstants.SystemMessageType, so reordering that
            // enum changes what these branches match. Any other subtype is only logged.
            if (subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {
                Utils.showSimpleToast(MainActivity.this, text);
                logout(false);
            } else if (subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_TOKEN_REFRESH.ordinal()
                    || subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_ACCOUNT_REFRESH.ordinal()) {
                // A token refresh updates only the balance; an account refresh also replaces the
                // stored own user.
                syncMyAccount(subType == ArgoConstants.SystemMessageType.SYSTEM_TYPE_ACCOUNT_REFRESH.ordinal());
            }
        }

        @Override
        public void onRecvLikeIt() {
            tell(getString(R.string.LN_CHAT_RECV_LIKEIT));
        }
    };
}
