package com.zendaza.argo;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import argostub.MatchServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Fragment.CallFragment;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.PreviewFragment;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Random matching: the app under Robolectric meets a second user through the matching stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest extends AppHarness {
    private static MatchServer match;
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void pointAtMatching() throws IOException {
        if (match == null) match = MatchServer.start(server, 0);
        WebSocketRTCClient.SIGNALING_URL = match.url();
        WebSocketRTCClient.WAITING_TIME_MS = 30000;
    }

    @After
    public void endMatching() {
        match.reset();
        for (Peer peer : peers) peer.hangUp();
    }

    /** The second user: the matching protocol on its own socket, and the org.webrtc stand-in for the call. */
    private static class Peer extends WebSocketClient implements PeerConnection.Observer, SdpObserver {
        final String callNumber;
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile PeerConnection pc;
        volatile DataChannel channel;
        volatile String room;
        volatile boolean connected;

        Peer(String callNumber) throws Exception {
            super(new URI(match.url()));
            this.callNumber = callNumber;
            connectBlocking();
        }

        void say(Object... keyValues) {
            Map<Object, Object> m = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
            send(new Gson().toJson(m));
        }

        void join(String gender) {
            say("cmd", "join", "callNumber", callNumber, "gender", gender);
        }

        void leave() {
            say("cmd", "leave");
            hangUp();
        }

        void hangUp() {
            if (pc != null) pc.close();
            connected = false;
        }

        long count(String cmd) {
            return got.stream().filter(cmd::equals).count();
        }

        @Override
        public void onMessage(String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            String cmd = m.get("cmd").getAsString();
            if (cmd.equals("paired")) {
                room = m.get("roomId").getAsString();
                PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
                MediaStream stream = factory.createLocalMediaStream("peer");
                stream.addTrack(factory.createVideoTrack("peer-v", factory.createVideoSource(false)));
                pc.addStream(stream);
                channel = pc.createDataChannel("peer data", new DataChannel.Init());
                if (m.get("offer").getAsBoolean()) pc.createOffer(this, new MediaConstraints());
            } else if (cmd.equals("sdp")) {
                String type = m.get("type").getAsString();
                pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
                        m.get("sdp").getAsString()));
                if (type.equals("offer")) pc.createAnswer(this, new MediaConstraints());
            } else if (cmd.equals("candidate")) {
                pc.addIceCandidate(new IceCandidate("0", 0, m.get("candidate").getAsString()));
            } else if (cmd.equals("bye")) {
                hangUp();
            }
            got.add(cmd);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            pc.setLocalDescription(this, sdp);
            say("cmd", "sdp", "roomId", room, "type", sdp.type.canonicalForm(), "sdp", sdp.description);
        }

        @Override
        public void onIceCandidate(IceCandidate c) {
            say("cmd", "candidate", "roomId", room, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex, "candidate", c.sdp);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }

        // nothing to do on these
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel c) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }

    private Peer peer(String gender) throws Exception {
        Peer peer = new Peer(server.createAccount(null, "pw12", gender, "1998", "US"));
        peers.add(peer);
        return peer;
    }

    private static long joins(String callNumber) {
        return match.joins().stream().filter(callNumber::equals).count();
    }

    private static String me() {
        return server.createAccount(null, "pw12", "M", "1995", "KR");
    }

    /** Runs the main looper with its clock moving, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static CallPagerFragment callTab(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CallPagerFragment) return (CallPagerFragment) f;
        }
        throw new AssertionError("no call tab");
    }

    /** The call tab of the user, logged in before, with camera and microphone allowed and the costs loaded. */
    private static CallPagerFragment open(String callNumber) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        CallPagerFragment call = callTab(launchAs(callNumber));
        idleUntil(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST) != null);
        return call;
    }

    private static CallFragment page(CallPagerFragment call) {
        return (CallFragment) call.mPagerAdapter.getItem(call.mViewPager.getCurrentItem());
    }

    private static String text(CallPagerFragment call, int id) {
        View view = page(call).getView();
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Swipes to the first call page, where the app meets the waiting peer. */
    private static CallFragment meet(CallPagerFragment call, Peer peer) {
        peer.join("A");
        until(() -> match.waiting().contains(peer.callNumber));
        call.mViewPager.setCurrentItem(1);
        until(() -> peer.connected && call.mViewPager.isConnected() && !text(call, R.id.call_user_name).isEmpty());
        return page(call);
    }

    @Test
    public void twoUsersMeetTalkAndTheMatchIsKept() throws Exception {
        String me = me();
        Peer yuna = peer("F");
        server.account(yuna.callNumber).userName = "Yuna";
        server.account(yuna.callNumber).profileImage = Files.readAllBytes(Paths.get("src/main/res/drawable/img_profile_woman.png"));
        MainActivity a = launchAs(me);
        CallPagerFragment call = callTab(a);
        assertTrue(call.isVisible());
        yuna.join("A");
        until(() -> match.waiting().contains(yuna.callNumber));

        call.mViewPager.setCurrentItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        until(() -> yuna.connected && "Yuna".equals(text(call, R.id.call_user_name)));
        assertEquals(UserInfo.getDisplayCountryCode("US"), text(call, R.id.call_user_country));
        until(() -> DBHelper.getInstance().isInserted("UserImgTable", yuna.callNumber) == 25535);
        ImageView picture = page(call).getView().findViewById(R.id.call_user_picture);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(25535, DBHelper.getInstance().isInserted("MatchHistory", yuna.callNumber));
        assertTrue(server.matches().stream().anyMatch(m -> m.offer().equals(yuna.callNumber) && m.answer().equals(me)));

        // she sends a gift over the data channel and my page shows it
        yuna.channel.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"type\":\"gift\",\"name\":\"G002\",\"count\":30}".getBytes()), false));
        String gift = a.getString(R.string.LN_CALL_GIFT, "G002", 30);
        until(() -> gift.equals(text(call, R.id.call_message)));
    }

    @Test
    public void aRefusedCameraGoesBackToThePreview() {
        MainActivity a = launchAs(me());
        CallPagerFragment call = callTab(a);
        call.mViewPager.setCurrentItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        waitForToast(R.string.LN_CALL_AUTH_CAM);
        assertEquals(0, call.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_tab_bar).getVisibility());
    }

    @Test
    public void passingEndsThePairAndBothAreMatchedAgain() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        Peer peer = peer("F");
        meet(call, peer).getView().findViewById(R.id.call_pass_btn).performClick();
        until(() -> peer.count("bye") == 1);
        peer.join("A");
        until(() -> peer.count("paired") == 2 && peer.connected && call.mViewPager.isConnected());

        // she leaves: I see it and look again
        peer.leave();
        until(() -> match.waiting().contains(me));
        peer.join("A");
        until(() -> peer.count("paired") == 3 && peer.connected && call.mViewPager.isConnected());
    }

    @Test
    public void stopGoesBackToThePreviewWithTheTabs() throws Exception {
        CallPagerFragment call = open(me());
        Peer peer = peer("F");
        meet(call, peer).getView().findViewById(R.id.call_disconnect_btn).performClick();
        until(() -> call.mViewPager.getCurrentItem() == 0 && peer.count("bye") == 1);
        assertEquals(View.VISIBLE, call.getActivity().findViewById(R.id.main_tab_bar).getVisibility());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void noPartnerInTimeSaysSoAndMatchesAgain() {
        WebSocketRTCClient.WAITING_TIME_MS = 1500;
        String me = me();
        CallPagerFragment call = open(me);
        call.mViewPager.setCurrentItem(1);
        String timeout = call.getString(R.string.LN_CALL_TIMEOUT);
        until(() -> timeout.equals(text(call, R.id.call_status)));
        WebSocketRTCClient.WAITING_TIME_MS = 30000;
        until(() -> joins(me) == 2 && match.waiting().contains(me));
    }

    @Test
    public void aFilterThatExcludesTheOtherUserKeepsBothWaiting() throws Exception {
        Utils.putSharedPrefInt(RuntimeEnvironment.getApplication().getString(R.string.pref_remain_token), 100);
        CallPagerFragment call = open(me());
        Spinner gender = call.mPagerAdapter.getItem(0).getView().findViewById(R.id.preview_filter_gender);
        gender.setSelection(2);
        idle();
        assertEquals("F", Utils.getSharedPrefString(PreviewFragment.PREF_FILTER_GENDER));
        Peer man = peer("M");
        man.join("A");
        call.mViewPager.setCurrentItem(1);
        until(() -> match.waiting().size() == 2);
        assertEquals(0, man.count("paired"));
    }

    @Test
    public void swipingOnWhileMatchingStartsANewMatchOnTheNewPage() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        call.mViewPager.setCurrentItem(1);
        until(() -> match.waiting().contains(me));
        call.mViewPager.setCurrentItem(2);
        until(() -> joins(me) == 2 && match.waiting().contains(me));
        Peer peer = peer("F");
        peer.join("A");
        until(() -> peer.connected && call.mViewPager.isConnected() && !text(call, R.id.call_user_name).isEmpty());
        assertEquals(2, call.mViewPager.getCurrentItem());
    }

    @Test
    public void pagerKeepsOnePageAheadAndClearsDestroyedPagesOnPageTwo() {
        CallPagerFragment call = callTab(launchAs(me()));
        CallPagerFragment.CallPagerAdapter pages = call.mPagerAdapter;
        assertEquals(2, pages.getCount());
        Fragment first = pages.getItem(1);
        for (int i = 1; i <= 3; i++) {
            call.mViewPager.setCurrentItem(i, false);
            idle();
            assertEquals(i + 2, pages.getCount());
        }
        assertFalse(first.isAdded());
        call.mViewPager.setCurrentItem(0, false);
        call.mViewPager.setCurrentItem(1, false);
        idle();
        assertEquals(3, pages.getCount());
    }

    private static void drag(View pager, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    @Test
    public void thePreviewSwipesOnlyToTheRightAndNeverForTheTeam() {
        CallPagerFragment call = callTab(launchAs(me()));
        drag(call.mViewPager, 250, 30);
        assertEquals(1, call.mViewPager.getCurrentItem());
        CallPagerFragment team = callTab(launchAs("Y0000001"));
        drag(team.mViewPager, 250, 30);
        assertEquals(0, team.mViewPager.getCurrentItem());
    }
}
