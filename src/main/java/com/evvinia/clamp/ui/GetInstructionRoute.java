/*
 * Serves the ":id" path parameter in three ways. "active" returns the active instructions and
 * "waiting" the pending ones, both as sorted lists of CaptionInstructionView. Any other value is
 * parsed as a number and looked up as a single instruction.
 */
package com.evvinia.clamp.ui;

import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.CaptionStore;
import com.evvinia.common.NotObfuscated;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Returns active instructions, waiting instructions or a single instruction by id,
 * as CaptionInstructionView objects
 *
 */
public class GetInstructionRoute implements NotObfuscated, Route {

  private final CaptionStore instructionStore;
  private final Logger logger;

  public GetInstructionRoute(final CaptionStore instructionStore, final Logger logger) {
    this.instructionStore = instructionStore;
    this.logger = logger;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String id = request.params(":id");
    if ("active".equals(id)) {
      logger.info("Getting all active instructios");
      // sorted() without a comparator uses the natural order of the elements, so the views must be
      // Comparable.
      return instructionStore.getActiveInstructions().stream().map(CaptionInstructionView::new).sorted().collect(Collectors.toList());
    } else if ("waiting".equals(id)) {
      logger.info("Getting all active instructios");
      return instructionStore.getPendingInstructions().stream().map(CaptionInstructionView::new).sorted().collect(Collectors.toList());
    } else {
      logger.info("Getting instruction " + id);
      // Any id other than the two keywords must parse as an int, or parseInt throws
      // NumberFormatException.
      final Optional<CaptionInstruction> instruction = instructionStore.findInstruction(Integer.parseInt(id));
      if (instruction.isPresent()) {
        return new CaptionInstructionView(instruction.get());
      } else {
        // An unknown id returns null rather than setting an error status.
        return null;
      }
    }
  }
}
