/*
 * Declares a single two-argument encode operation that may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ObjectEncoder {
    void encode(Object value, Object object) throws IOException;
}
