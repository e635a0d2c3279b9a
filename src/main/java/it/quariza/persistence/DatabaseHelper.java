/*
 * Keeps magazine issue records in an SQLite table through SQLiteOpenHelper, plus a one-row version
 * table written at creation. onCreate builds the full current schema, while onUpgrade adds the
 * receipt and extTokens columns to databases created at older versions. Reads turn each row into a
 * Magazine, parsing the stored timestamp and decoding blobs back into bitmaps; writes do the
 * reverse, encoding bitmaps as PNG. The public single insert first deletes rows with the same
 * issue ID, whereas the list insert only appends. Each public write method closes the database it
 * opened.
 */
package it.quariza.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.quariza.entities.Magazine;
import it.quariza.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database Helper. Manage creation and upgrade of the database schema and explicit IO operations on it.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept as a Float because it is written into the REAL column of the version table. The helper
     * itself receives intValue(), which is 3.
     */
    private static final Float CURRENT_DATABASE_VERSION = 3F;
    private static final String ISSUES_TABLE = "issues";
    private static final String VERSION_TABLE = "version";
    private static final String VERSION="version";
    private static final String ISSUEID="issueID";
    private static final String TITLE="title";
    private static final String COVER_TEXT="coverText";
    private static final String DESCRIPTION="description";
    private static final String ICON="icon";
    private static final String COVER="cover";
    private static final String ORDER="ord";
    private static final String ISSUE_PACKAGE="issuePackage";
    private static final String GROUPID="groupID";
    private static final String ICON_BITMAP="iconBitmap";
    private static final String COVER_BITMAP="coverBitmap";
    private static final String INSERT_DATE="insertDate";
    private static final String PREVIEW="preview";
    private static final String RECEIPT="receipt";
    private static final String EXT_TOKENS="extTokens";

    /**
     * Shared instance; only the first caller's context is used to build it.
     */
    private static DatabaseHelper instance;

    public static DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DatabaseHelper(ctx);
        }
        return instance;
    }

    private DatabaseHelper(Context ctx) {
        // A stored version lower than the integer passed here makes SQLiteOpenHelper call
        // onUpgrade with both numbers.
        super(ctx.getApplicationContext(), "quariza.db", null, CURRENT_DATABASE_VERSION.intValue());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so later inserts get larger ids. The dataOrdered read relies on
        // this to list the newest rows first.
        String issuesTableDefinition = "CREATE TABLE " + ISSUES_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + ISSUEID + " TEXT, " + TITLE + " TEXT, " + COVER_TEXT + " TEXT, " + DESCRIPTION + " TEXT, " + ICON + " TEXT, " + COVER + " TEXT, " + ORDER + " INTEGER, " + ISSUE_PACKAGE + " TEXT, " + GROUPID + " TEXT, " + ICON_BITMAP + " BLOB, " + COVER_BITMAP + " BLOB, " + INSERT_DATE + " TIMESTAMP, " + PREVIEW + " INTEGER, " + RECEIPT + " TEXT, " + EXT_TOKENS + " TEXT);";
        db.execSQL(issuesTableDefinition);

        String versionTableDefinition = "CREATE TABLE " + VERSION_TABLE + " (" + VERSION + " REAL)";
        db.execSQL(versionTableDefinition);

        ContentValues cv = new ContentValues();
        cv.put(VERSION, CURRENT_DATABASE_VERSION);

        // VERSION is passed as the null-column hack; the row always has a value here anyway.
        db.insert(VERSION_TABLE, VERSION, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is guarded by the old version, so a version-1 database moving to 3 gets both
        // columns. Fresh installs already have them from onCreate and never reach this method.
        if(newVersion >= 2 && oldVersion < 2){
            db.execSQL("ALTER TABLE issues ADD COLUMN receipt TEXT");
        }

        // This step runs only when the target version is exactly 3.
        if(newVersion == 3 && oldVersion < 3){
            db.execSQL("ALTER TABLE issues ADD COLUMN extTokens TEXT");
        }

        DLog.d("DatabaseHelper", String.format("onUpgrade - oldVersion: %d - newVersion: %d", oldVersion, newVersion));
    }

    /**
     * Reads all stored magazines, newest first if dataOrdered is true, otherwise by their order column.
     */
    public List<Magazine> getMagazinesFromDatabase(android.content.Context ctx, boolean dataOrdered) throws IOException {
        SQLiteDatabase db = this.getReadableDatabase();

        // A null database or cursor is turned into an IOException for the caller.
        if (db == null)
            throw new IOException();

        // The default order is the ord column; dataOrdered switches to descending id instead.
        String query = "SELECT * FROM " + ISSUES_TABLE + " ORDER BY " + ORDER;
        if (dataOrdered) {
            query = "SELECT * FROM " + ISSUES_TABLE + " ORDER BY id DESC";
        }
        Cursor cursor = db.rawQuery(query, null);

        if (cursor == null)
            throw new IOException();

        List<Magazine> magList = new ArrayList<Magazine>();
        try {

        while (cursor.moveToNext()) {
            Magazine mag = new Magazine();

            try {
                // Only an exception skips the row. A NULL issue ID does not throw here, so it is
                // set as null.
                mag.setIssueID(cursor.getString(cursor.getColumnIndex(ISSUEID)));
            } catch (Exception e) {

                // If there is no Issue ID in the DB we can't use the magazine
                continue;

            }

            mag.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
            mag.setCoverText(cursor.getString(cursor.getColumnIndex(COVER_TEXT)));
            mag.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
            mag.setIcon(cursor.getString(cursor.getColumnIndex(ICON)));
            mag.setCover(cursor.getString(cursor.getColumnIndex(COVER)));
            mag.setOrder(cursor.getInt(cursor.getColumnIndex(ORDER)));
            mag.setIssuePackage(cursor.getString(cursor.getColumnIndex(ISSUE_PACKAGE)));
            mag.setGroupID(cursor.getString(cursor.getColumnIndex(GROUPID)));

            // The text is parsed with the same pattern insertMagazine uses to write it. A value
            // that fails to parse leaves the insert date unset.
            String dateString = cursor.getString(cursor.getColumnIndex(INSERT_DATE));
            if (dateString != null) {
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date insertDate = date.parse(dateString);
                    mag.setInsertDate(insertDate);
                } catch (Exception e) {
                    // Ignore exception and continue processing the row
                }
            }

            // The preview flag is stored from a boolean, so it reads back as 0 for owned and
            // nonzero for preview.
            if (cursor.getInt(cursor.getColumnIndex(PREVIEW)) != 0) {
                mag.setOwnership(Magazine.MagazineOwnership.PREVIEW);
            } else {
                mag.setOwnership(Magazine.MagazineOwnership.OWNED);
            }
            byte[] iconArray = cursor.getBlob(cursor.getColumnIndex(ICON_BITMAP));
            if (iconArray != null) {
                // decodeByteArray returns null for bytes it cannot decode; the bitmap is then left
                // unset.
                Bitmap b = BitmapFactory.decodeByteArray(iconArray, 0, iconArray.length);
                if (b != null) {
                    mag.setIconBitmap(b);
                }
            }
            byte[] coverArray = cursor.getBlob(cursor.getColumnIndex(COVER_BITMAP));
            if (coverArray != null) {
                Bitmap b = BitmapFactory.decodeByteArray(coverArray, 0, coverArray.length);
                if (b != null) {
                    mag.setCoverBitmap(b);
                }
            }

            mag.setReceipt(cursor.getString(cursor.getColumnIndex(RECEIPT)));
            mag.setExtTokens(cursor.getString(cursor.getColumnIndex(EXT_TOKENS)));

            magList.add(mag);
        }
        } finally {
            // The cursor is closed in finally, so it is released even if a row throws part-way
            // through the loop.
            cursor.close();
        }
        return magList;
    }

    public void removeMagazine(Magazine mag) {
        if (mag == null || mag.getIssueID() == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Deletes every row with this issue ID, which can be several after insertMagazinesList.
        db.delete(ISSUES_TABLE, ISSUEID + "=?", new String[]{mag.getIssueID()});

        db.close();
    }

    /**
     * Takes an already open database so that insertMagazinesList can reuse one connection for all
     * rows. The caller is responsible for closing it.
     */
    private void insertMagazine(SQLiteDatabase db, Magazine mag) {
        if (db == null || mag == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put(ISSUEID, mag.getIssueID());
        cv.put(TITLE, mag.getTitle());
        cv.put(COVER_TEXT, mag.getCoverText());
        cv.put(DESCRIPTION, mag.getDescription());
        cv.put(ICON, mag.getIcon());
        cv.put(COVER, mag.getCover());
        cv.put(ORDER, mag.getOrder());
        cv.put(ISSUE_PACKAGE, mag.getIssuePackage());
        cv.put(GROUPID, mag.getGroupID());
        // The insert date comes from the publication date and falls back to the current time. It
        // is stored as text that getMagazinesFromDatabase parses back with the same pattern.
        Date insertDate = mag.getPubDate();
        if (insertDate == null) {
            insertDate = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String stringDate = dateFormat.format(insertDate);
        cv.put(INSERT_DATE, stringDate);
        cv.put(PREVIEW, mag.getOwnership() == Magazine.MagazineOwnership.PREVIEW);

        Bitmap iconBitmap = mag.getIconBitmap();
        if (iconBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; the bitmap is stored as full
            // PNG bytes.
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            if (byteArray != null) {
                cv.put(ICON_BITMAP, byteArray);
            }
        }

        Bitmap coverBitmap = mag.getCoverBitmap();
        if (coverBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            if (byteArray != null) {
                cv.put(COVER_BITMAP, byteArray);
            }
        }

        cv.put(RECEIPT, mag.getReceipt());
        cv.put(EXT_TOKENS, mag.getExtTokens());

        // TITLE is the null-column hack, used only if every value is null.
        db.insert(ISSUES_TABLE, TITLE, cv);
    }

    public void insertMagazine(Magazine mag) {
        // removeMagazine opens and closes its own connection, and a new one is opened afterwards.
        // The result is that this issue ID ends with a single row.
        removeMagazine(mag);
        SQLiteDatabase db = this.getWritableDatabase();
        insertMagazine(db, mag);
        db.close();
    }

    public void insertMagazinesList(android.content.Context ctx, ArrayList<Magazine> magList) {
        if (magList == null || magList.size() <= 0 || ctx == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        for (Magazine mag : magList) {
            // Unlike the public single insert, rows are appended without removing earlier rows
            // that have the same issue ID.
            insertMagazine(db, mag);
        }

        db.close();
    }
}
