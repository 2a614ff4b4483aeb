/*
 * Shows a map centred on a fixed point, records the device's first location fix, and on a button
 * press marks stops from the local YilanGarbageTruck table that lie within 500 metres of that fix.
 * onCreate opens the database and wires the button, and onMapReady configures the map and attaches
 * the location listener. MarkNearStops then reads every row and filters each one through isNear.
 * The fix is kept in CurrentLocation, so marking adds nothing until the listener has fired once.
 */
package com.lin.voiplab.esystem;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MapsActivity2 extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    public SQLiteDatabase db;
    final  String DB_NAME = "Yilan.db";
    LatLng CurrentLocation;
    Button FindNearPath;
    /**
     * Guards the location listener so that only the first fix is stored and moves the camera;
     * later fixes are ignored, and CurrentLocation keeps that first position.
     */
    boolean awal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps2);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        db = openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        FindNearPath = findViewById(R.id.findnearpath);

        /* 點按鈕標出附近的清運點 */
        FindNearPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkNearStops();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate, which is the one MarkNearStops queries.
        db.close();
        super.onDestroy();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        LatLng Yilan = new LatLng(24.759165, 121.753743);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(Yilan)); //設定顯示地點
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);  //右下角縮放按紐
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        // The move above is instant and this zoom is animated from it; the location listener later
        // replaces both with the device position at zoom 16.
        mMap.animateCamera( CameraUpdateFactory.zoomTo( 10.0f ) ); //視角移動到 10

        // Make sure to enable the my-location layer feature
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled( true );
        } else {
            // Without the permission the location layer stays off, so CurrentLocation can remain
            // null and MarkNearStops then only clears the map.
            System.out.println("位置權限不足");
        }


        googleMap.setOnMyLocationChangeListener(myLocationChangeListener);
        // MarkNearStops dereferences mMap, so the button is enabled only once the map exists.
        FindNearPath.setEnabled(true);

    }


    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {

            if(awal) {
                awal = false;
                CurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));
            }
        }
    };

    public void MarkNearStops()
    {
        // Markers are cleared before the null check, so pressing the button before a fix leaves an
        // empty map.
        mMap.clear();

        /* current location not known yet */
        if (CurrentLocation == null)
            return;

        /* mark start points near the current location */
        Cursor cursor = db.rawQuery("SELECT * FROM YilanGarbageTruck ", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // Column 8 is Latitude and column 7 is Longitude in the table built by garbageCar, so
            // a row stored with Longitude 121.75 and Latitude 24.76 becomes LatLng(24.76, 121.75).
            LatLng StartPoint = new LatLng(cursor.getDouble(8), cursor.getDouble(7));

            if(isNear(CurrentLocation, StartPoint)) {
                // The title combines the township (column 1) with the weekday number (column 0),
                // and the snippet shows the scheduled time (column 3).
                mMap.addMarker(new MarkerOptions().position(new LatLng(cursor.getDouble(8), cursor.getDouble(7))).snippet("表定時間:" + cursor.getString(3)).title("鄉鎮市:" + cursor.getString(1) + ",星期" + cursor.getInt(0)));
                cursor.moveToNext();
                continue;
            }
            cursor.moveToNext();

        }
        cursor.close();

    }

    private boolean isNear(LatLng A, LatLng B)
    {
        // Great-circle distance in metres; for example, a stop 500.0 m away counts as near and one
        // 500.1 m away does not.
        double distance = SphericalUtil.computeDistanceBetween(A, B);

        /* 只取指定公尺內的點 */
        if( distance <= 500 )
            return true;
        else
            return false;
    }
}
