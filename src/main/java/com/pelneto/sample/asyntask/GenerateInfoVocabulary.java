/*
 * Looks up a German word on the dictionary site on a background thread and fills a Vocabulary with
 * it. The Vocabulary holds the word, its first translation and the first example pair.
 * onPreExecute creates the Vocabulary, doInBackground scrapes the result page with Jsoup, and
 * onPostExecute passes the object to the listener. An IOException is printed and leaves the object
 * partly filled.
 */
package com.pelneto.sample.asyntask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pelneto.sample.model.Vocabulary;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GenerateInfoVocabulary extends AsyncTask<String,String,Vocabulary> {

    private GenerateInfoVocabulary.GenerateInfoVocabularyListner generateInfoVocabularyListner;
    /**
     * Created in onPreExecute, so doInBackground relies on the task being started through execute.
     */
    private Vocabulary vocabularyInfo;

    public GenerateInfoVocabulary(GenerateInfoVocabularyListner generateInfoVocabularyListner) {
        this.generateInfoVocabularyListner = generateInfoVocabularyListner;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        vocabularyInfo = new Vocabulary();
    }

    @Override
    protected Vocabulary doInBackground(String... strings) {
        String key  = strings[0];
        try {
            String url = "https://www.linguee.com/english-german/search?source=german&query="+Uri.encode(strings[0]);
            Log.e("Linh url",url);
            Document document = Jsoup.connect(url).get();
            // The name is set only after the page loads, so a failed fetch returns a Vocabulary
            // without it.
            vocabularyInfo.name = key;
            String type = "";
            Elements typeElement = document.select("span.tag_type");
            if(typeElement.size() >0 && typeElement != null){
                // The first word-type tag is kept only for the log line below.
                type = typeElement.get(0).text().trim();
            }
            Elements translations = document.select("span.tag_trans");
            if(translations.size() > 0 && translations != null){
                Log.e("Linh m",translations.get(0).text() + " - " + type);
                // Spaces become " - ", so "gute Nacht" is stored as "gute - Nacht".
                String mean = translations.get(0).text().replace(" "," - ");
                Log.e("Linh mean",mean);
                vocabularyInfo.mean = mean;
            }
            Elements examples = document.select("span.tag_s");
            if(examples.size() > 0 && examples != null){
                // The example is taken only when the mean is non-empty.
                if(vocabularyInfo.mean.length() > 0){
                    vocabularyInfo.example1 = examples.get(0).text();
                }
            }
            Elements exampleTranslations = document.select("span.tag_t");
            if(exampleTranslations.size() > 0 && exampleTranslations != null){
                if(vocabularyInfo.mean.length() > 0){
                    vocabularyInfo.mean_exmaple1 = exampleTranslations.get(0).text();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return vocabularyInfo;
    }
    @Override
    protected void onPostExecute(Vocabulary result) {
        super.onPostExecute(result);
        generateInfoVocabularyListner.result(result);
    }

    public interface GenerateInfoVocabularyListner{
        void result(Vocabulary vocabulary);
    }
}
