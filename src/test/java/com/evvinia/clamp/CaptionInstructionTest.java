package com.evvinia.clamp;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CaptionInstructionTest {

    private final Gson gson = CaptionInstruction.builder().create();

    private CaptionInstruction json(String json) {
        return gson.fromJson(json, CaptionInstruction.class);
    }

    @Test
    void linesOfACaptionFile() {
        assertNull(CaptionInstruction.fromLine("   "));
        assertNull(CaptionInstruction.fromLine("{\"text\": "));
        assertSame(CaptionInstruction.CLEAR_BOMB, CaptionInstruction.fromLine("clear"));

        CaptionInstruction quick = CaptionInstruction.fromLine("Hello there");
        assertTrue(quick.isQuickText());
        assertEquals("Hello there", quick.getText());
        assertTrue(Math.abs(quick.getStart().getTime() - System.currentTimeMillis()) < 1000);
        assertEquals(10_000, quick.getEnd().getTime() - quick.getStart().getTime());

        CaptionInstruction line = CaptionInstruction.fromLine("{\"text\":\"x\",\"start\":\"2026-12-12 18:00:00\",\"duration\":30}");
        assertFalse(line.isQuickText());
        assertTrue(line.toString().contains("\"end\":\"2026-12-12 18:00:30\""));
    }

    @Test
    void absentMembersTakeTheDefaults() {
        CaptionInstruction bare = json("{\"text\":\"x\",\"start\":\"2026-12-12 18:00:00\"}");
        assertEquals("top-left", bare.getPosition().getAnchor());
        assertEquals(0, bare.getPosition().getZ());
        assertEquals("SansSerif", bare.getStyle().getFont());
        assertEquals(24, bare.getStyle().getSize());
        assertEquals(Font.PLAIN, bare.getStyle().getStyle().getValue());
        assertEquals(Color.white, bare.getStyle().getColor());
        assertEquals(100, bare.getOpacity());
        assertEquals(10_000, bare.getEnd().getTime() - bare.getStart().getTime());
        assertEquals("{\"text\":\"x\",\"start\":\"2026-12-12 18:00:00\",\"end\":\"2026-12-12 18:00:10\"}", bare.toString());
    }

    @Test
    void styleAndColourNames() {
        CaptionInstruction styled = json("{\"style\":{\"style\":\"bolditalic\",\"color\":\"yellow\"},\"position\":{\"x\":0.5,\"y\":3}}");
        assertEquals(Font.BOLD | Font.ITALIC, styled.getStyle().getStyle().getValue());
        assertEquals(Color.yellow, styled.getStyle().getColor());
        assertEquals("top-left", styled.getPosition().getAnchor());

        CaptionInstruction hex = json("{\"style\":{\"color\":\"#00ff80\"}}");
        assertEquals(new Color(0, 255, 128), hex.getStyle().getColor());
        assertTrue(hex.toString().contains("\"color\":\"#00ff80\""));

        assertThrows(JsonSyntaxException.class, () -> json("{\"style\":{\"color\":\"nocolour\"}}"));
    }

    @Test
    void idComesFromTheContentAndNotFromTheRemoveFlag() {
        String line = "{\"text\":\"x\",\"start\":\"2026-12-12 18:00:00\",\"duration\":30}";
        CaptionInstruction one = CaptionInstruction.fromLine(line);
        CaptionInstruction two = CaptionInstruction.fromLine(line);
        assertEquals(one.hashCode(), two.hashCode());
        assertEquals(one, two);
        two.setRemoveRequest(true);
        assertEquals(one.hashCode(), two.hashCode());
        assertNotEquals(one.hashCode(), CaptionInstruction.fromLine(line.replace("\"x\"", "\"y\"")).hashCode());

        CaptionInstruction waiting = json("{\"text\":\"x\",\"relativeTo\":{\"scheduleStream\":\"cam1\",\"schedulePlaylistItem\":\"intro\"}}");
        int id = waiting.hashCode();
        assertNull(waiting.getEnd());
        assertEquals(id, waiting.hashCode());
        assertTrue(waiting.isRelative());
    }

    @Test
    void deltaReplacesOnlyWhatItHolds() {
        CaptionInstruction instruction = CaptionInstruction.fromLine("{\"text\":\"a\",\"opacity\":50,\"start\":\"2026-12-12 18:00:00\",\"duration\":20}");
        CaptionInstruction delta = json("{\"text\":\"b\",\"position\":{\"x\":5,\"y\":6}}");
        delta.getEnd();
        instruction.applyDelta(delta);
        assertEquals("{\"text\":\"b\",\"start\":\"2026-12-12 18:00:00\",\"end\":\"2026-12-12 18:00:20\",\"duration\":20.0,"
            + "\"position\":{\"x\":5.0,\"y\":6.0,\"z\":0},\"opacity\":50}", instruction.toString());
    }

    @Test
    void measuredDimensions() throws Exception {
        Dimension small = json("{\"text\":\"10\"}").getMeasuredDimensions();
        Dimension big = json("{\"text\":\"10\",\"style\":{\"size\":48}}").getMeasuredDimensions();
        assertTrue(small.width > 0 && small.height > 0);
        assertTrue(big.width > small.width && big.height > small.height);
        assertEquals(small, json("{\"countDown\":10}").getMeasuredDimensions());

        File image = Files.createTempFile("clamp", ".png").toFile();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", image);
        assertEquals(new Dimension(30, 20), json("{\"image\":\"" + image + "\"}").getMeasuredDimensions());
        assertEquals(new Dimension(0, 0), json("{\"image\":\"/no/such.png\"}").getMeasuredDimensions());
    }
}
