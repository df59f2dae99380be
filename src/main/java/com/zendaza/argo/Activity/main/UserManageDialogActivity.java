/*
 * Lists the friends stored with one status, under a matching title and with an empty-list label.
 * The status is "hidden" when the manageType extra is 0 or missing, and "cut out" otherwise. A tap
 * stores the list kind in DataCash and opens UserStateControlDialog for that friend. Each of its
 * three choices writes the friend's new status to the database and reloads the list.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hidden (manageType 0) or cut-out (manageType 1) friends; a tap opens
 * UserStateControlDialog, whose choice changes that friend's status.
 */
public class UserManageDialogActivity extends BaseActivity {
    private boolean mIsHideType;
    /**
     * Replaced on each load. Its order is the adapter's order, so a tapped position picks the same
     * friend.
     */
    private List<FriendItem> mFriends = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);
        // Any manageType other than 0 shows the cut-out list.
        mIsHideType = getIntent().getIntExtra("manageType", 0) == 0;
        ((TextView) findViewById(R.id.user_manage_title)).setText(mIsHideType
                ? R.string.LN_SETTING_HIDE_FRIENDS : R.string.LN_SETTING_CUTOUT_FRIENDS);
        ListView listView = findViewById(R.id.user_manage_list);
        // Reads mFriends at tap time, so it follows the latest load.
        listView.setOnItemClickListener((parent, view, position, id) -> showStateDialog(mFriends.get(position)));
        loadFriends();
    }

    private void loadFriends() {
        mFriends = DBHelper.getInstance().getFriendListByStatus(mIsHideType
                ? ArgoConstants.FRIEND_STATUS_HIDE : ArgoConstants.FRIEND_STATUS_CUTOUT);
        // Names are built in the order of mFriends, and a new adapter is set on each load.
        List<String> names = new ArrayList<>();
        for (FriendItem friend : mFriends) {
            names.add(nameOf(friend));
        }
        ((ListView) findViewById(R.id.user_manage_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The empty label shows only when no friend has this status.
        findViewById(R.id.user_manage_empty).setVisibility(mFriends.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static String nameOf(FriendItem friend) {
        // Shows the friend's user name, or the call number when the joined user or its name is
        // missing.
        return friend.getFriendUser() != null && friend.getFriendUser().getUserName() != null
                ? friend.getFriendUser().getUserName() : friend.getFriendUserCallNumber();
    }

    private void showStateDialog(FriendItem friend) {
        // The cached type matches this list's kind, hide or cut-out.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, mIsHideType
                ? ArgoConstants.CASH_KEY_USER_STATE_HIDE : ArgoConstants.CASH_KEY_USER_STATE_CUTOUT);
        // Read before the dialog opens, so each choice acts on the friend that was tapped.
        String callNumber = friend.getFriendUserCallNumber();
        new UserStateControlDialog(this, nameOf(friend), new UserStateControlDialog.UserStateControlListener() {
            @Override
            public void onUserHide() {
                changeStatus(callNumber, ArgoConstants.FRIEND_STATUS_HIDE);
            }

            @Override
            public void onUserCutout() {
                changeStatus(callNumber, ArgoConstants.FRIEND_STATUS_CUTOUT);
            }

            @Override
            public void onUserBackToFriendList() {
                changeStatus(callNumber, ArgoConstants.FRIEND_STATUS_NORMAL);
            }
        }).show();
    }

    private void changeStatus(String callNumber, String statusCode) {
        // After the write, the friend leaves this list if the new status differs from the list's.
        // Choosing the list's own status leaves the friend in place.
        DBHelper.getInstance().updateFriendStatus(callNumber, statusCode);
        loadFriends();
    }
}
