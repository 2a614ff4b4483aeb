/*
 * Wraps the eInvoice table of the NIUesystem database, where each row holds an invoice's number,
 * date, encryption string, seller ID, random number and integer price. curosr() must run first,
 * because insert, delete, listDetailSelect, check and parameterForAPI all finish by requerying the
 * shared cursor field and would otherwise hit a null reference. listDetailSelect and
 * listviewupdate format rows for a ListView, while check and parameterForAPI fetch single columns
 * by invoice number.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SQLitedb extends SQLiteOpenHelper {
    private static final String DBNAME = "NIUesystem";
    private static final String TABLENAME = "eInvoice";
    private static final int DB_Ver = 1;
    private static final String INVNUM = "invNum";
    private static final String INVDATE = "invDate";
    private static final String ENCRYPT = "encrypt";
    private static final String SELLERID = "sellerID";
    private static final String RANDOMNUMBER = "randomNumber";
    private static final String PRICE = "price";

    public SQLitedb(Context context) {
        super(context, DBNAME, null, DB_Ver);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLENAME + "(" + INVNUM + " TEXT, " + INVDATE + " TEXT, " + ENCRYPT + " TEXT, " + SELLERID + " TEXT, " + RANDOMNUMBER + " TEXT, " + PRICE + " INTEGER);";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored invoice and recreates the empty table through onCreate.
        String DROP_TABLE = "drop table if exists " + TABLENAME;
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }
    /**
     * Shared full-table cursor that each write and lookup refreshes with requery; it stays null
     * until curosr() is called.
     */
    public Cursor cursor;

    public void curosr() {
        SQLiteDatabase db = getReadableDatabase();
        cursor = db.query(TABLENAME, null, null, null, null, null, null);
    }

    public void insert(String invNum, String invDate, String encrypt, String sellerID, String randomNumber, int price) {
        SQLiteDatabase db = getReadableDatabase();
        String insert = "insert into " + TABLENAME + "(" + INVNUM + ", " + INVDATE + ", " + ENCRYPT + ", " + SELLERID + ", " + RANDOMNUMBER + ", " + PRICE + ") values (?, ?, ?, ?, ?, ?)";
        db.execSQL(insert, new Object[]{invNum, invDate, encrypt, sellerID, randomNumber, price});
        cursor.requery();
    }

    public void delete(String number) {
        SQLiteDatabase db = getReadableDatabase();
        // Removes every row with that number, so duplicates inserted earlier are deleted together.
        String delete = "delete from " + TABLENAME + " where " + INVNUM + "=?";
        db.execSQL(delete, new Object[]{number});
        cursor.requery();
    }

    public ArrayList<String> listDetailSelect(CharSequence search, String index) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT " + INVNUM + ", "+ INVDATE +", " + PRICE + " FROM " + TABLENAME ;
        String[] args = null;
        if (search != "") {
            // The same pattern is tested against number, date and price; for example, search "12"
            // becomes "%12%" and matches an invoice number or a price containing 12.
            selectQuery += " where " + INVNUM + " LIKE ? OR " + INVDATE + " LIKE ? OR " + PRICE + " LIKE ?";
            String pattern = "%" + search + "%";
            args = new String[]{pattern, pattern, pattern};
        }
        if (index != "")
            selectQuery += " ORDER BY " + index +" DESC";

        Cursor c = db.rawQuery( selectQuery, args );
        ArrayList<String> text = new ArrayList<>();
        while(c.moveToNext()){
            String content = "";
            // The date column is read as at least ten characters, with the year at 0–3, the month
            // at 5–6 and the day at 8–9; a shorter date throws StringIndexOutOfBoundsException.
            content += c.getString(0)+"\t"+ c.getString(1).substring(0,4)+"\u5e74"+ c.getString(1).substring(5,7)+"\u6708"+ c.getString(1).substring(8,10)+"\u65E5"+"\t"+"\u5171\u81FA\u5E63"+ c.getString(2)+"\u5143";
            text.add(content);
        }
        c.close();
        cursor.requery();

        return text;
    }

    public String check(String number) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT " + INVNUM + " FROM " + TABLENAME + " where " + INVNUM + " =?";
        String s = "";
        try {
            Cursor c = db.rawQuery(selectQuery, new String[]{number});
            ArrayList<String> text = new ArrayList<>();
            while (c.moveToNext()) {
                text.add(c.getString(0));
            }
            c.close();
            cursor.requery();
            // With no matching row, get(0) throws and the catch leaves s as the empty string, so
            // "" means the number is not stored; a null cursor field also ends in "".
            s = text.get(0);
        }
        catch(Exception e){}

        return s;
    }

    public static void listviewupdate(SQLitedb db, Activity activity, String index, ListView list, TextView none, String search){
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, db.listDetailSelect(search, index));
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout when rows exist.
        if(listAdapter.getCount()==0)
            none.setVisibility(View.VISIBLE);
        else
            none.setVisibility(View.INVISIBLE);
        list.setAdapter(listAdapter);
    }

    public String parameterForAPI(String number, String what) {
        SQLiteDatabase db = getReadableDatabase();
        // what is used as a column name, so it must be one of the table's columns; for example,
        // "encrypt" returns that invoice's encrypt value.
        String selectQuery = "SELECT " + what + " FROM " + TABLENAME + " where " + INVNUM + " =?";
        Cursor c = db.rawQuery( selectQuery, new String[]{number} );
        ArrayList<String> text = new ArrayList<>();
        while(c.moveToNext()){
            text.add(c.getString(0));
        }
        c.close();
        cursor.requery();
        // Unlike check, a missing invoice number makes this throw IndexOutOfBoundsException to the
        // caller.
        return text.get(0);
    }
}
