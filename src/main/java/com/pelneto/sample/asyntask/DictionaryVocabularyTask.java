/*
 * Builds a dictionary search URL for a word off the UI thread and passes it to a listener. No
 * network request is made.
 */
package com.pelneto.sample.asyntask;

import android.net.Uri;
import android.os.AsyncTask;

public class DictionaryVocabularyTask extends AsyncTask<String,String,String> {

    private DictionaryVocabularyTaskListener dictionaryVocabularyTaskListener;

    public DictionaryVocabularyTask(DictionaryVocabularyTaskListener dictionaryVocabularyTaskListener) {
        this.dictionaryVocabularyTaskListener = dictionaryVocabularyTaskListener;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Only the first argument is used, and it is appended URL-encoded.
        return  "https://www.linguee.com/english-german/search?source=german&query="+Uri.encode(strings[0]);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Delivered on the UI thread. For example, "guten Tag" yields a URL ending in
        // query=guten%20Tag.
        dictionaryVocabularyTaskListener.result(result);
    }
    public interface DictionaryVocabularyTaskListener {
        void result(String url);
    }
}
