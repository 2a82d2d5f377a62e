package com.evvinia.clamp.ui;

import com.evvinia.common.NotObfuscated;

import spark.Filter;
import spark.Request;
import spark.Response;

/**
 * Adds the headers that let a browser call the API from another origin with its session cookie.
 *
 */
public class CorsHeadersFilter implements NotObfuscated, Filter {

  @Override
  public void handle(Request request, Response response) throws Exception {
    final String origin = request.headers("Origin");
    if (origin != null) {
      response.header("Access-Control-Allow-Origin", origin);
      // CorsPreflightRoute adds its own to the OPTIONS answer, and the header must appear once
      if (!"OPTIONS".equals(request.requestMethod())) {
        response.header("Access-Control-Allow-Credentials", "true");
      }
    }
  }
}
