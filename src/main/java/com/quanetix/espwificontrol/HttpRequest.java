/*
 * Sends one HTTP GET to a device at a given host and port, off the UI thread, and hands back the
 * first line of the reply or an error message. The constructor only stores the target, the query
 * and the callback. execute() runs sendRequest in doInBackground, and onPostExecute then delivers
 * the result to the OnResponse on the UI thread.
 */
package com.quanetix.espwificontrol;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest extends AsyncTask<Void, Void, String> {
    private String ipAddress;
    private String portNumber;
    private String data;
    private OnResponse onResponse;

    HttpRequest(OnResponse onResponse, String ipAddress, String portNumber, String data) {
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.data = data;
        this.onResponse = onResponse;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRequest();
    }

    @Override
    protected void onPostExecute(String str) {
        super.onPostExecute(str);
        // A null result, from an empty body or an exception without a message, is passed on as "".
        onResponse.onResponseReceive(str != null ? str : "");
    }

    private String sendRequest() {
        InputStream dataStream = null;
        HttpURLConnection urlConnection = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buffReader = null;
        String line = "";
        try {
            // The data is appended as is after "/?". For example, port 80 with data "pin=5ED"
            // gives a URL ending in ":80/?pin=5ED".
            URL url = new URL("http://" + ipAddress + ":" + portNumber +"/?" + data);
            urlConnection = (HttpURLConnection) url.openConnection();
            // A read that waits longer than 4000 ms throws a timeout, which is an IOException, so
            // its message becomes the response.
            urlConnection.setReadTimeout(4000);
            dataStream = urlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(dataStream);
            buffReader = new BufferedReader(inputStreamReader);
            // Only the first line of the body is read, and readLine returns null for an empty
            // body.
            line = buffReader.readLine();
            dataStream.close();
        } catch (IOException | IllegalArgumentException e) {
            // The error message is passed back as the response text
            line = e.getMessage();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // This holds the reply line on success or the exception message on failure, so callers
        // cannot tell the two apart.
        return line;
    }
}
