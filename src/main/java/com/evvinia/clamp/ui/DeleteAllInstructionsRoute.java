/*
 * Clears stored instructions, either all of them or only those for one stream when the
 * "scheduleStream" query parameter is given, and always returns true.
 */
package com.evvinia.clamp.ui;

import com.evvinia.clamp.CaptionStore;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import org.apache.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Remove all existing instructions
 *
 */
public class DeleteAllInstructionsRoute implements NotObfuscated, Route {

  private final CaptionStore instructionStore;
  private final Logger logger;

  public DeleteAllInstructionsRoute(final CaptionStore instructionStore, final WMSLogger logger) {
    this.instructionStore = instructionStore;
    this.logger = logger;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String scheduleStream = request.queryParams("scheduleStream");
    // Without the parameter the whole store is cleared, so a client that means one stream must
    // send it.
    if (scheduleStream == null) {
      logger.info("Remove all request received");
      instructionStore.clearInstructions();
    } else {
      logger.info("Removing all instructions from stream " + scheduleStream);
      instructionStore.removeInstructionsForStream(scheduleStream);
    }

    return true;
  }
}
