package com.valtevik.notifications;

import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.IClientConnectionListener;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation for client applications for Oxygen Web Help Notifications Server service.
 */
class NotificationsClientBase implements IClient {

  /**
   * Each subclass declares its own logger, so entries name the concrete class.
   */
  private static final Logger logger = Logger.getLogger(NotificationsClientBase.class.getName());

  /**
   * The socket used to communicate with the server..
   */
  protected final ISocket socket;

  /**
   * The listeners to the state change of the connection.
   */
  private final List<IClientConnectionListener> connectionListeners =
      new CopyOnWriteArrayList<IClientConnectionListener>();

  /**
   * The token provider used by this instance
   */
  protected final ITokenProvider tokenProvider;
  /**
   * @param socket the socket used to connect to server.
   * @param tokenProvider the token provider used to authorization token and authentication token
   */
  public NotificationsClientBase(ISocket socket, final ITokenProvider tokenProvider) {
    // Fields are assigned before any handler is registered, because every handler below reads
    // them.
    this.socket = socket;
    this.tokenProvider = tokenProvider;

    // Error logging is always attached; debug logging only if debug is enabled when the client is
    // built, and turning it on later adds nothing.
    attachError();

    if (logger.isDebugEnabled()) {
      attachDebug();
    }

    // The first part of the authentication process - the client asks for an authentication token.
    socket.on(CONNECT_EVENT, new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        logger.debug("Connected to notifications server. Try to authenticate now.");

        // Reset to "unknown" on each connect so isConnected stays false until the server answers
        // this attempt.
        authenticated = null;

        String token = null;
        try {
          // A thrown exception is logged and treated like a null token, so the client disconnects.
          token = tokenProvider.getAuthenticationToken();
        } catch (Exception e) {
          logger.error(e, e);

        }
        if (token == null) {
          logger.error("Cannot retrieve authentication token. Automatically disconnect now.");
          disconnect();
        } else {
          try {
            JSONObject tokenJsonObject = new JSONObject();
            tokenJsonObject.putOpt("token", token);
            socket.emit(AUTHENTICATE_EVENT, tokenJsonObject);
          } catch (JSONException e) {
            logger.error(e, e);
            // Without an emitted request no answer will arrive, so the state is set to false
            // rather than left unknown.
            authenticated = new AtomicBoolean(false);
          }
        }
      }
    });

    socket.on(UNAUTHORIZED_EVENT, new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        // The state becomes false after the socket disconnect; isConnected reads false either way,
        // since both conditions are needed.
        socket.disconnect();
        authenticated = new AtomicBoolean(false);
      }
    });

    socket.on(AUTHENTICATED_EVENT, new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        // Listeners hear CONNECTED only after authentication, not on the raw socket connect event.
        authenticated = new AtomicBoolean(true);
        for (IClientConnectionListener l : connectionListeners) {
          l.stateChanged(IClientConnectionListener.ConnectionEvent.CONNECTED);
        }
      }
    });

    // Listeners get DISCONNECTED on every socket disconnect, including ones this client started.
    socket.on("disconnect", new Emitter.Listener() {
      @Override
      public void call(Object... objects) {
        for (IClientConnectionListener l : connectionListeners) {
          l.stateChanged(IClientConnectionListener.ConnectionEvent.DISCONNECTED);
        }
      }
    });
  }

  /**
   * Only a connected and authenticated client is refused here; a connected but unauthenticated
   * socket can be asked to connect again.
   */
  @Override
  public void connect() {
    logger.debug("try to connect to notifications server");

    // Always block from outside to call connect twice
    if (!isConnected()) {
      socket.connect();

      // After call connect the Socket.IO start again from beginning
      // We may receive the connect event without authentication.
    } else {
      logger.warn("tried to connect to the notifications server when it was already connected!");
    }
  }

  /**
   * Emit an event to the server.
   * 
   * @param eventName The event name.
   * @param args The arguments associated with the JSON request.
   */
  void emit(String eventName, Object... args) {
    socket.emit(eventName, args);
  }

  @Override
  public void disconnect() {
    logger.debug("disconnect from server");
    socket.disconnect();
  }

  @Override
  public void addConnectionListener(IClientConnectionListener connectionListener) {
    logger.debug("add connection listener");
    connectionListeners.add(connectionListener);
  }

  @Override
  public void removeConnectionListener(IClientConnectionListener connectionListener) {
    logger.debug("remove connection listener");
    connectionListeners.remove(connectionListener);
  }

  /**
   * Indicates if the client is still connected to the server.
   * 
   * @return true if the client is connected to the server.
   */
  @Override
  public boolean isConnected() {
    // True only when the socket is up and the server confirmed authentication; null means no
    // answer yet.
    AtomicBoolean state = authenticated;
    boolean toReturn =
        socket != null && socket.isConnected() && state != null && state.get();
    if (logger.isTraceEnabled()) {
      logger.trace(String.format(
          "isConnected: %s = socket_not_null(%s) && socket_is_connected(%s) && authenticated(%s) ", toReturn,
          socket != null, socket != null && socket.isConnected(),
           state == null ? null : state.get() ));
    }
    return toReturn;
  }

  /**
   * Null, false or true; volatile because the socket's event thread sets it while callers read it.
   */
  private volatile AtomicBoolean authenticated = null;

  /**
   * Each event gets its own extra handler, next to any handler already registered for it.
   */
  public void attachDebug() {
    String[] debugEvents = new String[] {CONNECT_EVENT, "connecting", "disconnect", "message", "ping",
        "pong", "reconnect", "reconnect_attempt", "reconnecting", AUTHENTICATED_EVENT};
    for (final String event : debugEvents) {
      this.socket.on(event, new Emitter.Listener() {
        @Override
        public void call(Object... args) {
          logEvent(event, false, args);
        }
      });
    }
  }

  public void attachError() {
    String[] criticalEvents =
        new String[] {"error", "connect_error", "connect_timeout", "reconnect_error", "reconnect_failed",
            UNAUTHORIZED_EVENT};
    for (final String event : criticalEvents) {
      this.socket.on(event, new Emitter.Listener() {
        @Override
        public void call(Object... args) {
          logEvent(event, true, args);
        }
      });
    }
  }

  /**
   * One log entry per argument; an event with no arguments logs nothing.
   */
  private void logEvent(String event, boolean isError, Object[] args) {
    for (Object arg : args) {
      StringBuilder sb = new StringBuilder();
      Exception ex = null;
      // Exceptions go to the logger as the throwable; other arguments are appended with their
      // string form.
      sb.append("Socket " + (isError ? "error" : "") + " event: \"").append(event).append("\", socket-id \"")
          .append(socket.getId()).append("\"");
      if (arg instanceof Exception) {
        ex = (Exception) arg;
        if (arg instanceof EngineIOException) {
          sb.append(" EngineIOException: \"").append(ex.getMessage()).append("\" ");
          EngineIOException e = (EngineIOException) arg;
          sb.append(" code: \"").append(e.code).append("\" transport: \"").append(e.transport + "\"");
        } else {
          sb.append(" Exception: \"").append(ex.getMessage()).append("\" ");
        }
      } else {
        sb.append(arg);
      }
      if (isError) {
        logger.error(sb.toString(), ex);
      } else {
        logger.debug(sb.toString(), ex);
      }
    }
  }

}
