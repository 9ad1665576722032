/*
 * Loads one page of lessons from the SOAP web service on a background thread. It reports them with
 * an error flag and whether another page follows. doInBackground sends the page number, reads
 * "isNext" and maps each topic under "topics" to a Lesson. onPostExecute passes all three values
 * to the CallBackTask.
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

public class EnglishLessonWithPageTask extends AsyncTask <Integer,Void,ArrayList<Lesson>> {
    private EnglishLessonWithPageTask.CallBackTask mCallBackTask;
    /**
     * Set by the catch on the background thread and read in onPostExecute.
     */
    private boolean connectionError = false;
    /**
     * Stays false on a null reply or when the request fails before "isNext" is read.
     */
    private boolean isNext = false;

    public EnglishLessonWithPageTask(EnglishLessonWithPageTask.CallBackTask callbackTask){
        mCallBackTask = callbackTask;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<Lesson> doInBackground(Integer... page) {
        ArrayList<Lesson> list_lesson = new ArrayList<>();
        Lesson tmp = null;
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", BuildConfig.GET_ENGLISH_LESSON_WITH_PAGE);
            // Only the first argument is used as the page number.
            request.addProperty("page",page[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("http://lessons-service.example/webservice.asmx?WSDL");
            transport.call("http://tempuri.org/"+ BuildConfig.GET_ENGLISH_LESSON_WITH_PAGE, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if (response == null)
                return null;
            // Boolean.valueOf ignores case, so "True" gives true and any other text gives false. A
            // missing property throws instead.
            isNext = Boolean.valueOf(response.getPropertyAsString("isNext"));

            SoapObject topics  = (SoapObject)response.getProperty("topics");
            // Each topic becomes a Lesson, and a failure partway keeps the earlier ones and sets
            // connectionError.
            for (int i = 0; i<topics.getPropertyCount(); i++){
                SoapObject topic = (SoapObject)topics.getProperty(i);
                tmp = new Lesson();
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
        // Callers must handle a null list, which happens on a null reply with both flags false.
        mCallBackTask.value(list_lesson,connectionError,isNext);
    }

    public interface CallBackTask{
        void value(ArrayList<Lesson> list_lesson,boolean connectionError,boolean isNext);
    }
}
