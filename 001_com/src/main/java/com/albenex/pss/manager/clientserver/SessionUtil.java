/*
 * Wraps a Session implementation in a dynamic proxy for a given interface. Each call is first
 * checked against the session's validity, then refreshes the timestamps chosen by the Session
 * annotations, then runs on the implementation. Exceptions thrown by the implementation are logged
 * and passed through SafeRemoteException.safe before being rethrown.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.auth.NoAuthorisationError;
import com.albenex.pss.manager.ui.clientserver.PssServerSessionExpectedException;
import com.albenex.pss.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SessionUtil {
    private static final Log LOG = Log.makeLog();

    /**
     * Validity is checked before any touch, so a call that finds the session expired cannot revive
     * it. The proxy receives the interface's Method, so the Session annotations take effect only
     * when placed on the interface methods, not on the implementation.
     */
    public static <S> S createSessionCheckProxy(final Class<S> ifc, final Session implementation) {
        @SuppressWarnings("unchecked")
        S proxy = (S) Proxy.newProxyInstance(ifc.getClassLoader(), new Class<?>[] { ifc }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                boolean requiresValidSession = methodRequiresValidSession(method);
                if (requiresValidSession) {
                    if (!implementation.checkIfStillValid()) {
                        LOG.error("Session has expired calling method %s.%s()", implementation.getClass().getSimpleName(),
                                method.getName());
                        throw new NoAuthorisationError("Session has expired");
                    }
                }

                try {
                    if (methodPreventsTimeout(method)) {
                        implementation.touched();
                    }
                    if (methodPreventsConnectionTimeout(method)) {
                        implementation.connectionTouched();
                    }
                    return method.invoke(implementation, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // PssServerSessionExpectedException is logged at info without a stack trace;
                    // every other cause is logged at error with its stack.
                    if (cause instanceof PssServerSessionExpectedException) {
                        LOG.info("Exception thrown trying to invoke method %s: %s %s", method.getName(),
                                cause.getClass().getSimpleName(), cause.getMessage());
                    } else {
                        LOG.error(cause, "Error thrown trying to invoke method %s", method.getName());
                    }
                    throw SafeRemoteException.safe(cause);
                }
            }
        });
        return proxy;
    }

    public static boolean methodPreventsConnectionTimeout(final Method method) {
        boolean prevents = method.isAnnotationPresent(Session.PreventsConnectionTimeout.class);
        // An unannotated method refreshes both timestamps, and DoesNotPreventTimeout alone
        // refreshes neither.
        return prevents || methodPreventsTimeout(method);
    }

    public static boolean methodPreventsTimeout(final Method method) {
        return !method.isAnnotationPresent(Session.DoesNotPreventTimeout.class);
    }

    /**
     * equals, hashCode and toString reach the handler too; they are exempt so they still work on
     * an expired session.
     */
    public static boolean methodRequiresValidSession(final Method method) {
        return !method.getName().equals("equals") && !method.getName().equals("hashCode") && !method.getName().equals("toString")
                && !method.isAnnotationPresent(Session.NoValidSessionRequired.class);
    }
}
