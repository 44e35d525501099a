/*
 * Supplies the kind comparison that MatcherImpl.isSame delegates to. Default is a singleton with a
 * private constructor that relies on SubjectKind record equality, so two kinds with equal names
 * match.
 */
package app.rules;

import model.SubjectKind;

public abstract class Config implements Matcher.Comparator {

    // matches kinds that are equal
    public static final class Default extends Config {
        public static final Default INSTANCE = new Default();

        private Default() {
        }

        @Override
        public boolean matches(SubjectKind first, SubjectKind second) {
            return first.equals(second);
        }
    }
}
