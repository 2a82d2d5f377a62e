package com.evvinia;

import com.evvinia.clamp.CaptionController;
import com.evvinia.clamp.TranscoderListener;
import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.evvinia.HostFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClampTest {

    @Test
    void startRegistersTheControllerAndATranscoderListenerAndStopEndsThem() throws Exception {
        HostFixture fixture = new HostFixture().start();
        CaptionController controller = fixture.controller();
        List<ILiveStreamTranscoderNotify> listeners = fixture.host.getInstance().getLiveStreamTranscoderListeners();
        assertEquals(1, listeners.size());
        assertInstanceOf(TranscoderListener.class, listeners.get(0));
        assertTrue(controller.isAlive());
        assertTrue(fixture.log().contains("license: Free version"));
        fixture.close();
        await(() -> !controller.isAlive());
    }
}
