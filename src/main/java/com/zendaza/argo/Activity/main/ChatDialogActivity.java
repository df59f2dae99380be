/*
 * Shows one conversation, reloaded from the database's chat archive each time the screen resumes,
 * after a send, and when MainActivity reports a stored line from this user. The visible instance
 * is kept in a static field from onResume to onPause so refresh can reach it from any thread.
 * Sending stores the line in the archive and the last-chat table before passing it to the chat
 * connection.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import java.io.File;

/**
 * The chat with one user (extra userCallNumber): the stored conversation, an input and a send
 * button. A photo line opens the downloaded picture full screen.
 */
public class ChatDialogActivity extends BaseActivity {
    /**
     * volatile because refresh reads it from MainActivity's picture download thread as well as
     * from the main thread.
     */
    private static volatile ChatDialogActivity sShown;

    private String mCallNumber;
    private ArrayAdapter<ChatContent> mAdapter;

    /** Called when a line from the user was stored: the open chat with that user shows it. */
    public static void refresh(String callNumber) {
        ChatDialogActivity shown = sShown;
        // The match ignores case, so "ABC12" and "abc12" name the same chat. load runs on this
        // activity's UI thread because it changes the adapter.
        if (shown != null && shown.mCallNumber.equalsIgnoreCase(callNumber)) {
            shown.runOnUiThread(shown::load);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_dialog);
        mCallNumber = getIntent().getStringExtra("userCallNumber");
        UserInfo user = DBHelper.getInstance().getUser(mCallNumber);
        ((TextView) findViewById(R.id.chat_title)).setText(user != null ? user.getUserName() : mCallNumber);

        mAdapter = new ArrayAdapter<ChatContent>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView line = (TextView) super.getView(position, convertView, parent);
                ChatContent chat = getItem(position);
                // Type 11 lines are photos whose message is the picture's file name, so a label
                // shows instead. Any other type shows its text with the stored separator character
                // turned into line breaks.
                line.setText(chat.getType() == 11 ? getString(R.string.LN_CHAT_PHOTO) : chat.getMsg().replace('\u11a0', '\n'));
                // Received lines sit at the start edge and sent ones at the end.
                line.setGravity(chat.isRecv() ? Gravity.START : Gravity.END);
                return line;
            }
        };
        ListView list = findViewById(R.id.chat_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ChatContent chat = mAdapter.getItem(position);
            if (chat.getType() == 11) {
                FullImageDialog dialog = new FullImageDialog(this, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
                // The file is looked up by that name in the folder MainActivity downloads pictures
                // into.
                dialog.setFileName(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + chat.getMsg());
                dialog.show();
            }
        });
        findViewById(R.id.chat_send).setOnClickListener(v -> send());
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShown = this;
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still holds this instance, since a newer chat screen may have resumed
        // first and set itself.
        if (sShown == this) sShown = null;
    }

    private void load() {
        // The whole list is replaced by the archive, so a reload never shows a line twice.
        mAdapter.clear();
        mAdapter.addAll(DBHelper.getInstance().getChatArchive(mCallNumber));
    }

    /** Stores the typed line as sent, makes it the last chat and sends it. */
    private void send() {
        EditText input = findViewById(R.id.chat_input);
        String msg = input.getText().toString().trim();
        // Blank input, including input of only spaces, sends nothing.
        if (msg.isEmpty()) return;
        ChatContent chat = new ChatContent(false, 10, msg);
        DBHelper.getInstance().saveChatArchive(mCallNumber, chat);
        // When isInserted answers -25535, the user gets a new last-chat row; any other answer
        // updates the existing one.
        if (DBHelper.getInstance().isInserted("LastChatHistory", mCallNumber) == -25535) {
            DBHelper.getInstance().insertLastChat(mCallNumber, chat);
        } else {
            DBHelper.getInstance().updateLastChat(mCallNumber, chat);
        }
        // The line is sent after it is stored, under the own user name held in MY_USER_INFO.
        ChatXMPP.getInstance().sendMsg(mCallNumber, msg, ArgoConstants.MY_USER_INFO.getUserName());
        input.setText("");
        load();
    }
}
