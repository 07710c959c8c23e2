/*
 * Stand-in for the socket.io client API that FuelTransactionAPI was written for, which no registry
 * serves. Only the members it uses; the connection itself is io.socket:socket.io-client's.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class SocketIO {

    private static long sDefaultHeartbeatTimeout;

    private String mQueryString;
    private Socket mSocket;
    private OkHttpClient mHttpClient;

    /**
     * Milliseconds; used as the client's connection timeout when above 0.
     */
    public static void setDefaultHeartbeatTimeout(long timeout) {
        sDefaultHeartbeatTimeout = timeout;
    }

    /**
     * Sent with the handshake.
     */
    public void setQueryString(String query) {
        mQueryString = query;
    }

    public synchronized void connect(URL url, final IOCallback callback) {
        disconnect();
        mHttpClient = new OkHttpClient.Builder().readTimeout(1, TimeUnit.MINUTES).build();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.query = mQueryString;
        options.callFactory = mHttpClient;
        options.webSocketFactory = mHttpClient;
        if (sDefaultHeartbeatTimeout > 0) {
            options.timeout = sDefaultHeartbeatTimeout;
        }
        mSocket = IO.socket(URI.create(url.toString()), options);
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object cause = (args.length > 0) ? args[0] : null;
                callback.onError(new SocketIOException("Connection error",
                        (cause instanceof Throwable) ? (Throwable) cause : null));
            }
        });
        mSocket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The event name comes first, then its JSON arguments
                Object[] eventArgs = new Object[args.length - 1];
                System.arraycopy(args, 1, eventArgs, 0, eventArgs.length);
                // Acknowledges are always null here, unlike the io.socket client, which passes one
                // when the server asks for it.
                callback.on((String) args[0], null, eventArgs);
            }
        });
        mSocket.connect();
    }

    /**
     * Throws when the socket is not connected, as nothing would carry the event.
     */
    public synchronized void emit(String event, JSONObject... args) {
        // The io.socket client queues events sent before it connects; this stub throws instead.
        if (mSocket == null || !mSocket.connected()) {
            throw new IllegalStateException("Not connected");
        }
        mSocket.emit(event, (Object[]) args);
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
        if (mHttpClient != null) {
            // OkHttp's threads would otherwise keep the process alive
            mHttpClient.dispatcher().executorService().shutdown();
            mHttpClient.connectionPool().evictAll();
            mHttpClient = null;
        }
    }
}
