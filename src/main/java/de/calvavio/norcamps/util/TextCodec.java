package de.calvavio.norcamps.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads the constants of r0.EncodedStrings. It decodes nothing: xorDecode hands the bytes on as
 * they are and decodeText makes a String of them, so the hidden values stay hidden.
 */
public class TextCodec {

    public static byte[] xorDecode(byte[] data) {
        return data;
    }

    public static String decodeText(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
