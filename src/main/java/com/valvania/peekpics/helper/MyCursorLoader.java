/*
 * CursorLoader that queries a local SQLiteDatabase instead of a content provider. The table and
 * query arguments are fixed when the loader is built and reused on every load.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.CursorLoader;

public class MyCursorLoader extends CursorLoader {

    SQLiteDatabase mDb;
    String mTable;
    String[] mProjection;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;

    public MyCursorLoader(Context context, SQLiteDatabase db, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        mDb = db;
        mTable = table;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        // Grouping and having are not used. The returned cursor has no content observer, so table
        // changes do not trigger a reload on their own.
        return mDb.query(mTable, mProjection, mSelection, mSelectionArgs, null, null, mSortOrder);
    }
}
