/*
 * Start screen with two buttons that open the garbageCar and moneyBag activities, each only once
 * the permissions it depends on are granted. Camera and both location permissions are requested as
 * soon as the screen is created. Every click checks again, and if a permission is missing it asks
 * anew instead of opening the screen. onCreate also loosens the main thread's StrictMode policy
 * and sends one GET to the usage counter URL from a background thread.
 */
package com.lin.voiplab.esystem;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main_Activity extends AppCompatActivity {
    TextView title;
    Button garbageCar, moneyBag;
    /**
     * Requested together with code 0 at start-up; the click handlers below re-check each
     * permission at click time rather than relying on this request's answer.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Where the usage counter's GET goes; only the scheme and host, the path and query stay below.
     */
    public static String CounterHost = "http://203.0.113.16";
    /**
     * Built once when the activity is constructed, so changing CounterHost later affects only
     * activities created afterwards.
     */
    String url = CounterHost + "/?school=example&app=esystem&year=106";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        title = findViewById(R.id.title);

        garbageCar = findViewById(R.id.garbageCar);
        moneyBag = findViewById(R.id.moneyBag);

        // 需要先獲取使用者權限後 才能使用裝置
        ActivityCompat.requestPermissions(Main_Activity.this, permissions, 0);

        // permitAll turns off StrictMode's checks on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // 垃圾車按鈕監聽
        garbageCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 檢查使用者有無同意權限
                if ((ActivityCompat.checkSelfPermission(Main_Activity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.checkSelfPermission(Main_Activity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ){
                    Intent intent = new Intent();
                    intent.setClass(Main_Activity.this, garbageCar.class);
                    startActivity(intent);
                }else{
                    // request location permissions.
                    ActivityCompat.requestPermissions(
                            Main_Activity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                }
            }
        });

        // 發票按鈕監聽
        moneyBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the camera permission gates the invoice screen; when it is missing, this
                // click sends the request instead of opening the screen.
                if(ActivityCompat.checkSelfPermission(Main_Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(Main_Activity.this, new String[]{Manifest.permission.CAMERA}, 0);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(Main_Activity.this, moneyBag.class);
                    startActivity(intent);
                }
            }
        });


        // Runs on every onCreate, on its own thread so that the screen does not wait for it; the
        // response is ignored and any exception is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try{
                    httpClient.execute(httpGet);
                }catch (Exception e){

                }
                // Reached after execute returns or throws an Exception, since the catch swallows
                // it, so the connection manager is shut down in both cases.
                httpClient.getConnectionManager().shutdown();
            }
        }).start();
    }
}
