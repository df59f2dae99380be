package com.zendaza.argo.WebRTC;

import android.os.Handler;
import android.os.Looper;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Utils.CustomLog;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The matching client: joins the matching server with the user's call number and filters, and
 * relays SDP and ICE candidates inside the room the server pairs it into. Its events arrive on the
 * main looper. The socket stays open from call to call until the server closes it.
 */
public class WebSocketRTCClient {
    private static final String TAG = "WebSocketRTCClient";
    /** The matching server; the start and the tests point it at the stand-in after the app is created. */
    public static String SIGNALING_URL = "ws://match.primary-app.example:8089/";
    /** How long connectToRoom waits for a partner's video before onMatchingTimeout. */
    public static long WAITING_TIME_MS = 30000;

    public final WsClient wsClient = new WsClient();
    private final AppRTCClient.SignalingEvents events;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable waitingTimeout;
    private String filterAge, filterGender, filterRegion;
    private String roomId;
    private boolean waiting;
    private boolean joinOnOpen;

    public class WsClient extends WebSocketClient {
        public boolean isSocketClosed;

        WsClient() {
            super(URI.create(SIGNALING_URL));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.post(() -> {
                if (joinOnOpen) join();
            });
        }

        @Override
        public void onMessage(String message) {
            handler.post(() -> receive(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // A call already connected goes on without the server; the next call makes a new client.
            CustomLog.w(TAG, "socket closed: " + code + " " + reason);
            isSocketClosed = true;
        }

        @Override
        public void onError(Exception ex) {
            CustomLog.e(TAG, "socket error: " + ex);
        }
    }

    public WebSocketRTCClient(AppRTCClient.SignalingEvents events) {
        this.events = events;
        waitingTimeout = events::onMatchingTimeout;
    }

    public void setFilter(String age, String gender, String region) {
        filterAge = age;
        filterGender = gender;
        filterRegion = region;
    }

    /** Waits for a partner; without one's video within WAITING_TIME_MS, onMatchingTimeout. */
    public void connectToRoom() {
        handler.removeCallbacks(waitingTimeout);
        handler.postDelayed(waitingTimeout, WAITING_TIME_MS);
        roomId = null;
        waiting = true;
        if (wsClient.isOpen()) {
            join();
        } else if (!joinOnOpen) {
            joinOnOpen = true;
            wsClient.connect();
        }
    }

    private void join() {
        joinOnOpen = false;
        if (waiting) {
            send(json("cmd", "join", "callNumber", ArgoConstants.MY_CALL_NUMBER,
                    "age", filterAge, "gender", filterGender, "region", filterRegion));
        }
    }

    /** Leaves the waiting or the room; the peer is told. */
    public void disconnectFromRoom() {
        stopWaitingTimer();
        waiting = false;
        roomId = null;
        send(json("cmd", "leave"));
    }

    public void stopWaitingTimer() {
        handler.removeCallbacks(waitingTimeout);
    }

    /** The match is shown: confirms the room, which the server answers as invalid when it is gone. */
    public void onProgressDone(String roomId, String peerCallNumber) {
        send(json("cmd", "join", "roomId", roomId, "peer", peerCallNumber));
    }

    public void sendOfferSdp(SessionDescription sdp) {
        sendSdp(sdp);
    }

    public void sendAnswerSdp(SessionDescription sdp) {
        sendSdp(sdp);
    }

    private void sendSdp(SessionDescription sdp) {
        send(json("cmd", "sdp", "roomId", roomId, "type", sdp.type.canonicalForm(), "sdp", sdp.description));
    }

    public void sendLocalIceCandidate(IceCandidate candidate) {
        send(json("cmd", "candidate", "roomId", roomId, "sdpMid", candidate.sdpMid,
                "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp));
    }

    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        JSONArray list = new JSONArray();
        for (IceCandidate c : candidates) {
            list.put(json("sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex, "candidate", c.sdp));
        }
        send(json("cmd", "remove", "roomId", roomId, "candidates", list));
    }

    /** A JSON object of the keys and values; null values are left out. */
    private static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) json.putOpt((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static IceCandidate candidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    private void send(JSONObject message) {
        if (wsClient.isOpen()) wsClient.send(message.toString());
    }

    private void receive(String text) {
        try {
            JSONObject m = new JSONObject(text);
            String cmd = m.getString("cmd");
            if (cmd.equals("paired")) {
                // A pairing that crossed this side's leave is ended by that leave.
                if (!waiting) return;
                waiting = false;
                roomId = m.getString("roomId");
                boolean offer = m.getBoolean("offer");
                events.onConnectedToRoom(new AppRTCClient.SignalingParameters(offer));
                events.onUserFind(offer, m.getString("peer"), roomId);
            } else if (cmd.equals("invalid")) {
                events.invalideRoom();
            } else if (roomId != null && roomId.equals(m.optString("roomId"))) {
                switch (cmd) {
                    case "sdp":
                        events.onRemoteDescription(new SessionDescription(
                                SessionDescription.Type.fromCanonicalForm(m.getString("type")), m.getString("sdp")));
                        break;
                    case "candidate":
                        events.onRemoteIceCandidate(candidate(m));
                        break;
                    case "remove":
                        JSONArray list = m.getJSONArray("candidates");
                        IceCandidate[] candidates = new IceCandidate[list.length()];
                        for (int i = 0; i < list.length(); i++) candidates[i] = candidate(list.getJSONObject(i));
                        events.onRemoteIceCandidatesRemoved(candidates);
                        break;
                    case "bye":
                        roomId = null;
                        events.onChannelClose();
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            CustomLog.e(TAG, "bad message: " + text);
        }
    }
}
