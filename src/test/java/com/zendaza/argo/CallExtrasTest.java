package com.zendaza.argo;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import argostub.RestServer;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.PurchaseActivity;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Dialog.WarningDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.PreviewFragment;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.GiftTokenManager;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call tab's extras: gems for filters, reports, the warning, the promotion, host screenshots, region expiry, gifts. */
@RunWith(RobolectricTestRunner.class)
public class CallExtrasTest extends CallHarness {
    /**
     * The preference key for the stored gem balance, read from the same string resource that
     * launchAs resets to -1.
     */
    private static final String GEMS = RuntimeEnvironment.getApplication().getString(R.string.pref_remain_token);

    private static View preview(CallPagerFragment call, int id) {
        // Pager item 0 is the preview page; its view exists only once the tab has been opened.
        return call.mPagerAdapter.getItem(0).getView().findViewById(id);
    }

    /**
     * Decodes the uploaded JPEG with ImageIO and returns "WIDTHxHEIGHT", for example "720x480", so
     * a size can be compared as one string.
     */
    private static String size(byte[] jpeg) throws IOException {
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        return img.getWidth() + "x" + img.getHeight();
    }

    @Test
    public void theStartReadsTheBalanceFromTheServerAndThePreviewShowsItAgainOnReturn() {
        String me = me();
        // Set before open, because the start reads the balance from the server and shows it on the
        // preview.
        server.account(me).tokenBalances = 20;
        CallPagerFragment call = open(me);
        TextView shown = (TextView) preview(call, R.id.preview_token_text);
        assertEquals(call.getString(R.string.LN_PREVIEW_TOKEN, 20), shown.getText().toString());
        ((Spinner) preview(call, R.id.preview_filter_gender)).setSelection(2);
        idle();
        call.mViewPager.setCurrentItem(1);
        assertFalse(latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // Hanging up brings the pager back to the preview page.
        call.disconnectBtnPressed();
        until(() -> call.mViewPager.getCurrentItem() == 0);

        Utils.putSharedPrefInt(GEMS, 50);   // as a purchase on the purchase screen stores it
        // Pause and resume make the preview read the stored balance again, so it shows 50 without
        // asking the server.
        controller.pause().resume();
        assertEquals(call.getString(R.string.LN_PREVIEW_TOKEN, 50), shown.getText().toString());
    }

    @Test
    public void aFilterCostsGemsOnTheFirstFrameOrAsksForMore() throws Exception {
        String me = me();
        server.account(me).tokenBalances = 5;
        CallPagerFragment call = open(me);
        ((Spinner) preview(call, R.id.preview_filter_gender)).setSelection(2);
        idle();
        call.mViewPager.setCurrentItem(1);
        // With 5 gems the paid filter is short, so swiping shows an alert. Its positive button
        // sends the pager back to the preview and starts PurchaseActivity.
        AlertDialog alert = (AlertDialog) latestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, call.mViewPager.getCurrentItem());
        assertEquals(PurchaseActivity.class.getName(), shadowOf(call.getActivity()).getNextStartedActivity().getComponent().getClassName());

        Utils.putSharedPrefInt(GEMS, 100);
        synchronized (server) {
            server.account(me).tokenBalances = 100;
        }
        Peer yuna = peer("F");
        meet(call, yuna);
        // The filter costs 10 at the server's default cost, so 100 becomes 90 once the first frame
        // arrives.
        String shown = call.getString(R.string.LN_PREVIEW_TOKEN, 90);
        until(() -> shown.equals(((TextView) preview(call, R.id.preview_token_text)).getText().toString()));
        assertEquals(90, Utils.getSharedPrefInt(GEMS));
        assertEquals(90, server.account(me).tokenBalances);

        // the server has too few for the next call: it ends at the first frame
        synchronized (server) {
            server.account(me).tokenBalances = 5;
        }
        // Passing ends this call, and the peer gets one bye.
        page(call).getView().findViewById(R.id.call_pass_btn).performClick();
        until(() -> yuna.count("bye") == 1);
        yuna.join("A");
        // The new call fails at the server's charge of 10 against 5. The peer gets a second bye
        // and the tab goes back to the preview. The stored balance stays 90, and the server's
        // history holds only the first charge.
        until(() -> yuna.count("bye") == 2 && call.mViewPager.getCurrentItem() == 0);
        assertEquals(90, Utils.getSharedPrefInt(GEMS));
        assertEquals(1, server.account(me).tokenHistory.size());
    }

    @Test
    public void aReportSendsTheCaptureAndLeavesTheCallOrWaitsForTheDialog() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        Peer yuna = peer("F");
        // The report button on the call page opens a ReportDialog.
        meet(call, yuna).getView().findViewById(R.id.call_report_btn).performClick();
        idle();
        ReportDialog report = (ReportDialog) latestDialog();
        // The dialog shows the capture that is sent with the report.
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_capture).getVisibility());
        report.findViewById(R.id.report_improper_video).performClick();
        waitForToast(R.string.LN_CALL_REPORT_RESULT);
        assertTrue(reportsBy(me).isEmpty());
        until(() -> reportsBy(me).size() == 1 && yuna.count("bye") == 1);
        RestServer.Report sent = reportsBy(me).get(0);
        // The report names the peer, the picked reason and a 720x480 capture.
        assertEquals(yuna.callNumber + "|IMPROPER_VIDEO|720x480", sent.to() + "|" + sent.reportCode() + "|" + size(sent.image()));
        // The reported number is added to the report-user map kept in DataCash.
        until(() -> ((Map<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST)).containsKey(yuna.callNumber));

        // she leaves while the dialog is open: the call goes on until it is cancelled
        yuna.join("A");
        // A second pairing is waited for in full: paired twice, connected on both sides and the
        // peer's name shown.
        until(() -> yuna.count("paired") == 2 && yuna.connected && call.mViewPager.isConnected() && !text(call, R.id.call_user_name).isEmpty());
        page(call).getView().findViewById(R.id.call_report_btn).performClick();
        idle();
        Dialog open = latestDialog();
        yuna.leave();
        // The sleep gives the peer's leave time to reach the app; the call must still be connected
        // with the dialog open.
        Thread.sleep(500);
        idle();
        assertTrue(open.isShowing() && call.mViewPager.isConnected());
        open.findViewById(R.id.report_cancel_btn).performClick();
        // Cancelling leaves the call and joins again, making three joins: the first match, the
        // rejoin after the report and this one.
        until(() -> joins(me) == 3 && match.waiting().contains(me));
    }

    @Test
    public void aStoredWarningCountsDownWithItsButtonLocked() {
        // A stored value that is not a time is removed at start, and no warning is shown.
        Utils.putSharedPrefString(CallPagerFragment.KEY_WARNING_TIME, "soon");
        launchAs(me());
        assertNull(Utils.getSharedPrefString(CallPagerFragment.KEY_WARNING_TIME));
        assertFalse(latestDialog() instanceof WarningDialog);

        // 2.9 s ahead shows as "00:02", so the countdown rounds down to whole seconds; the OK
        // button starts locked with the locked background.
        Utils.putSharedPrefString(CallPagerFragment.KEY_WARNING_TIME, String.valueOf(System.currentTimeMillis() + 2900));
        launchAs(me());
        WarningDialog warning = (WarningDialog) latestDialog();
        TextView time = warning.findViewById(R.id.dialog_warning_time);
        View ok = warning.findViewById(R.id.dialog_warning_ok_btn);
        assertTrue(warning.isShowing());
        assertEquals("00:02", time.getText().toString());
        assertFalse(ok.isEnabled());
        assertEquals(R.drawable.bg_warning_btn, shadowOf(ok.getBackground()).getCreatedFromResId());
        idleUntil(() -> "00:01".equals(time.getText().toString()));
        // When the time runs out, the button turns enabled with the enabled background, the lock
        // image hides and the stored time is removed.
        idleUntil(ok::isEnabled);
        assertEquals(R.drawable.bg_warning_btn_enable, shadowOf(ok.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, warning.findViewById(R.id.dialog_warning_lock_img).getVisibility());
        assertNull(Utils.getSharedPrefString(CallPagerFragment.KEY_WARNING_TIME));
        ok.performClick();
        assertFalse(warning.isShowing());
    }

    @Test
    public void afterAHostTheBalanceShortOfAFilterGetsThePromotion() throws Exception {
        String me = me();
        CallPagerFragment call = open(me);
        // The peer is a host account made with createHost.
        Peer host = peerAs(server.createHost(null, "pw12", "KR"));
        meet(call, host).getView().findViewById(R.id.call_pass_btn).performClick();
        // After passing a host, the app shows the PromotionDialog instead of joining again, so
        // joins stays at 1 until the dialog is closed.
        until(() -> latestDialog() instanceof PromotionDialog && latestDialog().isShowing());
        assertEquals(1, joins(me));
        latestDialog().findViewById(R.id.promotion_close_btn).performClick();
        until(() -> joins(me) == 2 && match.waiting().contains(me));
    }

    @Test
    public void aHostUploadsASmallScreenshotOfItsVideo() throws Exception {
        String host = server.createHost(null, "pw12", "KR");
        meet(open(host), peer("F"));
        until(() -> !server.account(host).screenshots.isEmpty());
        // The host's upload is 144x96, one fifth of the 720x480 capture in each dimension.
        assertEquals("144x96", size(server.account(host).screenshots.get(0)));
    }

    @Test
    public void anExpiredRegionFilterGoesBackToAllRegions() {
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION, "A4");
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION_EXPIRE, String.valueOf(System.currentTimeMillis() - 1));
        MainActivity a = launchAs(me());
        Spinner region = (Spinner) preview(callTab(a), R.id.preview_filter_region);
        // The expired filter is reset to "AA" and the spinner to position 0, read together as
        // "AA0".
        assertEquals("AA0", Utils.getSharedPrefString(PreviewFragment.PREF_FILTER_REGION) + region.getSelectedItemPosition());

        region.setSelection(1);
        idle();
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION_EXPIRE, String.valueOf(System.currentTimeMillis() + 60000));
        // With the expiry a minute ahead, the check keeps the chosen region.
        a.checkRegionExpireTime();
        assertEquals(1, region.getSelectedItemPosition());
        Utils.putSharedPrefString(PreviewFragment.PREF_FILTER_REGION_EXPIRE, String.valueOf(System.currentTimeMillis() - 1));
        // Once the expiry has passed, the same check resets the pref and the spinner again.
        a.checkRegionExpireTime();
        assertEquals("AA0", Utils.getSharedPrefString(PreviewFragment.PREF_FILTER_REGION) + region.getSelectedItemPosition());
    }

    @Test
    public void aGiftIsChargedAndSentOverTheDataChannel() throws Exception {
        String me = me();
        server.account(me).tokenBalances = 40;
        CallPagerFragment call = open(me);
        Peer yuna = peer("F");
        meet(call, yuna);
        List<String> done = new ArrayList<>();
        // The listener is called with the gift name once the gift succeeds.
        GiftTokenManager.SetGiftListener(done::add);
        PeerConnectionClient pcc = PeerConnectionClient.getInstance();
        GiftTokenManager.sendGift(call.getActivity(), pcc, yuna.callNumber, "G002");
        until(() -> yuna.data.size() == 1);
        // G002 costs 30: the data-channel message carries -30, 40 gems become 10, and the server
        // records one 30-token gift.
        assertEquals("{\"type\":\"gift\",\"name\":\"G002\",\"count\":-30}", yuna.data.get(0));
        assertEquals(List.of("G002"), done);
        assertEquals(10, Utils.getSharedPrefInt(GEMS));
        assertEquals(me + "|" + yuna.callNumber + "|30", server.gifts().get(0).from() + "|" + server.gifts().get(0).to() + "|" + server.gifts().get(0).tokens());

        // With 10 gems, a second G002 only shows the need-more toast; no gift reaches the server
        // or the data channel.
        GiftTokenManager.sendGift(call.getActivity(), pcc, yuna.callNumber, "G002");
        String more = call.getString(R.string.LN_CASH_NEED_OTHER, call.getString(R.string.LN_GEM));
        idleUntil(() -> more.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.gifts().size());
        assertEquals(1, yuna.data.size());
    }

    /** Each filter other than "A" / "00" costs its code; the stored balance must cover them all. */
    @Test
    public void filtersNeedPurchaseOnlyWhenTheBalanceRunsOut() {
        // Gender filters cost 3 and age filters 4. For example, M with age 30 needs 7: a balance
        // of 7 passes and 5 asks. Age 40 alone needs 4, so 3 asks.
        server.setTokenCost("P001", 3);
        server.setTokenCost("P002", 4);
        try {
            CallPagerFragment call = open(me());
            String[][] cases = {{"A", "00", "0", "no"}, {"F", "00", "3", "no"}, {"F", "00", "2", "yes"},
                    {"A", "20", "4", "no"}, {"M", "30", "7", "no"}, {"M", "30", "5", "yes"}, {"A", "40", "3", "yes"}};
            for (String[] c : cases) {
                HashMap<String, Object> filter = new HashMap<>();
                filter.put("filterGender", c[0]);
                filter.put("filterAge", c[1]);
                filter.put("filterRegion", "AA");
                call.onMessage(FragmentMessage.SET_FILTER, filter);
                // The balance is stored after the filter is set and before the swipe, because the
                // check on swiping reads the stored value.
                Utils.putSharedPrefInt(GEMS, Integer.parseInt(c[2]));
                call.mViewPager.setCurrentItem(1);
                Dialog d = latestDialog();
                boolean asked = d instanceof AlertDialog && d.isShowing();
                assertEquals(String.join(",", c), c[3].equals("yes"), asked);
                // Either path ends on the preview page, so every case starts from the same place.
                if (asked) {
                    ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    call.disconnectBtnPressed();
                }
                until(() -> call.mViewPager.getCurrentItem() == 0);
            }
        } finally {
            // Restores the cost of 10 that the other tests expect.
            server.setTokenCost("P001", 10);
            server.setTokenCost("P002", 10);
        }
    }

    /** A host uploads on the first match, then once every N matches, N drawn from the check cycle. */
    @Test
    public void hostScreenshotsFollowTheCheckCycle() {
        // A bare fragment is enough: the check only uses the fragment's own counters.
        CallPagerFragment call = new CallPagerFragment();
        // A fresh fragment answers true on both of its first two checks.
        assertTrue(call.checkUploadWithHostScreenShot());
        assertTrue(call.checkUploadWithHostScreenShot());
        call.setCheckCycleLow(3);
        call.setCheckCycleHigh(3);
        // With both bounds at 3, after the reset every third check uploads, giving "..x..x".
        call.resetHostScreenShot();
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 6; i++) got.append(call.checkUploadWithHostScreenShot() ? 'x' : '.');
        assertEquals("..x..x", got.toString());
        call.setCheckCycleLow(2);
        call.setCheckCycleHigh(4);
        // With bounds 2 and 4, each gap between uploads over 60 checks must fall between 2 and 4
        // checks.
        for (int i = 0, gap = 0; i < 60; i++) {
            gap++;
            if (call.checkUploadWithHostScreenShot()) {
                assertTrue("gap " + gap, gap >= 2 && gap <= 4);
                gap = 0;
            }
        }
    }
}
