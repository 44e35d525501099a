/*
 * Tests two Subjects for equality or sameness. DEFAULT is the shared MatcherImpl from
 * Environment's holder, and the nested Comparator tests a pair of SubjectKinds.
 */
package app.rules;

import model.Subject;
import model.SubjectKind;

public interface Matcher {
    public static final Matcher DEFAULT = Environment.holder.getDefaultState();

    public interface Comparator {
        boolean matches(SubjectKind first, SubjectKind second);
    }

    boolean isEqual(Subject first, Subject second);

    boolean isSame(Subject first, Subject second);
}
