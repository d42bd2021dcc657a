/*
 * Reads and writes one integer, stored under the name "size" in the lockScreen table of the shared
 * permission database. A lazily created singleton wraps PermissionDatabaseHelper. getAppSize and
 * saveAppSize both lock on that instance, open the database on first use or after it closes, and
 * run their work inside a transaction that the finally block always ends. Failures are logged and
 * become 0 for reads or a skipped write.
 */
package lockscreen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemProperties;

import permission2.PermissionDatabaseHelper;

public class AppSizeDbHelper {
  /**
   * Marked volatile so the double-checked getInstance sees a fully built object from any thread.
   */
  private static volatile AppSizeDbHelper instance;

  private PermissionDatabaseHelper dbHelper;

  /**
   * Opened lazily and reused while it stays open, so whichever method opens it first decides
   * whether it came from getReadableDatabase or getWritableDatabase.
   */
  private SQLiteDatabase database;

  /**
   * Only gates the verbose message inside saveAppSize's lock wait.
   */
  private final boolean assertPanic =
      SystemProperties.getBoolean("persist.sys.assert.panic", false);

  private String[] projection = {"name", "value"};

  private String selection = "name=?";

  private String[] selectionArgs = {"size"};

  private String sizeKey = "size";

  private AppSizeDbHelper(Context context) {
    dbHelper = PermissionDatabaseHelper.getInstance(context);
  }

  /**
   * The context passed on the first call is the one kept; contexts passed later are ignored.
   */
  public static AppSizeDbHelper getInstance(Context context) {
    if (instance == null) {
      synchronized (AppSizeDbHelper.class) {
        if (instance == null) {
          instance = new AppSizeDbHelper(context);
        }
      }
    }
    return instance;
  }

  /**
   * Returns the value of the first row whose name equals "size", or 0 when there is no such row,
   * the database cannot be opened or the query fails.
   */
  public int getAppSize() {
    synchronized (this) {
      if (database == null || !database.isOpen()) {
        try {
          database = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
          InterceptLog.errorWithThrowable("LockScreenDBHelper", "updateAppSize: db error ", e);
          return 0;
        }
      }
      Cursor cursor = null;
      int result = 0;
      try {
        // The transaction is marked successful only after the read, and the finally block closes
        // the cursor before ending it.
        database.beginTransaction();
        cursor = database.query("lockScreen", projection, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
          String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
          if (sizeKey.equals(name)) {
            result = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
            break;
          }
        }
        InterceptLog.debugTagged("LockScreenDBHelper", "getAppSize: number = " + result);
        database.setTransactionSuccessful();
        return result;
      } catch (Exception e) {
        InterceptLog.errorWithThrowable("LockScreenDBHelper", "getAppSize: error, ", e);
      } finally {
        try {
          if (cursor != null) {
            cursor.close();
          }
          if (database != null) {
            database.endTransaction();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return result;
    }
  }

  public void saveAppSize(int size) {
    synchronized (this) {
      if (database == null || !database.isOpen()) {
        if (database == null) {
          InterceptLog.debugTagged("LockScreenDBHelper", "updateAppSize: db == null");
        }
        try {
          database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
          InterceptLog.errorWithThrowable("LockScreenDBHelper", "updateAppSize: db error ", e);
          return;
        }
      }
      // Polls once a second for as long as the current thread holds the database lock, before
      // starting its own transaction; an interrupt is logged and the loop goes on.
      while (database.isDbLockedByCurrentThread()) {
        if (assertPanic) {
          InterceptLog.verbose("LockScreenDBHelper", "db is lock ,wait a moment...");
        }

        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          InterceptLog.errorWithThrowable("LockScreenDBHelper", "updateAppSize: ", e);
        }
      }

      try {
        database.beginTransaction();
        ContentValues valueSize = new ContentValues();
        valueSize.put("name", sizeKey);
        valueSize.put("value", Integer.valueOf(size));
        // Uses SQLite REPLACE semantics, so a row that breaks a uniqueness constraint is deleted
        // before the insert; any failure throws into the catch below.
        database.replaceOrThrow("lockScreen", null, valueSize);
        database.setTransactionSuccessful();
      } catch (Exception e) {
        InterceptLog.errorWithThrowable("LockScreenDBHelper", "updateAppSize: error, ", e);
      } finally {
        try {
          if (database != null) {
            database.endTransaction();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      InterceptLog.debugTagged("LockScreenDBHelper", "updateAppSize: size = " + size);
    }
  }
}
