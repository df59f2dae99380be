/*
 * Exercises the main screen's history tab under Robolectric, against the app's REST server and,
 * for chat and likes, an XMPP server. Each test creates its own account and seeds MatchHistory
 * through met, which stores a user row, a match time some hours back and an optional picture. Then
 * open launches the app as that user and switches to the tab. Selecting, paying for a chat,
 * deleting, reporting and liking are driven by clicks and dialogs. They are checked against the
 * SQLite tables via rows, the server's account records, toasts, started intents and a peer's
 * packet collector.
 */
package com.zendaza.argo;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import argostub.Prosody;
import argostub.RestServer;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.PurchaseActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.HistoryRecyclerViewAdapter;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history tab of the main screen against the REST stand-in and prosody (chat and like). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppHarness {
    /**
     * The text of the confirm alert, and also of the purchase offer when gems run short.
     */
    private static final String COST = "Chatting costs 10 gems. Continue?";
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    private String me;
    private MainActivity a;

    @Before
    public void account() {
        // No email or password is given; the tests use only the returned call number.
        me = server.createAccount(null, null, "M", "1990", "KR");
    }

    @After
    public void closePeers() { peers.forEach(XMPPTCPConnection::disconnect); }

    /**
     * Formats now minus the given hours as yyyy-MM-dd HH:mm:ss; for example 48 gives the same
     * clock time two days earlier.
     */
    private static String hoursAgo(long hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    /** A server user met hours ago, stored as a call stores them; with a picture when width > 0. */
    private static String met(String name, String gender, String country, long hours, int width) throws IOException {
        // The account also exists on the server, so chat, report and like requests about it can be
        // answered.
        String n = server.createAccount(null, null, gender, "1992", country);
        // likeItCount starts at "0", so one like makes it "1".
        DBHelper.getInstance().insertUser(Utils.parseJsonData(String.format("{\"userCallNumber\":\"%s\",\"userName\":\"%s\","
                + "\"genderCode\":\"%s\",\"countryCode\":\"%s\",\"languageCode\":\"ko\",\"likeItCount\":\"0\"}", n, name, gender, country), UserInfo.class));
        DBHelper.getInstance().insertMatchHistory(n, hoursAgo(hours));
        // With width 0 no picture is stored, so the tab shows the default image.
        if (width > 0) DBHelper.getInstance().insertProfileImg(n, png(width));
        return n;
    }

    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The height is half the width: 40 gives 40 by 20, and 200 gives 200 by 100.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private void open() {
        // Sets the field a that every helper below reads; idle lets the tab finish loading.
        a = launchAs(me);
        click(R.id.tab_history);
        idle();
    }

    private HistoryRecyclerViewAdapter list() {
        return (HistoryRecyclerViewAdapter) ((RecyclerView) a.findViewById(R.id.history_profile_list)).getAdapter();
    }

    private View entry(int position) {
        RecyclerView rv = a.findViewById(R.id.history_profile_list);
        // View holders exist only after layout, so the list is measured and laid out at 320 by 56
        // before the lookup; otherwise the holder can be null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 56);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) { a.findViewById(id).performClick(); }

    private static String text(android.app.Activity x, int id) { return ((TextView) x.findViewById(id)).getText().toString(); }

    private int visibility(int id) { return a.findViewById(id).getVisibility(); }

    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // Takes no arguments, so any values must already be written into sql.
        try (Cursor c = DBHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) b.append('|').append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    /**
     * Newest first, the same order the adapter lists.
     */
    private static List<String> history() { return rows("SELECT userCallNumber FROM MatchHistory ORDER BY matchingTime DESC"); }

    /** The XMPP client of a history user, once the app is online in the chat. */
    private PacketCollector peer(String callNumber) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(callNumber, server.account(callNumber).chatPassword).setResource("peer")
                .setServiceName("argo").setHost(Prosody.HOST).setPort(Prosody.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        peers.add(c);
        c.connect();
        c.login();
        // Waits until the app answers pings at its argo resource, so what the app sends next
        // reaches this client.
        idleUntil(() -> {
            try {
                return PingManager.getInstanceFor(c).ping(me + "@argo/argo", 1000);
            } catch (Exception e) {
                return false;
            }
        });
        // The collector is created only after the app is online, so earlier messages are not
        // collected.
        return c.createPacketCollector(StanzaTypeFilter.MESSAGE);
    }

    private void tokens(int local, int onServer) {
        // The local balance is kept in preferences and the server balance separately, so tests can
        // make them differ.
        Utils.putSharedPrefInt(a.getString(R.string.pref_remain_token), local);
        synchronized (server) {
            server.account(me).tokenBalances = onServer;
        }
        // Waits until the token cost has been cached, since the checks on the chat button depend
        // on it.
        idleUntil(() -> DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_COST));
    }

    /** Chat on the shown user, pays after the confirm alert. */
    private void payForChat() {
        click(R.id.history_chat_btn);
        AlertDialog alert = (AlertDialog) latestDialog();
        assertEquals(COST, alertMessage(alert));
        // Confirming pays the 10 gems and goes on to the request.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theLastSevenDaysAreListedNewestFirstAndTheFirstIsShown() throws IOException {
        // Yuna was met 48 h ago and Sam 3 h ago; Old, 240 h or ten days ago, is outside the seven
        // days.
        String older = met("Yuna", "F", "KR", 48, 40);
        String newest = met("Sam", "M", "US", 3, 0);
        met("Old", "F", "KR", 240, 0);
        open();
        // Old is gone from the table itself, not just from the list.
        assertEquals(List.of(newest, older), history());
        assertEquals(2, list().getItemCount());
        assertEquals(newest, list().getItem(0).getUserCallNumber());
        // The first entry is selected and also shown in the panel.
        assertTrue(entry(0).isSelected());
        assertEquals(View.GONE, visibility(R.id.default_history_container));
        assertEquals("Sam", text(a, R.id.history_user_name));
        assertEquals("United States", text(a, R.id.history_user_flag_text));
        // Only the first 13 characters, yyyy-MM-dd HH, are compared, so the minute the row was
        // made doesn't matter.
        assertEquals(hoursAgo(3).substring(0, 13), text(a, R.id.history_matching_time).substring(0, 13));
        assertEquals(View.VISIBLE, visibility(R.id.default_profile_img_container));
        // Sam has no picture, so the default image container shows instead of history_user_img.
        assertEquals(View.GONE, visibility(R.id.history_user_img));
        ImageView defaultImg = a.findViewById(R.id.default_profile_img), flag = a.findViewById(R.id.history_flag_img);
        idleUntil(() -> defaultImg.getDrawable() != null && flag.getDrawable() != null);
    }

    @Test
    public void anotherEntryIsSelectedAndItsPictureOpensTheProfile() throws IOException {
        met("Sam", "M", "US", 3, 0);
        String yuna = met("Yuna", "F", "KR", 48, 40);
        open();
        // Position 1 is Yuna, the older match.
        entry(1).performClick();
        assertTrue(entry(1).isSelected());
        assertEquals("Yuna", text(a, R.id.history_user_name));
        assertEquals(View.GONE, visibility(R.id.default_profile_img_container));
        ImageView picture = a.findViewById(R.id.history_user_img);
        idleUntil(() -> picture.getDrawable() != null);

        // The picture opens the profile, flagged with isHistory.
        click(R.id.history_image_container);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(yuna, intent.getStringExtra("userCallNumber"));
        assertTrue(intent.getBooleanExtra("isHistory", false));
        UserProfileDialogActivity profile = Robolectric.buildActivity(UserProfileDialogActivity.class, intent).setup().get();
        assertEquals("Yuna", text(profile, R.id.profile_user_name));
        assertEquals("South Korea", text(profile, R.id.profile_country_text));
        assertEquals(R.drawable.flag_kr, shadowOf(((ImageView) profile.findViewById(R.id.profile_flag_img)).getDrawable()).getCreatedFromResId());
        // The stored 40-pixel picture shows at its own width.
        assertEquals(40, ((ImageView) profile.findViewById(R.id.profile_user_img)).getDrawable().getIntrinsicWidth());

        // Find-new-friend switches to the call tab.
        click(R.id.history_find_new_friend);
        assertTrue(a.findViewById(R.id.tab_call).isSelected());
    }

    @Test
    public void payingForAChatAddsTheFriendSendsTheRequestAndOpensTheChat() throws Exception {
        String sam = met("Sam", "M", "US", 3, 0);
        open();
        PacketCollector got = peer(sam);
        // 30 gems both locally and on the server, enough for the cost of 10.
        tokens(30, 30);
        payForChat();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName() + sam, chat.getComponent().getClassName() + chat.getStringExtra("userCallNumber"));
        // 10 gems are taken: 30 becomes 20 on the server and in preferences.
        assertEquals(20, server.account(me).tokenBalances);
        assertEquals(20, Utils.getSharedPrefInt(a.getString(R.string.pref_remain_token)));
        assertTrue(ShadowToast.showedToast("You sent a friend request to Sam."));
        assertTrue(server.account(me).friends.contains(sam));
        // relationStatus 0 is a sent request.
        assertEquals(List.of(sam + "|NORMAL|0"), rows("SELECT userCallNumber, friendStatusCode, relationStatus FROM FriendTable"));
        assertEquals(List.of("0|10|You sent a friend request to Sam."), rows("SELECT isRecv, type, msg FROM LastChatHistory"));
        String name = server.account(me).userName;
        // The request text uses the server-side name of the current user.
        assertEquals("{\"msg_type\":4,\"msg_body\":{\"msg\":\"" + name + " 님이 친구 신청을 했습니다.\",\"sub_type\":0,\"isPush\":\"1\"}}",
                got.<Message>nextResult(5000).getBody());
    }

    @Test
    public void tooFewGemsOfferThePurchaseOrAreRefusedAsSuspendedOrLeftUsersAreAndAFriendChatsAtOnce() throws IOException {
        String sam = met("Sam", "M", "US", 3, 0), yuna = met("Yuna", "F", "KR", 48, 0);
        open();
        // 5 local gems, below the cost of 10, so the chat button offers the purchase dialog
        // instead of the confirm alert.
        tokens(5, 0);
        click(R.id.history_chat_btn);
        CustomConfirmDialog buy = (CustomConfirmDialog) latestDialog();
        assertEquals(COST, ((TextView) buy.findViewById(R.id.confirm_content)).getText().toString());
        buy.findViewById(R.id.confirm_ok).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // 30 gems locally but 0 on the server: the app pays after confirming, and the server's
        // refusal brings the gems toast.
        tokens(30, 0);
        payForChat();
        idleUntil(() -> ShadowToast.showedToast("You need more gems."));
        synchronized (server) {
            server.account(me).tokenBalances = 30;
            // With Sam suspended and Yuna gone, the next payments are refused, each with its own
            // toast.
            server.account(sam).status = RestServer.STATUS_SUSPEND;
            server.account(yuna).status = RestServer.STATUS_LEAVE;
        }
        payForChat();
        waitForToast(R.string.LN_FRIEND_STOP_USER);
        // Switches the shown entry to Yuna.
        entry(1).performClick();
        payForChat();
        waitForToast(R.string.LN_FRIEND_LEAVE_USER);
        // The refused attempts added no friend and opened no chat.
        assertTrue(rows("SELECT * FROM FriendTable").isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());

        FriendItem friend = new FriendItem();
        friend.setFriendUserCallNumber(yuna);
        // With Yuna stored as a friend, the button opens the chat at once, without an alert.
        DBHelper.getInstance().insertFriend(friend);
        click(R.id.history_chat_btn);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName() + yuna, chat.getComponent().getClassName() + chat.getStringExtra("userCallNumber"));
    }

    @Test
    public void deleteRemovesTheShownEntrySelectsTheFirstAndTheLastHidesThePanel() throws IOException {
        String sam = met("Sam", "M", "US", 3, 0);
        met("Yuna", "F", "KR", 48, 0);
        open();
        entry(1).performClick();
        // a new match arrives while Yuna is selected: it is shown first, and delete removes it
        String kim = met("Kim", "M", "KR", 0, 0);
        HashMap<String, Object> args = new HashMap<>();
        args.put("userCallNumber", kim);
        // HISTORY_INSERTED makes the fragment load and show the new entry, even while another is
        // selected.
        a.sendMessageToFragment(MainActivity.FRAGMENT_HISTORY, FragmentMessage.HISTORY_INSERTED, args);
        idle();
        assertEquals("Kim", text(a, R.id.history_user_name));
        click(R.id.history_delete_btn);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(history().contains(kim));
        // Only Kim was removed; Sam and Yuna remain.
        assertEquals(2, history().size());

        // Yuna is at position 1 again.
        entry(1).performClick();
        click(R.id.history_delete_btn);
        AlertDialog alert = (AlertDialog) latestDialog();
        assertEquals(a.getString(R.string.LN_MATCH_DELETE_QUESTION), alertMessage(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(sam), history());
        assertEquals(1, list().getItemCount());
        // After the shown entry is deleted, the first remaining one is selected.
        assertTrue(entry(0).isSelected());
        assertEquals("Sam", text(a, R.id.history_user_name));

        click(R.id.history_delete_btn);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the last entry swaps the list for the empty-state panel.
        assertEquals(View.VISIBLE, visibility(R.id.default_history_container));
        assertEquals(View.GONE, visibility(R.id.history_list_container));
    }

    @Test
    public void aReportUploadsThePictureOrSendsTheReasonAndIsKept() throws Exception {
        // The stored picture is 200 by 100; the report sends it as 720 by 480.
        String yuna = met("Yuna", "F", "KR", 3, 200);
        open();
        click(R.id.history_report_btn);
        ReportDialog report = (ReportDialog) latestDialog();
        // The improper-video choice is hidden in this report dialog.
        assertEquals(View.GONE, report.findViewById(R.id.report_improper_video).getVisibility());
        // Choosing a reason closes the dialog and sends the report right away.
        report.findViewById(R.id.report_improper_photo).performClick();
        assertFalse(report.isShowing());
        waitForToast(R.string.LN_CALL_REPORT_RESULT);
        // The reported user is recorded in the report cache, keyed by call number.
        idleUntil(() -> ((HashMap<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST)).containsKey(yuna));
        RestServer.Report sent = reportsBy(me).get(0);
        assertEquals(me + "|" + yuna + "|IMPROPER_PHOTO", sent.from() + "|" + sent.to() + "|" + sent.reportCode());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(sent.image()));
        // The uploaded image is 720 by 480, not the stored 200 by 100.
        assertEquals("720x480", img.getWidth() + "x" + img.getHeight());

        click(R.id.history_report_btn);
        latestDialog().findViewById(R.id.report_verbal_abuse).performClick();
        idleUntil(() -> reportsBy(me).size() == 2);
        assertEquals("VERBAL_ABUSE", reportsBy(me).get(1).reportCode());
        // A reason other than the photo one uploads no image.
        assertNull(reportsBy(me).get(1).image());
    }

    @Test
    public void aLikeIsCountedStoredAndSentToTheUser() throws Exception {
        String sam = met("Sam", "M", "US", 3, 0);
        open();
        PacketCollector got = peer(sam);
        click(R.id.history_like_btn);
        waitForToast(R.string.LN_CALL_SEND_LIKEIT);
        // The local like count goes from "0" to "1".
        idleUntil(() -> "1".equals(DBHelper.getInstance().getUser(sam).getLikeItCount()));
        // The like body carries isPush "0", unlike the chat and friend-request bodies.
        assertEquals("{\"msg_type\":5,\"msg_body\":{\"sub_type\":0,\"isPush\":\"0\"}}", got.<Message>nextResult(5000).getBody());
        assertTrue(server.account(sam).likedBy.contains(me));
        // One LikeItTable row, with receiver, sender and count.
        assertEquals(List.of(sam + "|" + me + "|1"), rows("SELECT receiver, sender, likeItCount FROM LikeItTable"));
    }

    @Test
    public void messagesAddAndRefreshEntriesAndDeleteAllEmptiesTheScreen() throws IOException {
        open();
        // With no matches, the empty-state panel shows.
        assertEquals(View.VISIBLE, visibility(R.id.default_history_container));
        assertEquals(0, list().getItemCount());

        String sam = met("Sam", "M", "US", 0, 0);
        HashMap<String, Object> args = new HashMap<>();
        args.put("userCallNumber", sam);
        a.sendMessageToFragment(MainActivity.FRAGMENT_HISTORY, FragmentMessage.HISTORY_INSERTED, args);
        idle();
        assertEquals(sam, list().getItem(0).getUserCallNumber());
        assertEquals(View.GONE, visibility(R.id.default_history_container));
        assertEquals("Sam", text(a, R.id.history_user_name));
        assertEquals(View.VISIBLE, visibility(R.id.default_profile_img_container));

        DBHelper.getInstance().insertProfileImg(sam, png(40));
        // HISTORY_PROFILE_UPDATE reloads the shown entry's picture.
        a.sendMessageToFragment(MainActivity.FRAGMENT_HISTORY, FragmentMessage.HISTORY_PROFILE_UPDATE, args);
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.history_user_img));

        // Clears all history and resets the tab to its empty state.
        a.deleteCallHistory();
        assertEquals(View.VISIBLE, visibility(R.id.default_history_container));
        assertEquals(View.GONE, visibility(R.id.history_list_container));
        assertEquals(0, list().getItemCount());
    }

    @Test
    public void pruningKeepsSevenDaysRemovesEightAndStopsAtTheFirstRecentEntry() throws IOException {
        // Matches at 0 h, seven days plus an hour, eight days plus an hour, and 30 days.
        String now = met("Now", "M", "US", 0, 0);
        String seven = met("Seven", "F", "KR", 7 * 24 + 1, 0);
        met("Eight", "F", "KR", 8 * 24 + 1, 0);
        met("Thirty", "M", "KR", 30 * 24, 0);
        open();
        // Seven days plus an hour is still kept, while eight days plus an hour and 30 days are
        // deleted from the table.
        assertEquals(List.of(now, seven), history());
        assertEquals(seven, list().getItem(1).getUserCallNumber());
    }
}
