/*
 * Opens the record database at schema version 2 and creates the single record table.
 */
package permissionrecord2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger2;

public class RecordDatabaseHelper extends SQLiteOpenHelper {
    public RecordDatabaseHelper(Context context) {
        super(context, "permissionrecord.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists record (_id INTEGER PRIMARY KEY AUTOINCREMENT,pkg TEXT NOT NULL,perm TEXT NOT NULL,time INTEGER,res INTEGER,state INTEGER);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A downgrade drops the table and recreates it, so every stored record is lost.
        database.execSQL("drop table if exists record");
        database.execSQL("create table if not exists record (_id INTEGER PRIMARY KEY AUTOINCREMENT,pkg TEXT NOT NULL,perm TEXT NOT NULL,time INTEGER,res INTEGER,state INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version-1 database gains the state column. If the ALTER fails, the error is logged and
        // the upgrade still completes.
        if (oldVersion < 2) {
            try {
                database.execSQL("ALTER TABLE record ADD COLUMN state INTEGER;");
            } catch (Exception e) {
                Logger2.error("PermissionRecordDatabaseHelper", e.getMessage());
            }
        }
    }
}
