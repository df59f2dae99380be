/*
 * Keeps one shared SQLiteOpenHelper over the app's database, whose schema is the TABLES list, used
 * both to create and to drop every table. Users are stored as Gson JSON keyed by call number, and
 * history and friend reads join UserTable to attach the profile. Most writes replace by primary
 * key. Chat and direct-call rows are appended instead, and callers check for a copy with the
 * presence queries, which answer PRESENT or ABSENT rather than a boolean. getInstance opens the
 * helper lazily from GlobalApplication's context.
 */
package com.zendaza.argo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store: users, their pictures, friends, chats and the match history.
 * isInserted answers PRESENT (25535) or ABSENT (-25535).
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * ABSENT is negative, so a caller of getFriendRelation cannot mistake it for an enum ordinal.
     */
    private static final int PRESENT = 25535;
    private static final int ABSENT = -25535;
    /**
     * Each entry is the table name, one space, then the column list: onCreate prefixes CREATE
     * TABLE IF NOT EXISTS, and dropAll cuts the name at the first space. A new entry reaches an
     * existing database only through onUpgrade or dropAllTable, because onCreate runs only when
     * the file is created.
     */
    private static final String[] TABLES = {
            "UserTable (userCallNumber TEXT PRIMARY KEY, json TEXT)",
            "UserImgTable (userCallNumber TEXT PRIMARY KEY, img BLOB)",
            "MatchHistory (userCallNumber TEXT PRIMARY KEY, matchingTime TEXT)",
            "FilterItemTable (itemId TEXT, title TEXT, type TEXT, detail TEXT)",
            "LikeItTable (receiver TEXT, sender TEXT, likeItCount INTEGER, PRIMARY KEY (receiver, sender))",
            // chat: the XMPP server sends call numbers in lower case, so these compare without case
            "FriendTable (userCallNumber TEXT PRIMARY KEY COLLATE NOCASE, friendStatusCode TEXT, relationStatus INTEGER, modDateGMT TEXT)",
            "BeCutoutTable (userCallNumber TEXT PRIMARY KEY COLLATE NOCASE)",
            "LastChatHistory (userCallNumber TEXT PRIMARY KEY COLLATE NOCASE, isRecv INTEGER, type INTEGER, msg TEXT, time TEXT)",
            "ChatArchive (id INTEGER PRIMARY KEY AUTOINCREMENT, userCallNumber TEXT COLLATE NOCASE, isRecv INTEGER, type INTEGER, msg TEXT, time TEXT)",
            "DirectCallHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, userCallNumber TEXT COLLATE NOCASE, msg TEXT, type INTEGER, time TEXT, isRecv INTEGER)",
    };

    private static DBHelper instance;
    private final Context mContext;

    private DBHelper(Context context) {
        // Version 1; raising it makes onUpgrade drop every table along with its data.
        super(context, ArgoConstants.USER_DB_NAME, null, 1);
        mContext = context;
    }

    /** Opens the store of the flavour's database for this application, once. */
    public static synchronized void setInstance(Context context) {
        // Keeps the application context, so calls made from different activities compare equal and
        // reuse the same helper.
        Context app = context.getApplicationContext();
        // getDatabaseName returns the name given to the constructor, so a helper whose name
        // differs from USER_DB_NAME is replaced.
        if (instance == null || instance.mContext != app || !instance.getDatabaseName().equals(ArgoConstants.USER_DB_NAME)) {
            instance = new DBHelper(app);
        }
    }

    public static synchronized DBHelper getInstance() {
        // Needs GlobalApplication's context to be set before the first call; each call rechecks
        // the helper through setInstance.
        setInstance(GlobalApplication.getAppContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: any version change loses all stored users, pictures, friends,
        // chats and history.
        dropAll(db);
    }

    private void dropAll(SQLiteDatabase db) {
        for (String table : TABLES) {
            // Example: "UserTable (userCallNumber ..." has its first space at index 9, so the name
            // is "UserTable".
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }

    public void dropAllTable() {
        dropAll(getWritableDatabase());
    }

    /** @return PRESENT when the query finds a row, else ABSENT */
    private int presence(String sql, String... args) {
        // Only whether a first row exists matters; the try block closes the cursor.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? PRESENT : ABSENT;
        }
    }

    /**
     * The table name is pasted into the SQL, so it must be a table with a userCallNumber column.
     * String.valueOf turns a null number into the text null rather than binding null.
     */
    public int isInserted(String table, String callNumber) {
        return presence("SELECT 1 FROM " + table + " WHERE userCallNumber = ?", String.valueOf(callNumber));
    }

    public void insertUser(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", user.getUserCallNumber());
        // The whole object goes in as JSON, so fields added to UserInfo are kept without changing
        // the table.
        values.put("json", new Gson().toJson(user));
        // A second insert with the same number replaces the row.
        getWritableDatabase().insertWithOnConflict("UserTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(String callNumber, UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("json", new Gson().toJson(user));
        // Changes only an existing row, and only its JSON; the key stays callNumber even if the
        // user's own number differs.
        getWritableDatabase().update("UserTable", values, "userCallNumber = ?", new String[]{callNumber});
    }

    /** @return the stored user, or null */
    public UserInfo getUser(String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM UserTable WHERE userCallNumber = ?",
                new String[]{String.valueOf(callNumber)})) {
            // Fields missing from an older JSON row come back null.
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), UserInfo.class) : null;
        }
    }

    public void insertProfileImg(String callNumber, byte[] img) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        values.put("img", img);
        // Replaces any earlier picture of the user.
        getWritableDatabase().insertWithOnConflict("UserImgTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return the stored picture, or null */
    public byte[] getUserProfileImg(String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT img FROM UserImgTable WHERE userCallNumber = ?",
                new String[]{String.valueOf(callNumber)})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public void deleteAllHistory() {
        // Only the history is cleared; stored users and pictures stay.
        getWritableDatabase().delete("MatchHistory", null, null);
    }

    public void insertMatchHistory(String callNumber, String matchingTime) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        values.put("matchingTime", matchingTime);
        // The call number is the key, so each user has a single entry; meeting again replaces the
        // time and moves the entry to the top of the list.
        getWritableDatabase().insertWithOnConflict("MatchHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return the users met (those whose profile is stored) with the matching time, newest first */
    public ArrayList<HistoryItem> getAllHistoryUserList() {
        // The inner join leaves out entries whose user is not in UserTable.
        return queryHistory(null);
    }

    /** @return the user met and when, or null */
    public HistoryItem getJoinedHistoryUser(String callNumber) {
        // A null number becomes the text null, so it never takes queryHistory's all-rows branch.
        ArrayList<HistoryItem> items = queryHistory(String.valueOf(callNumber));
        return items.isEmpty() ? null : items.get(0);
    }

    private ArrayList<HistoryItem> queryHistory(String callNumber) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        // Times are "yyyy-MM-dd HH:mm:ss" text, which sorts in time order, and rowid breaks ties
        // with the newest insert first. With no number there is no placeholder, so the bind array
        // is null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT u.json, h.matchingTime FROM MatchHistory h"
                + " JOIN UserTable u ON u.userCallNumber = h.userCallNumber"
                + (callNumber == null ? "" : " WHERE h.userCallNumber = ?") + " ORDER BY h.matchingTime DESC, h.rowid DESC",
                callNumber == null ? null : new String[]{callNumber})) {
            while (c.moveToNext()) {
                items.add(new HistoryItem(new Gson().fromJson(c.getString(0), UserInfo.class), c.getString(1)));
            }
        }
        return items;
    }

    public void deleteHistoryUser(String callNumber, String matchingTime) {
        // Both values must match, so a time other than the stored one deletes nothing.
        getWritableDatabase().delete("MatchHistory", "userCallNumber = ? AND matchingTime = ?",
                new String[]{String.valueOf(callNumber), String.valueOf(matchingTime)});
    }

    /** Stores how many times the sender liked the receiver. */
    public void updateUserLikeCount(LikeItModel like) {
        ContentValues values = new ContentValues();
        values.put("receiver", like.getReceiver());
        values.put("sender", like.getSender());
        values.put("likeItCount", like.getLikeItCount());
        // The (receiver, sender) key makes this overwrite the count rather than add to it.
        getWritableDatabase().insertWithOnConflict("LikeItTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return the stored items of the type (FILTER, OVERLAY, STICKER, EMOTICON ...), in stored order */
    public ArrayList<FilterItemElement> getFilterItemElementList(String type) {
        ArrayList<FilterItemElement> items = new ArrayList<>();
        // Matches the type exactly, case included; rowid order is insertion order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT itemId, title, type, detail FROM FilterItemTable WHERE type = ? ORDER BY rowid",
                new String[]{type})) {
            while (c.moveToNext()) {
                items.add(new FilterItemElement(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return items;
    }

    // ------------------------------------------------------------------ friends and chat

    public void insertFriend(FriendItem friend) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", friend.getFriendUserCallNumber());
        values.put("friendStatusCode", friend.getFriendStatusCode());
        values.put("relationStatus", friend.getRelationStatus());
        values.put("modDateGMT", friend.getModDateGMT());
        // The replace rewrites all four columns, while the friend's profile is stored separately
        // by insertUser. The key ignores case, so ab and AB share one row.
        getWritableDatabase().insertWithOnConflict("FriendTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return the friend with the stored profile, or null */
    public FriendItem getFriendUser(String callNumber) {
        List<FriendItem> friends = queryFriends("f.userCallNumber = ?", callNumber);
        return friends.isEmpty() ? null : friends.get(0);
    }

    public List<FriendItem> getFriendListByStatus(String statusCode) {
        return queryFriends("f.friendStatusCode = ?", statusCode);
    }

    public void updateFriendStatus(String callNumber, String statusCode) {
        ContentValues values = new ContentValues();
        values.put("friendStatusCode", statusCode);
        // Matches the number without regard to case and changes only the status; nothing happens
        // for a number that is not stored.
        getWritableDatabase().update("FriendTable", values, "userCallNumber = ?", new String[]{callNumber});
    }

    private List<FriendItem> queryFriends(String where, String arg) {
        List<FriendItem> friends = new ArrayList<>();
        // The LEFT JOIN keeps friends with no stored profile. The join compares with the left
        // operand's collation, which is UserTable's binary one, so the profile is found only when
        // both numbers match in case; the WHERE on f.userCallNumber ignores case.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.userCallNumber, f.friendStatusCode, f.relationStatus, f.modDateGMT, u.json"
                + " FROM FriendTable f LEFT JOIN UserTable u ON u.userCallNumber = f.userCallNumber WHERE " + where
                + " ORDER BY f.rowid", new String[]{String.valueOf(arg)})) {
            while (c.moveToNext()) {
                FriendItem friend = new FriendItem();
                friend.setFriendUserCallNumber(c.getString(0));
                friend.setFriendStatusCode(c.getString(1));
                friend.setRelationStatus(c.getInt(2));
                friend.setModDateGMT(c.getString(3));
                friend.setFriendUser(c.isNull(4) ? null : new Gson().fromJson(c.getString(4), UserInfo.class));
                friends.add(friend);
            }
        }
        return friends;
    }

    /** @return the relation (FriendRequestSubType ordinal), or ABSENT when not a friend */
    public int getFriendRelation(String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT relationStatus FROM FriendTable WHERE userCallNumber = ?",
                new String[]{String.valueOf(callNumber)})) {
            return c.moveToFirst() ? c.getInt(0) : ABSENT;
        }
    }

    public void updateFriendRelation(String callNumber, int relation) {
        ContentValues values = new ContentValues();
        values.put("relationStatus", relation);
        getWritableDatabase().update("FriendTable", values, "userCallNumber = ?", new String[]{callNumber});
    }

    private static ContentValues chatValues(String callNumber, ChatContent chat) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        // The boolean is stored as 1 or 0 and read back as == 1.
        values.put("isRecv", chat.isRecv() ? 1 : 0);
        values.put("type", chat.getType());
        values.put("msg", chat.getMsg());
        values.put("time", chat.getTime());
        return values;
    }

    public void saveChatArchive(String callNumber, ChatContent chat) {
        // A plain append with no uniqueness, so callers can check isInsertedChat first to avoid
        // storing a second copy.
        getWritableDatabase().insert("ChatArchive", null, chatValues(callNumber, chat));
    }

    /** @return the conversation with the user, oldest first */
    public ArrayList<ChatContent> getChatArchive(String callNumber) {
        ArrayList<ChatContent> list = new ArrayList<>();
        // Times are "yyyy-MM-dd HH:mm:ss.SSS" text, which sorts in time order; id keeps insert
        // order for equal times.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT isRecv, type, msg, time FROM ChatArchive WHERE userCallNumber = ? ORDER BY time, id",
                new String[]{String.valueOf(callNumber)})) {
            while (c.moveToNext()) {
                list.add(new ChatContent(c.getInt(0) == 1, c.getInt(1), c.getString(2), c.getString(3)));
            }
        }
        return list;
    }

    /** @return PRESENT when a line from the user with that time is stored, else ABSENT */
    public int isInsertedChat(String time, String callNumber) {
        // The time must match to the millisecond, while the number is compared without regard to
        // case.
        return presence("SELECT 1 FROM ChatArchive WHERE time = ? AND userCallNumber = ?", time, String.valueOf(callNumber));
    }

    public void insertLastChat(String callNumber, ChatContent chat) {
        // The key is the call number, so a second insert for the same user fails on the conflict,
        // and SQLiteDatabase.insert returns -1 instead of throwing. An existing row must go
        // through updateLastChat.
        getWritableDatabase().insert("LastChatHistory", null, chatValues(callNumber, chat));
    }

    public void updateLastChat(String callNumber, ChatContent chat) {
        ContentValues values = chatValues(callNumber, chat);
        // Drops the key so the update rewrites only the line's contents.
        values.remove("userCallNumber");
        getWritableDatabase().update("LastChatHistory", values, "userCallNumber = ?", new String[]{callNumber});
    }

    public void insertDirectCallHistory(String callNumber, String msg, int type, String time, boolean isRecv) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        values.put("msg", msg);
        values.put("type", type);
        values.put("time", time);
        values.put("isRecv", isRecv ? 1 : 0);
        // Appended with a new AUTOINCREMENT id; nothing here stops duplicates.
        getWritableDatabase().insert("DirectCallHistory", null, values);
    }

    /** @return PRESENT when a direct call with that message is stored, else ABSENT */
    public int isInsertedDirectCall(String msg) {
        // Checks the message alone, across every user and type.
        return presence("SELECT 1 FROM DirectCallHistory WHERE msg = ?", String.valueOf(msg));
    }
}
