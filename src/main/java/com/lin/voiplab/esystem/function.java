/*
 * Static helpers for network access and for turning one stored invoice into readable text.
 * invoiceDetail builds a query URL from the invoice fields, fetches it through getUrlContents,
 * parses the JSON reply and lists its items. It adds a balancing line when the items do not sum to
 * the stored price. getUrlContents hands the request to a new thread but joins it, so callers
 * still wait for the full reply. checkConnecInternet can be called beforehand and shows a toast
 * when there is no active network.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class function {
    public static String AppID = "YOUR_APP_ID"; //財政部的app金鑰
    /**
     * Where the invoice detail requests go.
     */
    public static String EInvoiceHost = "http://api.einvoice.nat.gov.tw";

    /**
     * 檢測裝置連線狀態
     */
    public static boolean checkConnecInternet(Activity activity){
        ConnectivityManager netManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean hasInternet = false;
        // A null active network counts as offline, and any non-null network counts as online
        // without testing that it actually connects.
        if(netManager.getActiveNetworkInfo()==null)
            Toast.makeText(activity.getApplicationContext(),"請確認網際網路連線狀態",Toast.LENGTH_SHORT).show();
        else
            hasInternet = true;
        return hasInternet;
    }

    /**
     * 解析URL中的string
     */
    public static String getUrlContents(final String theUrl) {

        final StringBuilder content = new StringBuilder();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(theUrl);
                    URLConnection urlConnection = url.openConnection();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Every line gets a trailing newline, including the last one.
                        content.append(line + "\n");
                    }
                    bufferedReader.close();

                } catch (Exception e) {
                    // A failure is only logged, so the caller receives whatever was read before
                    // it, which is often an empty string.
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        try
        {
            // Waits until the whole response has been read, however long it takes.
            thread.join();
        }
        catch(Exception e){}
        thread.interrupt();

        return content.toString();
    }

    /**
     * 剖析此張發票所購买的項目品名
     */
    public static String invoiceDetail(String InvNum, String InvDate, String Encrypt, String SellerID, String RandomNumber, int price) {
        String detail = "";
        try {
            // An empty or non-JSON reply throws here and falls through to the fixed failure
            // message in the catch.
            JSONObject mainObject = new JSONObject( getUrlContents(EInvoiceHost+"/PB2CAPIVAN/invapp/InvApp?version=0.3&type=QRCode&invNum="+InvNum+"&action=qryInvDetail&generation=V2&invTerm=&invDate="+InvDate+"&encrypt="+Encrypt+"&sellerID="+SellerID+"&UUID="+moneyBag.UUID+"&randomNumber="+RandomNumber+"&appID="+AppID) );
            String invNum = mainObject.getString("invNum");
            String invDate = mainObject.getString("invDate");
            String sellerName = mainObject.getString("sellerName");
            String sellerBan = mainObject.getString("sellerBan");
            String sellerAddress = mainObject.getString("sellerAddress");
            String invoiceTime = mainObject.getString("invoiceTime");
            String details = mainObject.getString("details");

            detail += "\u767c\u7968\u865f\u78bc\uff1a" + invNum+"\n";
            // invDate is read as eight compact digits, with the year at 0–3, the month at 4–5 and
            // the day at 6–7.
            detail += "\u767c\u7968\u6642\u9593\uff1a" + invDate.substring(0,4)+"\u5E74"+invDate.substring(4,6)+"\u6708"+invDate.substring(6,8)+"\u65E5 "+invoiceTime+"\n";
            detail += "\u8CE3\u65B9\uff1a" + "("+sellerBan+")"+sellerName+"("+sellerAddress+")\n";
            detail += "\u7E3D\u8A08\uff1a" + "\u81FA\u5E63"+price+"\n";
            detail += "\u54C1\u9805\u5167\u5BB9\uff1a";
            details.substring(1,details.length()-1);
            // Splitting the item array on closing braces turns [{"a":"1"},{"b":"2"}] into the
            // pieces '[{"a":"1"', ',{"b":"2"' and ']'; this relies on the items containing no
            // nested braces.
            List<String> invoiceList = new ArrayList<>(Arrays.asList(details.split("\\}")));
            // drop the leading '[' or ',' of each piece and close the object again
            for(int i = 0; i < invoiceList.size(); i++)
                invoiceList.set(i, invoiceList.get(i).substring(1,invoiceList.get(i).length())+"}");
            // Continuing the example, the loop above turns the pieces into {"a":"1"}, {"b":"2"}
            // and }, and this line drops the last one, which is left over from the closing
            // bracket.
            invoiceList.remove(invoiceList.size()-1);
            int allprice = 0;
            for(int i = 0; i < invoiceList.size(); i++) {
                JSONObject subObject = new JSONObject(invoiceList.get(i));
                int unitPrice = Integer.parseInt(subObject.getString("unitPrice"));
                int quantity = Integer.parseInt(subObject.getString("quantity"));
                // Sums unit price times quantity, which requires integer strings; a decimal
                // unitPrice throws NumberFormatException, and the whole detail then falls back to
                // the failure message.
                allprice = allprice + unitPrice * quantity;
            }
            if(allprice != price)
                invoiceList.add("{\"amount\":\""+(allprice-price)*-1+"\",\"description\":\"其它\",\"unitPrice\":\""+(allprice-price)*-1+"\",\"quantity\":\"1\",\"rowNum\":\"000\"}");
            for(int i = 0; i < invoiceList.size(); i++) {
                JSONObject subObject = new JSONObject( invoiceList.get(i) );
                String amount = subObject.getString("amount");
                String description = subObject.getString("description");
                int unitPrice = Integer.parseInt(subObject.getString("unitPrice"));
                int quantity = Integer.parseInt(subObject.getString("quantity"));
                detail += "\n"+description+" \u55AE\u50F9"+unitPrice+"\u81FA\u5E63 "+"\u6578\u91CF"+quantity+"\u500B"+" \u5C0F\u8A08"+amount+"\u81FA\u5E63";
            }

        } catch (Exception e) {
            detail = "無法讀取該發票內容";
        }
        return detail;
    }
}
