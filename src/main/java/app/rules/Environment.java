/*
 * Matcher that also exposes a Config and a MatcherState. Its nested singleton holder builds one
 * default MatcherImpl from Config.Default.INSTANCE when the holder class initializes.
 */
package app.rules;

import state.MatcherState;

public interface Environment extends Matcher {
    public static final EnvironmentHolder holder = EnvironmentHolder.INSTANCE;

    /**
     * getDefaultState returns that same instance on every call, and Matcher.DEFAULT is read from
     * it.
     */
    public static final class EnvironmentHolder {
        static final EnvironmentHolder INSTANCE = new EnvironmentHolder();
        // Kotlin default-argument constructor: mask 2 leaves the second argument at its default
        private static final MatcherImpl defaultState = new MatcherImpl(Config.Default.INSTANCE, null, 2, null);

        private EnvironmentHolder() {
        }

        public final MatcherImpl getDefaultState() {
            return defaultState;
        }
    }

    Config getConfig();

    MatcherState getState();
}
