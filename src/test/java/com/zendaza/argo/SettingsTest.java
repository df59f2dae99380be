/*
 * Covers the settings tab on MainActivity: the hidden and cut-out friend lists, the user state
 * dialog, logout outcomes, contact and review links, call-history deletion, the alarm and blur
 * switches, and tab switching. Friends are seeded straight into the local DBHelper database, while
 * accounts are made on the test server and launchAs logs in with their call number. Started
 * activities come from the shadow's intent queue and are built by hand. The state dialog takes its
 * state from DataCash, so each case puts the state type there before building the dialog.
 */
package com.zendaza.argo;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Fragment.SettingFragment;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /**
     * Launches logged in as callNumber, then taps the settings tab.
     */
    private static MainActivity openSettings(String callNumber) {
        MainActivity a = launchAs(callNumber);
        a.findViewById(R.id.tab_setting).performClick();
        assertTrue(settings(a).isVisible());
        return a;
    }

    /**
     * Fails the test with an AssertionError if the manager holds no SettingFragment.
     */
    private static SettingFragment settings(MainActivity a) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) return (SettingFragment) f;
        }
        throw new AssertionError("no settings tab");
    }

    /**
     * Writes a user row, whose name is parsed from JSON into UserInfo, and a friend row with the
     * given status. callNumber and name go into the JSON unescaped, so they must contain no quotes
     * or backslashes.
     */
    private static void friend(String callNumber, String name, String status) {
        FriendItem friend = new FriendItem();
        friend.setFriendUserCallNumber(callNumber);
        friend.setFriendStatusCode(status);
        DBHelper.getInstance().insertUser(Utils.parseJsonData("{\"userCallNumber\":\"" + callNumber + "\",\"userName\":\"" + name + "\"}",
                com.zendaza.argo.Model.UserInfo.class));
        DBHelper.getInstance().insertFriend(friend);
    }

    /**
     * The adapter's items are the display names, read as strings.
     */
    private static List<String> listed(UserManageDialogActivity manage) {
        ListView list = manage.findViewById(R.id.user_manage_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /**
     * Checks the manageType extra; a missing extra reads as -1 and fails. It then builds the list
     * screen from that intent.
     */
    private static UserManageDialogActivity openManage(MainActivity a, int menuId, int manageType) {
        a.findViewById(menuId).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(manageType, intent.getIntExtra("manageType", -1));
        return Robolectric.buildActivity(UserManageDialogActivity.class, intent).setup().get();
    }

    @Test
    public void hiddenAndCutOutFriendsAreListedAndRestored() {
        friend("A1", "Hidden Hana", ArgoConstants.FRIEND_STATUS_HIDE);
        friend("A2", "Cut Chul", ArgoConstants.FRIEND_STATUS_CUTOUT);
        // The normal friend must appear in neither list.
        friend("A3", "Normal Nam", ArgoConstants.FRIEND_STATUS_NORMAL);
        MainActivity a = openSettings(server.createAccount(null, null, "M", "1990", "KR"));

        // manageType 0 is the hidden list.
        UserManageDialogActivity hidden = openManage(a, R.id.setting_menu_hide_friends, 0);
        assertEquals(List.of("Hidden Hana"), listed(hidden));
        ListView list = hidden.findViewById(R.id.user_manage_list);
        shadowOf(list).performItemClick(0);
        UserStateControlDialog dialog = (UserStateControlDialog) latestDialog();
        // Restoring sets the status to normal, and the open list empties at once and shows its
        // empty view.
        dialog.findViewById(R.id.dialog_text_back_to_friendlist).performClick();
        assertEquals(ArgoConstants.FRIEND_STATUS_NORMAL, DBHelper.getInstance().getFriendUser("A1").getFriendStatusCode());
        assertTrue(listed(hidden).isEmpty());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.user_manage_empty).getVisibility());

        // manageType 1 is the cut-out list.
        UserManageDialogActivity cutOut = openManage(a, R.id.setting_menu_cutout_friends, 1);
        assertEquals(List.of("Cut Chul"), listed(cutOut));
        shadowOf((ListView) cutOut.findViewById(R.id.user_manage_list)).performItemClick(0);
        latestDialog().findViewById(R.id.dialog_text_back_to_friendlist).performClick();
        assertEquals(ArgoConstants.FRIEND_STATUS_NORMAL, DBHelper.getInstance().getFriendUser("A2").getFriendStatusCode());
    }

    @Test
    public void stateDialogOffersWhatEachStateAllows() {
        MainActivity a = launch();
        // A one-slot array lets the anonymous listener record which callback fired.
        String[] result = new String[1];
        UserStateControlDialog.UserStateControlListener listener = new UserStateControlDialog.UserStateControlListener() {
            public void onUserHide() { result[0] = "hide"; }
            public void onUserCutout() { result[0] = "cutout"; }
            public void onUserBackToFriendList() { result[0] = "back"; }
        };
        // The state must be in DataCash before the dialog is built.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, ArgoConstants.CASH_KEY_USER_STATE_NORMAL);
        UserStateControlDialog normal = new UserStateControlDialog(a, "Nam", listener);
        normal.show();
        // A normal friend has nothing to restore, so that button is hidden.
        assertEquals(View.GONE, normal.findViewById(R.id.dialog_text_back_to_friendlist).getVisibility());
        normal.findViewById(R.id.dialog_text_cutout).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        // Cancelling the confirm keeps the state dialog open and fires no callback.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(normal.isShowing());
        normal.findViewById(R.id.dialog_text_cutout).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cutout", result[0]);
        assertFalse(normal.isShowing());

        DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, ArgoConstants.CASH_KEY_USER_STATE_HIDE);
        UserStateControlDialog hidden = new UserStateControlDialog(a, "Hana", listener);
        hidden.show();
        // A hidden friend can't be hidden again but can still be cut out; the restore button is
        // labelled LN_FRIEND_MANAGER_RESTORE.
        assertEquals(View.GONE, hidden.findViewById(R.id.dialog_text_hide).getVisibility());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.dialog_text_cutout).getVisibility());
        assertEquals(a.getString(R.string.LN_FRIEND_MANAGER_RESTORE),
                ((Button) hidden.findViewById(R.id.dialog_text_back_to_friendlist)).getText().toString());

        DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, ArgoConstants.CASH_KEY_USER_STATE_CUTOUT);
        UserStateControlDialog cut = new UserStateControlDialog(a, "Chul", listener);
        cut.show();
        assertEquals(View.GONE, cut.findViewById(R.id.dialog_text_cutout).getVisibility());
        // For a cut-out friend the back button is labelled LN_FRIEND_MANAGER_NO_CUTOUT.
        assertEquals(a.getString(R.string.LN_FRIEND_MANAGER_NO_CUTOUT),
                ((Button) cut.findViewById(R.id.dialog_text_back_to_friendlist)).getText().toString());
        // Hiding fires straight away with no confirm dialog.
        cut.findViewById(R.id.dialog_text_hide).performClick();
        assertEquals("hide", result[0]);
        // Acting on the dialog removes the state key from DataCash.
        assertFalse(DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_USER_STATE_TYPE));
    }

    @Test
    public void logoutSavesTheDeviceAndShowsTheLoginScreen() {
        String callNumber = server.createAccount("out@argo.test", "pass1", "M", "1990", "KR");
        MainActivity a = openSettings(callNumber);
        a.findViewById(R.id.setting_menu_logout).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LoginFragment);
        // The default passed is true, so false proves that logout stored false.
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin", true));
        // The server still holds a device entry for the account after logout.
        assertFalse(server.account(callNumber).device.isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.main_tab_bar).getVisibility());
    }

    @Test
    public void logoutWithoutACallNumberStillShowsTheLoginScreen() {
        MainActivity a = openSettings(server.createAccount(null, null, "M", "1990", "KR"));
        // The call number is cleared after login; logout must still reach the login screen and
        // leave no dialog showing.
        ArgoConstants.MY_CALL_NUMBER = null;
        a.findViewById(R.id.setting_menu_logout).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LoginFragment);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void logoutThatTheServerRefusesKeepsTheUser() {
        String callNumber = server.createAccount(null, null, "M", "1990", "KR");
        MainActivity a = openSettings(callNumber);
        // A LEAVE status makes the server refuse the logout, so the user stays on settings with a
        // retry toast.
        server.account(callNumber).status = "LEAVE";
        a.findViewById(R.id.setting_menu_logout).performClick();
        waitForToast(R.string.LN_RETRY);
        assertTrue(settings(a).isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_tab_bar).getVisibility());
    }

    @Test
    public void contactAndReviewOpenTheirScreens() {
        MainActivity a = openSettings(server.createAccount(null, null, "M", "1990", "KR"));
        a.findViewById(R.id.setting_menu_contact).performClick();
        assertEquals(IntroduseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.setting_menu_review).performClick();
        Intent review = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // Review opens the app's store page with ACTION_VIEW.
        assertEquals("market://details?id=com.zendaza.argo", review.getDataString());
    }

    @Test
    public void deleteCallHistoryEmptiesTheStore() {
        MainActivity a = openSettings(server.createAccount(null, null, "M", "1990", "KR"));
        DBHelper.getInstance().insertMatchHistory("A5", "2026-12-17 10:00:00");
        a.findViewById(R.id.setting_menu_delete_call_history).performClick();
        // Try-with-resources closes the cursor even if the count check fails.
        try (Cursor c = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM MatchHistory", null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void alarmAndBlurSwitchesAreStored() {
        MainActivity a = openSettings(server.createAccount(null, null, "M", "1990", "KR"));
        Switch alarm = a.findViewById(R.id.setting_menu_switch_all_alarm);
        assertTrue(alarm.isChecked());
        // The alarm switch is inverted: unchecking it stores pref_all_ignore_alarm as true.
        alarm.setChecked(false);
        assertTrue(Utils.getSharedPrefBoolean(a.getString(R.string.pref_all_ignore_alarm), false));

        Switch blur = a.findViewById(R.id.setting_menu_blurry_option_switch);
        blur.setChecked(true);
        assertTrue(Utils.getSharedPrefBoolean(a.getString(R.string.pref_blurry_option_enable), false));
        // The preference is changed behind the switch's back; UPDATE_BLUR_FLAG makes the settings
        // tab read it again.
        Utils.putSharedPrefBoolean(a.getString(R.string.pref_blurry_option_enable), false);
        a.sendMessageToFragment(MainActivity.FRAGMENT_SETTING, FragmentMessage.UPDATE_BLUR_FLAG, null);
        assertFalse(blur.isChecked());
        // No assertion follows, so this passes if sending to an index other than FRAGMENT_SETTING
        // does not throw.
        a.sendMessageToFragment(11, FragmentMessage.UPDATE_BLUR_FLAG, null);
    }

    @Test
    public void theTabBarSwitchesBetweenTheThreeTabs() {
        MainActivity a = launchAs(server.createAccount(null, null, "M", "1990", "KR"));
        assertTrue(a.findViewById(R.id.tab_call).isSelected());
        a.findViewById(R.id.tab_history).performClick();
        assertTrue(a.findViewById(R.id.tab_history).isSelected());
        // A fragment is hidden exactly when it is not the HistoryFragment.
        assertTrue(a.getSupportFragmentManager().getFragments().stream()
                .allMatch(f -> f.isHidden() != (f instanceof com.zendaza.argo.Fragment.HistoryFragment)));
        a.findViewById(R.id.tab_setting).performClick();
        assertTrue(settings(a).isVisible());
        // movePreviewPage goes back to the call tab and hides settings.
        a.movePreviewPage();
        assertTrue(a.findViewById(R.id.tab_call).isSelected());
        assertTrue(settings(a).isHidden());
        a.setTabVisibility(false);
        assertEquals(View.GONE, a.findViewById(R.id.main_tab_bar).getVisibility());
    }
}
