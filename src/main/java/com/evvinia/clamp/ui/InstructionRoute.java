/*
 * Parses a request body holding either one caption instruction or a JSON array of them, and adds
 * each to the shared instruction queue. It returns the queued instruction's hashCode, or a list of
 * hashCodes for an array. JSON errors, and bodies that yield no instruction, are answered with
 * status 400 and an "errorMessage" map.
 */
package com.evvinia.clamp.ui;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * REST handler route that parses incoming caption instruction and
 * schedules the instruction or list of instructions for processing.
 *
 */
public class InstructionRoute implements NotObfuscated, Route {

  private ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;

  private final Logger logger;

  public InstructionRoute(final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue, final WMSLogger logger) {
    this.instructionQueue = instructionQueue;
    this.logger = logger;
  }

  @Override
  public Object handle(final Request request, final Response response) throws Exception {
    final Gson gson = CaptionInstruction.builder().create();
    try {
      final String body = request.body().trim();
      logger.info("Incoming request payload is: " + body);
      CaptionInstruction instructions[];
      // The form is chosen by the first and last characters of the trimmed body, so "[{...}]"
      // parses as an array and anything else as a single object.
      if (body.startsWith("[") && body.endsWith("]")) {
        instructions = gson.fromJson(body, CaptionInstruction[].class);
      } else {
        final CaptionInstruction instruction = gson.fromJson(body, CaptionInstruction.class);
        instructions = new CaptionInstruction[] {instruction};
      }
      // an empty body or a null in the array parses to no instruction
      if (Arrays.asList(instructions).contains(null)) {
        // Thrown so that the catch below answers with a 400 like any other parse error.
        throw new JsonSyntaxException("No instruction in the request body");
      }

      // Queueing starts only after the null check, so a body with a null element queues nothing.
      for (int idx = 0; idx < instructions.length; idx++) {
        instructions[idx].getEnd();
        logger.info("Accepting caption instruction " + instructions[idx]);
        instructionQueue.add(instructions[idx]);
      }

      // A one-element array also returns a bare number, not a list.
      if (instructions.length == 1) {
        return instructions[0].hashCode();
      } else {
        return Arrays.stream(instructions).map(CaptionInstruction::hashCode).collect(Collectors.toList());
      }
    } catch (JsonSyntaxException e) {
      logger.error("Error parsing incoming instruction: " + e.getMessage(), e);
      response.status(400);
      final Map<String, Object> responseMap = new HashMap<>();
      responseMap.put("errorMessage", e.getMessage());
      return responseMap;
    }
  }
}
