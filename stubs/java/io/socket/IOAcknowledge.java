/*
 * Stand-in for the socket.io client API that FuelTransactionAPI was written for, which no registry
 * serves. Only the members it uses; the work is handed on to io.socket:socket.io-client.
 */
package io.socket;

public interface IOAcknowledge {

    void ack(Object... args);
}
