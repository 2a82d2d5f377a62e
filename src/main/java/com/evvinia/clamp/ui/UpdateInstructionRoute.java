/*
 * Updates the stored instruction named by ":id" with a caption instruction parsed from the body.
 * It returns the id the store reports for the result. An unknown id gives 404, and a body that
 * fails to parse or holds nothing gives 400; both carry an "errorMessage" map.
 */
package com.evvinia.clamp.ui;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.CaptionStore;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Route that handles caption update.
 *
 */
public class UpdateInstructionRoute implements NotObfuscated, Route {

  private final Logger logger;
  private final CaptionStore instructionStore;

  public UpdateInstructionRoute(final CaptionStore instructionStore, final WMSLogger logger) {
    this.instructionStore = instructionStore;
    this.logger = logger;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String id = request.params(":id");
    logger.info("Update request received for existing instruction " + id);
    // The lookup runs before the body is read, so an unknown id gives 404 even when the body is
    // invalid; a non-numeric id throws NumberFormatException outside the try.
    final Optional<CaptionInstruction> existingInstruction = instructionStore
        .findInstruction(Integer.valueOf(id));
    if (existingInstruction.isPresent()) {
      final Gson gson = CaptionInstruction.builder().create();
      try {
        final String body = request.body();
        logger.info("Incoming request payload is: " + body);
        final CaptionInstruction delta = gson.fromJson(body, CaptionInstruction.class);
        // Gson yields null for an empty body; throwing sends it through the same 400 path as
        // malformed JSON.
        if (delta == null) {
          throw new JsonSyntaxException("No instruction in the request body");
        }
        delta.getEnd();

        // The returned id comes from the store and may differ from the requested :id.
        return instructionStore.updateInstruction(Integer.valueOf(id), delta);
      } catch (JsonSyntaxException e) {
        logger.error("Error parsing incoming instrucction: " + e.getMessage(), e);
        response.status(400);
        final Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("errorMessage", e.getMessage());
        return responseMap;
      }
    } else {
      response.status(404);
      final Map<String, Object> responseMap = new HashMap<>();
      responseMap.put("errorMessage", "Can't find instruction for update with id " + id);
      return responseMap;
    }
  }

}
