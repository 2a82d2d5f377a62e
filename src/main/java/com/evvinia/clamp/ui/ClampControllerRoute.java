/*
 * Turns a JSON body with "streamName" and "enabled" into a per-stream overlay flag in
 * ClampSettings. It returns a plain-text confirmation naming the new state and the stream.
 */
package com.evvinia.clamp.ui;

import com.google.gson.Gson;
import com.evvinia.clamp.ClampSettings;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.util.Map;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

public class ClampControllerRoute implements NotObfuscated, Route {

  private final Logger logger;
  private final ClampSettings configuration;

  public ClampControllerRoute(final WMSLogger logger, final ClampSettings configuration) {
    this.logger = logger;
    this.configuration = configuration;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String payload = request.body();
    logger.info("Clamp controller request received: " + payload);
    final Gson gson = new Gson();
    final Map payloadObject = gson.fromJson(payload, Map.class);

    // A missing key becomes the text "null" rather than failing.
    final String streamName = String.valueOf(payloadObject.get("streamName"));
    // Only a value whose text is "true", in any case, enables; a missing or other value disables.
    final boolean enabled = Boolean.valueOf(String.valueOf(payloadObject.get("enabled")));

    logger.info("Setting overlays " + enabledOrDisabled(enabled) + " on stream " + streamName);

    configuration.setFlag(streamName, enabled);

    return "Overlays are now " + enabledOrDisabled(enabled) + " on stream " + streamName;
  }

  private String enabledOrDisabled(final boolean enabled) {
    return enabled ? "enabled" : "disabled";
  }
}
