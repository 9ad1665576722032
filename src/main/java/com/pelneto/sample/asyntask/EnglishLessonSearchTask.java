/*
 * Searches lessons on the SOAP web service by a query string on a background thread. It passes the
 * matches to a CallBackTask with an error flag. doInBackground sends the first argument as "query"
 * and maps each reply property to a Lesson. Any exception is logged and sets the flag.
 */
package com.pelneto.sample.asyntask;

import android.os.AsyncTask;
import android.util.Log;

import com.pelneto.sample.BuildConfig;
import com.pelneto.sample.model.Lesson;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EnglishLessonSearchTask extends AsyncTask <String,Void,ArrayList<Lesson>> {
    private EnglishLessonSearchTask.CallBackTask mCallBackTask;
    private boolean connectionError = false;
    private boolean isNext = false;

    public EnglishLessonSearchTask(EnglishLessonSearchTask.CallBackTask callbackTask){
        mCallBackTask = callbackTask;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Lesson> doInBackground(String... query_key) {
        ArrayList<Lesson> list_lesson = new ArrayList<>();
        Lesson tmp = null;
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", BuildConfig.GET_SEARCH_ENGLISH_LESSON);
            // Only the first string is sent as the query.
            request.addProperty("query",query_key[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("http://lessons-service.example/webservice.asmx?WSDL");
            transport.call("http://tempuri.org/"+BuildConfig.GET_SEARCH_ENGLISH_LESSON, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if (response == null)
                return null;
            // Unlike the other lesson calls, the reply's own properties are the topics, with no
            // "topics" wrapper.
            for (int i = 0; i<response.getPropertyCount(); i++){
                SoapObject topic = (SoapObject)response.getProperty(i);
                tmp = new Lesson();
                // A non-numeric id throws NumberFormatException, which the catch turns into
                // connectionError.
                tmp.id = Integer.valueOf(topic.getPropertyAsString("id"));
                tmp.name = topic.getPropertyAsString("name");
                tmp.author = topic.getPropertyAsString("author");
                tmp.content = topic.getPropertyAsString("content");
                tmp.sound = topic.getPropertyAsString("sound");
                list_lesson.add(tmp);
            }
        } catch (Exception e) {
            Log.e("LOI", e.toString());
            // Set only here, so false means the reply was parsed in full or was null.
            connectionError = true;
        }

        return list_lesson;
    }



    @Override
    protected void onPostExecute(ArrayList<Lesson> list_lesson) {
        super.onPostExecute(list_lesson);
        // The list is null for a null response, and empty or partial after an error, which
        // connectionError tells.
        mCallBackTask.value(list_lesson,connectionError);
    }

    public interface CallBackTask{
        void value(ArrayList<Lesson> list_lesson, boolean connectionError);
    }
}
