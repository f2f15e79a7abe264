/*
 * Opens the shared SQLite database file through SQLiteOpenHelper and creates four tables: account
 * details, pending downloads, finished downloads and notification message records. Creating and
 * upgrading run the same CREATE TABLE IF NOT EXISTS statements, so an upgrade only adds the tables
 * that are missing. Write-ahead logging is requested each time the database is opened.
 */
package com.zeus.core.impl.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZeusDbHelper extends SQLiteOpenHelper {

    private static final String NAME = "zeus_core_common.db";
    /**
     * Raising this number makes onUpgrade run on devices whose stored database has a lower
     * version.
     */
    private static final int VERSION = 3;

    /**
     * Uses the fixed file name and version, and a null factory, so cursors are created by the
     * framework default.
     */
    public ZeusDbHelper(Context context) {
        this(context, NAME, null, VERSION);
    }

    public ZeusDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    /**
     * All constructors end here; a null error handler leaves corruption handling to the framework
     * default.
     */
    public ZeusDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    //建表语句
    private void createAccountTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement a no-op on an existing table, which lets onUpgrade
        // call it safely.
        final String ACCOUNT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS zeus_account_info( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "account_id VARCHAR, " +
                "is_real_name INTEGER, " +
                "real_name VARCHAR, " +
                "id_card VARCHAR, " +
                "timestamp INTEGER )";
        db.execSQL(ACCOUNT_TABLE_SQL);
    }

    private void createDownloadTables(SQLiteDatabase db) {
        final String UN_FINISHED_TABLE_SQL = "CREATE TABLE IF NOT EXISTS zeus_pending_download_info( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appKey VARCHAR, " +
                "appName VARCHAR, " +
                "packageName VARCHAR, " +
                "downloadUrl VARCHAR, " +
                "iconUrl VARCHAR, " +
                "apkMd5 VARCHAR, " +
                "timestamp INTEGER )";
        db.execSQL(UN_FINISHED_TABLE_SQL);

        final String FINISHED_TABLE_SQL = "CREATE TABLE IF NOT EXISTS zeus_download_finish_info( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appName VARCHAR, " +
                "packageName VARCHAR, " +
                "downloadUrl VARCHAR, " +
                "iconUrl VARCHAR, " +
                "notificationId INTEGER, " +
                "filePath VARCHAR, " +
                "fileSize INTEGER, " +
                "timestamp INTEGER )";
        db.execSQL(FINISHED_TABLE_SQL);
    }

    private void createNotificationTable(SQLiteDatabase db) {
        final String NOTIFICATION_TABLE_SQL = "CREATE TABLE IF NOT EXISTS zeus_notification_message_info( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "messageId INTEGER, " +
                "messageType INTEGER, " +
                "messageShowTime INTEGER, " +
                "messageShowCount INTEGER, " +
                "timestamp INTEGER )";
        db.execSQL(NOTIFICATION_TABLE_SQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; each helper adds its tables
        // independently.
        createAccountTable(db);
        createDownloadTables(db);
        createNotificationTable(db);
    }

    //开启预写日志模式
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Called on every open, after the base class has finished its own open work.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Runs when the stored version is below VERSION, for example 2 to 3; both version numbers are
     * ignored, and the same statements as onCreate are repeated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables that already exist keep their rows and columns, since nothing is altered or
        // dropped.
        createAccountTable(db);
        createDownloadTables(db);
        createNotificationTable(db);
    }

}
