package com.zendaza.argo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store: users, their pictures, friends, chats and the match history.
 * isInserted answers PRESENT (25535) or ABSENT (-25535).
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final int PRESENT = 25535;
    private static final int ABSENT = -25535;
    private static final String[] TABLES = {
            "UserTable (userCallNumber TEXT PRIMARY KEY, json TEXT)",
            "UserImgTable (userCallNumber TEXT PRIMARY KEY, img BLOB)",
            "MatchHistory (userCallNumber TEXT PRIMARY KEY, matchingTime TEXT)",
            "FilterItemTable (itemId TEXT, title TEXT, type TEXT, detail TEXT)",
            "FriendTable (userCallNumber TEXT PRIMARY KEY, friendStatusCode TEXT, relationStatus INTEGER, modDateGMT TEXT)",
    };

    private static DBHelper instance;
    private final Context mContext;

    private DBHelper(Context context) {
        super(context, ArgoConstants.USER_DB_NAME, null, 1);
        mContext = context;
    }

    /** Opens the store of the flavour's database for this application, once. */
    public static synchronized void setInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app || !instance.getDatabaseName().equals(ArgoConstants.USER_DB_NAME)) {
            instance = new DBHelper(app);
        }
    }

    public static synchronized DBHelper getInstance() {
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
        dropAll(db);
    }

    private void dropAll(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }

    public void dropAllTable() {
        dropAll(getWritableDatabase());
    }

    public int isInserted(String table, String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + table + " WHERE userCallNumber = ?",
                new String[]{String.valueOf(callNumber)})) {
            return c.moveToFirst() ? PRESENT : ABSENT;
        }
    }

    public void insertUser(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", user.getUserCallNumber());
        values.put("json", new Gson().toJson(user));
        getWritableDatabase().insertWithOnConflict("UserTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(String callNumber, UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("json", new Gson().toJson(user));
        getWritableDatabase().update("UserTable", values, "userCallNumber = ?", new String[]{callNumber});
    }

    /** @return the stored user, or null */
    public UserInfo getUser(String callNumber) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM UserTable WHERE userCallNumber = ?",
                new String[]{String.valueOf(callNumber)})) {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), UserInfo.class) : null;
        }
    }

    public void insertProfileImg(String callNumber, byte[] img) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        values.put("img", img);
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
        getWritableDatabase().delete("MatchHistory", null, null);
    }

    public void insertMatchHistory(String callNumber, String matchingTime) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", callNumber);
        values.put("matchingTime", matchingTime);
        getWritableDatabase().insertWithOnConflict("MatchHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the friend and, when it comes with one, the friend's user. */
    public void insertFriend(FriendItem friend) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", friend.getFriendUserCallNumber());
        values.put("friendStatusCode", friend.getFriendStatusCode());
        values.put("relationStatus", friend.getRelationStatus());
        values.put("modDateGMT", friend.getModDateGMT());
        getWritableDatabase().insertWithOnConflict("FriendTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (friend.getFriendUser() != null) {
            insertUser(friend.getFriendUser());
        }
    }

    /** @return the friend with its stored user, or null */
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
        getWritableDatabase().update("FriendTable", values, "userCallNumber = ?", new String[]{callNumber});
    }

    private List<FriendItem> queryFriends(String where, String arg) {
        List<FriendItem> friends = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.userCallNumber, f.friendStatusCode, f.relationStatus, f.modDateGMT, u.json"
                + " FROM FriendTable f LEFT JOIN UserTable u ON u.userCallNumber = f.userCallNumber WHERE " + where
                + " ORDER BY f.rowid", new String[]{arg})) {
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

    /** @return the stored items of the type (FILTER, OVERLAY, STICKER, EMOTICON ...), in stored order */
    public ArrayList<FilterItemElement> getFilterItemElementList(String type) {
        ArrayList<FilterItemElement> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT itemId, title, type, detail FROM FilterItemTable WHERE type = ? ORDER BY rowid",
                new String[]{type})) {
            while (c.moveToNext()) {
                items.add(new FilterItemElement(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return items;
    }
}
