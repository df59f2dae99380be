/*
 * Shows one call page and reacts to callbacks from its parent CallPagerFragment, to which the
 * buttons' taps are also forwarded. Each callback hands its view work to ui(), which runs it on
 * the main thread and drops it when there is no view or the fragment is no longer added.
 * onConnectedToRoom makes the peer connection with a fresh sink; onShowUserInfo and
 * onUpdateUserProfile fill the partner panel. The first frame on the current sink shows the video
 * and reports the match connected to the pager. onDisconnect and onReMatch clear the partner and
 * reset the page.
 */
package com.zendaza.argo.Fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A call page (pages 1..n of CallPagerFragment): the matching status, the partner's video, name,
 * country and picture, and the pass, stop, report and mute buttons. The pager's callbacks may come
 * from other threads; what they show is done on the main thread.
 */
public class CallFragment extends BaseFragment implements CallPagerFragment.CallFragmentListener, FragmentLifeCycle {
    /**
     * Key under which newInstance stores the page number in the arguments.
     */
    private static final String ARG_PAGE = "page";
    /** The drawing context shared by the call pages; CallPagerFragment releases it. */
    public static EglBase rootEglBase;

    /**
     * Null until onCreateView; ui() checks it before running queued view work.
     */
    private View mView;
    /**
     * The current partner, null between matches; setUserInfo and onShowUserInfo set it, and
     * onDisconnect and onReMatch clear it.
     */
    private UserInfo mUserInfo;
    /** The sink of the current peer connection; frames of an earlier one are ignored. */
    private VideoSink mRemoteSink;

    /**
     * The page index travels in the arguments bundle, which the framework restores when it
     * re-creates the fragment.
     */
    public static CallFragment newInstance(int page) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    /** The partner of the match found (at first only the call number). */
    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_call, container, false);
        // The first page to build its view creates the shared EGL context and every later page
        // reuses it; the dummy pbuffer gives the context a surface without any window.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
            rootEglBase.createDummyPbufferSurface();
        }
        // The buttons forward to the parent; pager() casts getParentFragment(), so the fragment
        // must be hosted by a CallPagerFragment.
        mView.findViewById(R.id.call_pass_btn).setOnClickListener(v -> pager().passBtnPressed());
        mView.findViewById(R.id.call_disconnect_btn).setOnClickListener(v -> pager().disconnectBtnPressed());
        // The report carries the partner's call number (null with no partner) and a snapshot of
        // the whole page drawn at the moment of the tap.
        mView.findViewById(R.id.call_report_btn).setOnClickListener(v ->
                pager().showReportDialog(mUserInfo == null ? null : mUserInfo.getUserCallNumber(), capture(mView)));
        mView.findViewById(R.id.call_mute_btn).setOnClickListener(v -> {
            // The new state is the pager's current state inverted, not a local flag, so the label
            // always follows what the pager holds.
            boolean mute = !pager().isSpeakerMute();
            pager().setSpeakerMute(mute);
            ((Button) v).setText(mute ? R.string.LN_CALL_UNMUTE : R.string.LN_CALL_MUTE);
        });
        return mView;
    }

    private CallPagerFragment pager() {
        return (CallPagerFragment) getParentFragment();
    }

    private static Bitmap capture(View view) {
        // Width and height are clamped to at least 1 because createBitmap rejects zero: a view not
        // yet laid out (0x0) yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * With no activity the work is dropped at once; otherwise it is checked again on the main
     * thread, because a callback can arrive before the view exists or after the fragment was
     * removed.
     */
    private void ui(Runnable r) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (mView != null && isAdded()) r.run();
            });
        }
    }

    /**
     * Needs mView to be set; every caller reaches it through ui() or resetPage.
     */
    private void setText(int id, CharSequence text) {
        ((TextView) mView.findViewById(id)).setText(text);
    }

    /** Back to an empty page, with the status given. */
    private void resetPage(CharSequence status) {
        // Without the sink reference onFirstFrame ignores frames from the connection being left.
        mRemoteSink = null;
        // INVISIBLE hides the old video but keeps its place in the layout.
        mView.findViewById(R.id.call_remote_video).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.call_user_info).setVisibility(View.GONE);
        setText(R.id.call_message, "");
        // A null status leaves the current status text as it is, while "" clears it.
        if (status != null) setText(R.id.call_status, status);
    }

    @Override
    public void onStartCall() {
        ui(() -> resetPage(getString(R.string.LN_CALL_FIND)));
    }

    @Override
    public void onPrepareMatching(boolean forcePrepare) {
        // Both the start of a call and a prepare for matching show the finding status on an empty
        // page; forcePrepare does not change what is shown.
        ui(() -> resetPage(getString(R.string.LN_CALL_FIND)));
    }

    /** Makes this match's peer connection; the side that offers starts. */
    @Override
    public void onConnectedToRoom(AppRTCClient.SignalingParameters params, PeerConnectionClient peerConnectionClient) {
        // A new sink per connection: its first frame posts onFirstFrame once, passing the sink
        // itself so that method can tell whether this connection is still current.
        VideoSink sink = new VideoSink() {
            private boolean first = true;

            @Override
            public void onFrame(VideoFrame frame) {
                // Only the first frame posts; later frames are passed over here.
                if (first) {
                    first = false;
                    ui(() -> onFirstFrame(this));
                }
            }
        };
        // Set before createPeerConnection, so this connection's first frame already matches
        // mRemoteSink.
        mRemoteSink = sink;
        peerConnectionClient.createPeerConnection(sink);
        // Only the initiating side creates an offer here.
        if (params.initiator) {
            peerConnectionClient.createOffer();
        }
    }

    private void onFirstFrame(VideoSink sink) {
        // A stale sink (a newer connection, or a page reset since) or a missing partner shows
        // nothing.
        if (sink != mRemoteSink || mUserInfo == null) return;
        mView.findViewById(R.id.call_remote_video).setVisibility(View.VISIBLE);
        setText(R.id.call_status, "");
        CallPagerFragment pager = pager();
        // The pager learns the partner's number before frame receiving starts.
        pager.setConnected(mUserInfo.getUserCallNumber());
        pager.startRecvFrame();
        // a host's own video is checked now and then
        if (ArgoConstants.amIHost() && pager.checkUploadWithHostScreenShot()) {
            // The host's local video view is drawn into a bitmap and sent as bytes.
            pager.uploadHostScreenShot(Utils.bitmapToByteArray(capture(mView.findViewById(R.id.call_local_video))));
        }
    }

    @Override
    public void onDisconnect() {
        ui(() -> {
            // Clearing the partner makes a late first frame or picture find none; resetPage("")
            // also empties the status.
            mUserInfo = null;
            resetPage("");
        });
    }

    /** isPassed: the match ended for a reason other than a plain rematch (a timeout keeps its notice). */
    @Override
    public void onReMatch(boolean isPassed) {
        ui(() -> {
            mUserInfo = null;
            resetPage(isPassed ? null : getString(R.string.LN_CALL_FIND));
        });
    }

    @Override
    public void onTimeout() {
        // Only the status text changes; the partner and video stay until a reset.
        ui(() -> setText(R.id.call_status, getString(R.string.LN_CALL_TIMEOUT)));
    }

    /** The partner's profile: shown, and the partner and the match kept in the history. */
    @Override
    public void onShowUserInfo(UserInfo userInfo) {
        ui(() -> {
            mUserInfo = userInfo;
            setText(R.id.call_user_name, userInfo.getUserName());
            setText(R.id.call_user_country, UserInfo.getDisplayCountryCode(userInfo.getCountryCode()));
            mView.findViewById(R.id.call_user_info).setVisibility(View.VISIBLE);
            // The user row is stored, then a match row stamped with the local time as yyyy-MM-dd
            // HH:mm:ss; Locale.US keeps the digits ASCII whatever the device language.
            DBHelper.getInstance().insertUser(userInfo);
            DBHelper.getInstance().insertMatchHistory(userInfo.getUserCallNumber(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            // The history tab is told which call number was added.
            sendToHistory(FragmentMessage.HISTORY_INSERTED, userInfo.getUserCallNumber());
        });
    }

    /** The partner's picture (null: none yet), kept in the store with the history told. */
    @Override
    public void onUpdateUserProfile(byte[] data) {
        ui(() -> {
            ImageView picture = mView.findViewById(R.id.call_user_picture);
            // Bytes that do not decode give null just as no data does, so both show the default
            // picture for the partner's gender, or for no gender when no partner is known.
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                picture.setImageResource(GlobalApplication.getDefaultProfileResId(mUserInfo == null ? null : mUserInfo.getGenderCode()));
            } else if (mUserInfo != null) {
                picture.setImageBitmap(bitmap);
                DBHelper.getInstance().insertProfileImg(mUserInfo.getUserCallNumber(), data);
                sendToHistory(FragmentMessage.HISTORY_PROFILE_UPDATE, mUserInfo.getUserCallNumber());
            }
        });
    }

    private static void sendToHistory(FragmentMessage msg, String callNumber) {
        // Skipped when MainActivity has no current instance; the call number travels under
        // "userCallNumber".
        if (MainActivity.getThis() == null) return;
        HashMap<String, Object> args = new HashMap<>();
        args.put("userCallNumber", callNumber);
        MainActivity.getThis().sendMessageToFragment(MainActivity.FRAGMENT_HISTORY, msg, args);
    }

    @Override
    public void onShowChat(String name, String msg) {
        ui(() -> setText(R.id.call_message, name + ": " + msg));
    }

    @Override
    public void onShowIcon(int Id, String name, String msg) {
        // Chat, icon and private chat all overwrite the same message line; the icon id is not
        // shown.
        ui(() -> setText(R.id.call_message, name + ": " + msg));
    }

    @Override
    public void onPrivateChat(int privateChatCount, String name) {
        // For example, a name N and a count of 3 show "N (3)".
        ui(() -> setText(R.id.call_message, name + " (" + privateChatCount + ")"));
    }

    @Override
    public void onRecieveGift(String giftName, int giftCount) {
        // The gift name and count fill the placeholders of LN_CALL_GIFT.
        ui(() -> setText(R.id.call_message, getString(R.string.LN_CALL_GIFT, giftName, giftCount)));
    }

    /** The report dialog closed: the call page goes on as it was. */
    @Override
    public void onReportDone() {
    }

    /**
     * Fragment messages and the pager's pause and resume change nothing on a call page.
     */
    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> arguments) {
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onResumeFragment() {
    }
}
