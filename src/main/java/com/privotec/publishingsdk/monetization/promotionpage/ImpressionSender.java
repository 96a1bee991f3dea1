/*
 * A process-wide singleton that sends impression URLs as fire-and-forget HTTP requests on
 * background threads. sendImpression returns at once, and the response is only logged.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImpressionSender {
    protected static final String TAG = ImpressionSender.class.getSimpleName();

    /**
     * Together with volatile, the double-checked locking in getInstance ensures that a single
     * instance is created and that every thread sees it.
     */
    private static volatile ImpressionSender instance = null;
    private static final Object lock = new Object();

    protected final ExecutorService mExecutionPool;

    public static ImpressionSender getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ImpressionSender();
            }
        }
        return instance;
    }

    private ImpressionSender() {
        // At most three requests run at the same time; any further ones wait in the pool's queue.
        mExecutionPool = Executors.newFixedThreadPool(3);
    }

    public void sendImpression(final String url){
        Log.d(TAG, "ImpressionSender::sendImpression url: "+url);
        mExecutionPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpConnector httpConnector = new HttpConnector();
                // The result is logged and nothing else is done with it, so a failed send is not
                // retried.
                String result = httpConnector.startDownload(url);
                Log.d(TAG, "ImpressionSender::send " + result);
            }
        });
    }
}
