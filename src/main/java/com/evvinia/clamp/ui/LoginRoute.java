/*
 * Checks a JSON body's "username" and "password" against the configured logins. On a match it
 * replaces any existing session with a new one holding "username", which BasicAuthFilter then
 * accepts. On a mismatch it answers 403 with an "errorMessage" map.
 */
package com.evvinia.clamp.ui;

import com.google.gson.Gson;
import com.evvinia.common.HasApplication;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Session;

public class LoginRoute implements NotObfuscated, Route {

  private final HasApplication hasApplication;
  private final WMSLogger logger;
  private final List<UserCredentials> logins;

  public LoginRoute(final HasApplication hasApplication, final WMSLogger logger, final List<UserCredentials> logins) {
    this.hasApplication = hasApplication;
    this.logger = logger;
    this.logins = logins;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String payload = request.body();
    final Gson gson = new Gson();
    // Gson returns null for an empty body; the empty map turns that into a failed login instead of
    // a NullPointerException.
    final Map payloadObject = Objects.requireNonNullElse(gson.fromJson(payload, Map.class), Map.of());

    // Missing fields become the text "null", which is then compared like any other value.
    final String username = String.valueOf(payloadObject.get("username"));
    final String password = String.valueOf(payloadObject.get("password"));

    final UserCredentials attemptCredentials = new UserCredentials(username, password);

    // contains relies on UserCredentials.equals, so the username and password must both match one
    // entry.
    if (logins.contains(attemptCredentials)) {
      // a session from before the login is dropped, so the logged-in session gets a new id
      if (request.session(false) != null) {
        request.session(false).invalidate();
      }
      final Session session = request.session(true);
      session.attribute("username", username);
      logger.info("User " + username + " logged in on the UI");
      return "OK";
    } else {
      logger.info("Could not log in user " + username + " on the UI");
      // The session is left untouched on failure.
      response.status(403);
      return Map.of("errorMessage", "Invalid username or password");
    }

  }
}
