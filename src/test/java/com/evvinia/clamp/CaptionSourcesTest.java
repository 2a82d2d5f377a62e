package com.evvinia.clamp;

import com.evvinia.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.evvinia.HostFixture.at;
import static com.evvinia.HostFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaptionSourcesTest {

    private static Set<String> texts(Set<CaptionInstruction> instructions) {
        return instructions.stream().map(CaptionInstruction::getText).collect(Collectors.toSet());
    }

    private static String text(String text, int startInSeconds, int duration) {
        return "{\"text\":\"" + text + "\",\"start\":\"" + at(startInSeconds) + "\",\"duration\":" + duration + "}";
    }

    private static int count(String log, String part) {
        return log.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void commonCaptionFile() throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt")) {
            fixture.caption(text("shown", -1, 3));
            CaptionController controller = fixture.start().controller();
            await(() -> texts(controller.getActiveInstructions()).contains("shown"));
            String later = text("later", 30, 10);
            fixture.caption(later);
            await(() -> texts(controller.getPendingInstructions()).contains("later"));
            fixture.caption("- " + later);
            await(() -> controller.getPendingInstructions().isEmpty());
            await(() -> !texts(controller.getActiveInstructions()).contains("shown"));

            fixture.caption("Quick one");
            await(() -> texts(controller.getActiveInstructions()).contains("Quick one"));
            fixture.caption(text("other", 30, 10));
            await(() -> texts(controller.getPendingInstructions()).contains("other"));
            assertTrue(fixture.log().contains("Instruction in line 4 was already added to queue"));
            assertEquals(1, count(fixture.log(), "Adding new instruction to queue: {\"text\":\"Quick one\""));
            Path file = fixture.home.resolve("all.txt");
            Files.writeString(file, Files.readString(file).replace("Quick one", "Quick two"));
            await(() -> texts(controller.getActiveInstructions()).contains("Quick two"));
            fixture.caption("- {bad");
            fixture.caption(text("after a bad removal", 30, 10));
            await(() -> texts(controller.getPendingInstructions()).contains("after a bad removal"));

            fixture.caption("clear");
            await(() -> controller.getActiveInstructions().isEmpty() && controller.getPendingInstructions().isEmpty());
            fixture.caption(text("brief", -1, 3));
            await(() -> texts(controller.getActiveInstructions()).contains("brief"));
            await(() -> controller.getActiveInstructions().isEmpty());
            fixture.caption(text("after", 30, 10));
            await(() -> texts(controller.getPendingInstructions()).contains("after"));
            assertEquals(Set.of("after"), texts(controller.getPendingInstructions()), "a reread queues neither the clear nor what it cleared again");
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 100})
    void perStreamFilesAreWatchedWhileTheirStreamIsPublished(int watchPeriod) throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/${streamName}.txt",
                "clamp.caption.source.file.watch.period=" + watchPeriod)) {
            Path cam1 = fixture.home.resolve("cam1.txt");
            Files.writeString(cam1, "");
            fixture.caption(text("common", -1, 30));
            CaptionController controller = fixture.start().controller();
            await(() -> texts(controller.getActiveInstructions()).contains("common"));
            Files.writeString(cam1, text("for cam1", -1, 30) + "\n", StandardOpenOption.APPEND);
            fixture.host.open("cam1", 1280, 720, 25);
            await(() -> texts(controller.getActiveInstructions()).contains("for cam1"));
            if (watchPeriod == 0) {
                assertEquals(1, count(fixture.log(), "Reprocessing file " + fixture.home.resolve("all.txt")), "a change of cam1.txt is not one of all.txt");
            }

            fixture.host.unpublish("cam1");
            await(() -> fixture.log().contains("Stopping caption source for file " + cam1));
            Thread.sleep(300);
            int reads = count(fixture.log(), "Reprocessing file " + cam1);
            Files.writeString(cam1, text("after unpublish", -1, 30) + "\n", StandardOpenOption.APPEND);
            Thread.sleep(1000);
            assertEquals(reads, count(fixture.log(), "Reprocessing file " + cam1));
            assertFalse(texts(controller.getActiveInstructions()).contains("after unpublish"));

            fixture.host.open("../outside", 1280, 720, 25);
            assertTrue(fixture.log().contains("Not starting additional caption source for stream ../outside"));
            fixture.host.open("cam2", 1280, 720, 25);
            await(() -> fixture.log().contains("cam2.txt does not exist"));
        }
    }

    @Test
    void captionsRelativeToAPlaylistItem() throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt")) {
            String relativeTo = "\"relativeTo\":{\"scheduleStream\":\"cam1\",\"schedulePlaylistItem\":\"intro\"";
            fixture.caption("{\"text\":\"intro\",\"duration\":30," + relativeTo + "},\"relativeStartTime\":1}");
            fixture.caption("{\"text\":\"event\",\"duration\":30," + relativeTo + ",\"eventId\":\"E42\"}}");
            CaptionController controller = fixture.start().controller();
            fixture.host.open("cam1", 1280, 720, 25);
            await(() -> fixture.log().contains("Pooling relative instruction from queue: {\"text\":\"event\""));
            Thread.sleep(300);

            long played = System.currentTimeMillis();
            fixture.host.play("cam1", "intro", 0);
            CaptionInstruction clone = controller.getPendingInstructions().iterator().next();
            assertEquals("intro", clone.getText());
            assertEquals(played + 1000, clone.getStart().getTime(), 100);
            await(() -> texts(controller.getActiveInstructions()).contains("intro"));
            fixture.host.play("cam1", "other", 1);
            assertTrue(controller.getActiveInstructions().isEmpty());

            fixture.host.setEventIds("cam1", List.of("E42", "00"));
            fixture.host.play("cam1", "intro", 0);
            await(() -> texts(controller.getActiveInstructions()).containsAll(Set.of("event", "intro")));
            Thread.sleep(300);
            assertTrue(texts(controller.getActiveInstructions()).contains("intro"), "a caption asking for no event id stays on one with an id");
            fixture.host.play("cam1", "intro", 1);
            await(() -> !texts(controller.getActiveInstructions()).contains("event"));
        }
    }
}
