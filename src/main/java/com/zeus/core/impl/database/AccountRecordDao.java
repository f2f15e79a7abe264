/*
 * Stores account records (real-name flag, name, id card, timestamp) in the zeus_account_info table
 * and reads back the newest record for an account. Every call goes through database(), which
 * builds a ZeusDbHelper on the SDK's current context and opens the writable database. The
 * singleton keeps that helper until the SDK reports a different context object.
 */
package com.zeus.core.impl.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.model.AccountInfoModel;

/**
 * Account records in the zeus_account_info table of ZeusDbHelper's database.
 */
public class AccountRecordDao {

    private static final String TABLE = "zeus_account_info";
    private static final AccountRecordDao INSTANCE = new AccountRecordDao();

    private ZeusDbHelper helper;
    private Context helperContext;

    public static AccountRecordDao getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two threads cannot build two helpers at once. The reference comparison
     * rebuilds the helper whenever the SDK's context object changes.
     */
    private synchronized SQLiteDatabase database() {
        Context context = ZeusSDK.getInstance().getContext();
        if (helper == null || helperContext != context) {
            helper = new ZeusDbHelper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    public long insert(AccountInfoModel model) {
        // Returns SQLite's row id for the new row, or -1 when the insert fails, as
        // SQLiteDatabase.insert does.
        return database().insert(TABLE, null, model.toContentValues());
    }

    /**
     * The latest record of the account, or null when it has none.
     */
    public AccountInfoModel queryByAccountId(String accountId) {
        if (accountId == null) {
            return null;
        }
        // Sorting by _id descending with a limit of 1 means that, of several rows for one account,
        // the last one inserted wins. try-with-resources closes the cursor on every path.
        try (Cursor cursor = database().query(TABLE, null, "account_id = ?", new String[]{accountId},
                null, null, "_id DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            AccountInfoModel model = new AccountInfoModel();
            model.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            model.setAccountId(cursor.getString(cursor.getColumnIndexOrThrow("account_id")));
            // The flag is stored as an integer, and only 1 reads as true.
            model.setIsRealName(cursor.getInt(cursor.getColumnIndexOrThrow("is_real_name")) == 1);
            model.setRealName(cursor.getString(cursor.getColumnIndexOrThrow("real_name")));
            model.setIdCard(cursor.getString(cursor.getColumnIndexOrThrow("id_card")));
            model.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
            return model;
        }
    }
}
