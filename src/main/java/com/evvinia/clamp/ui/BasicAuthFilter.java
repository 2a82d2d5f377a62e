/*
 * A Spark before-filter that lets a request through when its session already holds a "username"
 * attribute, or when it is a POST to /clamp/login. Any other request must carry a Basic
 * Authorization header. The header is Base64-decoded, split on ":" and checked against the
 * configured credentials list. A failed check answers 401 with a WWW-Authenticate challenge. A
 * match stores the login in the session, so later requests pass on the session check without the
 * header.
 */
package com.evvinia.clamp.ui;

import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import spark.FilterImpl;
import spark.Request;
import spark.Response;
import spark.Session;
import spark.Spark;

public final class BasicAuthFilter extends FilterImpl {

  private static final String BASIC_SCHEME = "Basic";
  private static final int PAIR_LENGTH = 2;
  private static final String ALL_PATHS = "*";

  private List<UserCredentials> credentials;

  private BasicAuthFilter(final List<UserCredentials> credentials) {
    this("+/*paths", credentials);
  }

  public BasicAuthFilter(final String path, final List<UserCredentials> credentials) {
    // ALL_PATHS is passed as Spark's accept-type argument, so the filter runs whatever content
    // type the client accepts.
    super(path, ALL_PATHS);
    this.credentials = credentials;
  }

  @Override
  public final void handle(final Request request, final Response response) {
    // Yields null when there is no Authorization header, and otherwise the text after "Basic",
    // which still has its leading space.
    final String authHeader = StringUtils.substringAfter(request.headers("Authorization"), BASIC_SCHEME);

    final Session session = request.session(false);
    if (session != null && session.attribute("username") != null) {
      // User was already authenticated and we are good
    } else if (request.requestMethod().equals("POST") && request.pathInfo().equals("/clamp/login")) {
      // User login requires no auth
    } else {
      final String[] authPair = splitCredentials(authHeader);
      if (isInvalidCredentials(authPair)) {
        response.header("WWW-Authenticate", BASIC_SCHEME);
        Spark.halt(401);
      } else if (authPair != null && authPair.length == PAIR_LENGTH) {
        // Creates the session if needed, so the first branch lets the next request through without
        // re-checking the header.
        request.session(true).attribute("username", authPair[0]);
      }
    }
  }

  private String[] splitCredentials(final String encoded) {
    // StringUtils.split drops empty tokens, so "alice:secret" gives two parts, while "alice:"
    // gives one and "a:b:c" gives three; only the two-part form passes hasValidCredentials.
    return StringUtils.split(encoded != null ? decodeBase64(encoded) : null, ":");
  }

  private static String decodeBase64(final String encoded) {
    try {
      // trim removes the space left after "Basic"; the decoded bytes are read with the platform
      // default charset.
      return new String(Base64.getDecoder().decode(encoded.trim()));
    } catch (IllegalArgumentException e) {
      // not base64: no credentials
      return null;
    }
  }

  private boolean isInvalidCredentials(final String[] authPair) {
    return !hasValidCredentials(authPair);
  }

  private boolean hasValidCredentials(final String[] authPair) {
    if (authPair != null && authPair.length == PAIR_LENGTH) {
      final String login = authPair[0];
      final String password = authPair[1];
      // Matching uses UserCredentials.equals, so both the login and the password must match an
      // entry exactly.
      return credentials.contains(new UserCredentials(login, password));
    } else {
      return false;
    }
  }
}
