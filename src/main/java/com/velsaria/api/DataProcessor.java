/*
 * Turns a raw byte buffer into a "name|count" string and logs its work to standard output. The
 * count is byte 18 if it is between 1 and 4. Otherwise it is the first byte at indexes 16 to 20 in
 * that range, or 0 if none is. The name is the last run of ASCII letters, digits or underscores in
 * the buffer's UTF-8 text.
 */
package com.velsaria.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProcessor {

    public static String processData(byte[] rawData) {
        // A null buffer or one under 22 bytes yields an empty name and count 0, giving "|0".
        if (rawData == null || rawData.length < 22) {
            System.out.println("⚠️ rawData too short: " + (rawData != null ? rawData.length : "null"));
            return "|0";
        }

        // Log bytes
        System.out.println("🔍 rawData bytes [0-25]:");
        // Dumps at most the first 26 bytes, eight per line. Masking with 0xFF turns the signed
        // bytes into values from 0 to 255.
        for (int i = 0; i < Math.min(26, rawData.length); i++) {
            System.out.printf("[%d]=0x%02X(%d) ", i, rawData[i] & 0xFF, rawData[i] & 0xFF);
            if ((i + 1) % 8 == 0) System.out.println();
        }
        System.out.println();

        int playerCount = 0;

        // Byte[18] = player_count
        int byte18 = rawData[18] & 0xFF;
        System.out.println("🔍 Byte[18] = " + byte18);

        // For example, byte 18 = 0x03 gives a count of 3, while 0x00 or 0x09 falls through to the
        // scan.
        if (byte18 >= 1 && byte18 <= 4) {
            playerCount = byte18;
            System.out.println("✅ player_count from byte[18]: " + playerCount);
        } else {
            // Fallback: scan 16-20
            System.out.println("⚠️ Byte[18] invalid, trying other positions...");
            // For example, bytes 16 to 20 = 0, 7, 9, 2, 1 stop at index 19 and give a count of 2.
            for (int i = 16; i <= 20 && i < rawData.length; i++) {
                int val = rawData[i] & 0xFF;
                if (val >= 1 && val <= 4) {
                    playerCount = val;
                    System.out.println("✅ Found player_count at byte[" + i + "]: " + playerCount);
                    break;
                }
            }
        }

        // Game name
        String textData = new String(rawData, StandardCharsets.UTF_8);
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
        Matcher matcher = pattern.matcher(textData);
        List<String> matches = new ArrayList<>();
        while (matcher.find()) {
            matches.add(matcher.group());
        }
        // The last match wins; text "ab..cd_1" gives "cd_1". The pattern excludes '|', so the
        // separator in the result stays unambiguous.
        String gameName = matches.isEmpty() ? "" : matches.get(matches.size() - 1);

        System.out.println("📊 Result: " + gameName + " | players: " + playerCount);
        return gameName + "|" + playerCount;
    }
}
