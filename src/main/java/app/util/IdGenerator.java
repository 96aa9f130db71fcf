/*
 * Builds each id by drawing length characters uniformly from the 62 letters and digits with
 * SecureRandom; a length of zero gives an empty string.
 */
package app.util;

import java.security.SecureRandom;

/**
 * Random alphanumeric ids of a fixed length.
 */
public class IdGenerator {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public IdGenerator(int length) {
        this.length = length;
    }

    public String nextId() {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            id.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return id.toString();
    }
}
