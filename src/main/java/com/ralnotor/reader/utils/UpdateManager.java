/*
 * Checks in the background whether a newer build of the app is published and, if so, offers it to
 * the user. checkUpdates starts run on a new thread, which fetches JSON text from
 * Defines.APP_UPDATE_URL through read. It compares the "version" field with the installed
 * versionName through compareVersions, and checks "app_url" through isDownloadValid. Only then
 * does it post a dialog to the reader's handler, so the UI work happens on that handler's thread.
 * Any exception on the way is printed and ends the check with no dialog.
 */
package com.ralnotor.reader.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Message;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.views.AlertFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 *
 * Checks for a new version of the application
 *
 *
 */
public class UpdateManager implements Runnable {

    public void run() {

        try {
            // With no update URL configured, the whole check is skipped.
            if (Defines.APP_UPDATE_URL != null) {

                String data = read(Defines.APP_UPDATE_URL);

                JSONObject json = new JSONObject(data);

                final Reader reader = Manager.getInstance().getContext();
                PackageInfo pi = reader.getPackageManager().getPackageInfo(reader.getPackageName(), 1);

                String cv = pi.versionName;
                final String url = json.getString("app_url");

                // The && means the second network request in isDownloadValid is only made when the
                // remote version is newer. A non-numeric version part throws
                // NumberFormatException, which the outer catch absorbs.
                if (compareVersions(cv,json.getString("version")) && isDownloadValid(url)){

                    // This thread is not the UI thread, so the dialog is built inside a Runnable
                    // posted to the reader's handler.
                    reader.handler.post(new Runnable(){
                        public void run() {
                            AlertDialog alert = AlertFactory.getFactory(reader).create();
                            alert.setTitle(Config.getString(Defines.LANG, "text.app_update"));
                            alert.setButton(Config.getString(Defines.LANG, "label.update_now"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The url was already checked in isDownloadValid, but an
                                        // empty string is guarded again here before an intent is
                                        // fired.
                                        if (url != null && url.length() != 0){
                                            reader.updatePauseTime();
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            reader.startActivity(it);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Passing a null Message gives a Cancel button that only dismisses the
                            // dialog.
                            alert.setButton2("Cancel", (Message) null);
                            alert.show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * Checks if a download url exists
     *
     * @param urlStr
     * @return true if url exists
     * @throws IOException
     */
    private boolean isDownloadValid(String urlStr) throws IOException {

        boolean ret = false;

        // A null url counts as no download.
        if (urlStr == null)
            return false;

        // URLs starting with "market" are accepted without a request, since they are not fetched
        // over HTTP here.
        if (urlStr.startsWith("market")){
            return true;
        }

        // Any non-market download is refused when no SD card is available, before any network
        // access.
        if (!UpdateTab.isSDCardAvailable())
            return false;


        URL url = new URL(urlStr);
        URLConnection connection = url.openConnection();
        // A URL whose connection is not HTTP fails this cast, and the exception reaches the catch
        // in run.
        HttpURLConnection httpConnection = (HttpURLConnection)connection;
        httpConnection.setAllowUserInteraction(false);
        httpConnection.setInstanceFollowRedirects(true);
        httpConnection.setRequestMethod("GET");
        httpConnection.connect();

        // We have a valid file if we get ans 200 (Ok) response code
        if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
            ret = true;
        }

        httpConnection.disconnect();


        return ret;
    }

    /**
     *
     * Compares 2 version formatted strings
     *
     * @param cvString current version
     * @param svString remote version
     * @return true if remote is newer
     */
    private boolean compareVersions(String cvString, String svString){
        // Versions are compared numerically part by part, and a missing part counts as 0. For
        // example, "1.2" against "1.10" is equal at part 0, then 10 > 2 at part 1, so the result
        // is true. "1.2" against "1.2.0" is false.
        String[] cv = cvString.split("\\.");
        String[] sv = svString.split("\\.");

        int parts = cv.length;

        if (cv.length < sv.length)
            parts = sv.length;

        boolean update = false;
        for (int i = 0; i < parts; i++) {
            //Check each part and compare them
            int cvp = 0,svp=0;

            if (i < sv.length)
                svp = Integer.parseInt(sv[i]);

            if (i < cv.length)
                cvp =  Integer.parseInt(cv[i]);

            // The first differing part decides; if every part is equal, the result stays false.
            if (svp > cvp){
                update = true;
                break;
            }else if (cvp > svp){
                break;
            }
        }

        return update;
    }

    /**
     *
     * reads a buffer from a url
     *
     * @param urlStr
     * @return String buffer
     * @throws IOException
     */
    private String read(String urlStr) throws IOException{

        // Stays null for any response other than 200, so callers get null rather than an exception
        // in that case.
        String ret = null;

        InputStream in = null;
        try{
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            // We have a valid file if we get ans 200 (Ok) response code
            if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                in = httpConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                for (String line; (line = r.readLine()) != null;) {
                    // Lines are joined without their line breaks, which suits JSON but changes any
                    // multi-line text.
                    total.append(line);
                }

                ret = total.toString();
            }


        }finally {

            // The stream is closed even when reading throws, and an error from close is ignored.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {}
        }
        return ret;
    }

    /**
     * Start a async check for updates
     */
    public static void checkUpdates(){
        // Each call starts a separate thread with a fresh UpdateManager, and nothing stops
        // repeated calls from running checks in parallel.
        Thread updateThread = new Thread(new UpdateManager());
        updateThread.start();
    }


}
