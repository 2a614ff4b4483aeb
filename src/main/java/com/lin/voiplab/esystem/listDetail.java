/*
 * Lists the stored invoices, refreshing the list through SQLitedb.listviewupdate whenever the sort
 * column or the search text changes. The spinner turns its chosen label into a column name held in
 * index. Each refresh passes that column and the current search text, so sorting and filtering
 * always apply together. Tapping a row, when a connection is available, builds a detail text from
 * the stored fields of that invoice and shows it in a dialog. From that dialog the invoice can be
 * deleted, after which the list is rebuilt.
 */
package com.lin.voiplab.esystem;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class listDetail extends AppCompatActivity{

    /**
     * Shared by every listener below: the click handler positions its cursor, reads stored fields
     * and deletes rows through it.
     */
    SQLitedb db = new SQLitedb(this);
    ListView list;
    TextView emptyText;
    Spinner spinner;
    EditText search;
    /**
     * Column name passed to every refresh; empty for the first spinner label and for any label the
     * switch does not match.
     */
    String index = "";
    /**
     * onItemSelected switches on these exact strings, so renaming a label means changing its case
     * as well, or it falls to the default and sorts by nothing.
     */
    String[] select = {"排序","號碼","日期","金額"};
    /**
     * Kept in a field because the delete button's listener runs later, after the click handler has
     * returned, and must delete the row that was tapped.
     */
    String thisNumber = "";
    AlertDialog.Builder builder;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listdetail);
        list = findViewById(R.id.list);
        emptyText = findViewById(R.id.emptyText);
        spinner = findViewById(R.id.spinner);
        search = findViewById(R.id.search);
        // Called before the first list fill and before the click handler reads db.cursor.
        db.curosr();

        // One builder is reused for every click; each click sets the title, message and both
        // buttons again before showing the dialog.
        builder = new AlertDialog.Builder(this);

        //set spinner selection
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.support_simple_spinner_dropdown_item,select);
        spinner.setAdapter(adapter);
        // First fill uses an empty index and whatever the search box already holds.
        SQLitedb.listviewupdate(db,
                this,
                index,
                list,
                emptyText,
                search.getText().toString());
        //click to show invoice data
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                db.cursor.moveToPosition(i);
                // Assumes each row's text begins with the 10-character invoice number; a row
                // shorter than 10 characters would make substring throw.
                thisNumber = adapterView.getItemAtPosition(i).toString().substring(0,10);
                // Without a connection the tap does nothing, so no dialog or delete is offered.
                if(function.checkConnecInternet(listDetail.this)) {
                    // Each field is looked up by invoice number; the stored price is parsed with
                    // Integer.parseInt, so it must be a whole-number string.
                    String detail =
                            function.invoiceDetail(thisNumber,
                                    db.parameterForAPI(thisNumber, "invDate"),
                                    db.parameterForAPI(thisNumber, "encrypt"),
                                    db.parameterForAPI(thisNumber, "sellerID"),
                                    db.parameterForAPI(thisNumber, "randomNumber"),
                                    Integer.parseInt(db.parameterForAPI(thisNumber, "price")));
                    builder.setTitle("關於")
                            .setMessage(detail)
                            .setIcon(R.drawable.einvoice)
                            .setPositiveButton("關閉", null)
                            .setNegativeButton("刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    db.delete(thisNumber);

                                    Toast.makeText(getApplicationContext(),
                                            "刪除成功",
                                            Toast.LENGTH_SHORT).show();

                                    // Rebuilds with the current index and search text, so the
                                    // deleted row disappears without losing the chosen sort or
                                    // filter.
                                    SQLitedb.listviewupdate(db,
                                            listDetail.this,
                                            index,
                                            list,
                                            emptyText,
                                            search.getText().toString());


                                }
                            })
                            .show();
                }
            }

        });
        //search listview by searchedittext
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every keystroke and reads the box itself, which already holds the new
                // text at this point.
                SQLitedb.listviewupdate(db,
                        listDetail.this,
                        index,
                        list,
                        emptyText,
                        search.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //select listview by spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItem, long l) {
                // For example, choosing position 3 gives the label "金額", sets index to "price",
                // and the refresh below sorts by that column.
                switch (select[selectedItem]){
                    case  "日期":
                        index = "invDate";
                        break;
                    case  "號碼":
                        index = "invNum";
                        break;
                    case  "金額":
                        index = "price";
                        break;
                    case  "排序":
                        index = "";
                        break;
                    default:
                        index = "";
                        break;
                }
                SQLitedb.listviewupdate(db,
                        listDetail.this,
                        index,
                        list,
                        emptyText,
                        search.getText().toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


}
