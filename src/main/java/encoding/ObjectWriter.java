/*
 * Declares the same two-argument encode contract as ObjectEncoder, as a separate type.
 */
package encoding;

import java.io.IOException;

public interface ObjectWriter {
    void encode(Object value, Object object) throws IOException;
}
