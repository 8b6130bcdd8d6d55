package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the process (GoogleGameManager.sendNotification sends through
 * it).
 */
public class RequestQueueSingleton {

    public static RequestQueueSingleton instance;

    public RequestQueue requestQueue;

    public RequestQueueSingleton(Context context) {
        // The application context keeps the queue from holding on to the activity that asked first
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueSingleton getInstance(Context context)
    {
        if(instance == null) {
            instance = new RequestQueueSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
