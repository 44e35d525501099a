/*
 * Deferred call that captures a resolver and a Config together, so that invoke can later run
 * Resolver.resolveWithConfig with both, once per call.
 */
package app.rules;

import kotlin.jvm.functions.Function0;

class PairThunk implements Function0 {

    private final Resolver resolver;

    private final Config config;

    public PairThunk(Resolver resolver, Config config) {
        this.resolver = resolver;
        this.config = config;
    }

    @Override
    public Object invoke() {
        return Resolver.resolveWithConfig(this.resolver, this.config);
    }
}
