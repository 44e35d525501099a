/*
 * Compares subject trees under a Config, and holds a MatcherState that it only stores and hands
 * back. isSame looks at the two root kinds alone. isEqual also needs equal argument counts and
 * recurses pairwise through the arguments, so equality implies sameness at every level of the
 * tree.
 */
package app.rules;

import java.util.List;
import java.util.stream.IntStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import model.Subject;
import state.MatcherState;

public final class MatcherImpl implements Environment {
    private final Config config;
    private final MatcherState state;

    public MatcherImpl(Config config, MatcherState state) {
        this.config = config;
        this.state = state;
    }

    // Kotlin's default-argument form: mask bit 2 gives the state its default
    public MatcherImpl(Config config, MatcherState state, int mask, DefaultConstructorMarker marker) {
        // Every mask bit other than 2, and the marker, are ignored, and the config always passes
        // through unchanged.
        this(config, (mask & 2) != 0 ? new MatcherState() : state);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public MatcherState getState() {
        return state;
    }

    @Override
    public boolean isEqual(Subject first, Subject second) {
        List<Subject> one = first.arguments();
        List<Subject> other = second.arguments();
        // The checks run left to right and stop early: a kind or count mismatch skips the
        // recursion, so IntStream.range never indexes past the shorter list. Example: List(Int)
        // against List() passes isSame but fails on size 1 versus 0.
        return isSame(first, second) && one.size() == other.size()
                && IntStream.range(0, one.size()).allMatch(i -> isEqual(one.get(i), other.get(i)));
    }

    @Override
    public boolean isSame(Subject first, Subject second) {
        return config.matches(first.kind(), second.kind());
    }
}
