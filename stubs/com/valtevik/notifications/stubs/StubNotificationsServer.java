/*
 * STAND-IN: a small notifications server for local runs and tests, in place of the real server,
 * which can't be had here. Built on netty-socketio; it checks JWTs signed with the secret shared
 * with StubTokenProvider.
 */
package com.valtevik.notifications.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

/**
 * Stand-in notifications server: authenticate, subscribe, unsubscribe and send over Socket.IO.
 */
public class StubNotificationsServer {
  /** The secret shared with {@link StubTokenProvider} by default. */
  public static final String SECRET = "stand-in-secret";
  /** The server path; the Socket.IO endpoint is PATH + "/socket.io". */
  public static final String PATH = "/gw";
  /** The namespace that the notifications are served on. */
  public static final String NAMESPACE = "/notifications";
  /** Key of the connection's authenticated flag. */
  private static final String AUTHENTICATED = "authenticated";

  private final SocketIOServer server;
  private final JWTVerifier verifier;
  private final int port;

  /**
   * @param port The port to listen on, on 127.0.0.1; 0 takes a free one.
   * @param secret The secret the JWTs are signed with.
   */
  public StubNotificationsServer(int port, String secret) throws IOException {
    if (port == 0) {
      try (ServerSocket free = new ServerSocket(0)) {
        port = free.getLocalPort();
      }
    }
    this.port = port;
    verifier = JWT.require(Algorithm.HMAC256(secret)).build();
    Configuration config = new Configuration();
    config.setHostname("127.0.0.1");
    config.setPort(port);
    // A restart within a minute of a stop finds the port still in TIME_WAIT; bind it anyway.
    config.getSocketConfig().setReuseAddress(true);
    config.setContext(PATH + "/socket.io");
    server = new SocketIOServer(config);
    SocketIONamespace ns = server.addNamespace(NAMESPACE);

    ns.addEventListener("authenticate", Map.class, (client, data, ack) -> {
      try {
        verifier.verify((String) data.get("token"));
        client.set(AUTHENTICATED, true);
        client.sendEvent("authenticated");
      } catch (JWTVerificationException e) {
        client.sendEvent("unauthorized");
      }
    });

    ns.addEventListener("subscribe", String.class, (client, token, ack) -> {
      if (!client.has(AUTHENTICATED)) {
        return;
      }
      String code = null;
      try {
        DecodedJWT jwt = verifier.verify(token);
        List<String> allowed = jwt.getClaim("allowed").asList(String.class);
        if (allowed == null || allowed.isEmpty()) {
          code = "5";
        } else {
          allowed.forEach(client::joinRoom);
        }
      } catch (TokenExpiredException e) {
        code = "2";
      } catch (SignatureVerificationException e) {
        code = "3";
      } catch (JWTVerificationException e) {
        code = "4";
      }
      if (code == null) {
        ack.sendAckData();
      } else {
        ack.sendAckData(code);
      }
    });

    ns.addEventListener("unsubscribe", String.class, (client, topic, ack) -> {
      client.leaveRoom(topic);
      ack.sendAckData();
    });

    ns.addMultiTypeEventListener("send", (client, args, ack) -> {
      if (!client.has(AUTHENTICATED) || !client.getHandshakeData().getUrlParams().containsKey("sender")) {
        return;
      }
      String topic = args.first();
      Object message = args.second();
      ns.getRoomOperations(topic).sendEvent(topic, message == null ? new Object[0] : new Object[] {message});
      if (ack.isAckRequested()) {
        ack.sendAckData();
      }
    }, String.class, String.class);
  }

  /** @return The URL the clients connect to, without path or namespace. */
  public String getUrl() {
    return "http://127.0.0.1:" + port;
  }

  public void start() {
    server.start();
  }

  /**
   * Starts the stand-in server until the process is ended.
   * 
   * @param args The port, 3000 by default.
   */
  public static void main(String[] args) throws IOException {
    StubNotificationsServer stub = new StubNotificationsServer(
        args.length > 0 ? Integer.parseInt(args[0]) : 3000, SECRET);
    stub.start();
    System.out.println("Stand-in notifications server at " + stub.getUrl() + ", path " + PATH
        + ", namespace " + NAMESPACE);
  }
}
