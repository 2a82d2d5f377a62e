/*
 * Removes one stored instruction named by the ":id" path parameter and returns the store's result
 * unchanged.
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
 * Route that handles deletion of existing captions.
 *
 */
public class DeleteInstructionRoute implements NotObfuscated, Route {

  private final CaptionStore instructionStore;
  private final Logger logger;

  public DeleteInstructionRoute(final CaptionStore instructionStore, final WMSLogger logger) {
    this.instructionStore = instructionStore;
    this.logger = logger;
  }

  @Override
  public Object handle(Request request, Response response) throws Exception {
    final String id = request.params(":id");
    logger.info("Remove request received for instruction " + id);

    // parseInt throws NumberFormatException for a non-numeric id; nothing here catches it.
    return instructionStore.removeInstruction(Integer.parseInt(id));
  }

}
