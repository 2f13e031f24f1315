/*
 * Round-trips authorization claims. setClaims fills a map, the auth0 library signs it into a JWT,
 * and readPayload decodes it. An empty denied list comes back as null, not as an empty list. A
 * token with no payload section fails with ArrayIndexOutOfBoundsException.
 */
package com.valtevik.notifications.connection.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Claims written and read by {@link AuthorizationPayload}.
 */
public class AuthorizationPayloadTest {

  @Test
  public void claimsReadBackFromTheToken() throws Exception {
    Map<String, Object> claims = new HashMap<>();
    AuthorizationPayload.setClaims(claims, Arrays.asList("news", "sport"), Collections.emptyList());
    AuthorizationPayload payload =
        AuthorizationPayload.readPayload(JWT.create().withPayload(claims).sign(Algorithm.HMAC256("key")));
    assertEquals(Arrays.asList("news", "sport"), payload.getAllowed());
    // The empty denied list passed to setClaims reads back as null.
    assertNull(payload.getDenied());
  }

  @Test
  public void tokenWithoutPayloadFails() {
    // "header" has no dot-separated sections, so asking for the payload section indexes past the
    // end.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> AuthorizationPayload.readPayload("header"));
  }
}
