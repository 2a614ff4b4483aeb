/*
 * Exercises the e-invoice screens against the replacement server's invoice replies. moneyBag
 * stores a scanned QR code through a faked zxing scanner, and listDetail filters and orders stored
 * invoices. Tapping a row opens a detail dialog built from the server's reply, whose negative
 * button deletes the invoice, and CalendarPage lists one day. store() fills SQLitedb directly with
 * three invoices whose dates, totals and numbers give each search and sort case a distinct result.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvoiceTest extends AppTest {
    /** An invoice QR of invoices.json's AB12345678: ROC date 1060315, total 0x6F, stars at 78. */
    private static final String QR = "AB12345678" + "1060315" + "1234" + "00000064" + "0000006F" + "00000000" + "12345678"
            + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:2:2:1:";
    /**
     * Uses the same yyyy/MM/dd shape as the stored dates, so a row stored with it falls on the
     * calendar's opening day.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

    /** Stores AB12345678 (total 111, its items 100), CD87654321 (total 35, as its items) and one the API lacks. */
    private static SQLitedb store() {
        SQLitedb db = new SQLitedb(RuntimeEnvironment.getApplication());
        // Every SQLitedb use in these tests calls curosr() before reading or writing.
        db.curosr();
        db.insert("AB12345678", "2017/03/15", "ABCDEFGHIJKLMNOPQRSTUVWX", "12345678", "1234", 111);
        db.insert("CD87654321", "2017/05/03", "ABCDEFGHIJKLMNOPQRSTUVWX", "87654321", "5678", 35);
        db.insert("EF11112222", "2016/12/01", "ABCDEFGHIJKLMNOPQRSTUVWX", "11112222", "9012", 1200);
        return db;
    }

    private static moneyBag scan(moneyBag activity, int result, String contents) {
        activity.findViewById(R.id.qrCode).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result reaches moneyBag as if the scanner had returned it, with the code in the
        // SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan, result, new Intent().putExtra("SCAN_RESULT", contents));
        return activity;
    }

    private static moneyBag withScanner() {
        // Registering an activity for the zxing SCAN action with the default category lets a
        // package-manager query for that intent find a scanner.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, scanner);
        return start(moneyBag.class);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row's first ten characters are its invoice number.
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString().substring(0, 10));
        return rows;
    }

    private static String tap(ListView list, int row) {
        // The dialog text is read right after the click, with no idle(), so the detail must
        // already be in the dialog when performItemClick returns.
        list.performItemClick(null, row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scanStoresANewInvoiceAndOpensListAndCalendar() {
        moneyBag activity = scan(withScanner(), Activity.RESULT_OK, QR);
        assertEquals("新增成功", toast());
        SQLitedb db = new SQLitedb(activity);
        db.curosr();
        assertEquals(Arrays.asList("AB12345678\t2017年03月15日\t共臺幣111元"), db.listDetailSelect("", ""));
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWX", db.parameterForAPI("AB12345678", "encrypt"));
        assertEquals("12345678", db.parameterForAPI("AB12345678", "sellerID"));
        assertEquals("1234", db.parameterForAPI("AB12345678", "randomNumber"));

        activity.findViewById(R.id.list).performClick();
        next(activity, listDetail.class);
        activity.findViewById(R.id.calendar).performClick();
        next(activity, CalendarPage.class);
    }

    @Test
    public void scanRefusesStoredNumbersWrongCodesAndCancels() {
        moneyBag activity = scan(withScanner(), Activity.RESULT_OK, QR);
        // Keeps the same number and changes the block, turning its first A into B. The expected
        // toast is the one for an already-scanned code.
        scan(activity, Activity.RESULT_OK, "AB12345678" + QR.substring(10).replace('A', 'B'));
        assertEquals("已經掃描過的條碼", toast());
        scan(activity, Activity.RESULT_OK, "AB123");
        assertEquals("條碼錯誤", toast());
        // Puts new letters in front, and substring(11) also drops the date's leading 1, so this
        // code is one character shorter than QR.
        scan(activity, Activity.RESULT_OK, "XY12345678" + QR.substring(11));
        assertEquals("條碼錯誤", toast());
        scan(activity, Activity.RESULT_CANCELED, QR);
        assertEquals("取消掃描", toast());
        SQLitedb db = new SQLitedb(activity);
        db.curosr();
        // None of the four scans after the first added a row.
        assertEquals(1, db.listDetailSelect("", "").size());
    }

    @Test
    public void listSearchesEveryFieldAndOrdersBySpinner() {
        store();
        listDetail activity = start(listDetail.class);
        assertEquals("AB12345678\t2017年03月15日\t共臺幣111元", activity.list.getItemAtPosition(0));
        assertEquals(Arrays.asList("AB12345678", "CD87654321", "EF11112222"), rows(activity.list));
        assertEquals(View.INVISIBLE, activity.emptyText.getVisibility());

        activity.search.setText("CD8");
        assertEquals(Arrays.asList("CD87654321"), rows(activity.list));
        activity.search.setText("2016/12");
        assertEquals(Arrays.asList("EF11112222"), rows(activity.list));
        // 11 appears in EF11112222's number and, for AB12345678, only in its total 111, so the
        // search covers totals too.
        activity.search.setText("11");
        assertEquals(Arrays.asList("AB12345678", "EF11112222"), rows(activity.list));
        activity.search.setText("ZZ");
        assertEquals(0, activity.list.getCount());
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());

        activity.search.setText("");
        // Positions 1 to 3 give the reverse of position 0, then dates newest first (2017/05/03,
        // 2017/03/15, 2016/12/01), then totals largest first (1200, 111, 35).
        activity.spinner.setSelection(1);
        idle();
        assertEquals(Arrays.asList("EF11112222", "CD87654321", "AB12345678"), rows(activity.list));
        activity.spinner.setSelection(2);
        idle();
        assertEquals(Arrays.asList("CD87654321", "AB12345678", "EF11112222"), rows(activity.list));
        activity.spinner.setSelection(3);
        idle();
        assertEquals(Arrays.asList("EF11112222", "AB12345678", "CD87654321"), rows(activity.list));
    }

    @Test
    public void tappingARowShowsItsDetailsAndDeletesIt() {
        store();
        listDetail activity = start(listDetail.class);
        String detail = tap(activity.list, 0);
        // The seller and item lines come from the server's invoices.json reply. The items add up
        // as 60 + 40 + 11 to the stored total 111.
        assertTrue(detail, detail.contains("(12345678)宜蘭小吃店(宜蘭縣宜蘭市中山路1號)"));
        assertTrue(detail, detail.endsWith("\n肉羹麵 單價60臺幣 數量1個 小計60臺幣\n紅茶 單價20臺幣 數量2個 小計40臺幣\n其它 單價11臺幣 數量1個 小計11臺幣"));
        // With the latch set, the reply is expected only after the daemon timer counts it down at
        // 1500 ms, and the tap must still show the same detail.
        final CountDownLatch slow = server.hold = new CountDownLatch(1);
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                slow.countDown();
            }
        }, 1500);
        assertEquals("a reply after 1.5 s", detail, tap(activity.list, 0));
        server.hold = null;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView icon = (ImageView) dialog.findViewById(android.R.id.icon);
        assertEquals(R.drawable.einvoice, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The negative button deletes the tapped invoice. After idle() the list reloads without
        // AB12345678.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("刪除成功", toast());
        assertEquals(Arrays.asList("CD87654321", "EF11112222"), rows(activity.list));

        assertTrue(tap(activity.list, 0).endsWith("\n鮮奶 單價35臺幣 數量1個 小計35臺幣"));
        // EF11112222 is stored but not in the server's data, so its dialog holds only the fallback
        // message.
        assertEquals("無法讀取該發票內容", tap(activity.list, 1));

        Dialog shown = ShadowDialog.getLatestDialog();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap shows a toast and opens no dialog: the latest dialog is
        // still the one shown before.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.list.performItemClick(null, 0, 0);
        assertEquals("請確認網際網路連線狀態", toast());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void calendarOpensOnTodayAndListsThePickedDay() {
        SQLitedb db = store();
        db.insert("TD00000001", TODAY, "ABCDEFGHIJKLMNOPQRSTUVWX", "12345678", "1234", 50);
        CalendarPage activity = start(CalendarPage.class);
        assertEquals(Arrays.asList("TD00000001"), rows(activity.list));
        assertEquals("﹤" + TODAY.substring(0, 4) + "年" + TODAY.substring(5, 7) + "月" + TODAY.substring(8, 10) + "日﹥",
                activity.datePicker.getText().toString());

        activity.datePicker.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March and the button shows 03月15日.
        picker.updateDate(2017, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("﹤2017年03月15日﹥", activity.datePicker.getText().toString());
        assertEquals(Arrays.asList("AB12345678"), rows(activity.list));

        assertTrue(tap(activity.list, 0).contains("宜蘭小吃店"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Deleting the day's only invoice empties the list and shows the empty text.
        assertEquals(0, activity.list.getCount());
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
    }
}
