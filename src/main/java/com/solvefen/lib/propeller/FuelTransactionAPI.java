package com.solvefen.lib.propeller;

import static com.solvefen.lib.propeller.PropellerSDKAnalytics.Event.TRANSACTION_SERVER_CONNECTION;
import static com.solvefen.lib.propeller.PropellerSDKDynamicData.SOCKET_IO_DEFAULT_HEARTBEAT_TIMEOUT;
import static com.solvefen.lib.propeller.PropellerSDKDynamicData.TRANSACTION_API_URL;
import static com.solvefen.lib.propeller.PropellerSDKUserDetail.ID;
import static com.solvefen.lib.propeller.PropellerSDKUserDetail.TOKEN;
import static com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel.DEBUG;
import static com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel.ERROR;
import static com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel.WARN;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FuelTransactionAPI is a singleton implementation that manages the virtual
 * goods transaction life cycle.
 */
final class FuelTransactionAPI implements IOCallback {
	private static FuelTransactionAPI sInstance = null;

	private FuelTransactionAPIListener mVGDelegate;

	private Context mContext;

	private String mVGTransactionID;

	private String mGameID;

	private String mGameSecret;

	private SocketIO socketio;

	private boolean mDisconnecting;

	private FuelTransactionAPI(final Context context,
			final FuelTransactionAPIListener listener, final String gameID,
			final String gameSecret) {
		PropellerSDKUtil.log(DEBUG, "FuelTransactionAPI init");
		mVGDelegate = listener;
		mVGTransactionID = null;
		mGameID = gameID;
		mGameSecret = gameSecret;
		socketio = null;
		mContext = context;
		mDisconnecting = false;
	}

	private String addAuthentication(final String userID, final String authKey) {
		return "authuser=" + userID + "&authtoken=" + authKey + "&authgame="
				+ mGameID;
	}

	/**
	 * Initializes the singleton class
	 * 
	 * @param context
	 *            the application context
	 * @param callback
	 *            the object to receive transaction callback notifications
	 * @param gameID
	 *            the {@link PropellerSDK} game ID
	 * @param gameSecret
	 *            the {@link PropellerSDK} game secret
	 */
	public static void init(final Context context,
			final FuelTransactionAPIListener callback, final String gameID,
			final String gameSecret) {
		// Later calls are ignored, so the listener, game ID and secret from the first call stay
		// for the life of the process.
		if (null == sInstance) {
			sInstance = new FuelTransactionAPI(context, callback, gameID,
					gameSecret);
		}
	}

	/**
	 * Returns the singleton object
	 * 
	 * @return the {@link FuelTransactionAPI} singleton instance
	 */
	public static FuelTransactionAPI instance() {
		// Returns null until init has been called.
		return sInstance;
	}

	/**
	 * Handles the transaction server's event messages
	 * 
	 * @param event
	 *            the name of the event received from the server
	 * @param ack
	 *            the acknowledgement callback (unused)
	 * @param arg
	 *            incoming parameters as JSON
	 */
	@Override
	public void on(final String event, final IOAcknowledge ack,
			final Object... arg) {
		PropellerSDKUtil.log(DEBUG, "Server triggered event '" + event + "'");

		try {
			// The transaction ID from a "goods" result is kept so that a later VGSM_PROCESS can
			// send it back and the matching "consume" reply can be recognised.
			if (event.equals("goods")) {
				final JSONObject jobj = (JSONObject) arg[0];
				final JSONObject result = jobj.getJSONObject("result");
				final String json = result.getJSONArray("goods").toString();
				mVGTransactionID = result.getString("transactionId");
				final Bundle callbackData = new Bundle();
				// Listeners receive the ordinal of the response type, so the order of
				// VGServerResponse constants must not change.
				callbackData.putInt("type",
						VGServerResponse.VGSR_QUERYRESULT.ordinal());
				callbackData.putBoolean("success", jobj.getBoolean("success"));
				callbackData.putString("result", json);
				mVGDelegate.fuelTransactionAPICallback(true, callbackData);
			} else if (event.equals("consume")) {
				final JSONObject jobj = (JSONObject) arg[0];
				final JSONObject result = jobj.getJSONObject("result");
				final String transactionID = result.getString("transactionId");
				// A "consume" reply for any other transaction is logged and dropped without
				// notifying the listener, and the stored ID stays unchanged.
				if (transactionID.equals(mVGTransactionID)) {
					final Bundle callbackData = new Bundle();
					callbackData.putInt("type",
							VGServerResponse.VGSR_PROCESSED.ordinal());
					callbackData.putBoolean("success",
							jobj.getBoolean("success"));
					callbackData.putBoolean("result", true);
					mVGDelegate.fuelTransactionAPICallback(true, callbackData);
					// Cleared only after the listener has been told, so a second "consume" reply
					// with the same ID is treated as a mismatch.
					mVGTransactionID = null;
				} else {
					PropellerSDKUtil.log(WARN, "Transaction ID mismatch on '"
							+ event + "' event");
				}
			}
		} catch (final JSONException e) {
			PropellerSDKUtil.log(ERROR, e, "Parsing server JSON on<Event>"
					+ " error for '" + event + "' event");
		}
	}

	/**
	 * Reports a connection event to the application
	 * 
	 * @see VGServerResponse#VGSR_CONNECTED
	 */
	@Override
	public void onConnect() {
		PropellerSDKUtil.log(DEBUG, "Connection established");
		// Notify the listener of the connection
		final Bundle data = new Bundle();
		data.putInt("type", VGServerResponse.VGSR_CONNECTED.ordinal());
		data.putBoolean("success", true);
		data.putBoolean("result", true);
		mVGDelegate.fuelTransactionAPICallback(true, data);
	}

	/**
	 * Reports a disconnection event to the application
	 * 
	 * @see VGServerResponse#VGSR_CLOSED
	 */
	@Override
	public void onDisconnect() {
		PropellerSDKUtil.log(DEBUG, "Connection terminated.");
		// The socket is dropped here, so vgServerActive returns false afterwards and the next
		// VGSM_CONNECT builds a new SocketIO.
		if (null != socketio) {
			socketio.disconnect();
			socketio = null;
		}
		mVGTransactionID = null;
		// Resetting this flag is what lets connect, query and process messages be accepted again
		// after a disconnect.
		mDisconnecting = false;
		// Notify the listener of the disconnection
		final Bundle data = new Bundle();
		data.putInt("type", VGServerResponse.VGSR_CLOSED.ordinal());
		data.putBoolean("success", true);
		data.putBoolean("result", true);
		mVGDelegate.fuelTransactionAPICallback(true, data);
	}

	/**
	 * Handles socket exception errors
	 * 
	 * @param socketIOException
	 *            the socket error
	 */
	@Override
	public void onError(final SocketIOException socketIOException) {
		final Throwable cause = socketIOException.getCause();
		// When the exception has no cause, the exception itself is logged under a generic message;
		// otherwise the cause is logged with the outer exception's message.
		PropellerSDKUtil.log(ERROR,
				null == cause ? socketIOException : cause, null == cause ? "Undefined socket state error"
						: socketIOException.getMessage());
		// Log an analytics event
		final PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		if (null != analytics) {
			final Map<String, Object> details = new HashMap<String, Object>();
			details.put(ErrorDataField.DATA.value(),
					null == cause ? socketIOException.getMessage() : cause.getMessage());
			details.put(ErrorDataField.URL.value(),
					TRANSACTION_API_URL.value(mContext));
			analytics.sendErrorAnalytics(mContext, TRANSACTION_SERVER_CONNECTION,
					null == cause ? "Undefined socket state error" : socketIOException.getMessage(),
					details);
		}
		// While a disconnect is in progress, a socket error finishes the teardown through
		// onDisconnect instead of reporting a failure, which also clears mDisconnecting.
		if (mDisconnecting) {
			onDisconnect();
		} else {
			// Notify the listener of the failure
			mVGDelegate.fuelTransactionAPICallback(false, null);
		}
	}

	/**
	 * Handles a plain text message from the server
	 * 
	 * @param data
	 *            the message text
	 * @param ack
	 *            the acknowledgement callback (unused)
	 */
	@Override
	public void onMessage(final String data, final IOAcknowledge ack) {
		PropellerSDKUtil.log(DEBUG, "Server said: " + data);
	}

	/**
	 * Handles a more elaborate event message from the server, in JSON
	 * 
	 * @param json
	 *            message parameters in JSON format
	 * @param ack
	 *            the acknowledgement callback (unused)
	 */
	@Override
	public void onMessage(final JSONObject json, final IOAcknowledge ack) {
		try {
			PropellerSDKUtil.log(DEBUG, "Server said:" + json.toString(2));
		} catch (final JSONException e) {
			PropellerSDKUtil.log(ERROR, e, "Parsing server JSON message error");
		}
	}

	/**
	 * Sends a virtual goods transaction type message to the transaction server
	 * 
	 * @param controller
	 *            the {@link Activity} requesting the message
	 * @param message
	 *            the type of message to send to the server
	 * @return true if the message can be successfully sent to the server; false
	 *         otherwise
	 */
	public boolean sendMessageToVGServer(final Activity controller,
			final VGServerMessage message) {
		PropellerSDKUtil.log(DEBUG, "Processing transaction message: "
				+ message.name());
		if (null == controller) {
			PropellerSDKUtil.log(DEBUG, "No Activity");
			return false;
		}
		// The most recent Activity replaces the stored context, and onError uses it later for
		// analytics and the URL lookup.
		mContext = controller;
		final Bundle userDetails = PropellerSDKStorage.loadUserDetails(controller);
		if (!PropellerSDKUtil.hasValidUser(userDetails)) {
			PropellerSDKUtil.log(DEBUG, "No User");
			return false;
		}
		// Determine whether the current transaction session is illegal
		if (mDisconnecting) {
			switch (message) {
			case VGSM_DISCONNECT:
				PropellerSDKUtil.log(DEBUG,
						"Client is already in the process of being disconnected");
				return true; // ignore message
			case VGSM_CONNECT:
			case VGSM_QUERY:
			case VGSM_PROCESS:
				PropellerSDKUtil
						.log(DEBUG,
								"Illegal transaction state."
										+ " Client is in the process of being disconnected");
				return false;
			default:
				break;
			}
		}
		// Without a socket only VGSM_CONNECT may pass; the later cases call socketio directly and
		// depend on this check to have a non-null socket.
		if (!vgServerActive()) {
			switch (message) {
			case VGSM_DISCONNECT:
			case VGSM_QUERY:
			case VGSM_PROCESS:
				PropellerSDKUtil.log(DEBUG,
						"Illegal transaction state. Client is not connected");
				return false;
			default:
				break;
			}
		}
		switch (message) {
		case VGSM_CONNECT:
			// An existing socket is reused, so connecting again while connected just reconnects
			// the same instance with a fresh query string.
			if (null == socketio) {
				socketio = new SocketIO();
				// Set heartbeat timeout in milliseconds
				SocketIO.setDefaultHeartbeatTimeout((Long) SOCKET_IO_DEFAULT_HEARTBEAT_TIMEOUT
						.value(controller) * 1000L);
			}
			// The authentication query is built from the stored user ID and token on every
			// connect, so token changes are picked up without rebuilding the socket.
			final String query = addAuthentication(
					userDetails.getString(ID.value()),
					userDetails.getString(TOKEN.value()));
			URL transactionServerURL = null;
			// Instantiate a transaction server URL from the dynamic data
			try {
				transactionServerURL = new URL((String) TRANSACTION_API_URL.value(controller));
			} catch (final MalformedURLException e) {
				PropellerSDKUtil.log(ERROR, e, "Connection URL error");
				return false;
			}
			try {
				socketio.setQueryString(query);
				socketio.connect(transactionServerURL, this);
			} catch (final Exception e) {
				PropellerSDKUtil.log(ERROR, e,
						"Problem connecting to the transaction server");
				socketio = null;
				return false;
			}
			break;
		case VGSM_QUERY:
			final JSONObject qobj = new JSONObject();
			try {
				qobj.putOpt("currency", "goods");
			} catch (final JSONException e) {
				PropellerSDKUtil.log(ERROR, e, "Query JSON construction error");
				return false;
			}
			try {
				socketio.emit("query", qobj);
			} catch (final Exception e) {
				PropellerSDKUtil.log(ERROR, e, "Problem sending transaction query");
				return false;
			}
			break;
		case VGSM_PROCESS:
			final JSONObject cobj = new JSONObject();
			try {
				cobj.putOpt("currency", "goods");
				// When no "goods" result has arrived, the transaction ID is null and putOpt leaves
				// the key out, so the server receives only the currency.
				cobj.putOpt("transactionId", mVGTransactionID);
			} catch (final JSONException e) {
				PropellerSDKUtil.log(ERROR, e, "Consume JSON construction error");
				return false;
			}
			try {
				socketio.emit("consume", cobj);
			} catch (final Exception e) {
				PropellerSDKUtil.log(ERROR, e,
						"Problem sending transaction acknowledgement");
				return false;
			}
			break;
		case VGSM_DISCONNECT:
			// Set before emitting so that any error or disconnect raised by the emit is handled as
			// part of this teardown.
			mDisconnecting = true;
			final JSONObject dobj = new JSONObject();
			try {
				socketio.emit("end", dobj);
			} catch (final NullPointerException e) {
				PropellerSDKUtil.log(DEBUG, e, "Client is already disconnected");
			} catch (final Exception e) {
				// Tear down the connection and notify the listener
				PropellerSDKUtil.log(WARN, e,
						"Problem sending disconnect signal to the transaction server");
				// Any other emit failure tears down locally, since no "end" exchange can be relied
				// on to complete it.
				onDisconnect();
			}
			break;
		default:
			PropellerSDKUtil.log(WARN, "Unsupported or unhandled transaction message type "
							+ message.name());
			return false;
		}
		return true;
	}

	/**
	 * Determines whether a socket connection to the transaction server has
	 * already been established
	 * 
	 * @return true if there is an active socket connection with the
	 *         transaction server; false otherwise
	 */
	public boolean vgServerActive() {
		return null != socketio;
	}

	/**
	 * Returns the current virtual goods transaction ID
	 * 
	 * @return the current virtual goods transaction ID
	 */
	public String vgServerTransactionID() {
		return mVGTransactionID;
	}

	/**
	 * Enumeration of the transaction service response types
	 */
	public enum VGServerResponse {
		VGSR_CONNECTED, // 0
		VGSR_PROCESSED, // 1
		VGSR_QUERYRESULT, // 2
		VGSR_CLOSED // 3
	};

	/**
	 * Enumeration of the transaction service message types
	 */
	public enum VGServerMessage {
		VGSM_CONNECT,
		VGSM_PROCESS,
		VGSM_QUERY,
		VGSM_DISCONNECT
	};
}
