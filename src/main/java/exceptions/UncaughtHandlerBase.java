/*
 * Abstract base over e2_2 and s0_2. Its public constructor accepts a g_2, ignores it and runs the
 * private no-argument constructor.
 */
package exceptions;

import k9.g_2;

import t9.e2_2;
import t9.s0_2;

public abstract class UncaughtHandlerBase extends e2_2 implements s0_2 {
    public UncaughtHandlerBase(final g_2 context) {
        this();
    }

    private UncaughtHandlerBase() {
    }
}
