package com.zendaza.argo;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import argostub.MatchServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Fragment.CallFragment;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the call tests share: the matching stand-in, a second user (Peer) on the org.webrtc stand-in, the call tab. */
public abstract class CallHarness extends AppHarness {
    protected static MatchServer match;
    /**
     * Per instance, so endMatching hangs up only the current test's peers.
     */
    protected final List<Peer> peers = new ArrayList<>();

    @Before
    public void pointAtMatching() throws IOException {
        if (match == null) match = MatchServer.start(server, 0);
        // Set before every test, because the app reads these statics when it connects.
        WebSocketRTCClient.SIGNALING_URL = match.url();
        WebSocketRTCClient.WAITING_TIME_MS = 30000;
    }

    @After
    public void endMatching() {
        match.reset();
        for (Peer peer : peers) peer.hangUp();
    }

    /** The second user: the matching protocol on its own socket, and the org.webrtc stand-in for the call. */
    protected static class Peer extends WebSocketClient implements PeerConnection.Observer, SdpObserver {
        final String callNumber;
        /**
         * The cmd of every matching message, in order of arrival. Copy-on-write lists are used
         * because the socket thread adds while the test thread counts.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        /** The messages received over the app's data channel. */
        final List<String> data = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the socket and WebRTC callbacks write these fields while the test
         * thread reads them.
         */
        volatile PeerConnection pc;
        volatile DataChannel channel;
        volatile String room;
        volatile boolean connected;

        Peer(String callNumber) throws Exception {
            super(new URI(match.url()));
            this.callNumber = callNumber;
            // Blocks until the handshake completes, so say can send right after construction.
            connectBlocking();
        }

        void say(Object... keyValues) {
            Map<Object, Object> m = new HashMap<>();
            // Arguments are taken in key-value pairs; an odd count throws on the last key. Gson
            // turns the map into one JSON object.
            for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
            send(new Gson().toJson(m));
        }

        void join(String gender) {
            say("cmd", "join", "callNumber", callNumber, "gender", gender);
        }

        void leave() {
            // Tells the matching server first, then closes the local connection.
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
            // On "paired", the peer builds its connection with no ICE servers, a local video track
            // and a data channel. The offer flag decides whether this side makes the offer or
            // waits to answer one.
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
                // Only an incoming offer gets an answer; an incoming answer is just set as the
                // remote description.
                if (type.equals("offer")) pc.createAnswer(this, new MediaConstraints());
            } else if (cmd.equals("candidate")) {
                // The incoming sdpMid and index are not read; every candidate is added with mid
                // "0" and index 0.
                pc.addIceCandidate(new IceCandidate("0", 0, m.get("candidate").getAsString()));
            } else if (cmd.equals("bye")) {
                hangUp();
            }
            // The cmd is recorded only after it has been handled, so a count that sees "bye" also
            // sees the hang-up.
            got.add(cmd);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Our description is set locally, then sent to the app with the room id from "paired".
            pc.setLocalDescription(this, sdp);
            say("cmd", "sdp", "roomId", room, "type", sdp.type.canonicalForm(), "sdp", sdp.description);
        }

        @Override
        public void onIceCandidate(IceCandidate c) {
            say("cmd", "candidate", "roomId", room, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex, "candidate", c.sdp);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // True only in the CONNECTED state; any other state, such as disconnected or closed,
            // clears it.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }

        @Override
        public void onDataChannel(DataChannel c) {
            c.registerObserver(b -> {
                // Reads the remaining bytes of the buffer and keeps them as one UTF-8 string per
                // message.
                byte[] bytes = new byte[b.data.remaining()];
                b.data.get(bytes);
                data.add(new String(bytes, StandardCharsets.UTF_8));
            });
        }

        // nothing to do on these
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception ex) {}
    }

    protected Peer peer(String gender) throws Exception {
        // Each peer is a fresh account of the given gender, so peers never share state between
        // tests.
        return peerAs(server.createAccount(null, "pw12", gender, "1998", "US"));
    }

    protected Peer peerAs(String callNumber) throws Exception {
        Peer peer = new Peer(callNumber);
        peers.add(peer);
        return peer;
    }

    protected static long joins(String callNumber) {
        // Counts every join sent by that number, first joins and rejoins alike.
        return match.joins().stream().filter(callNumber::equals).count();
    }

    protected static String me() {
        // A fresh male account per call, so each test starts with its own balance and history.
        return server.createAccount(null, "pw12", "M", "1995", "KR");
    }

    /** Runs the main looper with its clock moving, until the condition holds. */
    protected static void until(BooleanSupplier condition) {
        // Unlike idleUntil, this moves the main looper's clock by 50 ms each round, so delayed
        // posts such as timeouts run. It fails after 15 s of real time.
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

    protected static CallPagerFragment callTab(MainActivity a) {
        // Returns the first CallPagerFragment among the activity's fragments, or fails the test if
        // there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CallPagerFragment) return (CallPagerFragment) f;
        }
        throw new AssertionError("no call tab");
    }

    /** The call tab of the user, logged in before, with camera and microphone allowed and the costs loaded. */
    protected static CallPagerFragment open(String callNumber) {
        // Granting both permissions lets the tab start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, null);   // an earlier test's costs
        CallPagerFragment call = callTab(launchAs(callNumber));
        // Because the costs were cleared just before, a non-null value means this start has loaded
        // them again.
        idleUntil(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST) != null);
        return call;
    }

    protected static CallFragment page(CallPagerFragment call) {
        // The cast holds only while a call page is showing; on item 0, the preview, it throws
        // ClassCastException.
        return (CallFragment) call.mPagerAdapter.getItem(call.mViewPager.getCurrentItem());
    }

    protected static String text(CallPagerFragment call, int id) {
        View view = page(call).getView();
        // Gives an empty string while the page has no view yet, so callers can poll it.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Swipes to the first call page, where the app meets the waiting peer. */
    protected static CallFragment meet(CallPagerFragment call, Peer peer) {
        // The peer joins first and must be waiting, so swiping to the call page pairs the app with
        // it.
        peer.join("A");
        until(() -> match.waiting().contains(peer.callNumber));
        call.mViewPager.setCurrentItem(1);
        // Returns only when both sides are connected and the peer's name is on screen.
        until(() -> peer.connected && call.mViewPager.isConnected() && !text(call, R.id.call_user_name).isEmpty());
        return page(call);
    }
}
