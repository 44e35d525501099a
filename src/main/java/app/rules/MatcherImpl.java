package app.rules;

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

    // Kotlin default-argument constructor: bit 2 of the mask gives the state its default
    public MatcherImpl(Config config, MatcherState state, int mask, DefaultConstructorMarker marker) {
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
        if (!isSame(first, second) || first.arguments().size() != second.arguments().size()) {
            return false;
        }
        for (int i = 0; i < first.arguments().size(); i++) {
            if (!isEqual(first.arguments().get(i), second.arguments().get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isSame(Subject first, Subject second) {
        return config.matches(first.kind(), second.kind());
    }
}
