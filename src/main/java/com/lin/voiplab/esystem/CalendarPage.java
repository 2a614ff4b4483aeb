/*
 * Lists the invoices stored for one day, starting with today, and lets the user pick another day
 * or open and delete an invoice. The date field is the shared state: the picker's listener
 * rewrites it as yyyy/MM/dd, updates the button label and passes it to db.listviewupdate with the
 * list and the empty-text view. A row click, when function.checkConnecInternet passes, takes the
 * row's first ten characters as the invoice number and gathers its stored fields through
 * db.parameterForAPI. It then shows function.invoiceDetail's text in a dialog whose delete button
 * removes that number and refreshes the same day.
 */
package com.lin.voiplab.esystem;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarPage extends AppCompatActivity {
    SQLitedb db = new SQLitedb(this);
    /**
     * Today as yyyy/MM/dd, the form in which invoices are stored.
     */
    String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

    ListView list; // 發票清單
    TextView emptyText;	// 無資料時顯示
    Button datePicker; // 日期選擇按鈕
    /**
     * Kept in a field because the delete handler runs after the click and reads whichever number
     * was tapped last.
     */
    String thisNumber = ""; // 目前確認發票

    /**
     * Read once in onCreate and never updated, so the picker always opens on the day the screen
     * was created, not on the last chosen day.
     */
    private Calendar calendar;

    /**
     * One builder serves every click; each click sets the title, message and both buttons again
     * before show, replacing the previous invoice's values.
     */
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendarpage);

        list = findViewById(R.id.list);
        emptyText = findViewById(R.id.emptyText);
        datePicker = findViewById(R.id.datePicker);
        calendar = Calendar.getInstance();
        // Called once, after the views are bound and before the first refresh and any row click
        // that moves db.cursor.
        db.curosr();
        builder = new AlertDialog.Builder(this);

        db.listviewupdate(db, this, "", list, emptyText, date); // 更新listview方法

        // 0-4 is the year, 5-7 the month and 8-10 the day.
        datePicker.setText("﹤" + date.substring(0, 4) + "年" + date.substring(5, 7) + "月" + date.substring(8, 10) + "日﹥");
        final DatePickerDialog.OnDateSetListener datepicker = new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months count from zero, hence the plus one: picking 5 March 2018
                // gives month 2, which dateFormat turns into 2018/03/05.
                date = dateFormat(year, month + 1, dayOfMonth);

                // dateFormat gives the same yyyy/MM/dd, so the offsets are the same.
                datePicker.setText("﹤" + date.substring(0, 4) + "年" + date.substring(5, 7) + "月" + date.substring(8, 10) + "日﹥");

                db.listviewupdate(db, CalendarPage.this, "", list, emptyText, date);
            }
        };


        // datePicker onclick
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(CalendarPage.this, datepicker,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });


        // check the detail of invoice.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(function.checkConnecInternet(CalendarPage.this)){
                    db.cursor.moveToPosition(position);
                    // A row text shorter than ten characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    thisNumber = parent.getItemAtPosition(position).toString().substring(0, 10);

                    // The price field goes through Integer.parseInt, so a stored value that is not
                    // a plain integer throws NumberFormatException before the dialog shows.
                    builder.setTitle("關於")
                        .setMessage(function.invoiceDetail(thisNumber, db.parameterForAPI(thisNumber, "invDate"),
                                                           db.parameterForAPI(thisNumber, "encrypt"), db.parameterForAPI(thisNumber, "sellerID"),
                                                           db.parameterForAPI(thisNumber, "randomNumber"), Integer.parseInt(db.parameterForAPI(thisNumber, "price")))
                        )
                        .setIcon(R.drawable.einvoice)
                        .setPositiveButton("關閉", null)
                        .setNegativeButton("刪除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                db.delete(thisNumber);
                                Toast.makeText(getApplicationContext(), "刪除成功", Toast.LENGTH_SHORT).show();
                                // Refreshing with the current date keeps the list on the day being
                                // viewed after the deletion.
                                db.listviewupdate(db, CalendarPage.this, "", list, emptyText, date);
                            }
                        })
                        .show();
                }
            }
        });
    }

    // 設定日期格式
    private String dateFormat(int year, int month, int day){
        // Pads a month or day below ten with a leading zero and leaves the year as given, so
        // (2018, 12, 7) returns 2018/12/07, matching the offsets used for the button label.
        String time_year = String.valueOf(year);
        String time_month;
        String time_day;

        if(month < 10){
            time_month = "0" + String.valueOf(month);
        }else{
            time_month = String.valueOf(month);
        }
        if(day < 10){
            time_day = "0" + String.valueOf(day);
        }else{
            time_day = String.valueOf(day);
        }
        return time_year +"/"+ time_month +"/"+ time_day;
    }
}
