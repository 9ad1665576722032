/*
 * Fetches a set of lessons from the SOAP web service's shuffle call on a background thread. It
 * hands them to a CallBackTask with an error flag. The request has no properties, and each topic
 * under the reply's "topics" becomes a Lesson. Exceptions are logged and set the flag. A null
 * reply delivers a null list.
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

public class EnglishLessonShuffleTask extends AsyncTask <Integer,Void,ArrayList<Lesson>> {
    private EnglishLessonShuffleTask.CallBackTask mCallBackTask;
    private boolean connectionError = false;
    private boolean isNext = false;

    public EnglishLessonShuffleTask(EnglishLessonShuffleTask.CallBackTask callbackTask){
        mCallBackTask = callbackTask;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Lesson> doInBackground(Integer... int_for_this) {
        ArrayList<Lesson> list_lesson = new ArrayList<>();
        Lesson tmp = null;
        try {
            // No properties are added, so the request is the same on each run.
            SoapObject request = new SoapObject("http://tempuri.org/", BuildConfig.GET_SHUFFLE_ENGLISH_LESSON);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("http://lessons-service.example/webservice.asmx?WSDL");
            transport.call("http://tempuri.org/"+BuildConfig.GET_SHUFFLE_ENGLISH_LESSON, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if (response == null)
                return null;
            // A reply without "topics", or one whose topics are not SoapObjects, throws and ends
            // up as connectionError.
            SoapObject topics  = (SoapObject)response.getProperty("topics");
            for (int i = 0; i<topics.getPropertyCount(); i++){
                SoapObject topic = (SoapObject)topics.getProperty(i);
                tmp = new Lesson();
                // A non-numeric id stops the loop and keeps the lessons parsed before it.
                tmp.id = Integer.valueOf(topic.getPropertyAsString("id"));
                tmp.name = topic.getPropertyAsString("name");
                tmp.author = topic.getPropertyAsString("author");
                tmp.content = topic.getPropertyAsString("content");
                tmp.sound = topic.getPropertyAsString("sound");
                list_lesson.add(tmp);
            }
        } catch (Exception e) {
            Log.e("LOI", e.toString());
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
