/*
 * Wraps one Smack XMPP TCP connection for the app's chat. init builds the configuration and
 * registers the connection, stanza and roster listeners; connectConnection opens the socket on a
 * background task; the connected callback then logs in. Each outgoing send wraps its payload as a
 * JSON object with "msg_type" (an enum ordinal) and "msg_body", and sends it as a chat body to
 * "<user>@argo". The stanza listener parses the same JSON shape, drops messages from senders with
 * the cutout status and delayed messages already stored, saves chat rows through DBHelper, and
 * dispatches each kind to the single registered ChatListener. init must run before
 * connectConnection or any send.
 */
package com.zendaza.argo.Chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.zendaza.argo.Chat
 * 채팅 관련 클래스
 */

public class ChatXMPP {

    /**
     * Sent as the XMPP resource when binding the session, and logged by login().
     */
    private static final String RESOURCE = "argo";
    /**
     * Used as the service name and appended to every outgoing user id to form a JID, so "1234"
     * becomes "1234@argo".
     */
    private static final String DOMAIN = "argo";

    /**
     * Lazily created by getInstance and shared by every caller for the life of the process.
     */
    private static ChatXMPP mInstance;
    /**
     * Only read in connectionClosedOnError, where it must be a MainActivity for a conflict error
     * to trigger logout.
     */
    public Context mContext = null;
    /**
     * Created in init; each later call to init replaces it with a new, unconnected connection.
     */
    private XMPPTCPConnection connection;
    private FileTransferManager manager;
    private ChatManager chatmanager;
    /**
     * Overwritten by every send method with a chat for the current recipient; only used right
     * after it is assigned.
     */
    private Chat newChat;
    private Roster roster;

    /**
     * Single receiver of all incoming events; set by addChatListener and read from the stanza
     * thread.
     */
    private ChatListener chatListener;

    /**
     * Kept from init so login() can reuse them when the connected callback fires.
     */
    private String userName = "";
    private String password = "";
    /**
     * connected and loggedin are written only by the connection listener callbacks; isToasted
     * gates the posts to the main looper.
     */
    private boolean connected, loggedin, isToasted;

    private XMPPConnectionListener connectionListener;
    private XMPPStanzaListener stanzaListener;
    private XMPPRosterListener rosterListener;

    private static byte[] dataReceived;

    /**
     * Locks on the class object so concurrent first callers still get a single instance.
     */
    public static ChatXMPP getInstance() {

        synchronized (ChatXMPP.class) {
            if (mInstance == null) {
                synchronized (ChatXMPP.class) {
                    mInstance = new ChatXMPP();
                }
            }
            return mInstance;
        }
    }

    /**
     * Stores the credentials and builds a fresh connection with new listener objects, but does not
     * connect; connectConnection must be called afterwards.
     */
    public void init(String userId, String pwd) {
        userName = userId;
        password = pwd;

        CustomLog.i("XMPP", "Initializing! userId : " + userId);

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration
                .builder();
        builder.setUsernameAndPassword(userName, password);
        // With SecurityMode.required Smack refuses to continue if TLS cannot be negotiated with
        // the server.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setResource(RESOURCE);
        builder.setServiceName(DOMAIN);
        builder.setHost(ArgoConstants.OPENFIRE_URL);
        // Integer.parseInt throws NumberFormatException if the configured port string is not a
        // number.
        builder.setPort(Integer.parseInt(ArgoConstants.OPENFIRE_PORT));
        builder.setDebuggerEnabled(true);

        connectionListener = new XMPPConnectionListener();
        stanzaListener = new XMPPStanzaListener();
        rosterListener = new XMPPRosterListener();

        connection = new XMPPTCPConnection(builder.build());
        connection.addConnectionListener(connectionListener);
        // A null filter passes every stanza; async listeners run on Smack's executor, so
        // processPacket and every ChatListener callback run off the main thread.
        connection.addAsyncStanzaListener(stanzaListener, null);
        connection.setUseStreamManagement(true);
        // FromMode.USER makes Smack stamp outgoing stanzas with the logged-in user's full JID.
        connection.setFromMode(XMPPConnection.FromMode.USER);
        manager = FileTransferManager.getInstanceFor(connection);
        roster = Roster.getInstanceFor(connection);
        roster.addRosterListener(rosterListener);

        FileTransferNegotiator.getInstanceFor(connection);
        // Allows file transfer negotiation to use stream methods other than in-band bytestreams.
        FileTransferNegotiator.IBB_ONLY = false;
    }


    /**
     * Only logs roster changes; no roster state is kept or forwarded.
     */
    private class XMPPRosterListener implements RosterListener {

        @Override
        public void entriesAdded(Collection<String> collection) {
            CustomLog.d("xmpp", "entriesAdded:" + collection.toString());
        }

        @Override
        public void entriesUpdated(Collection<String> collection) {
            CustomLog.d("xmpp", "entriesUpdated:" + collection.toString());
        }

        @Override
        public void entriesDeleted(Collection<String> collection) {
            CustomLog.d("xmpp", "entriesDeleted:" + collection.toString());
        }

        @Override
        public void presenceChanged(Presence presence) {
            CustomLog.d("xmpp", "presenceChanged:" + presence.toString());
        }
    }

    /**
     * Decodes each incoming message body as app JSON and routes it by msg_type; other stanza types
     * are only logged.
     */
    private class XMPPStanzaListener implements StanzaListener {

        @Override
        public void processPacket(Stanza stanza) {
            CustomLog.d("xmpp", "processPacket:" + stanza.toString());

            if (stanza instanceof Message) {
                Message message = (Message) stanza;
                // Messages without body text carry no app payload and are ignored.
                if(message.getBody() == null || message.getBody().equals("")) return ;

                // A delay element marks a message that the server stored while this client was
                // offline; its stamp becomes the message time.
                DelayInformation delayInformation = DelayInformation.from(stanza);
                boolean offlineMsg = delayInformation != null;

                CustomLog.d("xmpp", "===========> Recv Chat from:" + message.getFrom() + ", Msg:"+ message.getBody() + ", Offline:" + offlineMsg);

                String fromID = message.getFrom();
                // Keeps the local part of the sender JID: "1234@argo/argo" has its last "@" at
                // index 4, giving "1234".
                String fromNumber = fromID.substring(0, fromID.lastIndexOf("@"));

                JSONObject jsonObject = Utils.parseStringToJSON(message.getBody());

                // Looked up before routing so the cutout check below can use the sender's stored
                // status code.
                FriendItem friendData = DBHelper.getInstance().getFriendUser(fromNumber);

                // msgType stays -1 when the body is not JSON, no listener is registered, or
                // msg_type is missing; -1 matches no ordinal, so such messages reach the final
                // plain-chat branch.
                int msgType = -1;
                if (jsonObject != null && chatListener != null) {
                    try {
                        msgType = jsonObject.getInt("msg_type");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Senders whose stored status equals FRIEND_STATUS_CUTOUT are dropped, except for
                // like-it messages, which still pass.
                if (msgType != ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal() && friendData != null && friendData.getFriendStatusCode().equals(ArgoConstants.FRIEND_STATUS_CUTOUT))
                    return;

                CustomLog.e("ARGO", "타입 : " + message.getType() + " , isOfflineMsg : " + offlineMsg);
                // 시간 수신

                if (offlineMsg) {
                    // Formatted with the same pattern as createMessageTime so the duplicate check
                    // uses the same key that the stored row received.
                    Date dateTime = new Date(delayInformation.getStamp().getTime());
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String createdTime = formatter.format(dateTime);
                    CustomLog.e("ARGO", "delay msg time : " + createdTime);

                    // When isInsertedChat returns 25535 for this time and sender the message is
                    // treated as already stored and dropped, so redelivered offline messages are
                    // not saved twice.
                    if (DBHelper.getInstance().isInsertedChat(createdTime, fromNumber) == 25535) {
                        CustomLog.e("ARGO", "chat recved, DATA INSERTED.");
                        return;
                    } else {
                        CustomLog.e("ARGO", "chat recved, NO DATA.");
                    }
                }

                try {

                    // Offline messages keep their server stamp; live messages get the device's
                    // current time.
                    String chatTime = createMessageTime(offlineMsg, delayInformation);

                    // Only the suspend sub type carries text; any other system sub type is
                    // forwarded with an empty string.
                    if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_SYSTEM.ordinal()) {
                        int sub_type = jsonObject.getJSONObject("msg_body").getInt("sub_type");
                        if (sub_type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {
                            String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");
                            chatListener.onSystemMessage(recvMsg, sub_type);
                        } else {
                            chatListener.onSystemMessage("", sub_type);
                        }
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                        // 전화
                        executeDirectCallMsg(offlineMsg, fromNumber, chatTime, jsonObject);
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal()) {
                        // 파일
                        executeFileMsg(offlineMsg, fromNumber, chatTime, jsonObject);
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()) {
                        // 친구 요청
                        executeFriendMsg(offlineMsg, fromNumber, chatTime, jsonObject);
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal()) {
                        // 비밀채팅 요청
                        executePrivateChatMsg(offlineMsg, fromNumber, chatTime, jsonObject);
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()) {
                        // 좋아요
                        if (jsonObject.getJSONObject("msg_body").getInt("sub_type") == ArgoConstants.LikeItSubType.ADDED.ordinal()) {
                            // Only the ADDED sub type triggers the callback; like-it messages are
                            // not stored.
                            chatListener.onRecvLikeIt();
                        }
                    } else {
                        String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");

                        if(jsonObject.getJSONObject("msg_body").has("tmsg")) {
                            recvMsg += "\u11a0" + StringEscapeUtils.unescapeHtml4(jsonObject.getJSONObject("msg_body").getString("tmsg"));
                        }

                        // Code 10 is the same value used for friend request texts in
                        // executeFriendMsg.
                        ChatContent chatContent = new ChatContent(true, 10, recvMsg, chatTime);
                        // The full archive is written first, then the per-sender last-chat row,
                        // then the listener is told.
                        DBHelper.getInstance().saveChatArchive(fromNumber, chatContent);

                        saveLastChat(fromNumber, chatContent);

                        chatListener.onRecvMessage(fromNumber, recvMsg, offlineMsg);
                    }
                } catch (Exception e) {
                    // Missing JSON keys or listener failures end here; steps already done (such as
                    // the archive insert) are not rolled back.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Tracks connection state flags, starts login after connect, and asks MainActivity to
     * reconnect after a close.
     */
    private class XMPPConnectionListener implements ConnectionListener {

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            CustomLog.d("xmpp", "Authenticated!");

            // The only place loggedin becomes true; every other callback clears it.
            loggedin = true;
            CustomLog.d("xmpp", "Authenticated! "+ Roster.getDefaultSubscriptionMode().toString());


            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            thread.start();

            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }

        }

        @Override
        public void connected(XMPPConnection connection) {
            CustomLog.d("xmpp", "Connected!");
            connected = true;

            // Login runs on the callback's thread right after each connect, so reconnects also log
            // in again.
            login();
        }

        @Override
        public void connectionClosed() {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }
            CustomLog.d("xmpp", "ConnectionClosed!");
            connected = false;
            loggedin = false;

            if(MainActivity.getThis() != null) {
                // The first close after XMPP_RECONNECT_TRY is set passes 0 and clears the flag;
                // later closes pass 30.
                MainActivity.getThis().reconnectXmpp(MainActivity.XMPP_RECONNECT_TRY ? 0 : 30);
                MainActivity.XMPP_RECONNECT_TRY = false;
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }
            CustomLog.d("xmpp","ConnectionClosedOn Error! : " + ((e != null) ? e.getMessage() : "null"));
            connected = false;
            loggedin = false;

            // A stream error whose message contains "conflict" (as when another session replaces
            // this one) logs the user out instead of reconnecting; the logout only happens when
            // mContext is a MainActivity.
            if (e instanceof XMPPException.StreamErrorException
                    && e.getMessage().contains("conflict")
                    && mContext instanceof MainActivity) {
                //logout
                ((MainActivity) mContext).logout(false);
            } else {
                if (MainActivity.getThis() != null) {
                    // Any other error asks MainActivity for a reconnect with the argument 30, if
                    // an activity instance exists.
                    MainActivity.getThis().reconnectXmpp(30);
                }
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            CustomLog.d("xmpp", "Reconnectingin " + seconds);

            loggedin = false;

        }

        @Override
        public void reconnectionFailed(Exception e) {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }
            CustomLog.d("xmpp", "ReconnectionFailed!");
            connected = false;

            loggedin = false;

        }

        @Override
        public void reconnectionSuccessful() {
            if (isToasted) {
                new Handler(Looper.getMainLooper()).post(() -> {
                });
            }
            CustomLog.d("xmpp", "ReconnectionSuccessful");
            connected = true;

            // loggedin stays false here; it only becomes true again when authenticated fires.
            loggedin = false;

        }
    }

    /**
     * Android forbids network I/O on the main thread, so connect runs in an AsyncTask; success is
     * reported through the connected callback, while failures are only printed.
     */
    public void connectConnection() {
        AsyncTask<Void, Void, Boolean> connectionThread = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    CustomLog.e("ARGO", "connect " + ArgoConstants.OPENFIRE_URL + " : " + ArgoConstants.OPENFIRE_PORT);
                    connection.connect();

                } catch (IOException | SmackException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The Boolean result is never read, so null is returned on both success and
                // failure.
                return null;
            }
        };
        connectionThread.execute();
    }

    public void disconnectConnection() {
        CustomLog.d("xmpp", "Disconnect!");
        // Runs off the calling thread; Smack then reports the close to the connection listener,
        // whose connectionClosed asks MainActivity to reconnect when an instance exists.
        new Thread(() -> connection.disconnect()).start();
    }

    /**
     * Returns false before init as well, because connection is still null then.
     */
    public boolean isConnected() {
        if (connection != null && connection.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the connected callback. The SASL blacklist is static in Smack, so it applies to
     * every connection in the process: only PLAIN stays enabled among these four, and the server
     * must offer it. A failure is only printed and loggedin stays false.
     */
    private void login() {
        CustomLog.d("xmpp","Login! "+userName +" , " +RESOURCE);
        try {

            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            SASLAuthentication.blacklistSASLMechanism("ANONYMOUS");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");

            connection.login(userName, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a plain chat message; nothing is sent, and no error is reported, when the connection
     * is null or down or when JSON building fails.
     */
    public void sendMsg(String friendUser, String msg, String pushMsg) {

        String jid = friendUser + "@" + DOMAIN;

        if (connection != null && connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeChatMsg(msg, pushMsg);
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the four-argument form with isFree set to 0.
     */
    public void sendFriendRelationMsg(String to, String msg, int sub_type) {
        sendFriendRelationMsg(to, msg, sub_type, 0);
    }

    /**
     * Unlike sendMsg, this dereferences connection without a null check, so init must already have
     * run; the same holds for the send methods below.
     */
    public void sendFriendRelationMsg(String to, String msg, int sub_type, int isFree) {
        String jid = to + "@" + DOMAIN;

        if (connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeAddFriendMsg(msg, sub_type, isFree);
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a private-chat request with the given sub type; the receiver stores it in
     * PRIVATE_CHAT_STATUS.
     */
    public void sendRequestPrivateChatMsg(String to, String msg, int sub_type) {
        String jid = to + "@" + DOMAIN;

        if (connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeRequestPrivateChatMsg(msg, sub_type);
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a direct-call message; whether it is marked for push and whether "free" is included
     * depend on the sub type.
     */
    public void sendDirectCallMsg(String to, int sub_type, String msg, String pushMsg, int isFree) {
        String jid = to + "@" + DOMAIN;

        if (connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeDirectCallMsg(sub_type, msg, pushMsg, isFree);
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * msg travels as the body's "pmsg" and tmsg as its "tmsg", following makeFileMsg's parameter
     * order.
     */
    public void sendFileMsg(String to, int sub_type, String uuid, String msg, String tmsg) {
        String jid = to + "@" + DOMAIN;

        if (connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeFileMsg(sub_type, uuid, msg, tmsg);
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendLikeItMsg(String to) {
        String jid = to + "@" + DOMAIN;

        if (connection.isConnected()) {
            chatmanager = ChatManager.getInstanceFor(connection);
            newChat = chatmanager.createChat(jid);

            try {
                String sendMsg = makeLikeItMsg();
                if (sendMsg != null) {
                    newChat.sendMessage(sendMsg);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    private String makeChatMsg(String msg, String pmsg) {
        try {
            JSONObject body = new JSONObject();

            if(msg.contains("\u11a0")) {
                String pushMsg = msg.substring(msg.lastIndexOf("\u11a0")+1);
                msg = msg.substring(0, msg.lastIndexOf("\u11a0"));

                body.put("msg", msg);
                body.put("pmsg", pmsg);
                body.put("tmsg", pushMsg);
                body.put("isPush", "1");
            } else {
                body.put("msg", msg);
                body.put("pmsg", pmsg);
            }

            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * IGNORE replies are sent with isPush "0"; every other friend sub type uses "1".
     */
    private String makeAddFriendMsg(String msg, int sub_type, int isFree) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", msg);
            body.put("sub_type", sub_type);

            if (sub_type == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                body.put("isPush", "0");
            } else {
                body.put("isPush", "1");
            }

            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Private-chat requests are always sent with isPush "0".
     */
    private String makeRequestPrivateChatMsg(String msg, int sub_type) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", msg);
            body.put("sub_type", sub_type);

            body.put("isPush", "0");


            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reject messages use isPush "0"; only request messages carry the "free" flag; every call
     * message carries the sender's language code from MY_USER_INFO.
     */
    private String makeDirectCallMsg(int sub_type, String msg, String push_msg, int isFree) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", msg);
            body.put("pmsg", push_msg);
            body.put("sub_type", sub_type);

            if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                body.put("isPush", "0");
            } else {
                body.put("isPush", "1");
            }

            if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                body.put("free", isFree);
            }

            body.put("languageCode", ArgoConstants.MY_USER_INFO.getLanguageCode());

            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * uuid goes into "msg", uname into "pmsg" and url into "tmsg"; "tmsg" is left out when url is
     * null, which makes the receiver omit downloadUrl.
     */
    private String makeFileMsg(int sub_type, String uuid, String uname, String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", uuid);
            body.put("pmsg", uname);
            body.put("sub_type", sub_type);
            body.put("isPush", "1");
            if (url != null) {
                body.put("tmsg", url);
            }

            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Has no text; only the ADDED sub type is ever sent, and it is sent with isPush "0".
     */
    private String makeLikeItMsg() {
        try {
            JSONObject body = new JSONObject();

            body.put("sub_type", ArgoConstants.LikeItSubType.ADDED.ordinal());
            body.put("isPush", "0");

            JSONObject chat_msg = new JSONObject();
            chat_msg.put("msg_type", ArgoConstants.MessageType.MESSAGE_TYPE_LIKE_IT.ordinal());
            chat_msg.put("msg_body", body);

            return chat_msg.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * If isInserted returns -25535 for this sender a last-chat row is inserted; any other result
     * updates the existing row. A null chatContent is ignored.
     */
    private void saveLastChat(String fromUsername, ChatContent chatContent) {
        if (chatContent != null) {
            if (DBHelper.getInstance().isInserted("LastChatHistory", fromUsername) == -25535) {
                DBHelper.getInstance().insertLastChat(fromUsername, chatContent);
            } else {
                DBHelper.getInstance().updateLastChat(fromUsername, chatContent);
            }
        }
    }

    /**
     * Both branches use the same millisecond pattern in the device's default time zone; a delayed
     * message at 09:15:02.120 becomes "yyyy-MM-dd 09:15:02.120".
     */
    private String createMessageTime(boolean isOffline, DelayInformation delayInformation) {
        String resultTime;
        if (isOffline) {
            Date dateTime = new Date(delayInformation.getStamp().getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            resultTime = formatter.format(dateTime);

        } else {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            resultTime = formatter.format(cal.getTime());
        }

        return resultTime;
    }

    /**
     * "free" defaults to 1 and the language code to null when the sender omits them. A message
     * whose text isInsertedDirectCall reports as 25535 is dropped. Only reject (code 16) and
     * cancel (code 15) are saved to call history and last chat; every other sub type is only
     * forwarded to the listener.
     */
    private void executeDirectCallMsg(boolean isOffline, String fromUsername, String chatTime, JSONObject jsonObject) {
        try {
            int sub_type = jsonObject.getJSONObject("msg_body").getInt("sub_type");
            String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");
            int isFree = 1;
            if (jsonObject.getJSONObject("msg_body").has("free")) {
                isFree = jsonObject.getJSONObject("msg_body").getInt("free");
            }

            String recvLocale = null;
            if (jsonObject.getJSONObject("msg_body").has("languageCode")) {
                recvLocale = jsonObject.getJSONObject("msg_body").getString("languageCode");
            }

            if (DBHelper.getInstance().isInsertedDirectCall(recvMsg) == 25535) {
                return;
            }

            ChatContent chatContent = null;
            if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                chatContent = new ChatContent(true, 16, recvMsg, chatTime);
                DBHelper.getInstance().insertDirectCallHistory(fromUsername, recvMsg, 16, chatTime, true);
            } else if (sub_type == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                chatContent = new ChatContent(true, 15, recvMsg, chatTime);
                DBHelper.getInstance().insertDirectCallHistory(fromUsername, recvMsg, 15, chatTime, true);
            }

            if (chatContent != null) {
                saveLastChat(fromUsername, chatContent);
            }

            // The message text is passed as the listener's callNumber argument.
            chatListener.onDirectCall(fromUsername, recvMsg, sub_type, isOffline, isFree, recvLocale);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACCEPT updates the relation to RES_ACCEPT and then stores and forwards the text; REQ stores
     * and forwards it; IGNORE only updates the relation to RES_IGNORE with no callback; other sub
     * types are ignored.
     */
    private void executeFriendMsg(boolean isOffline, String fromUsername, String chatTime, JSONObject jsonObject) {
        try {
            int sub_type = jsonObject.getJSONObject("msg_body").getInt("sub_type");
            String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");

            if (sub_type == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal()) {
                ChatContent chatContent = new ChatContent(true, 10, recvMsg, chatTime);
                DBHelper.getInstance().updateFriendRelation(fromUsername, ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal());
                DBHelper.getInstance().saveChatArchive(fromUsername, chatContent);
                saveLastChat(fromUsername, chatContent);
                chatListener.onRecvMessage(fromUsername, recvMsg, isOffline);

            } else if (sub_type == ArgoConstants.FriendRequestSubType.REQ.ordinal()) {
                ChatContent chatContent = new ChatContent(true, 10, recvMsg, chatTime);
                DBHelper.getInstance().saveChatArchive(fromUsername, chatContent);
                saveLastChat(fromUsername, chatContent);
                chatListener.onRecvMessage(fromUsername, recvMsg, isOffline);

            } else if (sub_type == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                DBHelper.getInstance().updateFriendRelation(fromUsername, ArgoConstants.FriendRequestSubType.RES_IGNORE.ordinal());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The global PRIVATE_CHAT_STATUS is set before the callback so the listener already sees the
     * new status.
     */
    private void executePrivateChatMsg(boolean isOffline, String fromUsername, String chatTime, JSONObject jsonObject) {
        try {
            int sub_type = jsonObject.getJSONObject("msg_body").getInt("sub_type");
            String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");

            ArgoConstants.PRIVATE_CHAT_STATUS = sub_type;
            chatListener.onRecvPrivateChat(fromUsername, recvMsg, isOffline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the map handed to notifyFileRecv: sender, delayed flag, file UUID from "msg",
     * mimeType "11", and downloadUrl only when "tmsg" is present.
     */
    private void executeFileMsg(boolean isOffline, String fromUsername, String chatTime, JSONObject jsonObject) {
        try {
            int sub_type = jsonObject.getJSONObject("msg_body").getInt("sub_type");
            String recvMsg = jsonObject.getJSONObject("msg_body").getString("msg");


            HashMap<String, String> info = new HashMap<String, String>();
            info.put("userCallNumber", fromUsername);
            info.put("isDelayed", isOffline ? "true" : "false");
            info.put("fileUUID", recvMsg);
            info.put("mimeType", Integer.toString(11));
            if (jsonObject.getJSONObject("msg_body").has("tmsg")) {
                info.put("downloadUrl", jsonObject.getJSONObject("msg_body").getString("tmsg"));
            }

            // Only the image sub type is stored (code 11) and announced; other file sub types are
            // dropped silently.
            if (sub_type == ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal()) {

                ChatContent chatContent = new ChatContent(true, 11, recvMsg, chatTime);
                DBHelper.getInstance().saveChatArchive(fromUsername, chatContent);
                saveLastChat(fromUsername, chatContent);
                chatListener.notifyFileRecv(info);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every method is called from Smack's async stanza thread, so implementations that touch UI
     * must switch to the main thread themselves.
     */
    public interface ChatListener {
        void onRecvMessage(String fromUsername, String message, boolean isOffline);

        void onRecvPrivateChat(String fromUsername, String message, boolean isOffline);

        void onDirectCall(String fromUsername, String callNumber, int call_type, boolean isOffline, int isFree, String language);

        void notifyFileRecv(HashMap<String, String> userInfo);

        void onSystemMessage(String text, int subType);

        void onRecvLikeIt();
    }

    /**
     * Replaces any previous listener; only one receives events at a time.
     */
    public void addChatListener(ChatListener listener) {
        this.chatListener = listener;
    }
}
