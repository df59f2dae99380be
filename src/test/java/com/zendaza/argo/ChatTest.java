/*
 * Drives the app under Robolectric against a live XMPP server, with a Smack client of the test
 * acting as the friend. Each test creates two fresh server accounts, opens peer connections
 * through peer (tracked so closePeers disconnects them), then starts the app by auto-login or by
 * email login and waits until online sees the app answer pings. Peers send JSON bodies built by
 * send and message. The results are read back from the SQLite tables through rows, from views and
 * toasts, and from the peer's packet collector.
 */
package com.zendaza.argo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import argostub.Prosody;

import com.google.gson.Gson;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType.*;
import static com.zendaza.argo.Base.ArgoConstants.MessageType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat against prosody (started by .ci/run): the app under Robolectric and a second XMPP client of the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppHarness {
    /**
     * Every connection opened by peer, so closePeers can disconnect all of them after a test, even
     * one that failed midway.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    /**
     * Same layout as ChatArchive.time, so a stored stamp and a formatted current time compare
     * correctly as strings, and a stored stamp can be parsed back into a Date.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String email, me, friend;

    @Before
    public void twoAccounts() {
        // The nanoTime suffix gives each test a distinct email on the server.
        email = "me" + System.nanoTime() + "@argo.test";
        // createAccount returns the new user's call number, which is also the XMPP user name used
        // by peer and online.
        me = server.createAccount(email, "pass1", "M", "1990", "KR");
        friend = server.createAccount("mina" + System.nanoTime() + "@argo.test", "pass2", "F", "1992", "KR");
    }

    @After
    public void closePeers() { peers.forEach(XMPPTCPConnection::disconnect); }

    /**
     * Logs a Smack client in as callNumber with the chat password from the server's account
     * record, requiring TLS. The connection is added to peers before connect, so it is still
     * closed if connect or login throws.
     */
    private XMPPTCPConnection peer(String callNumber, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(callNumber, server.account(callNumber).chatPassword).setResource(resource)
                .setServiceName("argo").setHost(Prosody.HOST).setPort(Prosody.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        peers.add(c);
        c.connect();
        c.login();
        return c;
    }

    /**
     * Pings the app's full JID at resource argo with a 1 s timeout; any exception counts as
     * offline, so idleUntil simply keeps polling.
     */
    private boolean online(XMPPTCPConnection peer) {
        try {
            return PingManager.getInstanceFor(peer).ping(me + "@argo/argo", 1000);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills a UserInfo through Gson by its JSON field names, with languageCode fixed to ko.
     */
    private static UserInfo user(String callNumber, String name, String chatPassword) {
        return new Gson().fromJson(new Gson().toJson(Map.of("userCallNumber", callNumber, "userName", name,
                "languageCode", "ko", "chatPassword", chatPassword)), UserInfo.class);
    }

    /** The app started again by a logged-in user (AutoLogin), until it is online in the chat. */
    private MainActivity appLoggedIn(XMPPTCPConnection peer) {
        // The user row, own call number and AutoLogin flag are written before launch so the app
        // starts already logged in.
        DBHelper.getInstance().insertUser(user(me, "Me", server.account(me).chatPassword));
        Utils.putSharedPrefString("myUserCallNumber", me);
        Utils.putSharedPrefBoolean("AutoLogin", true);
        MainActivity a = launch();
        // Waits for the app's XMPP login, not just the activity, so stanzas from the peer reach a
        // live connection.
        idleUntil(() -> online(peer));
        return a;
    }

    /** The app started logged out, logged in by email, until it is online in the chat. */
    private void logInByEmail(XMPPTCPConnection peer) {
        MainActivity a = launch();
        // Switches to the email login form before filling it.
        a.findViewById(R.id.email_join_btn).performClick();
        ((EditText) a.findViewById(R.id.login_email)).setText(email);
        ((EditText) a.findViewById(R.id.login_pwd)).setText("pass1");
        a.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> online(peer));
    }

    private void send(XMPPTCPConnection from, ArgoConstants.MessageType type, String body) throws Exception {
        // Wraps body in the app's envelope. msg_type is the enum ordinal (MESSAGE_TYPE_CHAT gives
        // 1, as the expected bodies show), and body is spliced in raw, so it must already be valid
        // JSON.
        from.sendStanza(message("{\"msg_type\":" + type.ordinal() + ",\"msg_body\":" + body + "}"));
    }

    private Message message(String body) {
        // Addressed to the bare JID, so the server routes it to whichever resource the app has;
        // the offline test relies on the server holding it until the app logs in.
        Message m = new Message(me + "@argo", Message.Type.chat);
        m.setBody(body);
        return m;
    }

    private ChatDialogActivity openChat() {
        // setup runs the full create, start and resume lifecycle of the chat screen for the
        // friend.
        return Robolectric.buildActivity(ChatDialogActivity.class, new Intent().putExtra("userCallNumber", friend)).setup().get();
    }

    private static boolean onLogin(MainActivity a) {
        // The login screen counts as shown when LoginFragment occupies main_container.
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LoginFragment;
    }

    /**
     * Returns each row's columns as strings joined by '|', in cursor order; for example a row (1,
     * 10, hi) becomes "1|10|hi", and no rows give an empty list.
     */
    private static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = DBHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) b.append('|').append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    private List<String> archive() {
        // ORDER BY id keeps insertion order, so lists compare in the order messages were stored.
        return rows("SELECT isRecv, type, msg FROM ChatArchive WHERE userCallNumber = ? ORDER BY id", friend);
    }

    private List<String> lastChat() {
        // The tests expect a single row here for the friend, replaced by each newer message.
        return rows("SELECT isRecv, type, msg FROM LastChatHistory WHERE userCallNumber = ?", friend);
    }

    /**
     * Polls the looper until Robolectric has recorded a toast with exactly this text.
     */
    private static void toast(String text) { idleUntil(() -> ShadowToast.showedToast(text)); }

    @Test
    public void logsInToTheChatAfterLoginAndReconnectsAClosedConnection() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        logInByEmail(peer);
        // Email login leaves the chat password in a static that must match the server account's.
        assertEquals(server.account(me).chatPassword, ArgoConstants.CHAT_PASSWORD);

        // Closes the app's connection from its own side, so the peer's pings start failing.
        ChatXMPP.getInstance().disconnectConnection();
        idleUntil(() -> !online(peer));
        // reconnectXmpp(30): let the paused looper's clock pass the 30 s
        idleUntil(() -> {
            // Each poll advances the paused clock by another 30 s and runs what fell due, until
            // the scheduled reconnect has logged the app in again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return online(peer);
        });
    }

    @Test
    public void aPeerMessageIsStoredAndShownAndATypedLineReachesThePeer() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        // The collector exists before the app logs in, so no stanza the app sends is missed.
        PacketCollector got = peer.createPacketCollector(StanzaTypeFilter.MESSAGE);
        appLoggedIn(peer);
        ChatDialogActivity chat = openChat();
        ListView list = chat.findViewById(R.id.chat_list);

        send(peer, MESSAGE_TYPE_CHAT, "{\"msg\":\"hello\",\"tmsg\":\"&lt;hi&gt;\"}");
        // The row is added asynchronously after the stanza arrives.
        idleUntil(() -> list.getCount() == 1);
        // The view shows msg and the HTML-unescaped tmsg on two lines: &lt;hi&gt; becomes <hi>.
        assertEquals("hello\n<hi>", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // isRecv 1 marks a received message, type 10 a chat line, and msg holds msg and tmsg
        // joined by U+11A0.
        assertEquals(List.of("1|10|hello\u11a0<hi>"), archive());
        assertEquals(archive(), lastChat());

        ((EditText) chat.findViewById(R.id.chat_input)).setText("hi back");
        chat.findViewById(R.id.chat_send).performClick();
        // The app sends type 1 with its own name Me as pmsg; nextResult waits up to 5 s.
        assertEquals("{\"msg_type\":1,\"msg_body\":{\"msg\":\"hi back\",\"pmsg\":\"Me\"}}", got.<Message>nextResult(5000).getBody());
        // The sent line is archived with isRecv 0 after the received one.
        assertEquals(List.of("1|10|hello\u11a0<hi>", "0|10|hi back"), archive());
        // The last-chat row is now the newest message, whichever way it went.
        assertEquals(List.of("0|10|hi back"), lastChat());
        assertEquals(2, list.getCount());
    }

    @Test
    public void anOfflineMessageKeepsItsDelayStampAndIsStoredOnce() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        // Sent before the app logs in, so it arrives later carrying the server's delay stamp.
        send(peer, MESSAGE_TYPE_CHAT, "{\"msg\":\"while you were away\"}");
        // More than a second passes before started, so the stored time is earlier only if it was
        // taken from the delay stamp and not from the moment of receipt.
        Thread.sleep(1100);
        String started = format.format(new Date());
        appLoggedIn(peer);
        idleUntil(() -> archive().size() == 1);
        String stamp = rows("SELECT time FROM ChatArchive WHERE userCallNumber = ?", friend).get(0);
        assertTrue(stamp + " < " + started, stamp.compareTo(started) < 0);

        // delivered again with the same stamp: skipped
        Message again = message("{\"msg_type\":1,\"msg_body\":{\"msg\":\"again\"}}");
        // format.parse reads the stored string back at millisecond precision, so this stamp equals
        // the archived one exactly.
        again.addExtension(new DelayInformation(format.parse(stamp)));
        peer.sendStanza(again);
        // The peer sends both in order, so once now is archived, the duplicate has already been
        // handled.
        send(peer, MESSAGE_TYPE_CHAT, "{\"msg\":\"now\"}");
        idleUntil(() -> archive().size() == 2);
        // A short margin so a late write of the duplicate would still show in the assert.
        Thread.sleep(300);
        assertEquals(List.of("1|10|while you were away", "1|10|now"), archive());
    }

    @Test
    public void friendPrivateDirectCallLikeAndSystemMessagesAndCutOutFriends() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        MainActivity a = appLoggedIn(peer);
        // The stored name Mina is what the toasts put before each message.
        DBHelper.getInstance().insertUser(user(friend, "Mina", ""));
        FriendItem item = new FriendItem();
        item.setFriendUserCallNumber(friend);
        item.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_NORMAL);
        // The relation starts as a sent request, REQ, which the acceptance below turns into
        // RES_ACCEPT.
        item.setRelationStatus(REQ.ordinal());
        DBHelper.getInstance().insertFriend(item);

        ArgoConstants.MessageType addFriend = MESSAGE_TYPE_ADD_FRIEND, direct = MESSAGE_TYPE_DIRECT;
        // sub_type 4 is taken as an acceptance: the relation becomes RES_ACCEPT and a toast shows
        // name: msg.
        send(peer, addFriend, "{\"msg\":\"we are friends\",\"sub_type\":4}");
        toast("Mina: we are friends");
        assertEquals(RES_ACCEPT.ordinal(), DBHelper.getInstance().getFriendRelation(friend));
        // sub_type 5 sets RES_IGNORE without an archive row, as the archive check below shows.
        send(peer, addFriend, "{\"msg\":\"no\",\"sub_type\":5}");
        idleUntil(() -> DBHelper.getInstance().getFriendRelation(friend) == RES_IGNORE.ordinal());
        // sub_type 0, a new request, is archived like the acceptance.
        send(peer, addFriend, "{\"msg\":\"be my friend\",\"sub_type\":0}");
        toast("Mina: be my friend");
        assertEquals(List.of("1|10|we are friends", "1|10|be my friend"), archive());

        send(peer, MESSAGE_TYPE_PRIVATE_CHAT, "{\"msg\":\"private?\",\"sub_type\":3}");
        toast("Mina: private?");
        // The private-chat sub_type is copied into a global status.
        assertEquals(3, ArgoConstants.PRIVATE_CHAT_STATUS);

        // sub_type 1 is a declined call, stored in DirectCallHistory with type 16; sub_type 2
        // below is a cancelled one, stored with type 15.
        send(peer, direct, "{\"msg\":\"room-1\",\"sub_type\":1,\"languageCode\":\"en\"}");
        toast("Mina declined your call.");
        send(peer, direct, "{\"msg\":\"room-2\",\"sub_type\":2}");
        toast("Mina cancelled the call.");
        assertEquals(List.of("room-1|16|1", "room-2|15|1"),
                rows("SELECT msg, type, isRecv FROM DirectCallHistory WHERE userCallNumber = ? ORDER BY id", friend));
        // LastChatHistory ends with the cancelled call: type 15 and the room name as msg.
        assertEquals(List.of("1|15|room-2"), lastChat());

        // a cut-out friend's messages are dropped, but not likes
        item.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_CUTOUT);
        // Inserting the same item again rewrites the stored status to CUTOUT.
        DBHelper.getInstance().insertFriend(item);
        send(peer, MESSAGE_TYPE_CHAT, "{\"msg\":\"hidden\"}");
        send(peer, MESSAGE_TYPE_LIKE_IT, "{\"sub_type\":0}");
        // The like's toast shows that the messages after hidden were handled; the sleep leaves
        // time for a stray archive write.
        waitForToast(R.string.LN_CHAT_RECV_LIKEIT);
        Thread.sleep(300);
        // Still only the two friend-request rows: neither hidden nor the like was archived.
        assertEquals(2, archive().size());

        item.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_NORMAL);
        DBHelper.getInstance().insertFriend(item);
        // A system message with sub_type 1 shows its text, logs out to the login screen and clears
        // AutoLogin.
        send(peer, MESSAGE_TYPE_SYSTEM, "{\"msg\":\"Your account is suspended.\",\"sub_type\":1}");
        toast("Your account is suspended.");
        idleUntil(() -> onLogin(a));
        // The default true means false can only come from a stored value.
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin", true));
    }

    @Test
    public void tokenAndAccountRefreshMessagesReadTheOwnAccountAgain() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        MainActivity a = appLoggedIn(peer);
        // The server-side account is changed under the server's lock before the refresh messages
        // ask the app to read it again.
        synchronized (server) {
            server.account(me).tokenBalances = 25;
            server.account(me).userName = "Renamed";
        }
        send(peer, MESSAGE_TYPE_SYSTEM, "{\"sub_type\":" + ArgoConstants.SystemMessageType.SYSTEM_TYPE_TOKEN_REFRESH.ordinal() + "}");
        TextView preview = a.findViewById(R.id.preview_token_text);
        // A token refresh updates the shown balance from the server.
        idleUntil(() -> a.getString(R.string.LN_PREVIEW_TOKEN, 25).equals(preview.getText().toString()));
        // It leaves the stored name alone; only the account refresh below reloads it.
        assertEquals("Me", DBHelper.getInstance().getUser(me).getUserName());
        send(peer, MESSAGE_TYPE_SYSTEM, "{\"sub_type\":" + ArgoConstants.SystemMessageType.SYSTEM_TYPE_ACCOUNT_REFRESH.ordinal() + "}");
        idleUntil(() -> "Renamed".equals(DBHelper.getInstance().getUser(me).getUserName()));
        // The account refresh updates both the database row and the in-memory MY_USER_INFO.
        assertEquals("Renamed", ArgoConstants.MY_USER_INFO.getUserName());
    }

    @Test
    public void aReceivedImageIsDownloadedAndOpensFullScreenWithSaveAndShare() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG, served by the test server under the id pic-1.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = server.putFile("pic-1", png.toByteArray());
        XMPPTCPConnection peer = peer(friend, "peer");
        appLoggedIn(peer);

        // tmsg carries the download URL, and msg the file id that becomes the local file name.
        send(peer, MESSAGE_TYPE_FILE, "{\"msg\":\"pic-1\",\"pmsg\":\"Mina\",\"sub_type\":0,\"tmsg\":\"" + url + "\"}");
        File file = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, "pic-1");
        // The download is complete when the file has the PNG's size.
        idleUntil(() -> file.length() == png.size());
        // type 11 marks a file message, with the file id as msg.
        assertEquals(List.of("1|11|pic-1"), archive());

        ChatDialogActivity chat = openChat();
        ListView list = chat.findViewById(R.id.chat_list);
        // Clicking the image row opens a FullImageDialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FullImageDialog dialog = (FullImageDialog) latestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.download_Button).performClick();
        // Saving copies the downloaded bytes unchanged, named pic-1.jpg even though they are PNG
        // data.
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(ArgoConstants.CONTENT_DOWNLOAD_PATH + "pic-1.jpg").toPath()));
        waitForToast(R.string.LN_CHAT_SAVE_FILE);

        dialog.findViewById(R.id.share_button).performClick();
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(ArgoConstants.CONTENT_SHARE_PATH, "pic-1.jpg").toPath()));
        // Share starts a chooser, and its EXTRA_INTENT carries the stream URI.
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is served by the app's file provider authority.
        assertEquals("com.colive.orange2.fileprovider", uri.getAuthority());
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondStartInTheSameProcessStaysLoggedInWithTheChatConnected() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        logInByEmail(peer);
        // Destroys the first activity while the ChatXMPP singleton and its connection live on in
        // the process.
        controller.pause().stop().destroy();

        MainActivity second = launch();
        // Two seconds of wall time while idling give a wrong redirect to the login screen the
        // chance to happen.
        long settled = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertFalse(onLogin(second));
        assertTrue(Utils.getSharedPrefBoolean("AutoLogin", false));
        assertTrue(ChatXMPP.getInstance().isConnected() && online(peer));
        // The singleton's context has been rebound to the new activity.
        assertSame(second, ChatXMPP.getInstance().mContext);
    }

    @Test
    public void aSecondLoginOfTheSameAccountLogsTheFirstOut() throws Exception {
        MainActivity a = appLoggedIn(peer(friend, "peer"));
        // Same JID and resource as the app, so the server ends the app's session, which the app
        // handles as a forced logout.
        peer(me, "argo");
        idleUntil(() -> onLogin(a));
        waitForToast(R.string.LN_LOGOUT_FORCED);
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin", true));
        assertNull(ArgoConstants.MY_USER_INFO);
    }

    @Test
    public void messageBuildersAsThePeerReceivesThem() throws Exception {
        XMPPTCPConnection peer = peer(friend, "peer");
        PacketCollector got = peer.createPacketCollector(StanzaTypeFilter.MESSAGE);
        appLoggedIn(peer);
        ChatXMPP chat = ChatXMPP.getInstance();
        // U+11A0 splits the text into msg and tmsg in the sent body.
        chat.sendMsg(friend, "hello\u11a0bonjour", "Me");
        chat.sendFriendRelationMsg(friend, "friends?", REQ.ordinal());
        // The trailing 1 appears as free:1, and languageCode ko matches the stored user's
        // language.
        chat.sendDirectCallMsg(friend, ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(), "room-9", "Me", 1);
        chat.sendFileMsg(friend, ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal(), "uuid-9", "Me", "http://127.0.0.1/f");
        chat.sendLikeItMsg(friend);
        // The bodies are listed in sending order, and the slashes of the URL arrive escaped as \/.
        for (String body : new String[]{
                "{\"msg_type\":1,\"msg_body\":{\"msg\":\"hello\",\"pmsg\":\"Me\",\"tmsg\":\"bonjour\",\"isPush\":\"1\"}}",
                "{\"msg_type\":4,\"msg_body\":{\"msg\":\"friends?\",\"sub_type\":0,\"isPush\":\"1\"}}",
                "{\"msg_type\":3,\"msg_body\":{\"msg\":\"room-9\",\"pmsg\":\"Me\",\"sub_type\":0,\"isPush\":\"1\",\"free\":1,\"languageCode\":\"ko\"}}",
                "{\"msg_type\":2,\"msg_body\":{\"msg\":\"uuid-9\",\"pmsg\":\"Me\",\"sub_type\":0,\"isPush\":\"1\",\"tmsg\":\"http:\\/\\/127.0.0.1\\/f\"}}",
                "{\"msg_type\":5,\"msg_body\":{\"sub_type\":0,\"isPush\":\"0\"}}"}) {
            assertEquals(body, got.<Message>nextResult(5000).getBody());
        }
    }
}
