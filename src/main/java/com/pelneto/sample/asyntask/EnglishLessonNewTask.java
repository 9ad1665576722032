/*
 * Fetches a list of lessons from the SOAP web service for a given index on a background thread. It
 * hands them to a CallBackTask together with an error flag. doInBackground turns each topic in the
 * reply's "topics" property into a Lesson. onPostExecute then reports the list and the flag set by
 * the catch.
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

public class EnglishLessonNewTask extends AsyncTask <Integer,Void,ArrayList<Lesson>> {
    private EnglishLessonNewTask.CallBackTask mCallBackTask;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean connectionError = false;

    public EnglishLessonNewTask(EnglishLessonNewTask.CallBackTask callbackTask){
        mCallBackTask = callbackTask;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Lesson> doInBackground(Integer... index) {
        ArrayList<Lesson> list_lesson = new ArrayList<>();
        Lesson tmp = null;
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", BuildConfig.GET_NEW_ENGLISH_LESSON);
            // Only the first argument is sent, and calling execute() with none throws inside the
            // try and sets the error flag.
            request.addProperty("index",index[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("http://lessons-service.example/webservice.asmx?WSDL");
            transport.call("http://tempuri.org/"+ BuildConfig.GET_NEW_ENGLISH_LESSON, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            // A null reply delivers a null list with connectionError false, so callers must check
            // for null as well as the flag.
            if (response == null)
                return null;
            SoapObject topics  = (SoapObject)response.getProperty("topics");
            for (int i = 0; i<topics.getPropertyCount(); i++){
                SoapObject topic = (SoapObject)topics.getProperty(i);
                tmp = new Lesson();
                // A missing or non-numeric id throws. The lessons added so far are kept, and the
                // flag is set.
                tmp.id = Integer.valueOf(topic.getPropertyAsString("id"));
                tmp.name = topic.getPropertyAsString("name");
                tmp.author = topic.getPropertyAsString("author");
                tmp.content = topic.getPropertyAsString("content");
                tmp.sound = topic.getPropertyAsString("sound");
                list_lesson.add(tmp);
            }
        } catch (Exception e) {
            Log.e("LOI 4", e.toString());
            connectionError = true;
        }

        return list_lesson;
    }



    @Override
    protected void onPostExecute(ArrayList<Lesson> list_lesson) {
        super.onPostExecute(list_lesson);
        // The list is empty or partial when connectionError is true.
        mCallBackTask.value(list_lesson,connectionError);
    }

    public interface CallBackTask{
        void value(ArrayList<Lesson> list_lesson, boolean connectionError);
    }
}
