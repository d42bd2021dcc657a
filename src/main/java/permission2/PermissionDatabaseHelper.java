/*
 * Keeps an SQLite database of per-package permission settings and related privacy tables, opened
 * through SQLiteOpenHelper at schema version 29. A shared instance is created lazily by
 * getInstance, and callers read rows through queryPermissions. On a fresh install, onCreate builds
 * every table in its latest shape and then starts a service in the same app to fill it. On an
 * upgrade, onUpgrade walks each version step above the stored version, adding tables or columns
 * and asking that service to migrate data for the step. This class only defines the schema and
 * sends those requests; the rows themselves are written by the service.
 */
package permission2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.log.Logger2;

public class PermissionDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared instance, created on the first getInstance call that passes a non-null context. It
     * stays null while only null contexts are passed, so getInstance can return null.
     */
    private static PermissionDatabaseHelper me = null;

    /**
     * Context used to read the user id and to address the service intents; it is kept exactly as
     * passed to the constructor.
     */
    private Context mContext;

    /**
     * The constructor is public, so it can also build a helper separate from the shared one on the
     * same "permission.db" file. The version 29 passed here must equal the highest "oldVersion <"
     * bound in onUpgrade, or the newest step never runs.
     */
    public PermissionDatabaseHelper(Context context) {
        super(context, "permission.db", null, 29);
        mContext = context;
    }
    /**
     * Synchronized so that concurrent first calls cannot create two helpers. Once the instance
     * exists, the context argument of later calls is ignored.
     */
    public static synchronized PermissionDatabaseHelper getInstance(Context context) {
        if (me == null && context != null) {
            me = new PermissionDatabaseHelper(context);
        }
        return me;
    }

    /**
     * Asks a service in this app's own package to populate the freshly created tables, passing the
     * current user id as an extra so the service knows which user's data to seed. It runs from
     * onCreate, that is, inside the first database open.
     */
    private void initPermissionDatabase() {
        Logger2.d("DatabaseHelper", "initPermissionDatabase() for user " + mContext.getUserId());
        Intent intent =new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("oplus.intent.action.INIT_PERMISSION_DATABASE");
        intent.putExtra("extra.PACKAGE_USER_ID", mContext.getUserId());
        // startService returns before the service does its work, so the tables are still empty
        // right after onCreate returns. Readers must cope with missing rows until the service
        // finishes.
        mContext.startService(intent);
    }

    /**
     * Sends a migration request that names the step in "update_type"; the receiving service
     * decides what that string means. onUpgrade calls it after its ALTER statements, so the new
     * columns already exist when the service fills them.
     */
    private void updatePermissionDatabase(String what) {
        Logger2.d("DatabaseHelper", "updatePermissionDatabase(), type | " + what);
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("update_type", what);
        intent.setAction("oplus.intent.action.UPDATE_PERMISSION_DATABASE");
        mContext.startService(intent);
    }

    /**
     * Passes its arguments straight to SQLiteDatabase.query, with cs as the column projection.
     * Because it goes through getWritableDatabase, the first call may trigger onCreate or
     * onUpgrade along with the service requests they send. The caller must close the returned
     * Cursor.
     */
    public Cursor queryPermissions(String table, String[] cs, String selection, String[] selectionArgs,
                                   String groupBy, String having, String orderBy) {
        return getWritableDatabase().query(table, cs, selection, selectionArgs, groupBy,
                having, orderBy);
    }

    /**
     * Creates every table in its latest form, so a fresh install never runs onUpgrade. Any column
     * added in an upgrade step must also be listed here, or fresh and upgraded databases end up
     * with different schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists pp_permission (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg_name TEXT NOT NULL," +
                "accept INTEGER," +
                "reject INTEGER," +
                "prompt INTEGER," +
                "state INTEGER," +
                "trust INTEGER," +
                "call INTEGER," +
                "read_call INTEGER," +
                "write_call INTEGER," +
                "read_contacts INTEGER," +
                "write_contacts INTEGER," +
                "read_sms INTEGER," +
                "read_mms INTEGER," +
                "send_sms INTEGER," +
                "send_mms INTEGER," +
                "write_sms INTEGER," +
                "write_mms INTEGER," +
                "change_gprs_state INTEGER," +
                "change_wifi_state INTEGER," +
                "change_bt_state INTEGER," +
                "gps_location INTEGER," +
                "camera INTEGER," +
                "record_audio INTEGER," +
                "change_nfc_state INTEGER," +
                "read_browser INTEGER," +
                "read_calendar INTEGER," +
                "write_calendar INTEGER," +
                "delete_call INTEGER," +
                "delete_contacts INTEGER," +
                "delete_sms INTEGER," +
                "delete_mms INTEGER," +
                "delete_calendar INTEGER," +
                "get_accounts INTEGER," +
                "read_phone_state INTEGER," +
                "add_voicemail INTEGER," +
                "use_sip INTEGER," +
                "process_outgoing_calls INTEGER," +
                "receive_sms INTEGER," +
                "receive_mms INTEGER," +
                "receive_wap_push INTEGER," +
                "body_sensors INTEGER," +
                "external_storage INTEGER," +
                "external_img INTEGER," +
                "bind_vpn INTEGER," +
                "call_forwarding INTEGER,"+
                "recognition INTEGER," +
                "read_phone_numbers INTEGER," +
                "read_applist INTEGER," +
                "shortcut INTEGER);");
        // Has the same shape as the table created by the version-10 step in onUpgrade.
        db.execSQL("create table if not exists packageinstaller_whitelist (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "packageName TEXT NOT NULL," +
                "switch INTEGER);");
        db.execSQL("create table if not exists pp_suggest_permission (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg_name TEXT NOT NULL," +
                "suggest_accept LONG," +
                "suggest_reject LONG," +
                "suggest_prompt LONG);");
        db.execSQL("create table if not exists privacy_protect (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg_name TEXT NOT NULL," +
                "call INTEGER," +
                "contact INTEGER," +
                "sms INTEGER," +
                "calendar INTEGER," +
                "location INTEGER);");
        db.execSQL("create table if not exists privacy_suggest (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg_name TEXT NOT NULL," +
                "suggest_accept LONG," +
                "suggest_reject LONG);");
        db.execSQL("create table if not exists privacy_record (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg_name TEXT NOT NULL," +
                "call LONG," +
                "call_deny LONG," +
                "contact LONG," +
                "contact_deny LONG," +
                "sms LONG," +
                "sms_deny LONG," +
                "calendar LONG," +
                "calendar_deny LONG," +
                "location LONG," +
                "location_deny LONG);");
        // The lockScreen table is a name/value store keyed on name, so a second plain insert with
        // an existing name fails with a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS lockScreen (name varchar PRIMARY KEY, value integer)");

        // The fill request is sent only after every table exists, so the service never meets a
        // missing table.
        initPermissionDatabase();
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Here the
     * tables are left untouched and the lower version is recorded. A later upgrade therefore
     * reruns the ALTER steps, and those that hit existing columns fail inside their try blocks and
     * are logged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger2.l("DatabaseHelper", "onDowngrade() oldVersion = " + oldVersion + ", " +
                "newVersion = " + newVersion);
    }

    /**
     * The steps are cumulative: each "oldVersion < N" block runs for every stored version below N,
     * in ascending order. For example, a database at version 12 runs the blocks for 13 through 29
     * in turn. A step whose exception is caught only logs it, and the remaining steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger2.l("DatabaseHelper", "Upgrading settings database from version " +
                oldVersion + " to " + newVersion);
        // IF NOT EXISTS makes this harmless when the table is already there. This block has no
        // try, so an exception here propagates out of onUpgrade.
        if (oldVersion < 10) {
            db.execSQL("create table if not exists packageinstaller_whitelist (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "packageName TEXT NOT NULL," +
                    "switch INTEGER);");
        }
        if (oldVersion < 12) {
            db.execSQL("create table if not exists pp_suggest_permission (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "pkg_name TEXT NOT NULL," +
                    "suggest_accept LONG," +
                    "suggest_reject LONG," +
                    "suggest_prompt LONG);");
        }
        // Both ALTERs and the request share one try, so if the first ALTER fails, the second
        // column and the service request are skipped. The version-14 step sends "browser_calendar"
        // again, so an upgrade from below 13 sends it twice.
        if(oldVersion < 13) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN read_browser INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN read_calendar INTEGER;");
                updatePermissionDatabase("browser_calendar");
            }catch(Exception e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }

        }
        if(oldVersion < 14) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN write_calendar INTEGER;");
                updatePermissionDatabase("browser_calendar");
            }catch(Exception e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        // Only SQLException is caught here, so an exception of any other type propagates out of
        // onUpgrade.
        if(oldVersion < 15) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN delete_call INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN delete_contacts INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN delete_sms INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN delete_mms INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN delete_calendar INTEGER;");
                updatePermissionDatabase("delete_permissions");
            }catch(SQLException e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        // If one ALTER fails, the later columns in the list are never added and the request is not
        // sent, because all ten share one try.
        if(oldVersion < 16) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN get_accounts INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN read_phone_state INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN add_voicemail INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN use_sip INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN process_outgoing_calls INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN receive_sms INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN receive_mms INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN receive_wap_push INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN body_sensors INTEGER;");
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN external_storage INTEGER;");
                updatePermissionDatabase("extra_runtime_permissions");
            }catch(SQLException e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        // This step adds a column without a service request, so existing rows hold NULL in
        // external_img after it runs.
        if(oldVersion < 17) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN external_img INTEGER;");
            }catch(Exception e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        if(oldVersion < 18) {
            try
            {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN bind_vpn INTEGER;");
                updatePermissionDatabase("bind_vpn");
            }catch(Exception e)
            {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }

        // A data-only step with no schema change. It is not inside a try, so a failure while
        // sending the request propagates out of onUpgrade.
        if(oldVersion < 19) {
            updatePermissionDatabase("remove_delete_permissions");
        }

        // Creates privacy_protect with the same columns as onCreate does.
        if(oldVersion < 20) {
            try {
                db.execSQL("create table if not exists privacy_protect (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "pkg_name TEXT NOT NULL," +
                        "call INTEGER," +
                        "contact INTEGER," +
                        "sms INTEGER," +
                        "calendar INTEGER," +
                        "location INTEGER);");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }

        }
        if (oldVersion < 21) {
            try {
                updatePermissionDatabase("add_receive_sms");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }

        // Creates privacy_suggest with the same columns as onCreate does.
        if (oldVersion < 22) {
            try {
                db.execSQL("create table if not exists privacy_suggest (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "pkg_name TEXT NOT NULL," +
                        "suggest_accept LONG," +
                        "suggest_reject LONG);");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }

        }

        // Creates privacy_record with the same columns as onCreate does.
        if(oldVersion < 23) {
            try {
                db.execSQL("create table if not exists privacy_record (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "pkg_name TEXT NOT NULL," +
                        "call LONG," +
                        "call_deny LONG," +
                        "contact LONG," +
                        "contact_deny LONG," +
                        "sms LONG," +
                        "sms_deny LONG," +
                        "calendar LONG," +
                        "calendar_deny LONG," +
                        "location LONG," +
                        "location_deny LONG);");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }

        }

        // The later steps follow one pattern: add a column, then request the matching migration. A
        // new step needs its column in onCreate, a new block here and a raised version in the
        // constructor.
        if (oldVersion <24) {
            try {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN call_forwarding INTEGER;");
                updatePermissionDatabase("call_forwarding");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        if (oldVersion <25) {
            try {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN recognition INTEGER;");
                updatePermissionDatabase("recognition");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        if (oldVersion <26) {
            try {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN read_phone_numbers INTEGER;");
                updatePermissionDatabase("read_phone_numbers");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        // Creates the lockScreen table to match onCreate; no data request goes with it.
        if(oldVersion < 27) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS lockScreen (name varchar PRIMARY KEY, value integer)");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        if (oldVersion <28) {
            try {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN read_applist INTEGER;");
                updatePermissionDatabase("read_applist");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
        // This is the last step and matches the version 29 passed to the constructor. Like the
        // version-17 step, it sends no service request.
        if (oldVersion < 29) {
            try {
                db.execSQL("ALTER TABLE pp_permission ADD COLUMN shortcut INTEGER;");
            } catch (Exception e) {
                Logger2.f("DatabaseHelper", e.getMessage());
            }
        }
    }
}
