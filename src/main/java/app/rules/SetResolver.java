/*
 * Resolves each resolver to its own environment; MatcherImpl defines no equals, so none of them
 * merge in the set.
 */
package app.rules;

import java.util.Set;
import java.util.stream.Collectors;

final class SetResolver {
    static Set<Environment> resolve(Set<Resolver> resolvers) {
        return resolvers.stream().map(Resolver::resolveSelf).collect(Collectors.toSet());
    }
}
