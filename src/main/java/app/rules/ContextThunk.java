/*
 * Deferred call that runs Resolver.resolveSelf on the captured resolver each time invoke is
 * called, with no caching.
 */
package app.rules;

import kotlin.jvm.functions.Function0;

class ContextThunk implements Function0 {

    private final Resolver resolver;

    public ContextThunk(Resolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Object invoke() {
        return Resolver.resolveSelf(this.resolver);
    }
}
