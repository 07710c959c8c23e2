/*
 * Stand-in for the socket.io client API that FuelTransactionAPI was written for, which no registry
 * serves. The callbacks SocketIO delivers; FuelTransactionAPI implements them.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
