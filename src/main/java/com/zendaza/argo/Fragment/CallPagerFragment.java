/*
 * Runs a random video-call screen as a view pager: page 0 is a preview, and each later page is a
 * call page that is created one step ahead of the user. Swiping off the preview starts matching.
 * It checks tokens, asks for camera and microphone permissions, waits a delay based on NAT ports,
 * then posts START_CALL, which joins a signaling room and builds a WebRTC peer connection for the
 * current call page. Signaling and peer-connection callbacks pass SDP and ICE between the two
 * clients on the UI thread. Ending a call goes through prepareRematch or prepareDisconnect, which
 * set guard flags and post START_DISCONNECT; disconnect and disconnectInternal then restart
 * matching or return to the preview. A main-looper handler runs these steps in order, and shared
 * flags such as isStartMatching, isDisconnecting and isRematching decide each branch.
 */
package com.zendaza.argo.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Dialog.WarningDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.RightHoldViewPager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.AppRTCAudioManager;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;
import com.zendaza.argo.tflite.ObjectDetection;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/*
 * This fragment manages WebRTC peers' connections,
 * swipes between PreviewFragment / CallFragment
 * and communicates with CallFragment
 */
public class CallPagerFragment extends BaseFragment implements FragmentLifeCycle, AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents {

    public static final String TAG_ARPAGER = "ARPAGER ";
    /**
     * Shared-preference key for the time the warning ends, stored as a string of epoch
     * milliseconds; onCreateView parses it to work out how many seconds of warning remain.
     */
    public static final String KEY_WARNING_TIME = "WARNING_TIME";
    private static final String TAG = "CallPagerFragment";
    private static final String TAG_ARMATCH = "ARMATCH ";
    private static final String TAG_ARMATCHDETAIL = "ARMATCHDETAIL ";
    /**
     * Keys of the map that showReportDialog packs into a USER_REPORT_VIDEO message and
     * handleMessage unpacks for reportUser.
     */
    private static final String KEY_USER_CALL_NUMBER = "USER_CALL_NUMBER";
    private static final String KEY_REASON = "REASON";
    private static final String KEY_CAPTURE_DATA = "CAPTURE_DATA";
    /**
     * What-codes for mHandler; each is dispatched in handleMessage on the main looper, so the
     * steps they trigger run one after another rather than at the same time.
     */
    private static final int CREATE_NEXT_PAGE = 1009;
    private static final int CHANGE_SWIPEABLE = 1001;
    private static final int REMATCH = 1002;
    /**
     * A delay in milliseconds, not a what-code: a submitted report waits this long in the queue
     * before reportUser runs.
     */
    private static final int DELAY_USER_REPORT_VIDEO = 1000;
    private static final int USER_REPORT_VIDEO = 2000;
    private static final int START_CALL = 1004;
    private static final int START_DISCONNECT = 1005;
    private static final int START_LOADING = 1006;
    private static final int STOP_LOADING = 1007;
    private static final int START_LOOKUP_USER = 1008;
    /**
     * Only the difference between NORMAL and any other value matters: disconnectInternal passes
     * true to onReMatch when the reason is not NORMAL.
     */
    private static final int REMATCH_REASON_NORMAL = 10;
    private static final int REMATCH_REASON_PASS = 11;
    private static final int REMATCH_REASON_TIMEOUT = 12;
    /**
     * Request code that onRequestPermissionsResult matches before it acts on the grant results.
     */
    private static final int REQUEST_PERMISSION = 901;
    public RightHoldViewPager mViewPager;
    public WarningDialog mWarningDialog;
    public ReportDialog mReportDialog;
    public ObjectDetection detector;
    private Context mContext;
    private View mView;
    private LoadingDialog mLoadingDialog;
    public CallPagerAdapter mPagerAdapter;
    /**
     * Page index to fragment map behind the adapter; getCount returns its size, so entries whose
     * value destroyItem set to null still count as pages until clear() removes them.
     */
    private Map<Integer, Fragment>  mFragmentsList = new HashMap<>();
    /**
     * Set when the user swipes to a new call page while a match is running; disconnectInternal
     * then restarts matching on the new page instead of returning to the preview.
     */
    private boolean         isSwipe;
    /**
     * Filters set by the SET_FILTER message; they decide which token codes a match costs and are
     * passed to the signaling client in initWebRTC.
     */
    private String          mFilterGender;
    private String          mFilterRegion;
    private String          mFilterAge;
    /**
     * While true, onPause skips pausing the page and tearing down the call.
     */
    public boolean bPauseWithPurchaseDialog = false;
    /**
     * Set by onChannelClose when the peer leaves while the report dialog is open; the dialog's
     * cancel listener then rematches instead of finishing the report.
     */
    boolean bUserExitsDuringReport = false;
    /**
     * Set by prepareDisconnect and cleared by startMatch and onPause; it blocks duplicate
     * disconnects and prepareRematch, and sends disconnectInternal down its preview or swipe path.
     */
    private boolean         isDisconnecting;
    /**
     * Set by prepareRematch and cleared in disconnectInternal once the rematch is handed on; while
     * set, a second prepareRematch does nothing.
     */
    private boolean         isRematching;
    /**
     * True between onPause and onResume; while set, a REMATCH message does not restart matching.
     */
    private boolean         isPaused;
    /**
     * Cleared at each startCall, so startRecvFrame spends filter tokens at most once per call.
     */
    private boolean         isAlreadyPurchased;
    private boolean         isError;
    /**
     * True from a successful startMatch until prepareDisconnect; decides whether leaving the
     * preview starts a match or a swipe replaces the current call, and whether CHANGE_SWIPEABLE
     * unlocks swiping.
     */
    private boolean         isStartMatching;

    /**
     * Set just before the peer connection factory is built and cleared in onPeerConnectionClosed;
     * while set, disconnect leaves disconnectInternal to onPeerConnectionClosed.
     */
    private boolean         isPeerConnectionCreated;

    /**
     * Reason for the current rematch; REMATCH resets it to NORMAL and onMatchingTimeout sets
     * TIMEOUT.
     */
    private int             rematchReason;
    private String          roomId;
    /**
     * Number of the peer in the current call; prepareRematch and prepareDisconnect clear it, and
     * async lookups compare against it so they can drop results that arrive after the call
     * changed.
     */
    private String          currentCallNumber;
    /**
     * Page index where the call was started; disconnectInternal tells that page about the
     * disconnect even if the pager has moved on.
     */
    private int             currentCallPage;
    /**
     * Unlike currentCallNumber, this is not cleared when a call ends, so checkPromotionPopup can
     * still see who the previous match was during a rematch.
     */
    private String          lastMatchedCallNumber;

    // WebRTC
    private WebSocketRTCClient appRtcClient;
    private PeerConnectionClient peerConnectionClient = null;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCAudioManager audioManager = null;
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Set in startCall; log lines report how long after this the local SDP was sent and ICE
     * connected.
     */
    private long callStartedTimeMs = 0;
    public boolean isMute = false;

    // Host screen shot
    private int matchedCount = 0;
    /**
     * checkUploadWithHostScreenShot counts matches in matchedCount until it reaches this randomly
     * drawn index.
     */
    private int hostScreenShotIndex = 0;

    // Check cycle / time criteria
    private int checkCycleLow = 0;
    /**
     * Bounds that resetHostScreenShot passes to Utils.getRandomNumber when it draws the next
     * screenshot index.
     */
    private int checkCycleHigh = 0;
    private int checkTimeLow = 0;
    private int checkTimeHigh = 0;

    // Sync Key
    private final Object startMatchKey = new Object();
    /**
     * startMatchKey is held around each startMatch call and around disconnect; peerSyncKey is held
     * around building the factory and closing the peer connection.
     */
    private final Object peerSyncKey = new Object();

    /**
     * Runs every message on the main thread; messages that arrive after the fragment is detached
     * are dropped by the isAdded check.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case CHANGE_SWIPEABLE:
                    // Posted one second after setConnected; it unlocks swiping only if the match
                    // has not been ended in the meantime.
                    if (isStartMatching) {
                        setSwipeable(true);
                    }
                    break;
                case REMATCH:
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "handler, Rematch," + " " + mViewPager.getCurrentItem());
                    // A rematch scheduled by disconnectInternal; the reason returns to NORMAL, and
                    // matching starts again only while the fragment is resumed.
                    rematchReason = REMATCH_REASON_NORMAL;
                    if (!isPaused) {
                        synchronized (startMatchKey) {
                            CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync REMATCH s");
                            startMatch(true);
                            CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync REMATCH e");
                        }
                    }
                    break;
                case USER_REPORT_VIDEO:

                    // The map built in showReportDialog; capture bytes may be null when no bitmap
                    // was given.
                    Map<String, Object> reportData = (Map<String, Object>) msg.obj;
                    reportUser((String) reportData.get(KEY_USER_CALL_NUMBER),
                            (String) reportData.get(KEY_REASON),
                            (byte[]) reportData.get(KEY_CAPTURE_DATA));
                    break;
                case START_CALL:
                    startCall();
                    break;
                case START_DISCONNECT:
                    disconnect();
                    break;
                case START_LOADING:
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "START_LOADING");
                        mLoadingDialog.show();
                    }
                    break;
                case STOP_LOADING:
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                case START_LOOKUP_USER:
                    lookupUserInfo(msg.obj.toString());
                    break;
                case CREATE_NEXT_PAGE:
                    // obj is the page just selected; the page after it is added so there is always
                    // a page to swipe to. For example, selecting page 1 adds page 2, after clear()
                    // first drops the null entries that destroyItem left behind.
                    int page = ((Integer) msg.obj) + 1;
                    // Clear previous List
                    if (page == 2) {
                        mPagerAdapter.clear();
                    }
                    mPagerAdapter.addFragment(page, CallFragment.newInstance(page));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Counts startMatch calls; firebaseTrace logs on some of them.
     */
    private int MATCH_COUNT = 0;
    /**
     * Drives the flow from page changes: leaving the preview starts or swaps a match, and
     * returning to it stops audio.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            CustomLog.d(TAG + CallPagerFragment.this.hashCode(), TAG_ARPAGER + "onPageSelected : " + position);
            // Any call page: lock swiping, hide the tabs, pause the preview camera, and cancel a
            // pending automatic rematch.
            if (position != 0) {
                setSwipeable(false);
                MainActivity.getThis().setTabVisibility(false);
                ((FragmentLifeCycle)mPagerAdapter.getItem(0)).onMessage(FragmentMessage.PAUSE_PREVIEW, null);
                mHandler.removeMessages(REMATCH);
                // The first move off the preview starts a new match. A swipe while already
                // matching marks isSwipe and disconnects, so disconnectInternal restarts matching
                // on the new page.
                if (!isStartMatching) {
                    synchronized (startMatchKey) {
                        CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync previewPage -> callPage s");
                        startMatch(false);
                        CustomLog.v(TAG + CallPagerFragment.this.hashCode(), "sync previewPage -> callPage e");
                    }
                } else {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "swiped");
                    isSwipe = true;
                    prepareDisconnect();
                    if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                        ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onPrepareMatching(false);
                    }
                }

                // In both branches a page is queued after the one just selected.
                Message msg = new Message();
                msg.what = CREATE_NEXT_PAGE;
                msg.obj = position;
                mHandler.sendMessage(msg);
            } else {
                // Back on the preview: allow swiping and show tabs again, and stop the audio
                // manager. Setting it to null lets the next onConnectedToRoom create a new one.
                setSwipeable(true);
                if (MainActivity.getThis() != null) {
                    MainActivity.getThis().setTabVisibility(true);
                }
                if (audioManager != null) {
                    try {
                        audioManager.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioManager = null;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public long getCallStartedTimeMs() {
        return callStartedTimeMs;
    }

    /**
     * Getters and setters for the bounds used by the host screenshot cycle; this fragment reads
     * only the cycle bounds, in resetHostScreenShot.
     */
    public int getCheckCycleLow() {
        return checkCycleLow;
    }

    public int getCheckCycleHigh() {
        return checkCycleHigh;
    }

    public int getCheckTimeLow() {
        return checkTimeLow;
    }

    public int getCheckTimeHigh() {
        return checkTimeHigh;
    }

    public void setCheckCycleLow(int checkCycleLow) {
        this.checkCycleLow = checkCycleLow;
    }

    public void setCheckCycleHigh(int checkCycleHigh) {
        this.checkCycleHigh = checkCycleHigh;
    }

    public void setCheckTimeLow(int checkTimeLow) {
        this.checkTimeLow = checkTimeLow;
    }

    public void setCheckTimeHigh(int checkTimeHigh) {
        this.checkTimeHigh = checkTimeHigh;
    }

    /**
     * mView is kept across view re-creation, so the pager, adapter and detector are built only the
     * first time; later calls reuse the same view and only recheck the warning.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CustomLog.e(TAG + hashCode(), "CALLPAGER onCreateView");
        if (mView == null) {
            CustomLog.e(TAG + hashCode(), "CALLPAGER mView is Null");
            mView = inflater.inflate(R.layout.fragment_call_pager, container, false);
            initComponent();
            // create ObjectDetector - only for Non-Host
            createObjectDetector();
        }
        // check if warning is in progress, show warning
        String warningTimeString = Utils.getSharedPrefString(KEY_WARNING_TIME);
        // A stored end time means a warning is running. For example, an end time 90,500 ms after
        // now gives 90 seconds; a time already past gives zero or less, which is passed on
        // unchanged.
        if (warningTimeString != null) {
            try {
                long warningTime = Long.parseLong(warningTimeString);
                long currentTimeMillis = System.currentTimeMillis();
                // `remainingTime`(in sec.) to play warning video
                int remainingTime = (int)((warningTime - currentTimeMillis)/1000);
                showWarningDialog(remainingTime, false);
            } catch (NumberFormatException e) {
                // A value that does not parse is cleared, so the dialog is not retried on every
                // view creation.
                Utils.putSharedPrefString(KEY_WARNING_TIME, null);
            }
        }
        return mView;
    }

    public void onCreate(Bundle savedInstanceState) {
        CustomLog.e(TAG + hashCode(), "CALLPAGER onCreate : MainActivity=" + MainActivity.getThis());
        super.onCreate(savedInstanceState);
        // Kept for makePeerConnectionParams, which reads the audio bitrate resource through it.
        mContext = getContext();
    }

    /**
     * Builds the pager with the preview at index 0 and the first call page at 1, unlocks swiping,
     * and prepares the peer connection parameters that every later call reuses.
     */
    private void initComponent() {
        // Set Default Rematch Reason
        rematchReason = REMATCH_REASON_NORMAL;
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setProgressVisibility(true);

        mPagerAdapter = new CallPagerAdapter(getChildFragmentManager());
        mViewPager = mView.findViewById(R.id.call_view_pager);
        // Keeps one page on each side alive, so the next call page already exists when the user
        // swipes.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // Returning false leaves every touch to the pager itself.
        mViewPager.setOnTouchListener((v, event) -> false);


        mPagerAdapter.addFragment(0, new PreviewFragment());
        mPagerAdapter.addFragment(1, CallFragment.newInstance(1));

        // Before start, check the region expire time.
        if (MainActivity.getThis() != null) {
            MainActivity.getThis().checkRegionExpireTime();
        }
        setSwipeable(true);

        peerConnectionParameters = makePeerConnectionParams();
    }

    protected void setSwipeable(boolean bSwipe) {
        CustomLog.i(TAG + hashCode(), "setSwipeable : " + bSwipe);
        // Team call numbers can never swipe, whatever the caller asks.
        if (ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER)) {
            bSwipe = false;
        }
        // Only right swipes are allowed, which moves forward to the next call page.
        if (bSwipe) {
            mViewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.right);
        } else {
            mViewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.none);
        }
    }

    private void createObjectDetector() {
        // ONLY CREATE NON-HOST
        if (ArgoConstants.amIHost()) {
            // Hosts get no detector, so detector stays null for them; an IOException while loading
            // the model also leaves it null.
            return;
        }
        try {
            // set ObjectDetector for host filtering
            detector = ObjectDetection.create(
                    getActivity().getAssets(),
                    ArgoConstants.TF_API_MODEL_FILE,
                    ArgoConstants.TF_API_LABELS_FILE,
                    false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a peer is connected: swiping is locked, the peer number is recorded in both
     * fields, user info lookup is queued, and swiping is unlocked again one second later through
     * CHANGE_SWIPEABLE.
     */
    public void setConnected(String currentCallNumber) {
        CustomLog.e(TAG + hashCode(), "setConnected");
        setSwipeable(false);
        mViewPager.setConnected();
        this.currentCallNumber = currentCallNumber;
        lastMatchedCallNumber = currentCallNumber;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "setConnected currentCallNumber : " + this.currentCallNumber);

        Message msg = new Message();
        msg.obj = currentCallNumber;
        msg.what = START_LOOKUP_USER;
        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessageDelayed(CHANGE_SWIPEABLE, 1000);
    }

    //<editor-fold desc=" AR Match Criteria">
    public void resetHostScreenShot() {
        // Draws a new target between the cycle bounds and restarts the count.
        hostScreenShotIndex = Utils.getRandomNumber(getCheckCycleLow(), getCheckCycleHigh());
        matchedCount = 0;
    }

    public boolean checkUploadWithHostScreenShot() {
        // Returns true on the match that reaches the target and draws a new one. For example, with
        // index 3, calls one and two return false, the third returns true and resets.
        matchedCount++;
        if (matchedCount >= hostScreenShotIndex) {
            // Reset value when match
            resetHostScreenShot();
            return true;
        }
        return false;
    }
    //</editor-fold>

    public void onResume() {
        // A null adapter means the view was never built, so there is nothing to resume; otherwise
        // the resume is passed to the current page.
        super.onResume();
        CustomLog.e(TAG + hashCode(), "onResume");
        if (mPagerAdapter == null) {
            return;
        }
        isPaused = false;
        FragmentLifeCycle fragment = (FragmentLifeCycle)mPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onResumeFragment();
        }
    }

    public void onPause() {
        super.onPause();
        CustomLog.e(TAG + hashCode(), "onPause");
        // Pending REMATCH and START_CALL messages are dropped even when the pause comes from the
        // purchase dialog, so no new match starts in the background.
        isPaused = true;
        mHandler.removeMessages(REMATCH);
        mHandler.removeMessages(START_CALL);

        // Purchase Dialog에 의해서 Pause된 경우는 Call이 끊겨서는 안된다.
        if (!bPauseWithPurchaseDialog) {
            if (mPagerAdapter == null) {
                return;
            }
            FragmentLifeCycle fragment = (FragmentLifeCycle)mPagerAdapter.getItem(mViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onPauseFragment();
            }

            if (peerConnectionClient != null) {
                peerConnectionClient.stopVideoSource();
            }
            // Clearing the flags first lets prepareDisconnect pass its guard, and with isSwipe
            // false disconnectInternal returns to the preview instead of restarting a match.
            isSwipe = false;
            isRematching = false;
            isDisconnecting = false;
            CustomLog.v(TAG, "prepareDisconnect exception5");
            prepareDisconnect();
        }
    }

    public void onDestroy() {

        CustomLog.d(TAG, "ARLAUNCH CallPagerFragment onDestroy ======================================");
        super.onDestroy();
        // Close unused class references
        mHandler.removeCallbacksAndMessages(null);

        // The EGL base is a static shared by call pages; it is released only when it has a surface
        // and is set to null in either case.
        if (CallFragment.rootEglBase != null) {
            if (CallFragment.rootEglBase.hasSurface()) {
                CallFragment.rootEglBase.release();
            }
            CallFragment.rootEglBase = null;
        }
    }

    /**
     * Routes a command to the preview or the current page. Some commands also end the current
     * call, and nothing happens once the fragment is detached.
     */
    public void onMessage(FragmentMessage cmd, HashMap<String, Object> arguments) {
        CustomLog.e(TAG + hashCode(), "cmd : " + cmd + " , " + this.isAdded());

        if (!this.isAdded()) {
            return;
        }
        switch (cmd) {
            // These go to whichever page is showing; if that is a call page, the call is also
            // ended.
            case TELEPHONY_CALL:
            case CHANGE_CALL:
            case CHANGE_MY_PROFILE:
            case PAUSE_PREVIEW:
            case RESUME_PREVIEW:
            case PROFILE_CLOSED:
                messageToCurrent(cmd, arguments, true);
                break;
            // Only stored here; the filters take effect at the next startMatch and initWebRTC.
            case SET_FILTER:
                mFilterGender = (String)arguments.get("filterGender");
                mFilterRegion = (String)arguments.get("filterRegion");
                mFilterAge = (String)arguments.get("filterAge");
                CustomLog.e(TAG + hashCode(), "filter : " + mFilterRegion + " , " + mFilterGender + " , " + mFilterAge);
                break;
            // Jumps back to the preview and resets the call page without going through
            // prepareDisconnect.
            case DIRECTCALL_DISCONNECT:
                mViewPager.setCurrentItem(0, true);
                setSwipeable(true);
                currentCallPage = 0;
                break;
            // Preview-only updates that leave any running call alone; REPORT_MSG below also ends
            // the call.
            case UPDATE_RECOMMEND_VIDEO_MENU:
            case PREVIEW_UPDATE_TOKEN:
            case PREVIEW_UPDATE_REGION:
                messageToPreview(cmd, arguments, false);
                break;
            case REPORT_MSG:
                messageToPreview(cmd, arguments, true);
                break;
            default:
                messageToCurrent(cmd, arguments, false);
                break;
        }
    }

    /**
     * The preview always gets the message; a disconnect is asked for only when the flag is set and
     * a call page is showing.
     */
    private void messageToPreview(FragmentMessage cmd, HashMap<String, Object> arguments, boolean disconnect) {
        ((FragmentLifeCycle)mPagerAdapter.getItem(0)).onMessage(cmd, arguments);
        if (disconnect && mViewPager.getCurrentItem() > 0) {
            prepareDisconnect();
        }
    }

    /**
     * Same as messageToPreview, but delivered to the page currently showing, which may be the
     * preview.
     */
    private void messageToCurrent(FragmentMessage cmd, HashMap<String, Object> arguments, boolean disconnect) {
        ((FragmentLifeCycle)mPagerAdapter.getItem(mViewPager.getCurrentItem())).onMessage(cmd, arguments);
        if (disconnect && mViewPager.getCurrentItem() > 0) {
            prepareDisconnect();
        }
    }

    // Check tokens first; start matching only when no purchase is needed
    private void startMatch(boolean bRematch) {

        // On a shortfall, both alert buttons return to the preview and only the first one opens
        // the purchase screen. Otherwise the match flags are set, swiping is locked, the page
        // prepares, and the permission and delay step follows.
        CustomLog.d(TAG, TAG_ARMATCH + "startMatch : isRematch=" + bRematch + " ==============================");
        // Firebase Analytics
        firebaseTrace();
        // A new match clears isSwipe, so a later disconnect takes the preview path unless the user
        // swipes again.
        isSwipe = false;

        if (isNeedPurchase(makeWhereUseCodeList())) {
            CustomLog.d(TAG, TAG_ARMATCH + "startMatch : Need Purchase");
            Utils.createPurchaseAlert(getContext(),
                    (dialog, which) -> {
                        mViewPager.setCurrentItem(0, true);
                        currentCallPage = 0;
                        GotoPurchaseActivity();
                    },
                    (dialog, which) -> {
                        mViewPager.setCurrentItem(0, true);
                        currentCallPage = 0;
                    });
        } else {
            // isDisconnecting is cleared here so the next prepareDisconnect or prepareRematch can
            // pass its guard.
            isStartMatching = true;
            isDisconnecting = false;
            setSwipeable(false);

            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onPrepareMatching(false);
            }
            waitingNatDelayAndStartCall(bRematch);
        }
    }

    /**
     * Logs an analytics event on the 1st, 11th, 21st and later calls of every ten, since
     * MATCH_COUNT % 10 == 1 holds only then.
     */
    private void firebaseTrace() {
        MATCH_COUNT++;
        if (MATCH_COUNT % 10 == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("screen", CallFragment.class.getSimpleName());
            bundle.putInt("match_count", MATCH_COUNT);
            if (ArgoConstants.mFirebaseAnalytics != null)
                ArgoConstants.mFirebaseAnalytics.logEvent("TRACE", bundle);
            CustomLog.d(TAG, TAG_ARPAGER + "logEvent : " + "MATCH_COUNT=" + MATCH_COUNT);
        }
    }

    /**
     * Subtracts the cost of each code, one after another, from the stored balance and stops once
     * it drops below zero. For example, a balance of 5 with costs 3 and 4 goes 2, then -2, so a
     * purchase is needed; an empty list always gives false.
     */
    private boolean isNeedPurchase(ArrayList<String> whereUseCodeList) {
        boolean bNeedPurchase = false;
        HashMap<String, Integer> tokenCostMap
                = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);

        int currentToken = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
        for (int i = 0; i < whereUseCodeList.size(); i++) {
            // Each code must be present in the cached cost map, since its Integer value is unboxed
            // here.
            int cost = tokenCostMap.get(whereUseCodeList.get(i));
            currentToken -= cost;
            if (currentToken < 0) {
                bNeedPurchase = true;
                break;
            }
        }
        return bNeedPurchase;
    }

    public boolean isMatching() {
        return isStartMatching;
    }

    /**
     * A gender filter other than "A" adds "P001" and an age filter other than "00" adds "P002";
     * null filters add nothing, so no filters means an empty list and a free match.
     */
    private ArrayList<String> makeWhereUseCodeList() {
        ArrayList<String> whereUseCodeList = new ArrayList<>();
        if (mFilterGender != null && !mFilterGender.equals("A")) {
            whereUseCodeList.add("P001");
        }
        if (mFilterAge != null && !mFilterAge.equals("00")) {
            whereUseCodeList.add("P002");
        }

        return whereUseCodeList;
    }

    private PeerConnectionClient.PeerConnectionParameters makePeerConnectionParams() {

        // Boolean.valueOf gives true only for the text "true", ignoring case; any other resource
        // text turns the option off.
        boolean videoCallEnabled = Boolean.valueOf(getString(R.string.pref_videocall_default));
        boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Boolean.valueOf(getString(R.string.pref_camera2_default));
        boolean loopback = false;
        boolean tracing = Boolean.valueOf(getString(R.string.pref_tracing_default));
        String videoCodec = getString(R.string.pref_videocodec_default);
        String audioCodec = getString(R.string.pref_audiocodec_default);
        boolean hwCodec = Boolean.valueOf(getString(R.string.pref_codec_hw_acceleration_default));
        boolean captureToTexture = Boolean.valueOf(getString(R.string.pref_capturetotexture_default));
        boolean noAudioProcessing = Boolean.valueOf(getString(R.string.pref_noaudioprocessing_default));
        boolean aecDump = Boolean.valueOf(getString(R.string.pref_aecdump_default));
        boolean saveInputAudioToFile = false;

        boolean useOpenSLES = Boolean.valueOf(getString(R.string.pref_opensles_default));

        boolean disableBuiltInAEC = Boolean.valueOf(getString(R.string.pref_disable_built_in_aec_default));
        boolean disableBuiltInAGC = Boolean.valueOf(getString(R.string.pref_disable_built_in_agc_default));
        boolean disableBuiltInNS = Boolean.valueOf(getString(R.string.pref_disable_built_in_ns_default));

        boolean enableLevelControl =
                Boolean.valueOf(getString(R.string.pref_enable_level_control_default));

        int videoWidth = 0;
        int videoHeight = 0;
        String resolution = getActivity().getResources().getString(R.string.pref_resolution_default);
        // Splits on runs of spaces and 'x'. For example, "1280 x 720" gives 1280 and 720, while
        // any text that does not split into exactly two parts leaves both at 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                CustomLog.e(TAG + hashCode(), "Wrong video resolution setting: " + resolution);
            }
        }

        // Check capture fps.
        String fpsValue = getString(R.string.pref_fps_default);
        int cameraFps = 0;
        // The same split applied to the fps text: "30 fps" gives ["30", "fps"], so the camera fps
        // becomes 30; one part or three parts leave it at 0.
        String[] fpsValues = fpsValue.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                CustomLog.e(TAG + hashCode(), "Wrong camera fps setting: " + fpsValue);
            }
        }
        // Check capture quality slider flag.
        boolean captureQualitySlider =
                Boolean.valueOf(getString(R.string.pref_capturequalityslider_default));

        int videoStartBitrate = Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default));

        int audioStartBitrate = Integer.parseInt(mContext.getResources().getString(R.string.pref_startaudiobitratevalue_default));

        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        // The data channel is on unless the preference is stored as false, since the default is
        // true; when it is off the parameters are null.
        if (Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, 25);
        }
        return new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, loopback,
                tracing, videoWidth, videoHeight, cameraFps, videoStartBitrate, videoCodec, hwCodec,
                captureToTexture, audioStartBitrate, audioCodec, noAudioProcessing, aecDump,
                saveInputAudioToFile, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC,
                disableBuiltInNS, false, false, dataChannelParameters);
    }

    public void showReportDialog(String callNumber, Bitmap captureBitmap){

        // A null or empty number returns at once without showing a dialog.
        if (StringUtils.isNullOrEmpty(callNumber)) {
            return;
        }
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Converted once when the dialog is built; every submit from this dialog sends
                    // these same bytes.
                    byte[] captureData = Utils.bitmapToByteArray(captureBitmap);
                    mReportDialog = new ReportDialog(getActivity(), callNumber, ReportDialog.ReportType.matching,
                            (reportedCallNumber, reason) -> {
                                Utils.showSimpleToast(getActivity(),R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);
                                // Removing any queued report before queuing this one means that,
                                // within the one-second delay, only the latest submit reaches
                                // reportUser.
                                mHandler.removeMessages(USER_REPORT_VIDEO);
                                Map<String, Object> reportData = new HashMap<>();
                                reportData.put(KEY_USER_CALL_NUMBER, reportedCallNumber);
                                reportData.put(KEY_REASON, reason);
                                reportData.put(KEY_CAPTURE_DATA, captureData);
                                mHandler.sendMessageDelayed(mHandler.obtainMessage(USER_REPORT_VIDEO,
                                        reportData), DELAY_USER_REPORT_VIDEO);
                                mReportDialog.dismiss();
                            }
                    );
                    // on cancel, rematch if the peer left during the report, otherwise finish the report
                    mReportDialog.setOnCancelListener(dialog -> {
                        CustomLog.v(TAG, "showReportDialog, dismiss");
                        if (bUserExitsDuringReport) {
                            prepareRematch(false);
                        } else {
                            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onReportDone();
                            }
                        }
                    });
                    // Cleared before showing, so only a channel close during this dialog turns its
                    // cancel into a rematch.
                    bUserExitsDuringReport = false;
                    mReportDialog.show();
                    // The bitmap is set and the dialog readied after show().
                    if (mReportDialog != null) {
                        mReportDialog.setReportBitmap(captureBitmap);
                        mReportDialog.ready();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses one warning dialog, restarting it if it is already up, and closes the report dialog
     * so the warning is shown alone.
     */
    public void showWarningDialog(int warningLeftTime, boolean isAgree) {
        if (mWarningDialog == null) {
            mWarningDialog = new WarningDialog(getActivity());
        } else if (mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
        }
        if (mReportDialog != null && mReportDialog.isShowing()) {
            mReportDialog.dismiss();
        }
        mWarningDialog.setWarningTime(warningLeftTime, isAgree);
        mWarningDialog.show();
    }

    public void uploadHostScreenShot(byte[] bytes) {

        // Shrinks the frame to 144 by 96 before upload; if the resize fails, nothing is uploaded
        // and the failure is only logged.
        Utils.resizeImageWithSize(bytes, 144, 96, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream inputStream) {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "create host screen shot");
                RequestParams params = new RequestParams();
                ApiHelper.getInstance().uploadHostScreenShot(ArgoConstants.MY_CALL_NUMBER, params,
                        new CallbackHandler(CallPagerFragment.this.getContext()) {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                CustomLog.e("Loopj", "onSuccess");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                                  Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                            }
                        },
                        inputStream
                );
            }

            @Override
            public void onFail() {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Failed creating host screen shot");
            }
        });
    }

    /**
     * Always cancels a pending automatic rematch; the loading dialog and disconnect happen only
     * from a call page, and the loading dialog is dismissed in disconnectInternal.
     */
    public void disconnectBtnPressed() {
        mHandler.removeMessages(REMATCH);
        if (mViewPager.getCurrentItem() > 0) {
            mLoadingDialog.show();
            prepareDisconnect();
        }
    }

    /**
     * Passing is a rematch, not a disconnect, so matching continues on the same page.
     */
    public void passBtnPressed() {
        if (mViewPager.getCurrentItem() > 0) {
            prepareRematch(false);
        }
    }

    /**
     * Called once frames arrive: stops the signaling waiting timer, spends filter tokens once per
     * call, and reapplies the stored mute state to the new peer connection.
     */
    public void startRecvFrame() {
        if (appRtcClient != null) {
            appRtcClient.stopWaitingTimer();
        }
        ArrayList<String> whereUseCodeList = makeWhereUseCodeList();
        if (!whereUseCodeList.isEmpty() && !isAlreadyPurchased) {
            CustomLog.i(TAG + hashCode(), "START_PURCHASE");
            isAlreadyPurchased = true;
            useToken(whereUseCodeList);
        }
        setSpeakerMute(isMute);
    }

    private void useToken(ArrayList<String> whereUseCodeList) {

        RequestParams params = new RequestParams();
        // One whereUseCode entry is added per code, so both filters send two values under the same
        // name.
        if (whereUseCodeList != null) {
            for (String key : whereUseCodeList) {
                CustomLog.i(TAG + hashCode(), "use Token : whereUseCode : " + key);
                // value type is a string
                params.add("whereUseCode", key);
            }
        }

        ApiHelper.getInstance().useToken(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG + CallPagerFragment.this.hashCode(), "use Token SUCCESS : statusCode : " + statusCode);
                // A 402 status ends the call from either callback. Otherwise the last element of
                // the returned array decides: for example,
                // [{"result":"SUCCESS","tokenBalances":7}] stores 7 as the balance and tells the
                // preview to refresh it.
                if (statusCode == 402) {
                    disconnectBtnPressed();
                } else {
                    String response = new String(responseBody);
                    try {
                        JSONArray jsonArr = new JSONArray(response);
                        int len = jsonArr.length();

                        if (len > 0) {
                            --len;
                            if (jsonArr.getJSONObject(len).getString("result").equals("SUCCESS")) {
                                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "UseToken SUCCESS, " + response);
                                int tokenBalances= jsonArr.getJSONObject(len).getInt("tokenBalances");
                                Utils.putSharedPrefInt(CallPagerFragment.this.getString(R.string.pref_remain_token), tokenBalances);
                                // 이때 Token 변경을 해야 한다. 미리보기 화면 토큰값 변경.
                                ((FragmentLifeCycle)mPagerAdapter.getItem(0)).onMessage(FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                            }
                        }
                    } catch (Exception e) {
                        CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Exception : " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG + CallPagerFragment.this.hashCode(), "use Token FAIL : statusCode : " + statusCode);
                if (statusCode == 402) {
                    disconnectBtnPressed();
                }
            }
        });
    }

    private void reportUser(String reportedCallNumber, String reason, byte[] captureData){

        CustomLog.d(TAG + hashCode(), "reportUser currentCallNumber:" + reportedCallNumber
                + " , reason: " + reason + " , capture: " + (captureData != null));
        // IMPROPER_VIDEO uploads the call capture when there is one, and IMPROPER_PHOTO uploads
        // the profile image stored for that user. Both go through resizeReportImage and then
        // uploadReportPicture.
        switch (reason) {
            case "IMPROPER_VIDEO": {
                if (captureData != null) {
                    try {
                        CustomLog.d("REPORT_TEST", "reportCaptureData is not null");
                        resizeReportImage(reportedCallNumber, reason, captureData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "IMPROPER_PHOTO": {
                try {
                    resizeReportImage(reportedCallNumber, reason,
                            DBHelper.getInstance().getUserProfileImg(reportedCallNumber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Abuse reports send nothing to the server here: the call is left if the reported user
            // is still connected, and the report time is recorded in the cached report list.
            case "VERBAL_ABUSE": {
                if (this.currentCallNumber != null && this.currentCallNumber.equals(reportedCallNumber)
                        && mViewPager.isConnected()) {
                    prepareRematch(false);
                }
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strNowDate = simpleDateFormat.format(date);
                HashMap<String, String> map = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                map.put(reportedCallNumber, strNowDate);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, map);
                break;
            }
            default:
                break;
        }
    }

    private void resizeReportImage(String userCallNumber, String reason, byte[] reportCaptureData) {
        // Shrinks the image to 720 by 480; if that fails, the report is still uploaded with a null
        // stream.
        Utils.resizeImageWithSize(reportCaptureData, 720, 480, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream inputStream) {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "create report image");
                uploadReportPicture(userCallNumber, reason, inputStream);
            }

            @Override
            public void onFail() {
                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "Failed creating report image");
                uploadReportPicture(userCallNumber, reason, null);
            }
        });
    }

    private void uploadReportPicture(String reportedCallNumber, String reason, InputStream inputStream) {
        // If the reported user is still the connected peer, a rematch starts before the upload.
        if (this.currentCallNumber != null && this.currentCallNumber.equals(reportedCallNumber)
                && mViewPager.isConnected()) {
            prepareRematch(false);
        }

        // The reason goes as reportCode. On success the report time is stored in the cached list
        // under the reported number; on failure only a retry toast is shown.
        RequestParams params = new RequestParams();
        params.add("reportCode", reason);
        ApiHelper.getInstance().reportUser(reportedCallNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "reportUser success");
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strNowDate = simpleDateFormat.format(date);
                HashMap<String, String> map = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                map.put(reportedCallNumber, strNowDate);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, map);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
            }
        }, inputStream);
    }

    /*
       Create new WebSocketRTCClient instance
     */
    private void initWebRTC() {

        // check if RTCClient is reusable
        CustomLog.v(TAG + hashCode(), "initWebRTC");
        // The existing client is reused unless it is null or its socket is marked closed;
        // onPeerConnectionError sets that mark to force a new one. Filters are applied on every
        // call.
        if (appRtcClient == null || appRtcClient.wsClient.isSocketClosed) {
            appRtcClient = new WebSocketRTCClient(this);
        }
        appRtcClient.setFilter(mFilterAge, mFilterGender, mFilterRegion);
    }

    private void startCall() {

        CustomLog.v(TAG, TAG_ARMATCHDETAIL + "startCall");
        // Recorded before connecting, so disconnectInternal notifies the page that started this
        // call.
        currentCallPage = mViewPager.getCurrentItem();
        isAlreadyPurchased = false;
        initWebRTC();

        if (mViewPager.getCurrentItem() > 0) {
            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onStartCall();
            }
        }
        // Timestamp used by the delay logs in onLocalDescription and onIceConnected.
        callStartedTimeMs = System.currentTimeMillis();
        appRtcClient.connectToRoom();
    }

    /*
        Called once the signaling room is joined:
        starts the audio manager and creates the peer connection factory
     */
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {

        // Called once the signaling room is joined. It does nothing while the preview is showing,
        // or when the current page is not a call page.
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoom : mViewPager="+ mViewPager.getCurrentItem());
        if (mViewPager.getCurrentItem() > 0) {

            signalingParameters = params;
            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                CallFragmentListener l = (CallFragmentListener)mPagerAdapter.getItem(mViewPager.getCurrentItem());

                // The audio manager is created on the main looper, and only while none exists;
                // returning to the preview stops it and sets it back to null.
                mHandler.post(()-> {
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoom : AppRTCAudioManager.create : "
                            + getActivity() + " , " + isAdded());

                    if (getActivity() != null && isAdded() && audioManager == null) {
                        audioManager = AppRTCAudioManager.create(getActivity());

                        // Start managing the audio.
                        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                            @Override
                            public void onAudioDeviceChanged(
                                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {

                                CustomLog.d(TAG, "onAudioManagerDevicesChanged: " +
                                        availableAudioDevices + ", "
                                        + "selected: " + audioDevice);

                            }
                        });
                    }
                });

                // Set before the factory is built, so a disconnect that runs from here on leaves
                // disconnectInternal to onPeerConnectionClosed.
                isPeerConnectionCreated = true;
                try {
                    peerConnectionClient = PeerConnectionClient.getInstance();
                    // Factory options are chosen by network: a mask of 4 on Wi-Fi and 0 otherwise.
                    if (Utils.isWifiConnected(getContext())) {
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        options.networkIgnoreMask = 4;
                        peerConnectionClient.setPeerConnectionFactoryOptions(options);
                    } else {
                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        options.networkIgnoreMask = 0;
                        peerConnectionClient.setPeerConnectionFactoryOptions(options);
                    }
                    // Held under peerSyncKey so factory creation and disconnect's close of the
                    // same client cannot interleave; a failure ends the call through
                    // prepareDisconnect.
                    synchronized (peerSyncKey) {
                        try {
                            CustomLog.v(TAG + hashCode(), "peerConnectionClient is " +
                                    (peerConnectionClient == null ? "null" : "not null"));
                            if (isAdded() && getContext() != null) {
                                peerConnectionClient.createPeerConnectionFactory(
                                        getContext(), null,
                                        peerConnectionParameters, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomLog.v(TAG, "prepareDisconnect exception10");
                            prepareDisconnect();
                        }
                    }
                    // The call page gets the signaling parameters and the client after the factory
                    // step, even if that step was skipped because the fragment was detached.
                    l.onConnectedToRoom(params, peerConnectionClient);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    CustomLog.d(TAG, "prepareDisconnect peerConnectionClient is null");
                    prepareDisconnect();
                }
            }
        }
    }

    /**
     * Remote SDP and ICE calls are applied on the UI thread and ignored once disconnect has set
     * the client to null.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                // The side that did not start the room answers after applying the remote offer;
                // the starting side only applies the answer.
                if (!signalingParameters.initiator) {
                    peerConnectionClient.createAnswer();
                }
            });
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            });
        }
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            });
        }
    }

    /**
     * Local ICE changes go out through the signaling client on the UI thread, and are dropped if
     * no client exists.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            });
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            });
        }
    }

    /*
        This is called from WebSocketRTCClient
     */
    @Override
    public void onChannelClose() {
        // If the report dialog is open, the rematch is left to the dialog's cancel listener;
        // otherwise it starts at once.
        CustomLog.v(TAG + hashCode(), "onChannelClose : " + mViewPager.isConnected());
        if (mReportDialog != null && mReportDialog.isShowing()) {
            bUserExitsDuringReport = true;
        } else {
            try {
                prepareRematch(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChannelError(String description) {
        reportError(description);
    }

    @Override
    public void onMatchingTimeout() {
        CustomLog.v(TAG + hashCode(), "onMatchingTimeout, isDisconnecting : " + isDisconnecting);
        try {
            // Ignored while a disconnect is running or the preview is showing; the TIMEOUT reason
            // makes disconnectInternal call onReMatch(true).
            if (isDisconnecting || mViewPager.getCurrentItem() == 0) {
                return;
            }
            rematchReason = REMATCH_REASON_TIMEOUT;
            if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onTimeout();
            }

            if (mViewPager.getCurrentItem() != 0) {
                prepareRematch(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An invalid room or a pass from the other side moves on to a new match the same way the pass
     * button does.
     */
    @Override
    public void invalideRoom() {
        CustomLog.v(TAG + hashCode(), "invalideRoom");
        try {
            prepareRematch(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPassUser() {
        CustomLog.v(TAG + hashCode(), "onPassUser");
        try {
            prepareRematch(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Send Local SDP (offer or answer, depending on role) to the
    // other participant.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The room starter sends its SDP as an offer, the other side as an answer; a maximum video
        // bitrate is applied only when the parameters give one above zero.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                if (appRtcClient != null) {
                    CustomLog.e(TAG + hashCode(), "Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    CustomLog.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    if (peerConnectionClient != null) {
                        peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                    }
                }
            });
        }
    }

    @Override
    public void onIceConnected() {
        CustomLog.v(TAG + hashCode(), "onIceConnected");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                CustomLog.e(TAG + hashCode(), "ICE connected, delay=" + delta + "ms");
            });
        }
    }

    @Override
    public void onIceDisconnected() {
        CustomLog.v(TAG + hashCode(), "onIceDisconnected");
    }

    /**
     * When a peer connection exists, this is the point where disconnectInternal runs, and the flag
     * is cleared for the next call.
     */
    @Override
    public void onPeerConnectionClosed() {

        CustomLog.d(TAG + hashCode(), "onPeerConnectionClosed disconnectInternal s");
        disconnectInternal();
        CustomLog.d(TAG + hashCode(), "onPeerConnectionClosed disconnectInternal e");
        isPeerConnectionCreated = false;


    }

    @Override
    public void onPeerConnectionError(String description, boolean bInvalidState) {
        if (bInvalidState) {
            // An invalid-state error marks the socket closed, so the next initWebRTC builds a new
            // signaling client before the rematch.
            appRtcClient.wsClient.isSocketClosed = true;
            prepareRematch(false);
        } else {
            reportError(description);
        }
    }

    /**
     * Chat, icon, private chat and gift events go to the current page; the cast fails on the
     * preview, and that exception is caught and printed.
     */
    @Override
    public void onShowChat(String name, String msg) {
        try {
            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onShowChat(name, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShowIcon(int isOffer, String name, String msg) {

        try {
            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onShowIcon(isOffer, name, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrivateChat(int privateChatCount, String name) {
        try {
            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onPrivateChat(privateChatCount, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecieveGift(String name, int count) {

        try {
            ((CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem())).onRecieveGift(name, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserFind(boolean bOffer, String userCallNumber, String roomName) {

        CustomLog.v(TAG + hashCode(), "onUserFind, " + bOffer + " , " + userCallNumber + " , " + roomName);

        // Stores the room and peer, then records the match with this device as the offer side when
        // bOffer is true and as the answer side otherwise.
        roomId = roomName;
        currentCallNumber = userCallNumber;
        lastMatchedCallNumber = currentCallNumber;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onUserFind currentCallNumber : " + currentCallNumber);
        if (bOffer) {
            updateMatchingResult(ArgoConstants.MY_CALL_NUMBER, currentCallNumber, mFilterAge, mFilterGender, mFilterRegion);
        } else {
            updateMatchingResult(currentCallNumber, ArgoConstants.MY_CALL_NUMBER, mFilterAge, mFilterGender, mFilterRegion);
        }

        // The call page first gets a UserInfo holding only the call number; full details follow
        // from lookupUserInfo after setConnected.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserCallNumber(userCallNumber);
        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
            ((CallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem())).setUserInfo(userInfo);
        }
        onProgressDone();
    }

    /**
     * Sends both numbers, the three filters and the app type; the response is not used.
     */
    private void updateMatchingResult(String offerUserCallNumber, String answerUserCallNumber, String ageFilter, String genderFilter, String countryFilter) {
        CustomLog.v(TAG + hashCode(), "updateMatchingResult");
        RequestParams params = new RequestParams();
        params.put("offerUserCallNumber", offerUserCallNumber);
        params.put("answerUserCallNumber", answerUserCallNumber);
        params.put("ageFilter", ageFilter);
        params.put("genderFilter", genderFilter);
        params.put("countryFilter", countryFilter);
        params.put("appType", ArgoConstants.APP_TYPE);

        ApiHelper.getInstance().updateMatchingResult(params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
        });
    }

    /**
     * On the UI thread, and unless isError is set, shows a retry toast and the loading dialog and
     * ends the call.
     */
    private void reportError(final String description) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                CustomLog.e(TAG + hashCode(), "reportError : " + description);
                if (!isError) {
                    try {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                        mLoadingDialog.show();
                        prepareDisconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void disconnect() {

        CustomLog.v(TAG + hashCode(), "disconnect");
        // Holding startMatchKey keeps a REMATCH or page change from starting a match halfway
        // through the teardown.
        synchronized (startMatchKey) {
            CustomLog.v(TAG + hashCode(), "sync DISCONNECT s");

            if (appRtcClient != null) {
                appRtcClient.disconnectFromRoom();
            }

            CustomLog.d(TAG + hashCode(), "isPeerConnectionCreated ? " + isPeerConnectionCreated);
            // With no peer connection there will be no onPeerConnectionClosed, so
            // disconnectInternal runs here.
            if (!isPeerConnectionCreated) {
                CustomLog.d(TAG + hashCode(), "disconnect disconnectInternal s");
                disconnectInternal();
                CustomLog.d(TAG + hashCode(), "disconnect disconnectInternal e");
            }

            // Closed under peerSyncKey and set to null, so later ICE, SDP and mute calls skip the
            // old client.
            if (peerConnectionClient != null) {
                CustomLog.e(TAG + hashCode(), "disconnection, try peerConnectionClient.close");
                synchronized (peerSyncKey) {
                    peerConnectionClient.close();
                    peerConnectionClient = null;
                }
            }
            CustomLog.v(TAG + hashCode(), "sync DISCONNECT e");
        }
    }

    /*
        Either returns to the preview page (or restarts matching after a swipe),
        or notifies the call page of a rematch and schedules REMATCH
     */
    private void disconnectInternal() {

        // Runs once the old call is torn down. Which branch it takes depends on whether
        // isDisconnecting or isRematching was set; when neither flag is set, it does nothing.
        try {
            CustomLog.v(TAG, TAG_ARMATCHDETAIL + "disconnectInternal : current=" + mViewPager.getCurrentItem()
                    + " , reason="+ rematchReason + " , isDisconnecting=" + isDisconnecting);

            if (isDisconnecting && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    CustomLog.e(TAG + hashCode(), "disconnectInternal(), isSwipe : "
                            + isSwipe + ", currentCallPage : " + currentCallPage);
                    // Not a swipe: resume the preview, move to it, unlock swiping, then tell the
                    // page that held the call.
                    if (!isSwipe) {
                        ((FragmentLifeCycle)mPagerAdapter.getItem(0)).onMessage(FragmentMessage.RESUME_PREVIEW, null);

                        // WARN: order!!!
                        mViewPager.setCurrentItem(0, true);
                        setSwipeable(true);
                        if (mPagerAdapter.getItem(currentCallPage) instanceof CallFragmentListener) {
                            ((CallFragmentListener)mPagerAdapter.getItem(currentCallPage)).onDisconnect();
                        }
                        currentCallPage = 0;
                    } else {
                        // A swipe: the old page is told and matching starts again on the page the
                        // user swiped to.
                        if (mPagerAdapter.getItem(currentCallPage) instanceof CallFragmentListener) {
                            ((CallFragmentListener)mPagerAdapter.getItem(currentCallPage)).onDisconnect();
                        }
                        startMatch(true);
                    }

                    // Both disconnect branches close the loading dialog and clear isRematching.
                    mLoadingDialog.dismiss();
                    isRematching = false;
                });
            } else if (isRematching) {
                // Rematch: the page is told whether the reason was other than NORMAL, and REMATCH
                // is queued one second later even when the page is not a call page.
                boolean bFragment = mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener;
                CustomLog.v(TAG + hashCode(), "is CallFragmentListener : " + bFragment);
                if (bFragment) {
                    CallFragmentListener l = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                    if (rematchReason != REMATCH_REASON_NORMAL) {
                        l.onReMatch(true);
                    } else {
                        l.onReMatch(false);
                    }
                    isRematching = false;
                }
                mHandler.sendEmptyMessageDelayed(REMATCH, 1000);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the room and current peer to the signaling client; onUserFind calls this after
     * recording them.
     */
    public void onProgressDone() {

        CustomLog.v(TAG + hashCode(), "onProgressDone, isConnected : " + mViewPager.isConnected());

        if (appRtcClient != null) {
            appRtcClient.onProgressDone(roomId, currentCallNumber);
        }
    }

    /**
     * The flag is stored even without a peer connection, so startRecvFrame can apply it to the
     * next call.
     */
    public void setSpeakerMute(boolean mute) {
        isMute = mute;
        if (peerConnectionClient != null) {
            peerConnectionClient.setRemoteAudioEnabled(!mute);
        }
    }

    public boolean isSpeakerMute() {
        return isMute;
    }

    public void prepareRematch(boolean bTimeout) {

        CustomLog.v(TAG, TAG_ARMATCHDETAIL + "prepareRematch, " + mViewPager.getCurrentItem() + " , " + isDisconnecting + " , " + isRematching);

        // Nothing to rematch from the preview. The guard also refuses while a disconnect is
        // running, so a rematch cannot override a return to the preview.
        if (mViewPager.getCurrentItem() == 0) {
            return;
        }

        if (!isRematching && !isDisconnecting) { // duplicate call prevention
            isRematching = true;
            currentCallNumber = null;
            CustomLog.d(TAG, TAG_ARMATCHDETAIL + "prepareRematch currentCallNumber : " + currentCallNumber);
            setSwipeable(false);
            if (peerConnectionClient != null) {
                // prevent surprise speak
                peerConnectionClient.setRemoteAudioEnabled(false);
            }
            // START_DISCONNECT is posted before the removals, which only target other codes, so it
            // still runs. isStartMatching stays true, so the queued REMATCH can restart matching.
            mHandler.sendEmptyMessage(START_DISCONNECT);
            mViewPager.setDisconnected();
            mHandler.removeMessages(START_CALL);
            mHandler.removeMessages(CHANGE_SWIPEABLE);
            mHandler.removeMessages(REMATCH);
        }
    }

    public void prepareDisconnect() {
        CustomLog.v(TAG + hashCode(), "prepareDisconnect, " + isRematching + " , " + isDisconnecting);

        if (mViewPager.getCurrentItem() == 0) {
            return;
        }

        // Guarded only by isDisconnecting, so it can override a rematch in progress; clearing
        // isStartMatching makes CHANGE_SWIPEABLE a no-op and makes the next swipe from the preview
        // start a new match.
        if (!isDisconnecting) {  // duplicate call prevention
            isDisconnecting = true;
            currentCallNumber = null;
            CustomLog.d(TAG, TAG_ARMATCHDETAIL + "prepareDisconnect currentCallNumber : " + currentCallNumber);
            mHandler.removeMessages(START_CALL);
            mHandler.removeMessages(CHANGE_SWIPEABLE);
            mHandler.removeMessages(REMATCH);
            // prevent surprise speak
            if (peerConnectionClient != null) {
                peerConnectionClient.setRemoteAudioEnabled(false);
            }
            mHandler.sendEmptyMessage(START_DISCONNECT);
            mViewPager.setDisconnected();
            isStartMatching = false;
        }
    }

    private void lookupUserInfo(String userCallNumber) {

        CustomLog.d(TAG, TAG_ARMATCH + "lookupUserInfo : " + userCallNumber + "\n=====");
        // Looks up the peer after setConnected. A null parse, an exception or a failed request
        // shows a toast and ends the call from a call page.
        ApiHelper.getInstance().lookupUserInfo(userCallNumber, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String response = new String(responseBody);
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL + "lookupUserInfo onSuccess : " + response);

                    UserInfo userInfo = Utils.parseJsonData(new JSONObject(response), UserInfo.class);

                    if (userInfo == null) {
                        Utils.showSimpleToast(CallPagerFragment.this.getContext(), CallPagerFragment.this.getString(R.string.LN_CALL_FIND));
                        if (mViewPager.getCurrentItem() > 0) {
                            mLoadingDialog.show();
                            prepareDisconnect();
                        }
                    } else {
                        // Results are applied only if the call has not changed since the request
                        // and the response is for the same number. The profile image is cleared
                        // before its download starts.
                        if (currentCallNumber != null && currentCallNumber.equals(userCallNumber)) {
                            if (currentCallNumber.equals(userInfo.getUserCallNumber())) {
                                if (mViewPager.getCurrentItem() > 0) {
                                    if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                        CallFragmentListener l = (CallFragmentListener) mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                        l.onShowUserInfo(userInfo);
                                        l.onUpdateUserProfile(null);
                                    }
                                    userProfileImgDownload(userCallNumber);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                    if (mViewPager.getCurrentItem() > 0) {
                        mLoadingDialog.show();
                        prepareDisconnect();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.w(TAG + CallPagerFragment.this.hashCode(), "lookupUserInfo onFailure");
                // A failure while the activity is finishing is ignored; a 404 adds a network toast
                // before the call is ended.
                if (CallPagerFragment.this.getActivity() != null && CallPagerFragment.this.getActivity().isFinishing()) {
                    return;
                }
                if (statusCode == 404) {
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), CallPagerFragment.this.getString(R.string.LN_LOGIN_NETWORK_BAD));
                }
                if (mViewPager.getCurrentItem() > 0) {
                    mLoadingDialog.show();
                    prepareDisconnect();
                }
            }
        });
    }

    /**
     * Fetches the peer's photo with the same stale-call check as lookupUserInfo. A null body does
     * nothing.
     */
    private void userProfileImgDownload(String userCallNumber){
        CustomLog.v(TAG + hashCode(), "userProfileImgDownload");
        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){

                if(responseBody != null){

                    try {
                        CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "userProfileImgDownload success");
                        if(currentCallNumber!=null){
                            if(currentCallNumber.equals(userCallNumber)){
                                if(mViewPager.getCurrentItem() > 0){
                                    if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                        CallFragmentListener l = (CallFragmentListener)mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                        l.onUpdateUserProfile(responseBody);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // If handing over the downloaded bytes throws, the page gets the photo
                        // stored in the database instead, or null when isInserted returns -25535.
                        if(currentCallNumber!=null){
                            if(currentCallNumber.equals(userCallNumber)){
                                if(mViewPager.isConnected()){
                                    if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                        CallFragmentListener l = (CallFragmentListener)mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                        if(DBHelper.getInstance().isInserted("UserImgTable", userCallNumber) != -25535){
                                            l.onUpdateUserProfile(DBHelper.getInstance().getUserProfileImg(userCallNumber));
                                        } else {
                                            l.onUpdateUserProfile(null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                // A failed download falls back to the stored photo the same way, and only an
                // exception during that fallback ends the call.
                super.onFailure(statusCode, headers, responseBody, error);
                try {
                    CustomLog.e(TAG + CallPagerFragment.this.hashCode(), "userProfileImgDownload fail");
                    if(currentCallNumber!=null){
                        if(currentCallNumber.equals(userCallNumber)){
                            if(mViewPager.getCurrentItem() > 0){
                                if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof CallFragmentListener) {
                                    CallFragmentListener l = (CallFragmentListener)mPagerAdapter.getItem(mViewPager.getCurrentItem());
                                    if(DBHelper.getInstance().isInserted("UserImgTable", userCallNumber) != -25535){
                                        l.onUpdateUserProfile(DBHelper.getInstance().getUserProfileImg(userCallNumber));
                                    } else {
                                        l.onUpdateUserProfile(null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSimpleToast(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                    if(mViewPager.getCurrentItem() > 0){
                        mLoadingDialog.show();
                        prepareDisconnect();
                    }
                }
            }
        });
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on
     * {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is
     * interrupted. In this case you will receive empty permissions and results arrays which should be
     * treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean bGranted = true;

        // Empty arrays mean the request was interrupted: a cancellation, so nothing starts.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            // Each denied permission gets its own toast, and any denial makes bGranted false.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_CAM);
                    }
                    else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_MIC);
                    }
                    bGranted = false;
                }
            }
            if (bGranted) {
                // success - start match
                int portSize = NatHelper.getInstance().getNatPortsSize();
                // Granted: START_CALL waits one second per NAT port plus 1.5 seconds, for example
                // 3500 ms with two ports. This path does not go through checkPromotionPopup.
                int delayTime = portSize*1000 + 1500;
                CustomLog.i(TAG + hashCode(), "delayTime : " + delayTime + " , portSize : " + portSize);
                mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
            } else {
                // failed - make it back to preview
                String[] permList =
                        {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // Denied: checkPermissionRationale decides whether to return to the preview.
                checkPermissionRationale(permList);
            }
        }
    }

    private void checkPermissionRationale(String[] permList) {
        for (String perm : permList) {
            // Checks camera first, then microphone; the first permission the platform reports no
            // rationale for gives its toast, moves back to the preview, resumes it and stops the
            // loop. If both have a rationale, the pager stays put.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), perm)) {
                if (perm.equals(Manifest.permission.CAMERA))
                    Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_CAM);
                else if (perm.equals(Manifest.permission.RECORD_AUDIO))
                    Utils.showSimpleToast(getContext(), R.string.LN_CALL_AUTH_MIC);
                mViewPager.setCurrentItem(0, true);
                ((FragmentLifeCycle)mPagerAdapter.getItem(mViewPager.getCurrentItem()))
                        .onMessage(FragmentMessage.RESUME_PREVIEW, null);
                currentCallPage = 0;
                break;
            }
        }
    }

    /**
     * Returns the camera and microphone permissions still denied, in that order; an empty array
     * means both are granted and the call may start.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private String[] checkPermission() {
        CustomLog.v(TAG + hashCode(), "checkPermission");
        int camPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int micPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);

        ArrayList<String> permList = new ArrayList<>();
        if (camPermission == PackageManager.PERMISSION_DENIED) {
            permList.add(Manifest.permission.CAMERA);
        }
        if (micPermission == PackageManager.PERMISSION_DENIED) {
            permList.add(Manifest.permission.RECORD_AUDIO);
        }
        String[] permissions = new String[permList.size()];
        permList.toArray(permissions);

        return permissions;
    }

    private void waitingNatDelayAndStartCall(boolean bRematch) {
        int portSize = NatHelper.getInstance().getNatPortsSize();
        // One second per NAT port; for example, three ports give 3000 ms before START_CALL.
        int delayTime = portSize*1000;
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "waitingNatDelayAndStartCall : isRematch="+ bRematch
                + " , delayTime=" + delayTime);
        CustomLog.i(TAG + hashCode(), "delayTime : " + delayTime + " , portSize : " + portSize);
        // From Android M, missing permissions are requested first, and START_CALL is then posted
        // from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String [] permList = checkPermission();

            if (permList.length != 0) {
                requestPermissions(permList, REQUEST_PERMISSION);
            } else {
                // Only rematches pass through checkPromotionPopup before the delayed START_CALL; a
                // first match posts it directly.
                if (bRematch) {
                    checkPromotionPopup(() -> mHandler.sendEmptyMessageDelayed(START_CALL, delayTime));
                } else {
                    mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
                }
            }
        } else {
            if (bRematch) {
                checkPromotionPopup(() -> mHandler.sendEmptyMessageDelayed(START_CALL, delayTime));
            } else {
                mHandler.sendEmptyMessageDelayed(START_CALL, delayTime);
            }
        }
    }

    /**
     * After rematch, shows the promotion dialog when the tokens don't cover the "P001" cost,
     * the gender filter is "A" and the last matched user is a host; otherwise continues.
     * @param doneListener
     */
    private void checkPromotionPopup(BaseActivity.DoneListener doneListener) {

        // The cost map must hold "P001", since its value is unboxed. The done listener goes to the
        // dialog, which calls it to go on with the call.
        HashMap<String, Integer> tokenCostMap
                = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
        int costTokenForVideoCall = tokenCostMap.get("P001");
        if (!Utils.checkToken(getContext(), costTokenForVideoCall)) {
            if ("A".equals(mFilterGender)) {
                if (ArgoConstants.isHost(lastMatchedCallNumber)) {
                    new PromotionDialog(getActivity(), doneListener).show();
                    // Cleared after showing, so the same matched host does not bring the dialog
                    // back on the next rematch.
                    lastMatchedCallNumber = null;
                    return;
                }
            }
        }
        doneListener.done();
    }

    /**
     * The callbacks below have empty bodies, so events arriving through them change nothing here.
     */
    @Override
    public void onRecommendVideoList(String jsonArray) {
    }

    @Override
    public void onDirectRoomCallback(String status, String message, String callUrl) {

    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPeerConnectionCreated() {

    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {

    }

    /**
     * Pager adapter backed by the outer mFragmentsList map instead of its own store; the page
     * count follows the map size.
     */
    public class CallPagerAdapter extends FragmentPagerAdapter {
        final FragmentManager mFm;

        CallPagerAdapter(FragmentManager fm) {
            super(fm);
            mFm = fm;
        }

        /**
         * A missing page is created as a CallFragment and registered through addFragment, which
         * also notifies the pager of the change.
         */
        @Override
        public Fragment getItem(int position) {
            if (mFragmentsList.get(position) != null) {
                return mFragmentsList.get(position);
            }
            CallFragment f = CallFragment.newInstance(position);
            addFragment(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return mFragmentsList.size();
        }

        /**
         * While the activity is alive and this fragment is added, the fragment the framework
         * attaches replaces the map entry for that position; either way the map's entry is
         * returned through getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (MainActivity.getThis() != null && !MainActivity.getThis().isFinishing() && isAdded()) {
                try {
                    Fragment fragment = (Fragment) super.instantiateItem(container, position);
                    mFragmentsList.put(position, fragment);
                }  catch (NullPointerException e) {
                    e.printStackTrace();
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return getItem(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            if (MainActivity.getThis() != null && !MainActivity.getThis().isFinishing() && isAdded()) {
                // The preview at 0 is never removed. Call pages are removed from the fragment
                // manager and their entry set to null, which keeps the page count until clear()
                // prunes it.
                if (position != 0) {
                    try {
                        CallFragment fragment = (CallFragment) mFragmentsList.get(position);
                        mFm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                        mFragmentsList.put(position, null);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Every add notifies the pager, so a new page can be swiped to at once.
         */
        void addFragment(int position, Fragment fragment) {
            mFragmentsList.put(position, fragment);
            notifyDataSetChanged();
        }

        /**
         * Removes only entries with null values, the ones destroyItem left; live pages keep their
         * indexes.
         */
        public void clear(){
            Iterator<Map.Entry<Integer, Fragment>> iterator = mFragmentsList.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<Integer, Fragment> entryMap = iterator.next();
                if( entryMap.getValue() == null) {
                    iterator.remove();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Implemented by call pages; this fragment calls these methods on the current page, or on the
     * page that started the call, as the call starts, connects, rematches, times out or ends, and
     * to deliver profile, chat and gift updates.
     */
    interface CallFragmentListener {
        void onStartCall();
        void onConnectedToRoom(AppRTCClient.SignalingParameters params,
                               PeerConnectionClient peerConnectionClient);
        void onDisconnect();
        void onReMatch(boolean isPassed);
        void onUpdateUserProfile(byte[] data);
        void onShowUserInfo(UserInfo userInfo);
        void onShowChat(String name, String msg);
        void onShowIcon(int Id, String name, String msg);
        void onPrivateChat(int privateChatCount, String name);
        void onRecieveGift(String giftName, int giftCount);

        void onTimeout();
        void onPrepareMatching(boolean forcePrepare);
        void onReportDone();
    }
}
