/*
 * Removes the four hyphens from UUID.toString, whose hex digits are lowercase.
 */
package util;

import java.util.UUID;

public class IdGenerator {
    private IdGenerator() {
    }

    /** A random id, 32 hex digits. */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
