/*
 * Checks on a background thread whether the app's store listing shows a newer version than the
 * installed VERSION_NAME, and tells a listener. doInBackground fetches the listing page with
 * Jsoup, takes the version text and compares it with VERSION_NAME as dot-separated numbers.
 * onPostExecute then passes the Boolean to the CheckUpdateVersionResult given to the constructor.
 * Any failure, such as a non-numeric part, gives false.
 */
package com.pelneto.sample.asyntask;

import android.os.AsyncTask;
import android.util.Log;

import com.pelneto.sample.BuildConfig;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CheckUpdateVersionTask extends AsyncTask<String,String,Boolean> {

    private CheckUpdateVersionTask.CheckUpdateVersionResult checkUpdateVersionResult;

    public CheckUpdateVersionTask(CheckUpdateVersionTask.CheckUpdateVersionResult listener){
        checkUpdateVersionResult = listener;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
        // The application id goes into the page's id query parameter, and network or HTTP errors
        // go to the catch.
        Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID + "&hl=en").get();
        Elements elements = document.getElementsByClass("hAyfc").select(".htlgb");
            if(elements != null){
                // The seventh ".htlgb" element holds the listed version. Versions are compared
                // part by part, a missing part counting as 0. Too few elements throw, and the
                // check reports false.
                String listedVersion = elements.get(6).text();
                Log.e("Linh ver",listedVersion);
                String[] newVersion = listedVersion.split("\\.");
                String[] currentVersion = BuildConfig.VERSION_NAME.split("\\.");
                for (int i = 0; i < Math.max(newVersion.length, currentVersion.length); i++) {
                    long newPart = i < newVersion.length ? Long.parseLong(newVersion[i]) : 0;
                    long currentPart = i < currentVersion.length ? Long.parseLong(currentVersion[i]) : 0;
                    // The first differing part decides. Listed "4.1" against current "4.0" ties at
                    // 4, then 0 < 1 returns true. An older listed version returns false here.
                    if(currentPart != newPart)
                        return currentPart < newPart;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached when all parts are equal or when any step threw.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isUpdate) {
        super.onPostExecute(isUpdate);
        // Runs on the UI thread, and the listener must be non-null.
        checkUpdateVersionResult.result(isUpdate);
    }

    public interface CheckUpdateVersionResult {
        void result(Boolean isUpdate);
    }
}
