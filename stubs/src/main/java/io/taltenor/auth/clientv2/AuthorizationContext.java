// Stand-in for the maker's auth-client library (io.taltenor.auth.clientv2), which no registry serves.
package io.taltenor.auth.clientv2;

import java.util.UUID;

import lombok.Value;

/**
 * The calling identity of the current thread.
 */
@Value
public class AuthorizationContext {

    private static final ThreadLocal<AuthorizationContext> CURRENT = new ThreadLocal<>();

    UUID identityId;

    public static AuthorizationContext getContext() {
        AuthorizationContext context = CURRENT.get();
        if (context == null) {
            throw new IllegalStateException("No AuthorizationContext on this thread");
        }
        return context;
    }

    /**
     * Sets the current thread's context; null clears it.
     */
    public static void setContext(AuthorizationContext context) {
        CURRENT.set(context);
    }

}
