/*
 * Runs read-only queries against the SQLite database meatstick_db3.db through SQLiteAssetHelper,
 * and every method returns the raw Cursor, which the caller reads and closes. The meat index
 * lookups first turn a cook type name into a numeric code. The other lookups filter the
 * internal_temp, oven_temp, roasting_time and check_table tables by serial number, and where asked
 * also by doneness and size. Every value goes in as a bound argument, never by string
 * concatenation.
 */
package com.quabevan.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class MeatDatabaseHelper extends SQLiteAssetHelper {

    public MeatDatabaseHelper(Context context) {
        super(context, "meatstick_db3.db", null, 1);
    }

    public Cursor getMeatIndex(String meatType, String cookType) {
        SQLiteDatabase db = getReadableDatabase();

        // Turns the cook type into a code: "Grill" gives "1", "Smoke" gives "2", and any other
        // name gives "0". A null cookType throws at equals.
        String cookTypeNo = "0";
        if(cookType.equals("Grill")) {
            cookTypeNo="1";
        }else if(cookType.equals("Smoke")){
            cookTypeNo="2";
        }

        String sql = "SELECT * FROM " + "meat_index" + " WHERE meat_type = ? AND cook_type_no = ?";

        return db.rawQuery(sql, new String[] { meatType, cookTypeNo });
    }

    public Cursor getMeatIndexByCut(String meatType, String cookType, String meatCut) {
        SQLiteDatabase db = getReadableDatabase();

        // Uses the same cook type mapping as getMeatIndex, then also filters on meat_cut.
        String cookTypeNo = "0";
        if(cookType.equals("Grill")) {
            cookTypeNo="1";
        }else if(cookType.equals("Smoke")){
            cookTypeNo="2";
        }

        String sql = "SELECT * FROM " + "meat_index" + " WHERE meat_type = ? AND cook_type_no = ? AND meat_cut = ?";

        return db.rawQuery(sql, new String[] { meatType, cookTypeNo, meatCut });
    }

    /**
     * The meatType argument is bound to the serialNo column.
     */
    public Cursor getInternalTempBySerial(String meatType) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "internal_temp" + " WHERE serialNo = ?";

        return db.rawQuery(sql, new String[] { meatType });
    }
    
    public Cursor getOvenTempBySerial(String meatType) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "oven_temp" + " WHERE serialNo = ?";

        return db.rawQuery(sql, new String[] { meatType });
    }

    public Cursor getInternalTempByDoneness(String meatType, String doneness) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "internal_temp" + " WHERE serialNo = ? AND doneness_no = ?";

        return db.rawQuery(sql, new String[] { meatType, doneness });
    }

    /**
     * Returns roasting_time rows for the serial number and doneness across every size range.
     */
    public Cursor getRoastingTimeByDoneness(String meatType, String doneness) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "roasting_time" + " WHERE serialNo = ? AND doneness_no = ?";

        return db.rawQuery(sql, new String[] { meatType, doneness });
    }

    /**
     * Returns each distinct min_size/max_size pair listed for the serial number.
     */
    public Cursor getRoastingSizes(String meatType) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT DISTINCT min_size,max_size FROM " + "roasting_time" + " WHERE serialNo = ?";

        return db.rawQuery(sql, new String[] { meatType });
    }

    public Cursor getRoastingTimeBySize(String meatType, String doneness, String size) {
        SQLiteDatabase db = getReadableDatabase();

        // Size is bound twice, so a row matches when min_size <= size <= max_size; for example
        // size 3 matches a row with range 2 to 4.
        String sql = "SELECT * FROM " + "roasting_time" + " WHERE serialNo = ? AND doneness_no = ? AND min_size <= ? AND max_size >= ?";

        return db.rawQuery(sql, new String[] { meatType, doneness, size, size });
    }

    public Cursor getCheckTable(String meatType) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + "check_table" + " WHERE serialNo = ?";

        return db.rawQuery(sql, new String[] { meatType });
    }

}
