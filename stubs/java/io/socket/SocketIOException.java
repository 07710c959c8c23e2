/*
 * Stand-in for the socket.io client API that FuelTransactionAPI was written for, which no registry
 * serves. The error SocketIO reports through IOCallback.onError.
 */
package io.socket;

public class SocketIOException extends Exception {

    private static final long serialVersionUID = 1L;

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
