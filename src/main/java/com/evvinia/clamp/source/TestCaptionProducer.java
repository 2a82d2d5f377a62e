package com.evvinia.clamp.source;

import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.CaptionPosition;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * An example of a producer that adds a generated caption instruction
 * to a queue every five seconds until it is stopped
 */
public final class TestCaptionProducer extends VHostWorkerThread {
  private Long pushCount = 0L;
  private boolean stopped = false;
  private ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;

  private final WMSLogger logger;

  private TestCaptionProducer(IApplicationInstance application, WMSLogger logger,
      ConcurrentLinkedQueue<CaptionInstruction> instructionQueue) {
    super(application.getVHost());
    this.instructionQueue = instructionQueue;
    this.logger = logger;
  }

  @Override
  public final void run() {
    this.logger.info("Clamp Tweet Collector thread started");
    // The flag is checked once per loop, so a stop takes effect only after the current sleep.
    while (!stopped) {
      try {
        // Five seconds between pushes.
        sleep(5000L);

        // generate a caption instruction at 5s intervals
        //
        this.pushCount++;

        CaptionInstruction instruction = new CaptionInstruction();
        String text = "M" + System.currentTimeMillis();
        instruction.setText(text);

        Date now = new Date();
        // The caption starts 5 s from now and ends at 7 s, so it is shown for 2 s.
        instruction.setStart(new Date(now.getTime() + TimeUnit.SECONDS.toMillis(5)));
        instruction.setEnd(new Date(now.getTime() + TimeUnit.SECONDS.toMillis(7)));

        instruction.setText("M " + now.getTime());

        // form an absolute position object
        instruction.setPosition(new CaptionPosition((int) (now.getTime() % 50), 10.0, "top-left",
            0));

        // the queue is thread safe
        this.instructionQueue.add(instruction);

        this.logger.info("Pushed message " + text);
      } catch (InterruptedException e) {
        // An interrupt is printed and the loop goes on, so only the stop flag ends it.
        e.printStackTrace();
      }

    }
  }

  /**
   * stop the thread
   */
  private void requestStop() {
    this.stopped = true;
  }
}
