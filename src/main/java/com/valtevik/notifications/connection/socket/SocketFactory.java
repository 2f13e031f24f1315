package com.valtevik.notifications.connection.socket;

import com.valtevik.notifications.connection.ConnectionUtil;
import com.valtevik.notifications.connection.IServerConnectionInfo;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.log4j.Logger;

/**
 * Factory for {@link Socket}.
 */
public class SocketFactory {
	/**
	 * Category
	 */
  private static final Logger logger = Logger.getLogger(SocketFactory.class.getName());
  
  /**
   * Hidden constructor.
   */
  private SocketFactory() {}
  
	/**
	 * Create and configure a socket for a given Gateway server.
	 * <ul>
	 * <li>Follow redirects</li>
	 * <li>Upgrade to websocket if present</li>
	 * </ul>
	 * 
	 * @param serverInfo Server connection information.
	 * @return The socket.
	 */
	public static Optional<ISocket> getSocket(IServerConnectionInfo serverInfo) {
	  // Receiver connection that resolves redirects and allows the websocket upgrade.
	  return getSocket(serverInfo, false, true, true);
	}
	
	
	/**
	 * Create and configure a socket for a given Gateway server.
	 * 
	 * @param serverInfo Server connection information.
	 * @param isSender true to mark the connection as a sender.
	 * @param resolveRedirects true to resolve redirects of the server URL first.
	 * @param upgrade true to upgrade to websocket if present.
	 * @return The socket.
	 */
	public static Optional<ISocket> getSocket(
	    IServerConnectionInfo serverInfo,
	    boolean isSender,
	    boolean resolveRedirects,
	    boolean upgrade) {
	  return getSocket(serverInfo, isSender, resolveRedirects, upgrade, null);
	}
	
	/**
   * Create and configure a socket for a given Gateway server.
   * 
   * @param serverInfo Server connection information.
   * @param isSender true to mark the connection as a sender.
   * @param resolveRedirects true to resolve redirects of the server URL first.
   * @param upgrade true to upgrade to websocket if present.
   * @param configureIOOptions A callback to eventually customize the IO members.
   * @return The socket.
   */
	public static Optional<ISocket> getSocket(
	    IServerConnectionInfo serverInfo,
	    boolean isSender,
	    boolean resolveRedirects,
	    boolean upgrade,
	    Consumer<IO.Options> configureIOOptions) {
		// Stays empty when the URL is malformed or redirect resolution fails; callers must check
		// it.
		Optional<ISocket> toReturn = Optional.empty();
		try {
		  String serverUrl = serverInfo.getUrl();
		  if (resolveRedirects) {
        // Redirects are resolved here because the socket.io client does not follow them itself.
        serverUrl = ConnectionUtil.resolveUrlLocation(serverInfo.getUrl());
		  }
			// The namespace is appended directly, so its separator must fit the trailing slash of
			// the resolved URL.
			String url = serverUrl + serverInfo.getNamespace();
			
			IO.Options options = new IO.Options();
			
			// The socket.io endpoint sits under the server path, for example path "/gw" gives
			// "/gw/socket.io".
			options.path = serverInfo.getPath() + "/socket.io";
      options.upgrade = upgrade;
			
      // Long-polling requests wait for server events, so the read timeout allows up to 30 s per
      // poll.
      OkHttpClient.Builder pollingBuilder = new OkHttpClient.Builder()
          .readTimeout(30, TimeUnit.SECONDS);
      // The websocket client keeps OkHttp defaults because its connection stays open.
      OkHttpClient.Builder wsBuilder = new  OkHttpClient.Builder();
      
      if (serverInfo.getProxy() != null) {
        // Polling and websocket use separate clients, so both need the same proxy, otherwise one
        // transport would bypass it.
        pollingBuilder.proxy(new Proxy(serverInfo.getProxy().type(), serverInfo.getProxy().address()));
        wsBuilder.proxy(new Proxy(serverInfo.getProxy().type(), serverInfo.getProxy().address()));
        if (serverInfo.getProxy().getUser() != null) {
          Authenticator proxyAuthenticator = new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
            	// Called by OkHttp after a 407 from the proxy; it retries the request with Basic
            	// credentials read at that moment.
            	String credential = Credentials.basic(serverInfo.getProxy().getUser(), serverInfo.getProxy().getPass());
            	return response.request().newBuilder()
            			.header("Proxy-Authorization", credential)
            			.build();
            	}
          };
          pollingBuilder.proxyAuthenticator(proxyAuthenticator);
          wsBuilder.proxyAuthenticator(proxyAuthenticator);
        }
      }
      
			options.callFactory = pollingBuilder.build(); 
			options.webSocketFactory = wsBuilder.build(); 
			
			if (isSender) {
			  // The server sees the query string "sender" and can tell sending connections from
			  // receivers.
			  options.query = "sender";
			}
			
			if (configureIOOptions != null) {
			  // Runs last so the callback can override any option set above.
			  configureIOOptions.accept(options);
			}
			
			// Creating the socket does not connect; connect() must be called on the wrapper.
			Socket socketIo = IO.socket(url, options); 
			
			// Wrap socket.io socket to hide annoying SocketIO classes.
			toReturn = Optional.of(new ISocket() {
        @Override
        public ISocket on(String topic, Emitter.Listener listener) {
          socketIo.on(topic, listener);
          return this;
        }
      
        @Override
        public void off(String topic) {
          socketIo.off(topic);
        }
      
        @Override
        public void emit(String eventName, Object... args) {
          socketIo.emit(eventName, args);
        }
      
        @Override
        public void disconnect() {
          socketIo.disconnect();
        }
      
        @Override
        public void connect() {
          socketIo.connect();
        }
      
        @Override
        public boolean isConnected() {
          // socketIo is assigned before the wrapper exists, so the null check never succeeds;
          // connected() decides.
          return socketIo != null && socketIo.connected();
        }
        
        @Override
        public void off(String event, Emitter.Listener fn) {
          socketIo.off(event, fn);
        }

        @Override
        public String getId() {
          return socketIo.id();
        }
      });
		} catch (URISyntaxException | IOException e) {
			logger.warn(e, e);
		}
		return toReturn;
	}
}
