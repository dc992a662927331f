/*
 * Stores app records in a local SQLite database: key/value config, sound devices tagged with the
 * network SSID they were seen on, search keywords, serialized try-listen items, local music cover
 * URLs and ordered content-provider id lists. A constructor builds the helper, and each read or
 * write method asks that helper for a database on every call. On first open or on a version
 * change, the helper rebuilds the schema by chaining recreateDatabaseForVersionN methods from 6 up
 * to the target version. Time columns hold seconds, and readers multiply by 1000 to hand back
 * milliseconds. SQLite errors are caught and turned into false, null or an empty result rather
 * than thrown.
 */
package com.mi.umi.controlpoint.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.BaseItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds at most one DatabaseHelper at a time in dbHelper. Every data method checks that field
 * first, so a manager whose helper was never built answers every call with its failure value
 * instead of throwing.
 */
public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * 本地数据库管理类构造方法
     *
     * @param context
     */
    public DatabaseManager(Context context) {
        this.context = context;
        // openDatabase appends "/database.db", so this constructor opens the file database.db
        // inside the MiSound_Dir/database folder on external storage.
        String dbFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiSound_Dir/database";
        openDatabase(this.context, dbFilePath);
    }

    /**
     * 本地数据库管理类构造方法
     *
     * @param context
     * @param dbFilePath
     */
    public DatabaseManager(Context context, String dbFilePath) {
        this.context = context;
        openDatabase(this.context, dbFilePath);
    }

    /**
     * 打开数据库
     *
     * @param context
     * @param dpFilePath
     * @throws IllegalArgumentException
     */
    private void openDatabase(Context context, String dpFilePath) {
        // A null context is the only input that makes construction fail. Both constructors pass
        // through here, so new DatabaseManager(null) throws IllegalArgumentException.
        if (context == null) {
            Log.i(TAG, "IllegalArgument Context=" + context);
            throw new IllegalArgumentException();
        }
        this.context = context;
        // An earlier helper is closed before it is replaced, so calling openDatabase again does
        // not leave a second open connection behind.
        if (null != dbHelper) {
            dbHelper.close();
        }
        // If the package manager is null, no helper is created. dbHelper then keeps its initial
        // null, and every later method returns false, null or an empty collection.
        if (null != this.context.getPackageManager()) {
            if (null != dpFilePath) {
                // Version 11 is the schema version the helper enforces, and the recreate chain in
                // DatabaseHelper builds that version. A null path falls back to a bare file name,
                // which SQLiteOpenHelper places in the app's private database directory.
                dbHelper = new DatabaseHelper(this.context, dpFilePath
                        + "/database.db", true, 11);
            } else {
                dbHelper = new DatabaseHelper(this.context, "database.db", true,
                        11);
            }
        }
    }

    /**
     * 关闭数据库
     */
    public void close() {
        // This closes the helper's open database. A later getReadableDatabase or
        // getWritableDatabase call on the same helper opens it again, so the manager can still be
        // used after close.
        if (null != dbHelper) {
            dbHelper.close();
        }
    }

    /**
     * configName is the primary key of config, so replace overwrites an earlier value under the
     * same name. A null configValue is stored as SQL NULL, which getConfig then returns as null.
     */
    public boolean saveConfig(String configName, String configValue) {
        if (dbHelper == null || configName == null || configName.isEmpty()) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("configName", configName);
                dbValues.put("configValue", configValue);
                // replace returns the new row id, or -1 when the insert fails. That value is the
                // only success signal this method reports.
                long rowId = database.replace("config", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * A missing name and a stored NULL value both come back as null, so a caller cannot tell them
     * apart.
     */
    public String getConfig(String configName) {
        if (dbHelper == null || configName == null || configName.isEmpty()) {
            return null;
        }
        String ret = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                Cursor cursor = database.query(
                        "config",
                        null,
                        "configName=?", new String[]{configName}, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    // On an empty cursor, moveToFirst does not move and isAfterLast reports true,
                    // so a name that was never saved falls into the null branch.
                    if (!cursor.isAfterLast()) {
                        ret = cursor.getString(cursor.getColumnIndex("configValue"));
                    } else {
                        ret = null;
                    }
                    cursor.close();
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = null;
        } catch (SQLiteException e) {
            ret = null;
        }
        return ret;
    }

    public boolean saveDeviceHistory(SoundDevice device, String ssid) {
        // These three fields feed the NOT NULL or primary-key columns soundUuid, soundName and
        // deviceType. Rejecting nulls here keeps the insert from failing on a constraint.
        if (dbHelper == null || device == null || device.udn == null || device.name == null
                || device.deviceType == null) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("soundUuid", device.udn);
                dbValues.put("soundName", device.name);
                dbValues.put("locationUrl", device.descriptionUrl);
                dbValues.put("deviceType", device.deviceType);
                dbValues.put("deviceFeatures", device.features);
                dbValues.put("deviceApiLevel", device.featureApi);
                // deviceSerialNumber is NOT NULL in device_history, so a missing serial is stored
                // as an empty string. This also writes the empty string back into the caller's
                // SoundDevice object.
                if (device.serialNumber == null) {
                    device.serialNumber = "";
                }
                dbValues.put("deviceSerialNumber", device.serialNumber);
                // The boolean is stored as 1 or 0, and getDeviceHistoryBySsid reads it back as
                // true only for 1.
                dbValues.put("virtualDevice", device.virtualDevice ? 1 : 0);
                dbValues.put("mac", device.mac);
                dbValues.put("wk", device.wk);
                dbValues.put("wol", device.wol);
                // With a null or empty ssid the column is left out. Because replace deletes the
                // old row and inserts a fresh one, the saved row then has a NULL ssid, not the
                // earlier value.
                if (ssid != null && !ssid.isEmpty()) {
                    dbValues.put("ssid", ssid);
                }
                // The timestamp is stored in seconds. clearOldDeviceHistory compares against it,
                // and getDeviceHistoryBySsid sorts by it.
                dbValues.put("lastTime", System.currentTimeMillis() / 1000);
                long rowId = database.replace("device_history", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Records a device known only by its UUID and location URL. Placeholder values fill the NOT
     * NULL columns: name "newDevice" and type "sound".
     */
    public boolean saveNewDeviceHistory(String deviceUuid, String deviceLocationURL, String deviceSerialNumber,
                                        String ssid) {
        if (dbHelper == null || deviceUuid == null || deviceLocationURL == null) {
            return false;
        }
        // A null ssid is refused, but an empty one is accepted and just leaves the ssid column
        // unset.
        if (ssid == null) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("soundUuid", deviceUuid);
                dbValues.put("soundName", "newDevice");
                dbValues.put("locationUrl", deviceLocationURL);
                dbValues.put("deviceType", "sound");
                // The serial gets the prefix "newDevice". For example, "A1B2" is stored as
                // "newDeviceA1B2", and a null serial becomes "newDevicenull" through string
                // concatenation.
                dbValues.put("deviceSerialNumber", "newDevice" + deviceSerialNumber);
                dbValues.put("virtualDevice", 0);
                if (ssid != null && !ssid.isEmpty()) {
                    dbValues.put("ssid", ssid);
                }
                dbValues.put("lastTime", System.currentTimeMillis() / 1000);
                // Columns not put here, such as features, API level, mac, wk and wol, end up NULL.
                // This is because replace overwrites any earlier full record for the same UUID.
                long rowId = database.replace("device_history", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    public boolean saveDeviceNameHistory(String deviceUuid, String deviceName) {
        if (dbHelper == null || deviceUuid == null || deviceName == null) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("soundUuid", deviceUuid);
                dbValues.put("soundName", deviceName);
                // This is an update, not a replace, so it only renames a device that is already in
                // device_history. It leaves lastTime and every other column untouched.
                long rowId = database.update("device_history", dbValues, "soundUuid=?", new String[] {deviceUuid});
                // update returns the number of rows changed, so an unknown UUID gives 0 and the
                // method returns false.
                ret = (rowId > 0);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes non-virtual device rows whose lastTime in seconds is older than now minus
     * 2,592,000,000 ms. The subtraction is done in milliseconds and then divided by 1000, so it
     * matches the stored seconds. Rows with virtualDevice=1 are kept no matter how old they are.
     */
    public void clearOldDeviceHistory() {
        if (dbHelper == null) {
            return;
        }
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                // 删除30天前的非虚拟设备记录
                database.delete("device_history", "lastTime<"
                        + (System.currentTimeMillis() - 2592000000L) / 1000 + " AND virtualDevice=0", null);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
    }

    /**
     * Passing null to getDeviceHistoryBySsid removes the ssid filter, so every saved device is
     * returned.
     */
    public ArrayList<SoundDevice> getDeviceHistory() {
        return getDeviceHistoryBySsid(null);
    }

    public ArrayList<SoundDevice> getDeviceHistoryBySsid(String ssid) {
        // null means no helper. A valid helper with no rows gives an empty list instead.
        if (dbHelper == null) {
            return null;
        }
        ArrayList<SoundDevice> ret = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                // A null or empty ssid means no WHERE clause. Rows saved without an ssid therefore
                // show up only in this unfiltered list.
                boolean hasSsid = ssid != null && !ssid.isEmpty();
                Cursor cursor = database.query(
                        "device_history", null,
                        hasSsid ? "ssid=?" : null,
                        hasSsid ? new String[]{ssid} : null, null, null, "lastTime DESC");
                if (cursor != null) {
                    cursor.moveToFirst();
                    // The list is created before the loop. An SQLite exception while reading rows
                    // therefore returns the devices collected up to that point rather than null.
                    ret = new ArrayList<SoundDevice>();
                    while (!cursor.isAfterLast()) {
                        SoundDevice info = new SoundDevice();
                        info.udn = cursor.getString(cursor.getColumnIndex("soundUuid"));
                        info.name = cursor.getString(cursor.getColumnIndex("soundName"));
                        info.descriptionUrl = cursor.getString(cursor
                                .getColumnIndex("locationUrl"));
                        info.deviceType = cursor.getString(cursor
                                .getColumnIndex("deviceType"));
                        info.features = cursor.getInt(cursor
                                .getColumnIndex("deviceFeatures"));
                        info.featureApi = cursor.getInt(cursor
                                .getColumnIndex("deviceApiLevel"));
                        info.serialNumber = cursor.getString(cursor
                                .getColumnIndex("deviceSerialNumber"));
                        info.virtualDevice = cursor.getInt(cursor
                                .getColumnIndex("virtualDevice")) == 1;
                        info.mac = cursor.getString(cursor
                                .getColumnIndex("mac"));
                        info.wk = cursor.getString(cursor
                                .getColumnIndex("wk"));
                        info.wol = cursor.getString(cursor
                                .getColumnIndex("wol"));
                        info.ssid = cursor.getString(cursor
                                .getColumnIndex("ssid"));
                        // lastTime is stored in seconds and converted to milliseconds here. For
                        // example, a stored 1000 becomes 1000000.
                        info.lastTime = (long) cursor.getLong(cursor
                                .getColumnIndex("lastTime")) * 1000;
                        ret.add(info);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
        }
        return ret;
    }

    /**
     * search_history has the primary key (keyword, type). Searching the same keyword again under
     * the same type replaces the row, which refreshes its lastTime and moves it to the front of
     * getSearchHistory.
     */
    public boolean saveSearchHistory(String keyword, String type) {
        if (dbHelper == null || keyword == null || type == null) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("keyword", keyword);
                dbValues.put("type", type);
                dbValues.put("lastTime", System.currentTimeMillis() / 1000);
                long rowId = database.replace("search_history", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    public void clearSearchHistory(String type) {
        if (dbHelper == null) {
            return;
        }
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                // "all" wipes the whole table. Any other value deletes only that type's rows, and
                // a null type is sent as the literal text "null" by String.valueOf.
                if ("all".equals(type)) {
                    database.delete("search_history", null, null);
                } else {
                    database.delete("search_history", "type=?", new String[]{String.valueOf(type)});
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
    }

    /**
     * Returns up to 10 recent non-empty keywords and trims older rows of the requested type as a
     * side effect. That trimming is why a writable database is requested.
     */
    public ArrayList<String> getSearchHistory(String type) {
        if (dbHelper == null) {
            return null;
        }
        ArrayList<String> ret = null;
        try {
            // 获取数据库
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database == null) {
                return null;
            }

            String selection = null;
            String[] selectionArgs = null;
            // For a specific type, the query also includes rows whose type is the literal "all",
            // so shared keywords appear in every category. Passing "all" leaves the query
            // unfiltered.
            if (type == null || !"all".equals(type)) {
                selection = "type=? OR type='" + "all" + "'";
                selectionArgs = new String[]{String.valueOf(type)};
            }
            // 查询数据
            Cursor cursor = database.query("search_history", null, selection, selectionArgs, "keyword", null,
                    "lastTime DESC");
            long lastTime = -1;
            if (cursor != null) {
                cursor.moveToFirst();
                // 初始化ArrayList
                ret = new ArrayList<String>();
                while (!cursor.isAfterLast()) {
                    String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                    // Empty keywords are skipped and do not count toward the cap of 10.
                    if (keyword != null && !keyword.equals("")) {
                        ret.add(keyword);
                    }
                    // When the tenth keyword is kept, its lastTime becomes the cutoff and the scan
                    // stops.
                    if (ret.size() == 10) {
                        lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"));
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // 删除更早的数据
            if (lastTime > 0) {
                database.delete("search_history", "type=? AND lastTime<" + lastTime,
                        new String[]{String.valueOf(type)});
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
        return ret;
    }

    /**
     * type picks the class to serialize: 1 and 3 expect an Audio, and 2 expects an AlbumOrRadio.
     * getTryListenHistory casts by the same codes, so a row's type must match the object stored in
     * it.
     */
    public boolean saveTryListenHistory(int type, BaseItem item) {
        // sortOrder becomes the sourceType half of the primary key, so an item with -1 is refused
        // before anything is written.
        if (dbHelper == null || item == null || item.sortOrder == -1) {
            return false;
        }

        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            if (oos != null) {
                if (type == 1 || type == 3) {
                    if (item instanceof Audio) {
                        oos.writeObject((Audio) item);
                    }
                } else if (type == 2) {
                    if (item instanceof AlbumOrRadio) {
                        oos.writeObject((AlbumOrRadio) item);
                    }
                }
                data = baos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
        // data stays null only if serialization threw before toByteArray. In that case nothing
        // reaches the database.
        if (data == null) {
            return false;
        }

        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("sourceType", item.sortOrder);
                // The second key part is the first non-null of path, then id, then dbId as text.
                // Saving the same item again replaces its row and refreshes lastTime, so it moves
                // to the top of the history.
                String sourceId = item.path;
                if (sourceId == null) {
                    sourceId = item.id;
                }
                if (sourceId == null) {
                    sourceId = String.valueOf(item.dbId);
                }
                dbValues.put("sourceId", sourceId);
                dbValues.put("type", type);
                dbValues.put("data", data);
                dbValues.put("lastTime", System.currentTimeMillis() / 1000);
                long rowId = database.replace("try_listen_history", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns up to 100 decoded items, newest first, and deletes older rows of the queried type.
     * That is why it opens a writable database.
     */
    public ArrayList<BaseItem> getTryListenHistory(int type) {
        if (dbHelper == null) {
            return null;
        }
        ArrayList<BaseItem> ret = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database == null) {
                return null;
            }

            String selection = null;
            // type 4 is a combined view over rows of types 2 and 3. Any other value matches
            // exactly one type.
            if (type == 4) {
                selection = "type>=2 AND type<=3";
            } else {
                selection = "type=" + type;
            }
            Cursor cursor = database.query("try_listen_history", null, selection, null, null, null, "lastTime DESC");
            long lastTime = -1;
            if (cursor != null) {
                cursor.moveToFirst();
                ret = new ArrayList<BaseItem>();
                int typeIndex = cursor.getColumnIndex("type");
                int dataIndex = cursor.getColumnIndex("data");
                int lastTimeIndex = cursor.getColumnIndex("lastTime");
                while (!cursor.isAfterLast()) {
                    // Each row's own type chooses the cast below, so a type-4 query can return a
                    // mix of AlbumOrRadio and Audio items.
                    int tmpType = (int) cursor.getInt(typeIndex);
                    byte[] data = cursor.getBlob(dataIndex);
                    long tmpLastTime = cursor.getLong(lastTimeIndex);
                    if (data != null) {
                        BaseItem tmpItem = null;
                        ByteArrayInputStream bais = null;
                        bais = new ByteArrayInputStream(data);
                        ObjectInputStream ois = null;
                        try {
                            ois = new ObjectInputStream(bais) {
                                // The file sits on shared storage, so only the classes that
                                // saveTryListenHistory writes are read back; any other class ends
                                // the read before an object of it is built.
                                @Override
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                    String name = desc.getName();
                                    if (!name.equals(Audio.class.getName()) && !name.equals(AlbumOrRadio.class.getName())
                                            && !name.equals(BaseItem.class.getName()) && !name.equals(ArrayList.class.getName())) {
                                        throw new InvalidClassException(name, "not a history item");
                                    }
                                    return super.resolveClass(desc);
                                }
                            };
                            // A row with a type other than 1, 2 or 3 is never read, so tmpItem
                            // stays null and the row is skipped.
                            if (ois != null) {
                                if (tmpType == 1 || tmpType == 3) {
                                    tmpItem = (Audio) ois.readObject();
                                } else if (tmpType == 2) {
                                    tmpItem = (AlbumOrRadio) ois.readObject();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (ois != null) {
                                try {
                                    ois.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                        if (tmpItem != null) {
                            // The stored lastTime in seconds becomes the item's timestamp in
                            // milliseconds.
                            tmpItem.timestamp = tmpLastTime * 1000;
                            ret.add(tmpItem);
                        }
                    }
                    // 最多保留100条记录
                    if (ret.size() == 100) {
                        // Only decoded items count toward the cap. The 100th item's lastTime
                        // becomes the cutoff, and rows that could not be decoded do not move it.
                        lastTime = cursor.getLong(lastTimeIndex);
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            if (lastTime > 0) {
                // For type 4, types 2 and 3 are trimmed in two separate deletes with the same
                // cutoff, matching the rows the combined query read. Rows whose lastTime equals
                // the cutoff are kept.
                if (type == 4) {
                    database.delete(
                            "try_listen_history",
                            "type=2 AND lastTime<"
                                    + lastTime, null);
                    database.delete(
                            "try_listen_history",
                            "type=3 AND lastTime<"
                                    + lastTime, null);
                } else {
                    database.delete("try_listen_history", "type=" + type + " AND lastTime<"
                            + lastTime, null);
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
        return ret;
    }

    public boolean saveLocalMusicCover(long musicId, String musicCoverUrl, long getTime) {
        // musicId is the primary key of local_music_cover, so replace keeps one cover URL per id.
        // Negative ids and empty URLs are refused.
        if (dbHelper == null || musicId < 0 || musicCoverUrl == null || musicCoverUrl.equals("")) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("musicId", musicId);
                dbValues.put("musicCoverUrl", musicCoverUrl);
                // getTime is in milliseconds and is stored in seconds. For example, 5000 becomes
                // 5.
                dbValues.put("lastTime", getTime / 1000);
                long rowId = database.replace("local_music_cover", null, dbValues);
                ret = (rowId != -1);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    public boolean updateLocalMusicCoverTime(long musicId, long getTime) {
        if (dbHelper == null || musicId < 0) {
            return false;
        }
        boolean ret = false;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                ContentValues dbValues = new ContentValues();
                dbValues.put("lastTime", getTime / 1000);
                // update returns the number of rows changed. A musicId that has no saved cover
                // gives 0, and the method returns false.
                long rowId = database.update("local_music_cover", dbValues, "musicId=" + musicId, null);
                ret = (rowId > 0);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            ret = false;
        } catch (SQLiteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Deletes covers last fetched before lastTime, which is given in milliseconds. It is divided
     * by 1000 to match the stored seconds, so a cutoff of 5000 removes rows stored before 5.
     */
    public void clearLocalMusicCover(long lastTime) {
        if (dbHelper == null) {
            return;
        }
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                database.delete("local_music_cover", "lastTime<" + lastTime / 1000, null);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
    }

    public HashMap<String, Object> getLocalMusicCovers() {
        // The map is created up front, so callers get an empty map, never null, when there is no
        // helper, no rows or an SQLite error.
        HashMap<String, Object> ret = new HashMap<String, Object>();
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                if (database != null) {
                    Cursor cursor = database.query(
                            "local_music_cover", null, null, null, null, null, "musicId ASC");
                    if (cursor != null) {
                        cursor.moveToLast();
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            int musicIdIndex = cursor.getColumnIndex("musicId");
                            int musicCoverUrl = cursor.getColumnIndex("musicCoverUrl");
                            while (!cursor.isAfterLast()) {
                                long musicIds = cursor.getLong(musicIdIndex);
                                String coverUrl = cursor.getString(musicCoverUrl);
                                // Keys are the decimal text of musicId, for example 42 becomes
                                // "42". Values are the cover URL strings.
                                ret.put(String.valueOf(musicIds), coverUrl);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
        return ret;
    }

    /**
     * Replaces the whole ordered list for one category. An empty or null list returns early
     * without clearing what is already stored.
     */
    public void saveCpList(ArrayList<Long> cpIds, int cpCategory) {
        if (dbHelper == null || cpIds == null || cpIds.size() <= 0) {
            return;
        }
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (database != null) {
                // The category's old rows are removed first, so ids dropped from the new list do
                // not linger.
                database.delete("cp_list", "cpCategory=" + cpCategory, null);
                for (int i = 0; i < cpIds.size(); i++) {
                    ContentValues dbValues = new ContentValues();
                    dbValues.put("cpId", cpIds.get(i));
                    dbValues.put("cpCategory", cpCategory);
                    // cpIndex is 1-based list order. For example, [7, 3, 9] in category 2 becomes
                    // (7,2,1), (3,2,2) and (9,2,3). Because cpId alone is the primary key, an id
                    // already stored under another category is moved here. An id that appears
                    // twice in the list keeps its later position.
                    dbValues.put("cpIndex", i + 1);
                    database.replace("cp_list", null, dbValues);
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
    }

    /**
     * Returns the ids of one category sorted by cpIndex, so the order given to saveCpList comes
     * back unchanged. The result is an empty list, never null, on error or when the category has
     * no rows.
     */
    public ArrayList<Long> getCpList(int cpCategory) {
        ArrayList<Long> ret = new ArrayList<Long>();
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                if (database != null) {
                    Cursor cursor = database.query(
                            "cp_list", null, "cpCategory=" + cpCategory, null, null, null, "cpIndex ASC");
                    if (cursor != null) {
                        cursor.moveToLast();
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            int cpIdIndex = cursor.getColumnIndex("cpId");
                            while (!cursor.isAfterLast()) {
                                ret.add(cursor.getLong(cpIdIndex));
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (SQLiteException e) {
        }
        return ret;
    }

    /**
     * Stays null when openDatabase skipped creating a helper. Every data method tests it before
     * touching the database.
     */
    private DatabaseHelper dbHelper = null;
    private Context context = null;

    /**
     * Opens the database file by name and runs schema setup through SQLiteOpenHelper callbacks.
     * onCreate and onUpgrade go through migrate, while onDowngrade calls the recreate chain
     * directly.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = DatabaseHelper.class.getSimpleName();
        private boolean isUpgrade = false;
        private Context context = null;
        /**
         * The expected schema version. migrate refuses any target that differs from it.
         */
        private int version = 0;

        public DatabaseHelper(Context context, String databaseName,
                              boolean isUpgrade, int version) {
            super(context, databaseName, null, version);
            this.context = context;
            this.isUpgrade = isUpgrade;
            this.version = version;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A brand-new file counts as version 0. migrate then takes its upgrade branch and runs
            // the full recreate chain up to version.
            migrate(db, isUpgrade, 0, this.version);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "DatabaseHelper::onUpgrade======================oldVersion="
                    + oldVersion + ",newVersion=" + newVersion);
            migrate(db, isUpgrade, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "DatabaseHelper::onDowngrade======================oldVersion="
                    + oldVersion + ",newVersion=" + newVersion);
            // A downgrade rebuilds the schema of the target version by dropping and recreating its
            // tables, so stored rows in them are lost. Targets below 6 or above 11 leave the
            // database unchanged.
            if (newVersion < oldVersion) {
                if (newVersion == 6) {
                    recreateDatabaseForVersion6(db, false);
                } else if (newVersion == 7) {
                    recreateDatabaseForVersion7(db, false);
                } else if (newVersion == 8) {
                    recreateDatabaseForVersion8(db, false);
                } else if (newVersion == 9) {
                    recreateDatabaseForVersion9(db, false);
                } else if (newVersion == 10) {
                    recreateDatabaseForVersion10(db, false);
                } else if (newVersion == 11) {
                    recreateDatabaseForVersion11(db, false);
                }
            }
        }

        private void migrate(SQLiteDatabase db, boolean isUpgrade, int oldVersion,
                             int newVersion) {
            // A target other than the version passed to the constructor, or a target below the
            // current version, raises IllegalArgumentException. Equal versions fall through and do
            // nothing.
            if (newVersion != this.version) {
                Log.i(TAG, "Illegal update request. Got " + newVersion
                        + ", expected " + this.version);
                throw new IllegalArgumentException();
            } else if (oldVersion > newVersion) {
                Log.i(TAG, "Illegal update request: can't downgrade from "
                        + oldVersion
                        + " to "
                        + newVersion
                        + ". Did you forget to wipe data?");
                throw new IllegalArgumentException();
            } else if (newVersion > oldVersion) {
                // Exactly one recreate method is picked by target version, and each one first
                // calls its predecessor. For example, target 11 runs 6, 7, 8, 9, 10 and then 11 in
                // that order. Every run drops and recreates every table it defines, so existing
                // rows are discarded whatever oldVersion was.
                if (newVersion == 6) {
                    recreateDatabaseForVersion6(db, true);
                } else if (newVersion == 7) {
                    recreateDatabaseForVersion7(db, true);
                } else if (newVersion == 8) {
                    recreateDatabaseForVersion8(db, true);
                } else if (newVersion == 9) {
                    recreateDatabaseForVersion9(db, true);
                } else if (newVersion == 10) {
                    recreateDatabaseForVersion10(db, true);
                } else if (newVersion == 11) {
                    recreateDatabaseForVersion11(db, true);
                }
            }
        }

        /**
         * Defines the version-6 tables. The search_history shape created here, keyed by (keyword,
         * type), is the one saveSearchHistory and getSearchHistory use.
         */
        private void recreateDatabaseForVersion6(SQLiteDatabase db, boolean isUpgrade) {
            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion6======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS devices");
            db.execSQL("DROP TABLE IF EXISTS search_history");

            // 设备信息表
            String sql = "CREATE TABLE IF NOT EXISTS devices (";
            sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "uuid TEXT UNIQUE NOT NULL,";
            sql += "name TEXT NOT NULL,";
            sql += "type TEXT,"; // 设备类型
            sql += "mac TEXT,"; // 设备MAC地址
            sql += "wk TEXT,";
            sql += "wol TEXT,";
            sql += "lastTime INTEGER";
            sql += ");";
            db.execSQL(sql);

            // 搜索历史表
            sql = "CREATE TABLE IF NOT EXISTS search_history (";
            sql += "keyword TEXT NOT NULL,";
            sql += "type TEXT NOT NULL,"; // 搜索类型
            sql += "lastTime INTEGER,"; // 搜索时间
            sql += "PRIMARY KEY (keyword,type)";
            sql += ");";
            db.execSQL(sql);
        }

        /**
         * Runs the version-6 steps first, then replaces the devices table with a soundUuid-keyed
         * layout and adds the two virtual_sound tables.
         */
        private void recreateDatabaseForVersion7(SQLiteDatabase db, boolean isUpgrade) {
            recreateDatabaseForVersion6(db, isUpgrade);

            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion7======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS devices");
            db.execSQL("DROP TABLE IF EXISTS virtual_sound_channels");
            db.execSQL("DROP TABLE IF EXISTS virtual_sound_audios");

            // 设备信息表
            String sql = "CREATE TABLE IF NOT EXISTS devices (";
            sql += "soundUuid TEXT PRIMARY KEY,"; // 设备UUID
            sql += "soundName TEXT NOT NULL,"; // 设备名称
            sql += "locationUrl TEXT,"; // 设备URL
            sql += "deviceType TEXT NOT NULL,"; // 设备类型
            sql += "deviceFeatures INTEGER,"; // 设备特性
            sql += "deviceApiLevel INTEGER,"; // 设备协议API级别
            sql += "deviceSerialNumber TEXT NOT NULL,"; // 设备序列号
            sql += "virtualDevice INTEGER,"; // 是否虚拟设备（0：否，1：是）
            sql += "mac TEXT,"; // 设备MAC地址
            sql += "wk TEXT,";
            sql += "wol TEXT,";
            sql += "lastTime INTEGER";
            sql += ");";
            db.execSQL(sql);

            // 虚拟设备频道表
            sql = "CREATE TABLE IF NOT EXISTS virtual_sound_channels (";
            sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,"; // ID（主键）
            sql += "channelId TEXT,"; // 频道ID
            sql += "channelName TEXT NOT NULL,"; // 频道名称
            sql += "channelType TEXT NOT NULL,"; // 频道类型
            sql += "cpType INTEGER,"; // 内容提供者类型
            sql += "cpId TEXT,"; // 内容提供者ID
            sql += "coverUrl TEXT,"; // 封面URL
            sql += "audioCount INTEGER"; // 下属音频数量
            sql += ");";
            db.execSQL(sql);

            // 虚拟设备频道音频表
            sql = "CREATE TABLE IF NOT EXISTS virtual_sound_audios (";
            sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,"; // ID（主键）
            sql += "audioId TEXT,"; // 音频ID
            sql += "audioName TEXT NOT NULL,"; // 音频名称
            sql += "channel_id INTEGER,"; // 所属虚拟设备频道ID
            sql += "channelId TEXT,"; // 音频所属的频道ID
            sql += "cpType INTEGER,"; // 内容提供者类型
            sql += "cpId TEXT,"; // 内容提供者ID
            sql += "artist TEXT,"; // 音频作者
            sql += "coverUrl1 TEXT,"; // 封面URL1
            sql += "coverUrl2 TEXT,"; // 封面URL2
            sql += "coverUrl3 TEXT,"; // 封面URL3
            sql += "audioUrl TEXT,"; // 音频URL
            sql += "lyricsUrl TEXT"; // 音频歌词URL
            sql += ");";
            db.execSQL(sql);
        }

        /**
         * Repeats the version-7 drops and creates after running version 7, then adds
         * local_music_cover. Its musicId key is what lets saveLocalMusicCover keep one row per id.
         */
        private void recreateDatabaseForVersion8(SQLiteDatabase db, boolean isUpgrade) {
            recreateDatabaseForVersion7(db, isUpgrade);

            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion8======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS devices");
            db.execSQL("DROP TABLE IF EXISTS virtual_sound_channels");
            db.execSQL("DROP TABLE IF EXISTS virtual_sound_audios");
            db.execSQL("DROP TABLE IF EXISTS local_music_cover");

            // 设备信息表
            String sql = "CREATE TABLE IF NOT EXISTS devices (";
            sql += "soundUuid TEXT PRIMARY KEY,"; // 设备UUID
            sql += "soundName TEXT NOT NULL,"; // 设备名称
            sql += "locationUrl TEXT,"; // 设备URL
            sql += "deviceType TEXT NOT NULL,"; // 设备类型
            sql += "deviceFeatures INTEGER,"; // 设备特性
            sql += "deviceApiLevel INTEGER,"; // 设备协议API级别
            sql += "deviceSerialNumber TEXT NOT NULL,"; // 设备序列号
            sql += "virtualDevice INTEGER,"; // 是否虚拟设备（0：否，1：是）
            sql += "mac TEXT,"; // 设备MAC地址
            sql += "wk TEXT,";
            sql += "wol TEXT,";
            sql += "lastTime INTEGER";
            sql += ");";
            db.execSQL(sql);

            // 虚拟设备频道表
            sql = "CREATE TABLE IF NOT EXISTS virtual_sound_channels (";
            sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,"; // ID（主键）
            sql += "channelId TEXT,"; // 频道ID
            sql += "channelName TEXT NOT NULL,"; // 频道名称
            sql += "channelType TEXT NOT NULL,"; // 频道类型
            sql += "cpType INTEGER,"; // 内容提供者类型
            sql += "cpId TEXT,"; // 内容提供者ID
            sql += "coverUrl TEXT,"; // 封面URL
            sql += "audioCount INTEGER"; // 下属音频数量
            sql += ");";
            db.execSQL(sql);

            // 虚拟设备频道音频表
            sql = "CREATE TABLE IF NOT EXISTS virtual_sound_audios (";
            sql += "id INTEGER PRIMARY KEY AUTOINCREMENT,"; // ID（主键）
            sql += "audioId TEXT,"; // 音频ID
            sql += "audioName TEXT NOT NULL,"; // 音频名称
            sql += "channel_id INTEGER,"; // 所属虚拟设备频道ID
            sql += "channelId TEXT,"; // 音频所属的频道ID
            sql += "cpType INTEGER,"; // 内容提供者类型
            sql += "cpId TEXT,"; // 内容提供者ID
            sql += "artist TEXT,"; // 音频作者
            sql += "coverUrl1 TEXT,"; // 封面URL1
            sql += "coverUrl2 TEXT,"; // 封面URL2
            sql += "coverUrl3 TEXT,"; // 封面URL3
            sql += "audioUrl TEXT,"; // 音频URL
            sql += "lyricsUrl TEXT"; // 音频歌词URL
            sql += ");";
            db.execSQL(sql);

            // 本地音乐封面信息表
            sql = "CREATE TABLE IF NOT EXISTS local_music_cover (";
            sql += "musicId INTEGER PRIMARY KEY,"; // 音乐ID
            sql += "musicCoverUrl TEXT,"; // 封面URL
            sql += "lastTime INTEGER"; // 最后获取时间
            sql += ");";
            db.execSQL(sql);
        }

        /**
         * Adds cp_list on top of version 8. Its single-column primary key cpId ties each id to
         * only one category at a time.
         */
        private void recreateDatabaseForVersion9(SQLiteDatabase db, boolean isUpgrade) {
            recreateDatabaseForVersion8(db, isUpgrade);

            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion9======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS cp_list");

            // CP列表表
            String sql = "CREATE TABLE IF NOT EXISTS cp_list (";
            sql += "cpId INTEGER PRIMARY KEY,"; // CP ID
            sql += "cpCategory INTEGER,"; // CP分类
            sql += "cpIndex INTEGER"; // CP排序
            sql += ");";
            db.execSQL(sql);
        }

        /**
         * Adds try_listen_history. Its key (sourceType, sourceId) matches the sortOrder and
         * sourceId pair that saveTryListenHistory writes.
         */
        private void recreateDatabaseForVersion10(SQLiteDatabase db, boolean isUpgrade) {
            recreateDatabaseForVersion9(db, isUpgrade);

            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion10======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS try_listen_history");

            // 试听记录表
            String sql = "CREATE TABLE IF NOT EXISTS try_listen_history (";
            sql += "sourceType INTEGER,";
            sql += "sourceId TEXT,"; // 音频/专辑ID
            sql += "type INTEGER,";
            sql += "data BLOB,";
            sql += "lastTime INTEGER,"; // 最后获取时间
            sql += "PRIMARY KEY (sourceType,sourceId)";
            sql += ");";
            db.execSQL(sql);
        }

        /**
         * Final step of the chain. It removes devices, so no table by that name exists afterwards,
         * and creates config and device_history for the methods above.
         */
        private void recreateDatabaseForVersion11(SQLiteDatabase db, boolean isUpgrade) {
            recreateDatabaseForVersion10(db, isUpgrade);

            Log.i(TAG, "DatabaseHelper::recreateDatabaseForVersion11======================upgrade="
                    + isUpgrade);
            db.execSQL("DROP TABLE IF EXISTS devices");

            db.execSQL("DROP TABLE IF EXISTS config");
            // 配置信息表
            String sql = "CREATE TABLE IF NOT EXISTS config (";
            sql += "configName TEXT PRIMARY KEY,"; // configName
            sql += "configValue TEXT"; // configValue
            sql += ");";
            db.execSQL(sql);

            db.execSQL("DROP TABLE IF EXISTS device_history");
            // 设备信息表
            sql = "CREATE TABLE IF NOT EXISTS device_history (";
            sql += "soundUuid TEXT PRIMARY KEY,"; // 设备UUID
            sql += "soundName TEXT NOT NULL,"; // 设备名称
            sql += "locationUrl TEXT,"; // 设备URL
            sql += "deviceType TEXT NOT NULL,"; // 设备类型
            sql += "deviceFeatures INTEGER,"; // 设备特性
            sql += "deviceApiLevel INTEGER,"; // 设备协议API级别
            sql += "deviceSerialNumber TEXT NOT NULL,"; // 设备序列号
            sql += "virtualDevice INTEGER,"; // 是否虚拟设备（0：否，1：是）
            sql += "mac TEXT,"; // 设备MAC地址
            sql += "wk TEXT,";
            sql += "wol TEXT,";
            // ssid is nullable, so rows saved without an SSID are kept but never match a filtered
            // getDeviceHistoryBySsid query.
            sql += "ssid TEXT,";
            sql += "lastTime INTEGER";
            sql += ");";
            db.execSQL(sql);
        }
    }
}
