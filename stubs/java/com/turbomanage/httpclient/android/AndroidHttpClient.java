/*
 * Stand-in for the Android half of the basic-http-client library, which no registry serves.
 * Written from its one caller, PropellerSDKUtil.getHttpClient: the real AsyncHttpClient runs each
 * request on a background thread and its callback is called on the main looper.
 */
package com.turbomanage.httpclient.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;

/**
 * Runs each request on its own daemon thread through the client's tryMany, then posts the outcome
 * to the main looper: onComplete with the response, or onError with the thrown exception, or with
 * an IOException when tryMany returns null.
 */
public class AndroidHttpClient extends AsyncHttpClient {

    private static final AsyncRequestExecutorFactory EXECUTOR_FACTORY = new AsyncRequestExecutorFactory() {
        @Override
        public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
            return new AsyncRequestExecutor() {
                @Override
                public void execute(final HttpRequest request) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpResponse response = null;
                            Exception error = null;
                            try {
                                response = client.tryMany(request);
                                if (response == null) {
                                    error = new IOException("No response for " + request.getPath());
                                }
                            } catch (Exception e) {
                                error = e;
                            }
                            final HttpResponse finalResponse = response;
                            final Exception finalError = error;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalError == null) {
                                        callback.onComplete(finalResponse);
                                    } else {
                                        callback.onError(finalError);
                                    }
                                }
                            });
                        }
                    }, "AndroidHttpClient");
                    thread.setDaemon(true);
                    thread.start();
                }
            };
        }
    };

    public AndroidHttpClient(Context context, String baseUrl) {
        super(EXECUTOR_FACTORY, baseUrl);
    }
}
