/*
 * Shows the locally stored match history as a horizontal strip of icons, with a detail panel for
 * the selected user and buttons to chat with, delete, report or like that user. On first view
 * creation, entries older than a week are purged from the database. The remaining entries become
 * HistoryIconItem rows for the adapter, and the first row is selected and rendered by updateUI.
 * The fields currentPosition, currentCallNumber and mCurrentUser hold the selection that the
 * button handlers act on; tapping, inserting and deleting rows update them. Several network
 * callbacks and cross-fragment messages post their view work to mHandler, which runs on the main
 * looper.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.R;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.HistoryRecyclerViewAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class HistoryFragment extends BaseFragment implements FragmentLifeCycle {

    private final String TAG = "HistoryFragment";

    /**
     * Backing list shared with mRecyclerAdapter; insertCallHistory adds to it directly and then
     * notifies the adapter, so both must stay the same instance until DELETE_ALL_HISTORY replaces
     * them together.
     */
    private ArrayList<HistoryIconItem> dataList;
    private HistoryRecyclerViewAdapter mRecyclerAdapter;

    private RecyclerView mRecyclerView;
    private ReportDialog mReportDialog;

    private View mView;

    /**
     * Call number of the user shown in the detail panel; chat, report and the profile tap all act
     * on it, and deleting the last row resets it to null.
     */
    private String currentCallNumber;
    /**
     * Adapter index of the selected row; deleteUser removes this index, and it is reset to 0
     * whenever a row is inserted or deleted.
     */
    private int currentPosition;

    /**
     * UserInfo loaded by the last successful updateUI; the like button and the token-success toast
     * read it.
     */
    private UserInfo mCurrentUser;
    /**
     * Set before deleteUser runs and cleared when the posted removal finishes, so a second confirm
     * tapped meanwhile is ignored.
     */
    private boolean isDeleting;

    private final int LIKE_CHANGED = 101;

    /**
     * Runs on the main looper so posted work can touch views from network callback threads; the
     * isAdded check drops messages that arrive after the fragment is detached.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!isAdded()) return;
            switch (msg.what) {

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView and returned on later calls, so initComponent and its
        // DB purge run only once per fragment instance, not on every view recreation.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_history, container, false);
            // FLAG_SECURE is set on the whole activity window, which blocks screenshots and screen
            // recording of every screen in that window, not just this fragment.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            return mView;
        }

        initComponent();
        return mView;
    }

    private void initComponent() {
        // The DB singleton may not be created yet when this fragment is built first, so it is
        // created here from the fragment's context before any query.
        if (DBHelper.getInstance() == null) {
            DBHelper.setInstance(getContext());
        }
        // Stale entries are removed from the database first, so only the surviving ones become
        // icons.
        ArrayList<HistoryItem> historyItems = deleteHistoryData();
        dataList = new ArrayList<>();
        for (int i = 0; i < historyItems.size(); i++) {
            HistoryItem hi = historyItems.get(i);
            String userCallNumber = hi.getUserInfo().getUserCallNumber();
            String matchingTime = hi.getMatchingTime();
            String genderCode = hi.getUserInfo().getGenderCode();
            HistoryIconItem historyIconItem = new HistoryIconItem(userCallNumber, matchingTime, genderCode);
            dataList.add(historyIconItem);
        }
        mRecyclerView = mView.findViewById(R.id.history_profile_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // The adapter is created only after dataList is filled, because it is built around that
        // list.
        initHistoryRecyclerView();
        mView.findViewById(R.id.history_find_new_friend).setOnClickListener(v -> {
            ((MainActivity) getActivity()).movePreviewPage();
        });
        mView.findViewById(R.id.history_image_container).setOnClickListener(v -> {
            CustomLog.v(TAG, "history_user_img touched");
            Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("userCallNumber", currentCallNumber);
            intent.putExtra("isHistory", true);
            startActivity(intent);
        });

        // With at least one entry, the first row is selected and its user rendered;
        // currentPosition keeps its default of 0, which matches the selected row.
        if (mRecyclerAdapter.getItemCount() != 0) {
            mView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
            mRecyclerAdapter.setSelected(0);
            HistoryIconItem historyIconItem = mRecyclerAdapter.getItem(0);
            if (historyIconItem != null) {
                updateUI(historyIconItem.getUserCallNumber(), historyIconItem.getMatchingTime());
            }
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
        }

        mView.findViewById(R.id.history_report_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_delete_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_chat_btn).setOnClickListener(onClickListener);
        mView.findViewById(R.id.history_like_btn).setOnClickListener(onClickListener);
    }

    private void initHistoryRecyclerView() {
        mRecyclerAdapter = new HistoryRecyclerViewAdapter(getContext(), dataList);
        mRecyclerAdapter.setOnItemClickListener((view, position) -> {
            // Tapping the row that is already selected does nothing, which avoids reloading the
            // panel and its images for the same user.
            if (currentPosition != position) {
                currentPosition = position;
                mRecyclerAdapter.setSelected(position);
                HistoryIconItem historyIconItem = mRecyclerAdapter.getItem(position);
                if (historyIconItem != null) {
                    updateUI(historyIconItem.getUserCallNumber(), historyIconItem.getMatchingTime());
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    /**
     * Loads all history rows and deletes from the database those matched more than 7 days ago. The
     * loop walks from the end and stops at the first row 7 days old or newer, so it relies on the
     * rows being ordered newest first. For example, with ages 1, 3, 9 and 12 days it deletes the
     * 12- and 9-day rows and stops at the 3-day row. Removed rows are dropped from the returned
     * list after the loop, so the loop's indices stay valid while it runs.
     */
    private ArrayList<HistoryItem> deleteHistoryData() {
        ArrayList<HistoryItem> items = null;
        try {
            items = DBHelper.getInstance().getAllHistoryUserList();

            ArrayList<HistoryItem> removedItem = new ArrayList<>();
            //일주일 보다 큰 데이터 삭제
            for (int i = items.size() - 1; i >= 0; i--) {
                HistoryItem item = items.get(i);
                CustomLog.e(TAG, "target : " + item.getUserInfo().getUserCallNumber() + " , " + item.getMatchingTime());
                // Utils.calcDiffDay is given the stored matching time and the same "yyyy-MM-dd
                // HH:mm:ss" pattern that the report handlers use to format times.
                long dayDiff = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", item.getMatchingTime());
                if (dayDiff <= 7) {
                    break;
                }
                CustomLog.e(TAG, "Delete over 5 days, " + item.getUserInfo().getUserCallNumber());
                removedItem.add(item);
                DBHelper.getInstance().deleteHistoryUser(item.getUserInfo().getUserCallNumber(), item.getMatchingTime());
            }

            if (!removedItem.isEmpty()) {
                for (HistoryItem item : removedItem) {
                    items.remove(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }

        return items;
    }

    /**
     * Shows the detail panel for one user, reloading the full history from the database and using
     * the last row whose call number matches. It first toggles between the empty placeholder and
     * the list container based on dataList. If no row matches, it returns after that toggle and
     * leaves the labels and mCurrentUser unchanged. A null matching time is shown as an empty
     * string.
     */
    private void updateUI(String userCallNumber, String matchingTime) {
        if (matchingTime == null) {
            matchingTime = "";
        }

        currentCallNumber = userCallNumber;
        CustomLog.e(TAG, "updateUI, " + userCallNumber);

        if (!dataList.isEmpty()) {
            mView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
        }

        final ImageView profileImage = mView.findViewById(R.id.history_user_img);
        ImageView flagImage = mView.findViewById(R.id.history_flag_img);
        TextView userName = mView.findViewById(R.id.history_user_name);
        TextView userCountry = mView.findViewById(R.id.history_user_flag_text);
        TextView matchingTimeTv = mView.findViewById(R.id.history_matching_time);

        ArrayList<HistoryItem> historyItems = DBHelper.getInstance().getAllHistoryUserList();
        if (historyItems != null) {
            int position = -1;
            for (int i = 0; i < historyItems.size(); i++) {
                HistoryItem item = historyItems.get(i);
                if (item.getUserInfo().getUserCallNumber().equals(userCallNumber)) {
                    position = i;
                }
            }
            if (position == -1) return;

            HistoryItem choiceItem = historyItems.get(position);
            UserInfo user = choiceItem.getUserInfo();
            mCurrentUser = user;
            userName.setText(user.getUserName());
            // Without a country code, the country text and flag keep whatever the previous user
            // set.
            if (user.getCountryCode() != null) {
                userCountry.setText(UserInfo.getDisplayCountryCode(user.getCountryCode()));
                // FlagData.valueOf is looked up by the raw country code string and yields the flag
                // drawable id loaded into the flag view.
                FlagData.Country country = FlagData.valueOf(user.getCountryCode());
                Glide.with(getActivity())
                        .load(country.getDrawableId())
                        .fitCenter()
                        .into(flagImage);
            }
            matchingTimeTv.setText(matchingTime);

            // A stored profile image is decoded as a bitmap into the real image view; otherwise
            // the real view is hidden and a gender-based default drawable is shown in a separate
            // container.
            byte[] imgByte = DBHelper.getInstance().getUserProfileImg(userCallNumber);
            if (imgByte != null) {
                mView.findViewById(R.id.default_profile_img_container).setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(imgByte)
                        .asBitmap()
                        .dontAnimate()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                profileImage.setImageBitmap(resource);
                            }
                        });
                /**
                 * 배율 초기화
                 */
                profileImage.setScaleX(1f);
                // Both scale factors are set back to 1 so the new image is not displayed at a zoom
                // applied to the view earlier.
                profileImage.setScaleY(1f);
            } else {
                ImageView defaultProfileImage = mView.findViewById(R.id.default_profile_img);
                // The default profile resource id depends on the user's gender code and the two
                // boolean flags passed here.
                int resource = GlobalApplication.getDefaultProfileResId(user.getGenderCode(), true, false);
                Glide.with(getActivity())
                        .load(resource)
                        .dontAnimate()
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                defaultProfileImage.setImageDrawable(resource);
                            }
                        });
                profileImage.setVisibility(View.GONE);
                mView.findViewById(R.id.default_profile_img_container).setVisibility(View.VISIBLE);
            }
            profileImage.invalidate();
        }
    }

    /**
     * When isInserted reports -25535 for this call number in FriendTable, the user is added as a
     * friend through the API and the chat opens only after that succeeds; any other result opens
     * the chat directly.
     */
    private void startChatAndAddUser(String userCallNumber) {
        if (DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == -25535)
            this.addFriendFromHistoryUser(userCallNumber);
        else
            startChatActivity(userCallNumber);
    }

    private void startChatActivity(String userCallNumber) {
        Intent intent = new Intent(getContext(), ChatDialogActivity.class);
        intent.putExtra("userCallNumber", userCallNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Started through the host activity with request code 2020, so the result is delivered to
        // the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 2020);
    }

    /**
     * Asks the server to add the user as a friend; only a 200 reply continues into saveUserData. A
     * 403 and a 404 each show their own toast, and other failure codes get only the
     * CallbackHandler's default handling.
     */
    private void addFriendFromHistoryUser(String userCallNumber) {
        ApiHelper.getInstance().userAddFriend(userCallNumber, null, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    saveUserData(userCallNumber);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    Utils.showSimpleToast(getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Turns a history user into a local friend and opens the chat. It builds a FriendItem in REQ
     * relation state, copies the profile image, and tells fragments 11 and 12 to add or refresh
     * the user. It then sends the friend request message and stores the user, the friend row and a
     * local chat line before starting ChatDialogActivity. It returns silently if the joined
     * history row is missing.
     */
    private void saveUserData(String userCallNumber) {
        HistoryItem item = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (item == null) return;

        UserInfo user = item.getUserInfo();
        FriendItem friendItem = new FriendItem();
        friendItem.setModDateGMT(user.getModDateGMT());
        friendItem.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_NORMAL);
        friendItem.setFriendUserCallNumber(userCallNumber);
        friendItem.setFriendUser(user);
        friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());

        byte[] imgByte = DBHelper.getInstance().getUserProfileImg(userCallNumber);
        if (imgByte != null) {
            DBHelper.getInstance().insertProfileImg(user.getUserCallNumber(), imgByte);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("userCallNumber", userCallNumber);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendMessageToFragment(11, FragmentMessage.ADD_USER, map);
            activity.sendMessageToFragment(12, FragmentMessage.REFRESH, map);
        }

        // The outgoing request text is built from resources in the recipient's language, while the
        // local chat line below uses this app's own resources, so each side reads it in their own
        // language.
        Locale userLocale = new Locale(user.getLanguageCode());
        Resources resources = Utils.getLocalizedResources(getContext(), userLocale);
        String format = resources.getString(R.string.LN_FRIEND_RECV_FRIEND);
        sendAddFriendMessage(userCallNumber, String.format(format, ArgoConstants.MY_USER_INFO.getUserName()));

        String userNickName = user.getUserName();

        String chatMessage = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), userNickName);

        DBHelper.getInstance().insertUser(user);
        DBHelper.getInstance().insertFriend(friendItem);
        saveChatMessage(userCallNumber, chatMessage);
        startChatActivity(userCallNumber);
    }

    private void sendAddFriendMessage(String userCallNumber, String msg) {
        int friendRelation = DBHelper.getInstance().getFriendRelation(userCallNumber);
        // bOut is true when the user has a row in BeCutoutTable; the XMPP request is sent only
        // when bOut is false and the friend relation lookup returns -25535.
        boolean bOut = DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber) != -25535;
        if (!bOut &&
                friendRelation == -25535 &&
                friendRelation != ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
            ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, msg, ArgoConstants.FriendRequestSubType.REQ.ordinal());
        }
    }

    /**
     * Appends the message to the chat archive and keeps LastChatHistory at one row per call
     * number, inserting it the first time and updating it afterwards.
     */
    private void saveChatMessage(String callNumber, String message) {
        // The 10 passed to ChatContent is a type value of that model class, and false is its first
        // flag.
        ChatContent chatContent = new ChatContent(false, 10, message);
        DBHelper.getInstance().saveChatArchive(callNumber, chatContent);
        if (DBHelper.getInstance().isInserted("LastChatHistory", callNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(callNumber, chatContent);
        } else {
            DBHelper.getInstance().updateLastChat(callNumber, chatContent);
        }
    }

    private void showUseTokenDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        // Confirming spends tokens under purpose code "P004", the same key whose price the chat
        // button reads from the cost map.
        builder.setPositiveButton(getString(R.string.LN_CONTINUE), (dialog, which) -> {
            useToken("P004");
        });
        builder.setNegativeButton(R.string.LN_CANCEL, (dialog, which) -> { });
        builder.setMessage(msg);
        builder.create().show();
    }

    /**
     * Deletes the selected history entry from the database and the adapter, then selects row 0 or
     * shows the empty placeholder. The work is posted to mHandler so the adapter and views change
     * on the main thread. isDeleting is cleared on both branches, which re-enables the delete
     * button. The database row comes from pos, while the adapter removes currentPosition; the only
     * caller passes currentPosition, so both name the same row.
     */
    private synchronized void deleteUser(final int pos) {
        CustomLog.e("ARGO","deleteUser, " + pos);
        if (mRecyclerAdapter.getItemCount() != 0) {
            mHandler.post(() -> {
                HistoryIconItem historyIconItem = mRecyclerAdapter.getItem(pos);
                if (historyIconItem != null) {
                    DBHelper.getInstance().deleteHistoryUser(historyIconItem.getUserCallNumber(), historyIconItem.getMatchingTime());
                }

                mRecyclerAdapter.removeItem(currentPosition);
                mRecyclerAdapter.notifyDataSetChanged();
                if (mRecyclerAdapter.getItemCount() != 0) {
                    // After a removal the first remaining row becomes the selection, and the panel
                    // is redrawn for it.
                    currentPosition = 0;
                    HistoryIconItem hi = mRecyclerAdapter.getItem(0);
                    mRecyclerAdapter.setSelected(currentPosition);
                    if (hi != null) {
                        updateUI(hi.getUserCallNumber(), hi.getMatchingTime());
                    }
                } else {
                    mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
                    currentCallNumber = null;
                    mCurrentUser = null;
                }
                isDeleting = false;
            });
        } else {
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            isDeleting = false;
        }
    }

    /**
     * Spends tokens on the server. The reply is parsed as a JSON array whose first object must
     * have result "SUCCESS". The new balance from tokenBalances is stored in shared preferences,
     * and fragment 14 is told to refresh its token display. The chat is then opened for the
     * current selection, adding the user as a friend first if needed. A 402 failure shows a toast
     * naming the currency that is short.
     */
    private void useToken(final String purposeCode) {
        RequestParams params = new RequestParams();
        if (purposeCode != null) {
            params.add("whereUseCode", purposeCode);
        }
        ApiHelper.getInstance().useToken(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody);
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    if (jsonArray.getJSONObject(0).getString("result").equals("SUCCESS")) {
                        int tokenCount = jsonArray.getJSONObject(0).getInt("tokenBalances");
                        Utils.putSharedPrefInt(getString(R.string.pref_remain_token), tokenCount);

                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.sendMessageToFragment(14, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                        }
                        // The toast is posted to the main handler because this callback may run
                        // off the main thread; it reads mCurrentUser when it runs, not when the
                        // reply arrived.
                        mHandler.post(() -> {
                            String msg = String.format(getString(R.string.LN_FRIEND_SEND_FRIEND), mCurrentUser.getUserName());
                            Utils.showSimpleToast(getContext(), msg);
                        });
                        startChatAndAddUser(currentCallNumber);
                    }
                } catch (Exception e) {
                    CustomLog.e("ARGO", "Exception : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 402) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_CASH_NEED_OTHER, getString(R.string.LN_GEM)));
                }
            }
        });
    }

    private void showReportDialog() {
        // The dialog's callback shows the confirmation toast, sends the report and then closes the
        // dialog.
        mReportDialog = new ReportDialog(getContext(), currentCallNumber, ReportDialog.ReportType.history, (callNumber, reportCode) -> {
            Utils.showSimpleToast(getActivity(), R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);
            reportUser(callNumber, reportCode);
            mReportDialog.dismiss();
        });
        mReportDialog.show();
        if (mReportDialog != null)
            mReportDialog.ready();
    }

    private void reportUser(final String userCallNumber, final String reportCode) {
        // For "IMPROPER_PHOTO" the stored profile image is resized to 720 by 480 and uploaded with
        // the report. If resizing fails, the report is still sent without a file. Every other code
        // is sent with a null input stream.
        if (reportCode.equals("IMPROPER_PHOTO")) { // 음란사진 항목만 파일 업로드가 필요함.
            try {
                Utils.resizeImageWithSize(DBHelper.getInstance().getUserProfileImg(userCallNumber), 720, 480, new Utils.ImageResizeListener() {
                    @Override
                    public void onComplete(InputStream input) {
                        CustomLog.e("ARGO", "create report image");
                        uploadReportPicture(userCallNumber, reportCode, input);
                    }

                    @Override
                    public void onFail() {
                        CustomLog.e("ARGO", "Failed creating report image");
                        uploadReportPicture(userCallNumber, reportCode, null);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            RequestParams params = new RequestParams();
            params.add("reportCode", reportCode);

            ApiHelper.getInstance().reportUser(currentCallNumber, params, new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String reportTime = dateFormat.format(date);
                    // On success the report time is stored in the DataCash map under the reported
                    // call number; the cast assumes that cache key already holds a HashMap.
                    HashMap<String, Object> map = (HashMap<String, Object>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                    map.put(currentCallNumber, reportTime);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, map);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    Utils.showSimpleToast(getContext(),R.string.LN_RETRY);
                }
            }, null);
        }
    }

    /**
     * Sends a report for the given call number with an optional image stream and records the
     * report time in the same cache map on success. Any failure shows a retry toast.
     */
    private void uploadReportPicture(final String userCallNumber, String reportCode, InputStream input) {
        RequestParams params = new RequestParams();
        params.add("reportCode", reportCode);

        ApiHelper.getInstance().reportUser(userCallNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String reportTime = dateFormat.format(date);
                HashMap<String, Object> map = (HashMap<String, Object>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                map.put(userCallNumber, reportTime);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, map);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Utils.showSimpleToast(getContext(),R.string.LN_RETRY);
            }
        }, input);
    }

    private final View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.history_chat_btn:
                // A relation other than -25535 opens the chat without payment. Otherwise the
                // "P004" price from the token cost cache is read, and the user either sees the
                // purchase dialog when the balance is too low or the spend-confirmation dialog
                // when it is enough.
                if (DBHelper.getInstance().getFriendRelation(currentCallNumber) != -25535) {
                    startChatAndAddUser(currentCallNumber);
                } else {
                    HashMap<String, Integer> priceMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
                    // Unboxing here expects the price map to contain "P004".
                    int costToken = priceMap.get("P004");
                    String message = String.format(getString(R.string.LN_MATCH_PAYMENT_OTHER), costToken, getString(R.string.LN_GEM));
                    if (!Utils.checkToken(getContext(), costToken)) {
                        Utils.createPurchaseDialog(getContext(), message).addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onConfirm() {
                                GotoPurchaseActivity();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        showUseTokenDialog(message);
                    }
                }
                break;

            case R.id.history_delete_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_DELETE), (dialog, which) -> {
                    // The guard stops a second confirm from starting a second delete before the
                    // first has finished on the handler.
                    if (!isDeleting) {
                        isDeleting = true;
                        deleteUser(currentPosition);
                    }
                });
                builder.setNegativeButton(getString(R.string.LN_CANCEL), null);
                builder.setMessage(getString(R.string.LN_MATCH_DELETE_QUESTION));
                builder.create().show();
                break;

            case R.id.history_report_btn:
                showReportDialog();
                break;

            case R.id.history_like_btn:
                // Likes the user currently in the detail panel, which is null after the last entry
                // has been deleted.
                likeItUser(mCurrentUser);
                break;
        }
    };

    /**
     * The lifecycle interface's pause and resume hooks simply call the fragment's own onPause and
     * onResume.
     */
    @Override
    public void onPauseFragment() {
        onPause();
    }

    @Override
    public void onResumeFragment() {
        onResume();
    }

    /**
     * Handles cross-fragment notifications only while attached. Insert and profile-update messages
     * read userCallNumber from the map and run on mHandler. Clearing all history runs directly: it
     * swaps in an empty list and a new adapter and shows the placeholder. The clear branch does
     * not reset currentCallNumber or mCurrentUser.
     */
    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> object) {
        CustomLog.e("ARGO", "onMessage : " + msg.name());
        if (!isAdded()) return;
        if (msg == FragmentMessage.HISTORY_INSERTED) {
            mHandler.post(() -> {
                String callNumber = (String) object.get("userCallNumber");
                insertCallHistory(callNumber);
            });
        } else if (msg == FragmentMessage.HISTORY_PROFILE_UPDATE) {
            mHandler.post(() -> {
                String callNumber = (String) object.get("userCallNumber");
                updateCallHistory(callNumber);
            });
        } else if (msg == FragmentMessage.DELETE_ALL_HISTORY) {
            dataList = new ArrayList<>();
            initHistoryRecyclerView();
            mView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
        }
    }

    /**
     * Puts a newly recorded match at the front of the strip, selects it and shows its details;
     * nothing happens if the joined history row cannot be found.
     */
    private void insertCallHistory(String userCallNumber) {
        CustomLog.e("ARGO", "historyInserted, " + userCallNumber);
        HistoryItem chatHistoryItem = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);

        if (chatHistoryItem != null) {
            String matchingTime = chatHistoryItem.getMatchingTime();
            String genderCode = chatHistoryItem.getUserInfo().getGenderCode();
            HistoryIconItem historyIconItem = new HistoryIconItem(userCallNumber, matchingTime, genderCode);
            dataList.add(0, historyIconItem);
            currentPosition = 0;
            mRecyclerAdapter.setSelected(0);
            mRecyclerAdapter.notifyDataSetChanged();

            updateUI(userCallNumber, matchingTime);
        }
    }

    /**
     * Refreshes the strip only when the updated user is the first row, then redraws the detail
     * panel for that user, even if a different row was selected.
     */
    private void updateCallHistory(String userCallNumber) {
        CustomLog.e("ARGO", "historyUpdated, " + userCallNumber);
        HistoryItem chatHistoryItem = DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
        if (chatHistoryItem != null) {
            String matchingTime = chatHistoryItem.getMatchingTime();
            if (dataList.size() != 0) {
                HistoryIconItem historyIconItem = dataList.get(0);
                if (historyIconItem.getUserCallNumber().equals(userCallNumber)) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }
            updateUI(userCallNumber, matchingTime);
        }
    }

    /**
     * Shows the like toast before the request returns. On success, and only when the user's like
     * count is non-null, it sets the count to "1" and updates the stored user when isInserted
     * returns 25535. It then records a LikeItModel from this device's call number to the user,
     * sends the like over XMPP and posts LIKE_CHANGED to mHandler. The parsed value is not used
     * afterwards.
     */
    private void likeItUser(UserInfo user) {
        Utils.showSimpleToast(getContext(), R.string.LN_CALL_SEND_LIKEIT, Toast.LENGTH_SHORT);
        ApiHelper.getInstance().likeItUser(user.getUserCallNumber(), new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (user.getLikeItCount() != null) {
                    try {
                        int value = Integer.parseInt(user.getLikeItCount());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    user.setLikeItCount(Integer.toString(1));

                    if (DBHelper.getInstance().isInserted("UserTable", user.getUserCallNumber()) == 25535) {
                        DBHelper.getInstance().updateUser(user.getUserCallNumber(), user);
                    }

                    //LikeIt db update
                    LikeItModel likeItModel = new LikeItModel();
                    likeItModel.setReceiver(user.getUserCallNumber());
                    likeItModel.setSender(ArgoConstants.MY_CALL_NUMBER);
                    likeItModel.setLikeItCount(1);

                    DBHelper.getInstance().updateUserLikeCount(likeItModel);
                    //like 추가메세지
                    ChatXMPP.getInstance().sendLikeItMsg(user.getUserCallNumber());

                    CustomLog.v(TAG,"historyFragment like it User, " + user.getUserCallNumber());

                    android.os.Message msg = new android.os.Message();
                    msg.what = LIKE_CHANGED;

                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending runnable and message so posted UI work does not run after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
