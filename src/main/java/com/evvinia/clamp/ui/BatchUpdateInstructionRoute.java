/*
 * Applies a JSON object of instructions keyed by id, in a single request. A null value removes the
 * stored instruction with that id. A value whose key is a number found in the store updates that
 * instruction. Any other key, including a number the store does not know, queues the value as a
 * new instruction. The response maps each request key to the resulting id; removals get no entry.
 */
package com.evvinia.clamp.ui;

import com.google.gson.reflect.TypeToken;
import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.CaptionStore;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Route that handles batch update. Supports removal, update and addition.
 *
 */
public class BatchUpdateInstructionRoute implements NotObfuscated, Route {

  private final Logger logger;
  private final CaptionStore instructionStore;
  private final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;

  public BatchUpdateInstructionRoute(final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue,
                                     final CaptionStore instructionStore, final WMSLogger logger) {
    this.instructionStore = instructionStore;
    this.instructionQueue = instructionQueue;
    this.logger = logger;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    logger.info("Batch update request received for a set of instructions");
    final String body = request.body();
    logger.info("Incoming request payload is: " + body);

    // A LinkedHashMap keeps the body's key order, so the results map lists keys in request order.
    final Type mapType = new TypeToken<LinkedHashMap<String, CaptionInstruction>>() {
    }.getType();

    // an empty body is an empty batch
    final Map<String, CaptionInstruction> instructions = Objects.requireNonNullElse(CaptionInstruction.builder().create().fromJson(body, mapType), Map.of());

    // Holds request key to resulting id, e.g. {"7": {...}, "new1": {...}} where 7 exists gives
    // {"7": <store's new id>, "new1": <hashCode of the queued instruction>}.
    final LinkedHashMap<String, Integer> results = new LinkedHashMap<>();

    instructions.forEach((id, instruction) -> {
      // a key that is no id, such as "new1", names a new instruction
      final Optional<CaptionInstruction> existingInstruction = NumberUtils.isParsable(id)
          ? instructionStore.findInstruction(Integer.valueOf(id)) : Optional.empty();
      if (instruction == null) {
        // Removal needs a numeric key that the store finds; otherwise only a warning is logged and
        // nothing is returned for that key.
        if (existingInstruction.isPresent()) {
          instructionStore.removeInstruction(Integer.valueOf(id));
          logger.debug("Request to remove instruction " + id + " executed successfully");
        } else {
          logger.warn("Instruction not found for removal " + id);
        }
      } else {

        instruction.getEnd();

        if (existingInstruction.isPresent()) {
          // The store returns the id to report for the updated instruction, which the log calls
          // the new id.
          final int newId = instructionStore.updateInstruction(Integer.valueOf(id), instruction);
          logger.info("Successfully updated existing instruction " + id + ", the new id is " + newId);
          results.put(id, newId);
        } else {
          logger.info("Adding new instruction with id " + id + ", calculated id on module side is " + instruction.hashCode());
          // New instructions go to the shared queue rather than straight into the store, and their
          // hashCode is reported as the id.
          instructionQueue.add(instruction);
          results.put(id, instruction.hashCode());
        }
      }

    });

    return results;
  }

}
