package com.zendaza.argo.Interface;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The matching (signalling) side of a call: what the client learns on joining a room, and the
 * events it reports from the matching server.
 */
public interface AppRTCClient {

    class SignalingParameters {
        /** Whether this side makes the offer. */
        public final boolean initiator;

        public SignalingParameters(boolean initiator) {
            this.initiator = initiator;
        }
    }

    interface SignalingEvents {
        /** Paired into a room; the peer connection can be made. */
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        /** The peer left the room. */
        void onChannelClose();

        void onChannelError(String description);

        /** No partner's video within the waiting time. */
        void onMatchingTimeout();

        /** The server no longer knows the room. */
        void invalideRoom();

        void onPassUser();

        /** The partner's call number and the room, right after onConnectedToRoom. */
        void onUserFind(boolean bOffer, String userCallNumber, String roomName);

        void onRecommendVideoList(String jsonArray);

        void onDirectRoomCallback(String status, String message, String callUrl);
    }
}
