/*
 * Main screen: it starts a barcode scan, opens the invoice list or the calendar, and saves scanned
 * invoices into SQLitedb. A scan result comes back through onActivityResult. That method checks
 * the invoice number for a duplicate, slices the scanned text at fixed positions into fields, and
 * inserts them as one row. The class also records the Wi-Fi MAC address in the public static UUID
 * field on each onCreate.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class moneyBag extends AppCompatActivity{

    SQLitedb db = new SQLitedb(this);
    /**
     * Static and public, so it can be read as moneyBag.UUID; it is overwritten every time this
     * screen is created.
     */
    public static String UUID;
    Button qrCode,list,calender;
    Activity activity;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moneybag);
        qrCode = findViewById(R.id.qrCode);
        list = findViewById(R.id.list);
        calender= findViewById(R.id.calendar);
        activity = this;

        db.curosr();

        //get UUID
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Any exception while reading the address leaves UUID at the fixed fallback value instead
        // of stopping onCreate.
        try{
            UUID = wifiManager.getConnectionInfo().getMacAddress();
        }catch (Exception e){
            UUID = "00:00:00:00:00:00";
        }

        //activate camera to scan barcode
        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),
                        "請掃描電子發票上的左方QR Code條碼",
                        Toast.LENGTH_LONG).show();

                // Uses the activity field because this, inside the listener, is the anonymous
                // listener; the scan result returns to this activity's onActivityResult.
                IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
                scanIntegrator.initiateScan();
            }
        });

        //view invoice list
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intents = new Intent();
                intents.setClass(moneyBag.this, listDetail.class);
                startActivity(intents);
            }
        });

        //view calender
        calender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intents = new Intent();
                intents.setClass(moneyBag.this, CalendarPage.class);
                startActivity(intents);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //barcode scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result or any result code other than RESULT_OK, including a cancelled scan, shows
        // the cancel message.
        if (scanningResult != null&&resultCode==RESULT_OK) {
            // Duplicate check on the first 10 characters, the invoice number. Contents shorter
            // than 10 characters skip it and fall to the invalid-barcode message.
            if(scanningResult.getContents().length()>=10&&(db.check(scanningResult.getContents().substring(0,10)).equals(scanningResult.getContents().substring(0,10)))){
                Toast.makeText(getApplicationContext(),
                        "已經掃描過的條碼",
                        Toast.LENGTH_SHORT).show();
            }else if(scanningResult.getContents().indexOf("**********")==78) {
                // The date is built from characters 10 to 17; for example "1050315" gives 105 +
                // 1911 = 2016 and stores "2016/03/15".
                db.insert(scanningResult.getContents().substring(0, 10),
                        (Integer.parseInt(scanningResult.getContents().substring(10, 13)) + 1911) +
                                "/" + scanningResult.getContents().substring(13, 15) + "/" +
                                scanningResult.getContents().substring(15, 17),
                        scanningResult.getContents().substring(53, 77),
                        scanningResult.getContents().substring(45, 53),
                        scanningResult.getContents().substring(17, 21),
                        Integer.parseInt(scanningResult.getContents().substring(29, 37),16));

                Toast.makeText(getApplicationContext(),
                        "新增成功",
                        Toast.LENGTH_SHORT).show();

            }else{
                Toast.makeText(getApplicationContext(),
                        "條碼錯誤",
                        Toast.LENGTH_SHORT).show();
            }
        } else{
            Toast.makeText(getApplicationContext(),
                    "取消掃描",
                    Toast.LENGTH_SHORT).show();
        }

    }
}
