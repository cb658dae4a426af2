/*
 * Turns archive strings into UTF-8 bytes and back; decode(encode(s)) gives s for any well-formed
 * string.
 */
package codec;

import java.nio.charset.StandardCharsets;

/**
 * How an archive value travels to the cloud: its UTF-8 bytes.
 */
public class ArchiveCodec {
    public static byte[] encode(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
