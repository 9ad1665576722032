/*
 * Asks the lesson SOAP web service for a lesson count on a background thread and gives the number
 * to a CallBackTask. doInBackground sends a parameterless SOAP 1.1 request, reads the reply as a
 * primitive and parses it as an int. onPostExecute delivers the value. A null reply or any
 * failure, including a non-numeric reply, delivers 0.
 */
package com.pelneto.sample.asyntask;

import android.os.AsyncTask;
import android.util.Log;

import com.pelneto.sample.BuildConfig;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CountLessonTask extends AsyncTask <Integer,Void,Integer> {
    private CallBackTask mCallBackTask;

    public CountLessonTask(CallBackTask callbackTask){
        mCallBackTask = callbackTask;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Integer... voids) {
        Integer count = 0;
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", BuildConfig.GET_COUNT_ENGLISH_LESSON);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 encode the request in the form ASP.NET services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE("http://lessons-service.example/webservice.asmx?WSDL");
            // The SOAPAction is the namespace plus the method name, matching the SoapObject built
            // above.
            transport.call("http://tempuri.org/"+ BuildConfig.GET_COUNT_ENGLISH_LESSON, envelope);
            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
            if (response == null)
                return count;
            return Integer.parseInt(response.toString());
        } catch (Exception e) {
            Log.e("LOI CountTopicTask", e.toString());
        }

        return count;
    }



    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Every path returns a non-null Integer, so unboxing to int here cannot fail.
        mCallBackTask.value(integer);
    }

    public interface CallBackTask{
        void value(int integers);
    }
}
