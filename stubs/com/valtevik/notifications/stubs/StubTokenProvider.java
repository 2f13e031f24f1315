/*
 * STAND-IN: a token issuer for local runs and tests, in place of the outside token service.
 * It signs HS256 JWTs with the secret that StubNotificationsServer checks.
 */
package com.valtevik.notifications.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.valtevik.notifications.connection.jwt.AuthorizationPayload;
import com.valtevik.notifications.connection.jwt.ITokenProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in token issuer for one user, who is granted the topics given to the constructor.
 */
public class StubTokenProvider implements ITokenProvider {
  private final Algorithm algorithm;
  private final long lifetimeMillis;
  private final List<String> granted;

  /**
   * @param secret The secret the tokens are signed with.
   * @param lifetimeMillis How long a token stays valid; negative gives tokens already expired.
   * @param granted The topics this user may listen to.
   */
  public StubTokenProvider(String secret, long lifetimeMillis, String... granted) {
    this.algorithm = Algorithm.HMAC256(secret);
    this.lifetimeMillis = lifetimeMillis;
    this.granted = Arrays.asList(granted);
  }

  @Override
  public String getAuthenticationToken() {
    return JWT.create().withExpiresAt(expiry()).sign(algorithm);
  }

  @Override
  public String getAuthorizationToken(String... topics) {
    List<String> allowed = new ArrayList<>();
    List<String> denied = new ArrayList<>();
    for (String topic : topics) {
      (granted.contains(topic) ? allowed : denied).add(topic);
    }
    Map<String, Object> claims = new HashMap<>();
    AuthorizationPayload.setClaims(claims, allowed, denied);
    return JWT.create().withPayload(claims).withExpiresAt(expiry()).sign(algorithm);
  }

  private Date expiry() {
    return new Date(System.currentTimeMillis() + lifetimeMillis);
  }
}
