/*
 * Turns a stored config and state into MatcherImpl environments, building a fresh instance on each
 * call. It also reports whether a list of resolvers agrees on one config.
 */
package app.rules;

import java.util.List;

import state.MatcherState;

// resolves to a new matcher of its config and state each time
public final class Resolver {
    final Config config;
    final MatcherState state;

    public Resolver(Config config, MatcherState state) {
        this.config = config;
        this.state = state;
    }

    static Environment resolveSelf(Resolver resolver) {
        return resolveWithConfig(resolver, resolver.config);
    }

    static Environment resolveWithConfig(Resolver resolver, Config config) {
        // Keeps the resolver's state but uses the given config, which may be null.
        return new MatcherImpl(config, resolver.state);
    }

    static List<Environment> resolveList(List<Resolver> resolvers) {
        return resolvers.stream().map(Resolver::resolveSelf).toList();
    }

    // whether the resolvers share one config
    static Boolean checkList(List<Resolver> resolvers) {
        // distinct uses equals, so all null configs count as one value. An empty or single-element
        // list gives true, and [Default, null] gives false.
        return resolvers.stream().map(r -> r.config).distinct().count() <= 1;
    }
}
