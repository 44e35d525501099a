package app.rules;

import functions.Producer;

/**
 * Defers Resolver.resolveSelf until invoke; each invoke calls it again, nothing is cached.
 */
class ContextThunk implements Producer {

    private final Resolver resolver;

    public ContextThunk(Resolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Object invoke() {
        Object result;
        result = Resolver.resolveSelf(this.resolver);
        return result;
    }
}
