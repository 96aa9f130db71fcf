/*
 * Below Android API 28, forwards an exception to the handler returned by Thread's hidden static
 * getUncaughtExceptionPreHandler, which it finds by reflection. The Method lookup runs once, and
 * its result is cached in _preHandler even when the lookup fails. x0 invokes the cached method on
 * each call and passes the current thread and the exception to the handler it returns. On API 28
 * and later, or when no handler is found, x0 does nothing.
 */
package exceptions;

import android.os.Build;

import c9.g_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import t9.h0_2;

public final class UncaughtHandler extends c9.a_2 implements h0_2 {
    /**
     * Holds this until the lookup has run, then the found Method or null. The self-reference works
     * as a not-yet-looked-up marker because a Method can never be this object.
     */
    private volatile Object _preHandler = this;

    public UncaughtHandler() {
        super(h0_2.i);
    }

    // Looks up the hidden Thread.getUncaughtExceptionPreHandler() once and caches the result
    private final Method getPreHandlerMethod() {
        Object obj = _preHandler;
        if (obj != this) {
            return (Method) obj;
        }
        Method declaredMethod;
        try {
            declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // A non-public or instance method is rejected, since the invoke(null) call in x0 needs
            // a public static method.
            declaredMethod = (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) ? declaredMethod : null;
        } catch (Throwable e) {
            declaredMethod = null;
        }
        // null is cached too, so a missing method is not searched for again.
        _preHandler = declaredMethod;
        return declaredMethod;
    }

    @Override
    public void x0(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 28) {
            Method preHandlerMethod = getPreHandlerMethod();
            Object invoke = preHandlerMethod != null ? preHandlerMethod.invoke(null) : null;
            // Any result that is not a handler, including null, is ignored.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = invoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) invoke : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
