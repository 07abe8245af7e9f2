package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's DownloadManager returns every request whatever a query's status filter says; this
 * shadow keeps only the rows whose status the filter names, as a device does. A fresh request's
 * status is 0: a run sets it through the request's ShadowRequest, as the device would.
 */
@Implements(DownloadManager.class)
public class StatusFilterDownloadManager extends ShadowDownloadManager {
  /**
   * The only columns copied into a filtered row; nothing else can be read from the returned
   * cursor.
   */
  private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
      DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
      DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

  @Implementation
  @Override
  protected Cursor query(DownloadManager.Query query) {
    Cursor all = super.query(query);
    // Query's hidden field set by setFilterByStatus; it is null when no filter was given, and then
    // every row passes.
    Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
    if (statusFlags == null) {
      return all;
    }
    MatrixCursor matching = new MatrixCursor(COLUMNS);
    while (all.moveToNext()) {
      int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
      // Statuses are single bits, so a filter of RUNNING|SUCCESSFUL (2|8 = 10) keeps both; a fresh
      // request's status 0 never matches.
      if ((status & statusFlags) != 0) {
        matching.addRow(new Object[] {all.getLong(all.getColumnIndex(COLUMNS[0])), status,
            all.getString(all.getColumnIndex(COLUMNS[2])), all.getString(all.getColumnIndex(COLUMNS[3])),
            all.getLong(all.getColumnIndex(COLUMNS[4])), all.getLong(all.getColumnIndex(COLUMNS[5]))});
      }
    }
    // Closed here because only the copy is handed back.
    all.close();
    return matching;
  }
}
