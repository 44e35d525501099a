package app.rules;

import java.util.HashSet;
import java.util.Set;

final class SetResolver {
    private SetResolver() {
    }

    static Set<Environment> resolve(Set<Resolver> resolvers) {
        return new HashSet<>(Resolver.resolveList(resolvers.stream().toList()));
    }
}
