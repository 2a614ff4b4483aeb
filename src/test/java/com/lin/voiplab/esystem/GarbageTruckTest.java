package com.lin.voiplab.esystem;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GarbageTruckTest extends AppTest {
    private static final String ROUTE_1 = "宜蘭市一線";

    /** garbageCar's update run against the replacement server's stop list. */
    private static garbageCar loadStops() {
        garbageCar activity = start(garbageCar.class);
        activity.findViewById(R.id.updatedata).performClick();
        idle();
        return activity;
    }

    private static int stopCount(SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db, "YilanGarbageTruck");
    }

    /** Serves a stop list whose step-2 records lack 站序, so parsing fails part-way. */
    private void serveBrokenStops() throws IOException {
        Path stops = Files.createTempFile("stops", ".json");
        stops.toFile().deleteOnExit();
        Files.writeString(stops, Files.readString(Paths.get("stubs/stops.json")).replace("\"站序\": 2, ", ""));
        // The old server is stopped and the field reassigned so that down() stops the new one.
        server.stop();
        server = new ReplacementServer(stops, Paths.get("stubs/invoices.json"));
        server.pointApp();
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).map;
    }

    private static void choose(Spinner spinner, int position) {
        // The selection callback reaches the activity through the main looper, so idle() runs it
        // before the caller asserts.
        spinner.setSelection(position);
        idle();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        return items;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : map.markers) titles.add(marker.title + " " + marker.snippet);
        return titles;
    }

    private static void assertAt(double latitude, double longitude, LatLng point) {
        assertEquals(latitude, point.latitude, 1e-5);
        assertEquals(longitude, point.longitude, 1e-5);
    }

    @Test
    public void menuTipOnFirstStartOnlyAndOpensBothMaps() {
        garbageCar first = start(garbageCar.class);
        // The tip toast is expected on the first start only: after ShadowToast.reset, a second
        // start must show no toast at all.
        assertEquals("第一次使用請連結網路更新資料", toast());
        first.findViewById(R.id.tomapsactivity).performClick();
        next(first, MapsActivity.class);
        first.findViewById(R.id.tomapsactivity2).performClick();
        next(first, MapsActivity2.class);

        ShadowToast.reset();
        start(garbageCar.class);
        assertNull(toast());
    }

    @Test
    public void updateReplacesStopsAndAFailedDownloadKeepsThem() throws IOException {
        garbageCar activity = start(garbageCar.class);
        activity.findViewById(R.id.updatedata).performClick();
        // The progress dialog is taken right after the click, before idle() lets the task finish
        // and dismiss it.
        Dialog progress = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(progress.isShowing());
        assertEquals("更新完畢", toast());
        assertEquals(7, stopCount(activity.db));
        // A second update still leaves seven rows, so an update replaces the stops instead of
        // adding to them.
        activity.findViewById(R.id.updatedata).performClick();
        idle();
        assertEquals(7, stopCount(activity.db));

        serveBrokenStops();
        garbageCar broken = start(garbageCar.class);
        broken.findViewById(R.id.updatedata).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("更新失敗", toast());
        // The failed parse leaves the seven rows written earlier in this test.
        assertEquals(7, stopCount(broken.db));

        ShadowToast.reset();
        // Port 1 on the local host is expected to refuse the connection, giving the same failure
        // toast and no change to the table.
        garbageCar.DataHost = "http://127.0.0.1:1";
        garbageCar offline = start(garbageCar.class);
        offline.findViewById(R.id.updatedata).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("更新失敗", toast());
        assertEquals(7, stopCount(offline.db));
    }

    @Test
    public void weekdayFillsRoutesAndADayWithoutRoutesDisablesThem() {
        loadStops();
        MapsActivity activity = start(MapsActivity.class);
        GoogleMap map = map(activity);
        assertAt(24.759165, 121.753743, map.cameraTarget);
        assertEquals(10f, map.zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);

        assertEquals(Arrays.asList("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"), items(activity.SpinnerWeeks));
        assertEquals(Arrays.asList(ROUTE_1, "宜蘭市二線"), items(activity.SpinnerRoute));
        assertTrue(activity.SpinnerRoute.isEnabled());

        // Spinner position p stands for weekday p+1 in the stop data. Here position 1 has no
        // stops, and in the goToPath2 test a row inserted for day 2 is found through position 1.
        choose(activity.SpinnerWeeks, 1);
        assertEquals(0, activity.SpinnerRoute.getCount());
        assertFalse(activity.SpinnerRoute.isEnabled());
        assertFalse(activity.gotopath.isEnabled());
        assertFalse(activity.gotopath2.isEnabled());
        assertEquals("查無垃圾車出勤", toast());

        // Position 2 is day 3, which has only ROUTE_1, and choosing it enables both path buttons
        // again.
        choose(activity.SpinnerWeeks, 2);
        assertEquals(Arrays.asList(ROUTE_1), items(activity.SpinnerRoute));
        assertTrue(activity.gotopath.isEnabled() && activity.gotopath2.isEnabled());
    }

    @Test
    public void downloadButtonLoadsStopsAndRefillsRoutes() throws IOException {
        MapsActivity activity = start(MapsActivity.class);
        // Without a download the route spinner is empty. The click disables the button until
        // idle() delivers the task's result.
        assertEquals(0, activity.SpinnerRoute.getCount());
        activity.DownLoadButton.performClick();
        assertFalse(activity.DownLoadButton.isEnabled());
        idle();
        assertEquals("DB insert Over", toast());
        assertTrue(activity.DownLoadButton.isEnabled());
        assertEquals(Arrays.asList(ROUTE_1, "宜蘭市二線"), items(activity.SpinnerRoute));

        serveBrokenStops();
        MapsActivity broken = start(MapsActivity.class);
        broken.DownLoadButton.performClick();
        idle();
        assertEquals("not get any data...", toast());
        assertTrue(broken.DownLoadButton.isEnabled());
        // The seven rows here come from the first download of this test, and the broken download
        // leaves them.
        assertEquals(7, stopCount(broken.db));

        ShadowToast.reset();
        garbageCar.DataHost = "http://127.0.0.1:1";
        MapsActivity offline = start(MapsActivity.class);
        offline.DownLoadButton.performClick();
        idle();
        assertEquals("not get any data...", toast());
        assertTrue(offline.DownLoadButton.isEnabled());
    }

    @Test
    public void goToPathMarksStopsInStepOrderJoinedByOneBlueLine() {
        loadStops();
        MapsActivity activity = start(MapsActivity.class);
        activity.gotopath.performClick();
        GoogleMap map = map(activity);
        // Each title joins marker title and snippet, listing the three day-1 ROUTE_1 stops in step
        // order with their car number.
        assertEquals(Arrays.asList("站序:1 車號KEA-001", "站序:2 車號KEA-001", "站序:3 車號KEA-001"), titles(map));
        assertEquals(1, map.polylines.size());
        PolylineOptions line = map.polylines.get(0);
        assertEquals(Color.BLUE, line.color);
        assertEquals(3, line.points.size());
        // The line runs stop to stop in step order, and the camera ends on step 1 at zoom 13.
        assertAt(24.7575, 121.7535, line.points.get(0));
        assertAt(24.7600, 121.7560, line.points.get(1));
        assertAt(24.7650, 121.7600, line.points.get(2));
        assertAt(24.7575, 121.7535, map.cameraTarget);
        assertEquals(13f, map.zoom, 0f);
    }

    @Test
    public void goToPath2DrawsTheDecodedRoadOfEachPair() {
        loadStops();
        MapsActivity activity = start(MapsActivity.class);
        activity.gotopath2.performClick();
        idle();
        GoogleMap map = map(activity);
        // Expects three markers and a second polyline of six points that starts on step 1, reaches
        // step 2 at index 2 and ends on step 3 at index 5. Its point 1 pairs step 2's latitude
        // with step 1's longitude.
        assertEquals(3, map.markers.size());
        assertEquals(2, map.polylines.size());
        List<LatLng> road = map.polylines.get(1).points;
        assertEquals(6, road.size());
        assertAt(24.7575, 121.7535, road.get(0));
        assertAt(24.7600, 121.7535, road.get(1));
        assertAt(24.7600, 121.7560, road.get(2));
        assertAt(24.7650, 121.7600, road.get(5));
        assertTrue(activity.DownLoadButton.isEnabled());

        // InsertTable's arguments come in the order ShoeData prints a row, weekday first and
        // longitude before latitude. This single day-2 stop leaves position 1 without a pair of
        // stops.
        activity.InsertTable(2, "宜蘭市", 1, "17:00", "KEA-003", "宜蘭市三線", "中山路口", 121.7535, 24.7575);
        choose(activity.SpinnerWeeks, 1);
        activity.gotopath2.performClick();
        idle();
        assertTrue("one stop asks for no road", activity.DownLoadButton.isEnabled());

        // DirectionsHost at port 1 makes the day-1 road request fail. The test expects the failure
        // toast and the button enabled again.
        MapsActivity.DirectionsHost = "http://127.0.0.1:1";
        choose(activity.SpinnerWeeks, 0);
        activity.gotopath2.performClick();
        idle();
        assertEquals("not get any data...", toast());
        assertTrue(activity.DownLoadButton.isEnabled());
    }

    @Test
    public void nearbyStopsAreThoseWithin500MetresOfTheFirstFix() {
        loadStops();
        MapsActivity2 activity = start(MapsActivity2.class);
        GoogleMap map = map(activity);
        assertAt(24.759165, 121.753743, map.cameraTarget);
        assertTrue(activity.FindNearPath.isEnabled());

        map.myLocationChangeListener.onMyLocationChange(fix(24.7530, 121.7538));
        map.myLocationChangeListener.onMyLocationChange(fix(24.7650, 121.7600));
        assertAt(24.7530, 121.7538, map.cameraTarget);
        activity.FindNearPath.performClick();
        // 舊城南路 at 400 m and the week-3 中山路口 at 465 m; the week-1 中山路口 at 501 m is left out.
        assertEquals(Arrays.asList("鄉鎮市:宜蘭市,星期1 表定時間:18:00", "鄉鎮市:宜蘭市,星期3 表定時間:17:00"), titles(map));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void shoeDataWritesTheRouteAndLoadAllReadsEveryStop() {
        loadStops();
        MapsActivity activity = start(MapsActivity.class);
        // ShoeData(3, ROUTE_1) writes one line per stop with fields joined without separators. The
        // first line is 3, 宜蘭市, 1, 17:00, KEA-001, 宜蘭市一線, 中山路口, 121.7529, 24.7571.
        activity.ShoeData(3, ROUTE_1);
        assertEquals("3宜蘭市117:00KEA-001宜蘭市一線中山路口121.752924.7571\n3員山鄉217:30KEA-001宜蘭市一線員山路口121.7424.77\n",
                ((TextView) activity.findViewById(R.id.run)).getText().toString());
        // loadAll is not filtered by day or route: it returns all seven rows.
        assertEquals(7, activity.loadAll().getCount());
    }
}
