/*
 * Runs random matching end to end. The app asks for camera and microphone, joins matching, and
 * pairs with a scripted Peer through the harness's match service, which tracks waiting users and
 * completed matches. Tests then drive CallPagerFragment's pager by page number or by touch drags.
 * They wait with until() for peer events (joined, paired, bye) and for the view texts. They also
 * count this user's joins, check what the server and DBHelper keep about a match, and check gift
 * messages sent over the WebRTC data channel.
 */
package com.zendaza.argo;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.PreviewFragment;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.DataChannel;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Random matching: the app under Robolectric meets a second user through the matching stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest extends CallHarness {
    @Test
    public void twoUsersMeetTalkAndTheMatchIsKept() throws Exception {
        String me = me();
        Peer yuna = peer("F");
        server.account(yuna.callNumber).userName = "Yuna";
        // The peer gets a name and a real picture, so after pairing the page can show them and the
        // local image table can store them.
        server.account(yuna.callNumber).profileImage = Files.readAllBytes(Paths.get("src/main/res/drawable/img_profile_woman.png"));
        MainActivity a = launchAs(me);
        CallPagerFragment call = callTab(a);
        assertTrue(call.isVisible());
        yuna.join("A");
        until(() -> match.waiting().contains(yuna.callNumber));

        // Moving to page 1 starts a call, which first asks for camera and microphone. Granting
        // both through onRequestPermissionsResult lets the join go ahead.
        call.mViewPager.setCurrentItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        until(() -> yuna.connected && "Yuna".equals(text(call, R.id.call_user_name)));
        assertEquals(UserInfo.getDisplayCountryCode("US"), text(call, R.id.call_user_country));
        // The image-table check is awaited until it returns the same value the MatchHistory check
        // asserts below, because the picture is saved after the name appears.
        until(() -> DBHelper.getInstance().isInserted("UserImgTable", yuna.callNumber) == 25535);
        ImageView picture = page(call).getView().findViewById(R.id.call_user_picture);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(25535, DBHelper.getInstance().isInserted("MatchHistory", yuna.callNumber));
        // On the server the waiting peer is the offer side and this user, who joined later, is the
        // answer side.
        assertTrue(server.matches().stream().anyMatch(m -> m.offer().equals(yuna.callNumber) && m.answer().equals(me)));

        // she sends a gift over the data channel and my page shows it
        yuna.channel.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"type\":\"gift\",\"name\":\"G002\",\"count\":30}".getBytes()), false));
        // The gift JSON carries name G002 and count 30. The page must show LN_CALL_GIFT formatted
        // with exactly those two values.
        String gift = a.getString(R.string.LN_CALL_GIFT, "G002", 30);
        until(() -> gift.equals(text(call, R.id.call_message)));
    }

    @Test
    public void aRefusedCameraGoesBackToThePreviewAndAnInterruptedRequestStartsNothing() throws Exception {
        String me = me();
        MainActivity a = launchAs(me);
        CallPagerFragment call = callTab(a);
        call.mViewPager.setCurrentItem(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Denying only the camera is enough to get the camera toast, a return to preview page 0,
        // and the tab bar shown again.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        waitForToast(R.string.LN_CALL_AUTH_CAM);
        assertEquals(0, call.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_tab_bar).getVisibility());

        // an interrupted request answers with empty arrays
        call.mViewPager.setCurrentItem(1);
        // Empty permission and result arrays stand for an interrupted request. The looper is run
        // two seconds ahead and then idled about one more real second, so any delayed join would
        // have had time to happen.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(0, joins(me));
    }

    @Test
    public void passingEndsThePairAndBothAreMatchedAgain() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        Peer peer = peer("F");
        // meet() pairs the two users and returns the call page. The pass button sends the peer
        // exactly one bye.
        meet(call, peer).getView().findViewById(R.id.call_pass_btn).performClick();
        until(() -> peer.count("bye") == 1);
        peer.join("A");
        // A paired count of 2 means this user joined again by itself after passing and met the
        // peer a second time.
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
        // Disconnect differs from pass: it returns to page 0, shows the tabs again, and leaves no
        // dialog showing.
        until(() -> call.mViewPager.getCurrentItem() == 0 && peer.count("bye") == 1);
        assertEquals(View.VISIBLE, call.getActivity().findViewById(R.id.main_tab_bar).getVisibility());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void noPartnerInTimeSaysSoAndMatchesAgain() {
        // WAITING_TIME_MS is static, so the short 1.5 second wait triggers the timeout status. It
        // is set back to 30000 before the second join, so that wait does not time out too.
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
        String me = me();
        // Tokens are given first, and spinner position 2 stores "F" as the gender filter.
        server.account(me).tokenBalances = 100;
        CallPagerFragment call = open(me);
        Spinner gender = call.mPagerAdapter.getItem(0).getView().findViewById(R.id.preview_filter_gender);
        gender.setSelection(2);
        idle();
        assertEquals("F", Utils.getSharedPrefString(PreviewFragment.PREF_FILTER_GENDER));
        Peer man = peer("M");
        man.join("A");
        call.mViewPager.setCurrentItem(1);
        // Both users stay in the waiting list and the male peer is never paired, so the filter is
        // applied in the matching itself.
        until(() -> match.waiting().size() == 2);
        assertEquals(0, man.count("paired"));
    }

    @Test
    public void swipingOnWhileMatchingStartsANewMatchOnTheNewPage() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        call.mViewPager.setCurrentItem(1);
        until(() -> match.waiting().contains(me));
        // Swiping to page 2 while still waiting makes a second join, and the match that follows is
        // shown on page 2.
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
        // The adapter always keeps one page beyond the current one: two pages at the start, and
        // i+2 after moving to page i, so 5 at page 3.
        assertEquals(2, pages.getCount());
        Fragment first = pages.getItem(1);
        for (int i = 1; i <= 3; i++) {
            call.mViewPager.setCurrentItem(i, false);
            idle();
            assertEquals(i + 2, pages.getCount());
        }
        // Once page 3 is reached, the page fragment first created for position 1 is no longer
        // attached.
        assertFalse(first.isAdded());
        call.mViewPager.setCurrentItem(0, false);
        // Jumping back to 0 and then to 1 shrinks the adapter to 3 pages, one ahead of page 1.
        call.mViewPager.setCurrentItem(1, false);
        idle();
        assertEquals(3, pages.getCount());
    }

    /**
     * Sends a down event, ten evenly spaced moves 10 ms apart, and an up event at 110 ms, all at
     * height 100. Moving from 250 to 30 is a leftward drag toward the next page.
     */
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
        // The same leftward drag moves a normal user to page 1, but leaves the account Y0000001 on
        // page 0.
        CallPagerFragment team = callTab(launchAs("Y0000001"));
        drag(team.mViewPager, 250, 30);
        assertEquals(0, team.mViewPager.getCurrentItem());
    }
}
