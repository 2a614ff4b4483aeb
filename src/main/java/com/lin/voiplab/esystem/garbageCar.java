/*
 * Keeps a local copy of the garbage truck stop list and opens the two map screens that read it.
 * onCreate opens Yilan.db, makes sure the YilanGarbageTruck table exists, shows a one-time hint
 * and wires three buttons. The update button shows a progress dialog and starts a
 * LoadGarbageTruckFile download. Its onPostExecute passes the text to AnalysisGarbageTruckPath,
 * which replaces all rows in one transaction and closes the dialog. The column order set by
 * CreateTable is relied on by InsertTable's positional insert and by the map screens' index-based
 * reads.
 */
package com.lin.voiplab.esystem;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class garbageCar extends AppCompatActivity {

    public SQLiteDatabase db;
    Button toMapsActivity, toMapsActivity2, UpdateData;
    /**
     * Created on each update click and dismissed on both the success path and the failure path.
     */
    private ProgressDialog progress;
    final String DB_NAME = "Yilan.db";
    /**
     * Where the stop list is read from, here and in MapsActivity.
     */
    public static String DataHost = "http://www.ilepb.gov.tw";
    private String DataSource = DataHost + "/api/ILEPB04004/format/json";
    Intent NextPage_MapsActivity, NextPage_MapsActivity2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.garbagecar);

        db = openOrCreateDatabase( DB_NAME, Context.MODE_PRIVATE, null);
        // Runs on every start; CreateTable swallows the error raised when the table already
        // exists.
        CreateTable();

        toMapsActivity = findViewById(R.id.tomapsactivity);
        UpdateData = findViewById(R.id.updatedata);
        toMapsActivity2 = findViewById(R.id.tomapsactivity2);

        /* 第一次使用開啟 Tip */
        SharedPreferences preferences = getSharedPreferences("PREFERENCE",MODE_PRIVATE);
        boolean isFirstRun = preferences.getBoolean("isFirstRun", true);
        if (isFirstRun)
        {
            Toast.makeText(getApplicationContext(),"第一次使用請連結網路更新資料", Toast.LENGTH_LONG).show();
            // Storing false right away means the hint appears on the first start only, even if no
            // update follows it.
            getSharedPreferences("PREFERENCE",MODE_PRIVATE).edit().putBoolean("isFirstRun",false).apply();
        }

        toMapsActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 按按鈕後跳到 MapsActivity */
                NextPage_MapsActivity = new Intent();
                NextPage_MapsActivity.setClass(garbageCar.this, MapsActivity.class);
                startActivity(NextPage_MapsActivity);
            }
        });

        toMapsActivity2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 按按鈕後跳到 MapsActivity2 */
                NextPage_MapsActivity2 = new Intent();
                NextPage_MapsActivity2.setClass(garbageCar.this, MapsActivity2.class);
                startActivity(NextPage_MapsActivity2);
            }
        });

        /* 下載資料更新 */
        UpdateData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 清運點資料下載 */
                progress = ProgressDialog.show(garbageCar.this, "連結中","請稍後");
                LoadGarbageTruckFile loadGarbageTruckFile = new LoadGarbageTruckFile();
                loadGarbageTruckFile.execute( DataSource );
            }
        });
    }

    public class LoadGarbageTruckFile extends DownloadFile {

            @Override
            protected void onPostExecute(String s) {

                // An empty download or a JSON error keeps the old rows and ends with a failure
                // toast.
                if(!s.matches("")) {
                    try {
                        AnalysisGarbageTruckPath(s);  //同步更新資料庫
                        // Returns here because AnalysisGarbageTruckPath has already dismissed the
                        // dialog and shown the success toast; a JSONException instead reaches the
                        // failure toast below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progress.dismiss();
                Toast.makeText(garbageCar.this, "更新失敗", Toast.LENGTH_SHORT).show();
            }
        }

        /* 解析清運點資料 */
        private void AnalysisGarbageTruckPath(String data) throws JSONException
        {
            // Old rows are replaced in one transaction, so a JSONException part-way rolls the
            // table back to them.
            db.beginTransaction();
            try {
                // Because the delete sits inside the transaction, the old rows are removed for
                // good only when every element parses.
                db.delete("YilanGarbageTruck", null, null);
                /* Analysis */
                JSONArray DataArray = new JSONArray(data);
                for(int i = 0; i < DataArray.length(); i++)
                {
                    JSONObject DataUnit = DataArray.getJSONObject(i);
                    /* 存進資料庫 */
                    InsertTable(DataUnit.getInt("星期"), DataUnit.getString("鄉鎮市"),
                            DataUnit.getInt("站序"), DataUnit.getString("表定時間"),
                            DataUnit.getString("車號"), DataUnit.getString("路線名稱"),
                            DataUnit.getString("清運點名稱"), DataUnit.getDouble("經度"), DataUnit.getDouble("緯度"));
                }
                // Reached only after every element has parsed; an element missing a key or holding
                // a non-numeric day throws before this point, and endTransaction then rolls the
                // table back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            progress.dismiss();
            Toast.makeText(this, "更新完畢", Toast.LENGTH_SHORT).show();

        }

        /* 插入清運點資料 */
        public boolean InsertTable(int Week,String Township ,int Step, String Time, String Car, String Route, String ClearancePoint, Double Longitude, Double Latitude)
        {
            try {
                // Values bind by position, so they must follow the table's column order: Week,
                // Township, Step, Time, Car, Route, ClearancePoint, Longitude, Latitude.
                db.execSQL("insert into YilanGarbageTruck values(?,?,?,?,?,?,?,?,?)",
                        new Object[]{Week, Township, Step, Time, Car, Route, ClearancePoint, Longitude, Latitude});
            } catch (Exception e){
                // A failed row returns false, but the caller ignores the result, so that row is
                // skipped and the loop continues.
                return false;
            }
            return true;
        }

        /* 清運點資料表建立 */
        public void CreateTable()
        {
            try {
                // Longitude becomes column 7 and Latitude column 8, which are the indexes
                // MapsActivity2 reads.
                db.execSQL("CREATE TABLE YilanGarbageTruck(Week INTEGER,Township TEXT,Step INTEGER,Time TEXT,Car TEXT,Route TEXT,ClearancePoint TEXT,Longitude REAL,Latitude REAL);");
            } catch (Exception e){
            }
        }
    }
