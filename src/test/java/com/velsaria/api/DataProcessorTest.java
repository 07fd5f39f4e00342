/*
 * Checks DataProcessor.processData on hand-built blobs; the result is the game name and the player
 * count joined by '|'.
 */
package com.velsaria.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DataProcessorTest {

    /** 22 bytes holding the given values from byte 16 on, followed by the tail text. */
    private static byte[] blob(String tail, int... from16) {
        // Bytes 16 to 21 stay zero unless given, and the tail text always starts at byte 22.
        byte[] name = tail.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[22 + name.length];
        for (int i = 0; i < from16.length; i++) {
            data[16 + i] = (byte) from16[i];
        }
        System.arraycopy(name, 0, data, 22, name.length);
        return data;
    }

    @Test
    void takesPlayersFromByte18AndTheLastNameRun() {
        // Byte 18 holds 3 and the tail is "ab-Chess_2" followed by a NUL byte; the expected name
        // keeps only the part after the '-'.
        assertEquals("Chess_2|3", DataProcessor.processData(blob("ab-Chess_2\0", 4, 0, 3)));
    }

    @Test
    void fallsBackToTheFirstValidByteFrom16To20() {
        // Byte 18 holds 7 in the first blob, yet the expected count is 2, the value at byte 17;
        // the second blob expects 0.
        assertEquals("Snake|2", DataProcessor.processData(blob("Snake", 9, 2, 7, 4, 0)));
        assertEquals("Snake|0", DataProcessor.processData(blob("Snake", 0, 5, 0, 200, 9)));
    }

    @Test
    void aBlobUnder22BytesGivesNoNameAndNoPlayers() {
        // Only 21 zero bytes, one short of where the tail would begin.
        assertEquals("|0", DataProcessor.processData(new byte[21]));
    }
}
