/*
 * Downloads a JSON list of garbage truck stops, stores it in a local SQLite table and draws a
 * chosen route on a Google Map. The download result fills YilanGarbageTruck inside a transaction.
 * The weekday spinner's choice then selects that day's distinct routes into both the route spinner
 * and ListRoute. DrawLine joins a route's stops with straight segments in Step order. DrawLine2
 * sends one Directions request per pair of consecutive stops, and each response adds its decoded
 * road points to RoadPainted and redraws them. Both draw methods use mMap, which is set only once
 * onMapReady has run, and DownLoadButton is disabled while a download or the directions drawing is
 * pending.
 */
package com.lin.voiplab.esystem;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    TextView InformationTextView;
    Spinner SpinnerWeeks, SpinnerRoute;
    Button DownLoadButton,gotopath, gotopath2;
    /**
     * Holds the same route names in the same order as the route spinner's adapter, so a spinner
     * position indexes straight into it; FillSpinnerRoutes clears and refills both together.
     */
    List<String> ListRoute;
    /**
     * Cleared at the start of each DrawLine2 and grown by every directions response, each of which
     * draws the whole list again as a new polyline.
     */
    public List<LatLng> RoadPainted;

    /**
     * Index 0 is Monday; callers add one to a spinner position to get the Week value 1 to 7 stored
     * in the table.
     */
    String[] Weeks={"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    public SQLiteDatabase db ;
    final String DB_NAME="Yilan.db";

    /**
     * Built once at construction from garbageCar.DataHost.
     */
    private String DataSource = garbageCar.DataHost + "/api/ILEPB04004/format/json";
    /**
     * Where the Directions requests of DrawLine2 go.
     */
    public static String DirectionsHost = "https://maps.googleapis.com";



    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this);

        db=openOrCreateDatabase(DB_NAME,MODE_PRIVATE,null);
        // Runs on every start; once the table exists the CREATE fails and the error is swallowed,
        // so rows from an earlier download stay.
        CreateTable();
        InformationTextView=findViewById(R.id.run);
        SpinnerWeeks=findViewById(R.id.weeks) ;
        SpinnerRoute=findViewById(R.id.route);
        DownLoadButton=findViewById(R.id.downloadbutton);
        gotopath=findViewById(R.id.gotopath);
        gotopath2=findViewById(R.id.gotopath2);



        ListRoute=new ArrayList<String>();
        RoadPainted=new ArrayList<LatLng>();
        FillSpinnerWeeks();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the camera is moved to Yilan and the map UI is configured.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        LatLng Yilan = new LatLng(24.759165, 121.753743);

        mMap.moveCamera(CameraUpdateFactory.newLatLng(Yilan));
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);           //地圖類型
        mMap.getUiSettings().setZoomControlsEnabled(true);               //是否顯示縮放按鈕
        mMap.getUiSettings().setCompassEnabled(true);                    //是否顯示指南針
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.animateCamera(CameraUpdateFactory.zoomTo(10));


        // Without fine location the map still works; only the my-location layer stays off and a
        // message is printed.
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);            //顯示目前位置
        }
        else
        {
            System.out.println("位置權限不足");
        }
    }

    public void UpDateData(View view) {
        // The button is re-enabled when the download has been handled, whether it loaded or not.
        DownLoadButton.setEnabled(false);
        // LoadGarbageTruckFile.onPostExecute receives the downloaded text and either parses it or
        // re-enables the button.
        LoadGarbageTruckFile APath=new LoadGarbageTruckFile();
        APath.execute(new String[]{DataSource});
    }

    private void AnalysisGarbageTruckPath(String data) throws JSONException {
        // All rows are replaced in one transaction, so a JSON error part-way through rolls the
        // table back to the old rows.
        db.beginTransaction();
        try {
            db.delete("YilanGarbageTruck",null,null);
            JSONArray DataArray = new JSONArray(data);

            for (int i = 0; i < DataArray.length(); i++) {
                JSONObject DataUnit = DataArray.getJSONObject(i);
                // InsertTable catches its own SQL errors and returns false, which is ignored here,
                // so a row that fails to insert is skipped without rolling back the others; fields
                // are passed in the table's column order, longitude before latitude.
                InsertTable(DataUnit.getInt("星期"), DataUnit.getString("鄉鎮市"), DataUnit.getInt("站序"), DataUnit.getString("表定時間"),
                        DataUnit.getString("車號"), DataUnit.getString("路線名稱"), DataUnit.getString("清運點名稱"),
                        DataUnit.getDouble("經度"), DataUnit.getDouble("緯度"));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A JSONException leaves through the finally block and skips the toast, the refill and the
        // re-enable below; the caller's catch re-enables the button instead.
        Toast.makeText(this,"DB insert Over",Toast.LENGTH_SHORT).show();

        // Refills the routes for whichever weekday is selected, so the new data shows without
        // touching the spinner.
        FillSpinnerRoutes(SpinnerWeeks.getSelectedItemPosition()+1);
        DownLoadButton.setEnabled(true);

    }

    private void FillSpinnerWeeks(){
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i=0;i<Weeks.length;i++){
            adapter.add(Weeks[i]);
        }
        SpinnerWeeks.setAdapter(adapter);
        SpinnerWeeks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                   @Override
                                                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                       // Each weekday selection queries the table again, so
                                                       // the route list follows both the chosen day and the
                                                       // latest download.
                                                       FillSpinnerRoutes(position+1);
                                                   }

                                                   @Override
                                                   public void onNothingSelected(AdapterView<?> parent) {

                                                   }
                                               }
        );
    }

    private void FillSpinnerRoutes(int Week){
        ListRoute.clear();
        Cursor c= db .rawQuery("SELECT DISTINCT Route FROM YilanGarbageTruck WHERE Week=="+(Week),null);
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A fresh cursor sits before the first row, and isAfterLast is true there only when the
        // result is empty, so this test works before moveToFirst. Disabling the route spinner and
        // both draw buttons on an empty day keeps GoToPath and GoToPath2 from reading an empty
        // ListRoute.
        if(c.isAfterLast()){
            SpinnerRoute.setEnabled(false);
            gotopath.setEnabled(false);
            gotopath2.setEnabled(false);
            Toast.makeText(this,"查無垃圾車出勤",Toast.LENGTH_SHORT).show();
        }else{
            SpinnerRoute.setEnabled(true);
            gotopath.setEnabled(true);
            gotopath2.setEnabled(true);
        }
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            ListRoute.add(c.getString(0));
            adapter.add(c.getString(0));
        }
        c.close();

        SpinnerRoute.setAdapter(adapter);


    }

    public void GoToPath(View view) {
        // Week is the spinner position plus one, and the route is looked up in ListRoute at the
        // route spinner's position.
        DrawLine(SpinnerWeeks.getSelectedItemPosition()+1,ListRoute.get(SpinnerRoute.getSelectedItemPosition()));
    }

    /**
     * Clears every marker and line first, then reads the route's stops ordered by Step. Columns 8
     * and 7 are Latitude and Longitude in CreateTable's order, swapped into LatLng's
     * latitude-first form. Each stop gets a marker titled with its Step (column 2) and the car
     * number (column 4). One polyline joins the stops in Step order before the camera zooms to
     * level 13 on the first stop.
     */
    public void DrawLine(int Week,String Route){
        mMap.clear();
        List<LatLng> GarbageTruckRecordLatLng = new LinkedList<>();

        Cursor c= db .rawQuery("SELECT * FROM YilanGarbageTruck WHERE Week=="+Week+" AND Route==? ORDER BY Step ASC",new String[]{Route});
        c.moveToFirst();
        LatLng StartPoint= new LatLng(c.getDouble(8),c.getDouble(7));
        while(!c.isAfterLast()){
            //存標記點

            mMap.addMarker(new MarkerOptions().position(new LatLng(c.getDouble(8),c.getDouble(7))).snippet("車號"+c.getString(4))
                    .title("站序:"+c.getInt(2)));
            GarbageTruckRecordLatLng.add(new LatLng(c.getDouble(8),c.getDouble(7)));
            c.moveToNext();
        }
        c.close();
        mMap.addPolyline(new PolylineOptions().addAll(GarbageTruckRecordLatLng).color(Color.BLUE));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(StartPoint));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(StartPoint, 13));
    }

    public void GoToPath2(View view) {
        DownLoadButton.setEnabled(false);
        // The button is re-enabled after each Directions response, or at once for a route of one
        // stop, which sends none.
        DrawLine2(SpinnerWeeks.getSelectedItemPosition()+1,ListRoute.get(SpinnerRoute.getSelectedItemPosition()));
    }

    /**
     * For n stops this sends n - 1 requests, each from the previous stop to the current one as
     * lat,lng pairs: stops A, B and C give A to B and B to C. LatTemp and LngTemp carry the
     * previous stop across loop passes, markers are placed as in DrawLine, and the lines appear
     * only as the responses come back.
     */
    public void DrawLine2(int Week,String Route){
        mMap.clear();
        RoadPainted.clear();
        // 取出所有記錄
        Cursor c= db .rawQuery("SELECT * FROM YilanGarbageTruck WHERE Week=="+Week+" AND Route==? ORDER BY Step ASC",new String[]{Route});

        c.moveToFirst();

        // 取出-開始點
        LatLng StartPoint= new LatLng(c.getDouble(8),c.getDouble(7));       // 移動到地圖開始位置用

        // 存開頭站序座標
        Double LatTemp = c.getDouble(8);
        Double LngTemp = c.getDouble(7);
        mMap.addMarker(new MarkerOptions().position(new LatLng(c.getDouble(8),c.getDouble(7))).snippet("車號"+c.getString(4)).title("站序:"+c.getInt(2)));
        //移至下一站
        c.moveToNext();
        while(!c.isAfterLast()){
            mMap.addMarker(new MarkerOptions().position(new LatLng(c.getDouble(8),c.getDouble(7))).snippet("車號"+c.getString(4)).title("站序:"+c.getInt(2)));                    // 存座標位置
            DownloadGoogleMapsDirectionsFile APath=new DownloadGoogleMapsDirectionsFile();  //API
            APath.execute(new String[]{DirectionsHost+"/maps/api/directions/json?origin="+
                                         LatTemp+","+LngTemp+"&destination="+c.getDouble(8)
                                +","+c.getDouble(7)+"&key="+"YOUR_API_KEY"});

            //GoogleMapsDirectionsAPI  路線規劃

            // 儲存開始位置點座標
            LatTemp=c.getDouble(8);
            LngTemp=c.getDouble(7);

            //在移動至下一站
            c.moveToNext();
        }
        if(c.getCount()==1)
            DownLoadButton.setEnabled(true);
        c.close();

        mMap.moveCamera(CameraUpdateFactory.newLatLng(StartPoint));    //移動地圖至開始位置
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(StartPoint, 13));
    }

    /**
     * One instance is created per request in DrawLine2; on success the button is re-enabled by
     * AnalysisGoogleMapsDirectionsAPI2 itself.
     */
    public class DownloadGoogleMapsDirectionsFile extends DownloadFile2{
        @Override
        protected void onPostExecute(String s)
        {
            // An empty response shows a toast and a JSON error is printed; both re-enable
            // DownLoadButton.
            if(!s.matches(""))
            {
                try
                {
                    AnalysisGoogleMapsDirectionsAPI2(s);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    DownLoadButton.setEnabled(true);
                }
            }
            else
            {
                Toast.makeText(MapsActivity.this,"not get any data...",Toast.LENGTH_LONG).show();
                DownLoadButton.setEnabled(true);
            }
        }
    }

    public class LoadGarbageTruckFile extends DownloadFile{
        @Override
        protected void onPostExecute(String s)
        {
            // The stop-list download uses the same handling, with the toast for a JSON error too.
            if(!s.matches(""))
            {
                try
                {
                    AnalysisGarbageTruckPath(s);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(MapsActivity.this,"not get any data...",Toast.LENGTH_LONG).show();
                    DownLoadButton.setEnabled(true);
                }
            }
            else
            {
                Toast.makeText(MapsActivity.this,"not get any data...",Toast.LENGTH_LONG).show();
                DownLoadButton.setEnabled(true);
            }
        }
    }


    /**
     * Only the first route of the response is used, but every leg and every step within it; each
     * step's encoded polyline is decoded with PolyUtil.decode and appended to RoadPainted. A
     * response with an empty routes or legs array makes getJSONObject(0) throw JSONException,
     * which the caller catches and answers by re-enabling the button.
     */
    private void AnalysisGoogleMapsDirectionsAPI2(String data) throws JSONException {
        JSONObject jsonObj = new JSONObject(data);
        JSONArray routes = jsonObj.getJSONArray("routes");
        JSONObject route = routes.getJSONObject(0);

        JSONArray legs= route.getJSONArray("legs");
        JSONObject jsonObj3= legs.getJSONObject(0);

        // 解碼每段路線的 polyline 並加入繪製清單
        for(int i=0;i<legs.length();i++){
            JSONArray steps= legs.getJSONObject(i).getJSONArray("steps");
            for(int k=0;k<steps.length();k++){
                String polyline_points=steps.getJSONObject(k).getJSONObject("polyline").getString("points");
                RoadPainted.addAll(PolyUtil.decode(polyline_points));
            }
        }

        // Draws all accumulated points, not just this response's, as a new 5-pixel blue polyline
        // on top of any earlier one.
        mMap.addPolyline(new PolylineOptions().addAll(RoadPainted).width(5).color(Color.BLUE));
        DownLoadButton.setEnabled(true);
    }

    /**
     * InsertTable's positional VALUES and the index-based reads in DrawLine, DrawLine2 and
     * ShoeData depend on this column order: Week 0, Township 1, Step 2, Time 3, Car 4, Route 5,
     * ClearancePoint 6, Longitude 7, Latitude 8.
     */
    public void CreateTable(){
        try{
            String sql=
                    "CREATE TABLE "+"YilanGarbageTruck"
                            +"(Week INTEGER"
                            +",Township TEXT"
                            +",Step INTEGER"
                            +",Time TEXT"
                            +",Car TEXT"
                            +",Route TEXT"
                            +",ClearancePoint TEXT"
                            +",Longitude REAL"   //經度 java Double
                            +",Latitude REAL)"   //緯度 java Double
                            +";";

            db.execSQL(sql);

        }catch(Exception e) {
        }
    }
    /**
     * Values are bound as arguments in table column order; the result is true only when execSQL
     * did not throw.
     */
    public boolean InsertTable(int Week,String Township,int Step,String Time,String Car,String Route,String ClearancePoint,Double Longitude,Double Latitude){
        boolean inserted=false;
        try{
            String sql=
                    "insert into "+"YilanGarbageTruck"
                            +" values(?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{Week, Township, Step, Time, Car, Route, ClearancePoint, Longitude, Latitude});
            inserted=true;
        }catch(Exception e) {
            inserted=false;
        }
        return inserted;
    }
    /**
     * Returns an open cursor over every row; closing it is left to the caller.
     */
    public Cursor loadAll(){
        Cursor c= db .rawQuery("SELECT * FROM YilanGarbageTruck",null);
        return c;
    }

    /**
     * Appends all nine columns of each matching row with no separators, one row per line, and
     * shows the text in InformationTextView; unlike the draw methods it has no ORDER BY, so rows
     * come in whatever order SQLite returns.
     */
    public void ShoeData(int Week,String Route){
        StringBuffer sf=new StringBuffer();
        Cursor c= db .rawQuery("SELECT * FROM YilanGarbageTruck WHERE Week=="+Week+" AND Route==?",new String[]{Route});
        c.moveToFirst();
        while(!c.isAfterLast()){
            sf.append(c.getInt(0)).append(c.getString(1)).append(c.getInt(2))
                    .append(c.getString(3)).append(c.getString(4))
                    .append(c.getString(5)).append(c.getString(6))
                    .append(c.getDouble(7)).append(c.getDouble(8))
                    .append("\n");
            c.moveToNext();
        }
        c.close();
        InformationTextView.setText(sf.toString());
    }
}
