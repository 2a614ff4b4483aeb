/*
 * Fetches text for callers running it as an AsyncTask. doInBackground opens only urls[0], reads it
 * line by line into one string and returns that string.
 */
package com.lin.voiplab.esystem;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the whole text at the given URL as UTF-8 in the background; gives "" on any failure.
 */
public class DownloadFile extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops each line ending, so a reply of "a\r\nb" comes back as "a\nb\n",
                // and a non-empty reply always ends with one newline.
                content.append(line).append("\n");
            }
            bufferedReader.close();
        } catch (Exception e) {
            return "";
        }
        return content.toString();
    }
}
