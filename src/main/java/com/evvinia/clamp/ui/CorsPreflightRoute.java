/*
 * Answers a CORS pre-flight by echoing the requested headers and method back as allowed, always
 * allowing credentials, and returning "OK".
 */
package com.evvinia.clamp.ui;

import com.evvinia.common.NotObfuscated;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Perform CORS pre-flight check
 *
 */
public class CorsPreflightRoute implements NotObfuscated, Route {

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String headers = request.headers("Access-Control-Request-Headers");
    // Each allow header is set only when the pre-flight asked for it.
    if (headers != null) {
      response.header("Access-Control-Allow-Headers", headers);
    }
    final String methods = request.headers("Access-Control-Request-Method");
    if (methods != null) {
      response.header("Access-Control-Allow-Methods", methods);
    }
    response.header("Access-Control-Allow-Credentials", "true");
    return "OK";
  }
}
