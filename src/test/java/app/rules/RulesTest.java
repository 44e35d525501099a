/*
 * Exercises the matcher rules: the shared default environment, kind and argument comparison, and
 * the resolver thunks. Subjects are built from kind names, and the comparisons rely on record
 * equality of SubjectKind and MatcherState.
 */
package app.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import model.Subject;
import model.SubjectKind;
import org.junit.Test;
import state.MatcherState;

public class RulesTest {
    private static Subject subject(String kind, Subject... arguments) {
        return new Subject(new SubjectKind(kind), List.of(arguments));
    }

    @Test
    public void defaultIsOneSharedMatcher() {
        Environment matcher = Environment.holder.getDefaultState();
        assertSame(matcher, Matcher.DEFAULT);
        // MatcherState has no components, so a new instance equals the default's state.
        assertEquals(List.of(Config.Default.INSTANCE, new MatcherState()), List.of(matcher.getConfig(), matcher.getState()));
    }

    @Test
    public void matcherComparesKindsAndArguments() {
        Subject list = subject("List", subject("Int"));
        assertTrue(Matcher.DEFAULT.isEqual(list, subject("List", subject("Int"))));
        assertFalse(Matcher.DEFAULT.isSame(list, subject("Set", subject("Int"))));
        // isSame looks only at root kinds, so a List without arguments still matches.
        assertTrue(Matcher.DEFAULT.isSame(list, subject("List")));
        assertFalse(Matcher.DEFAULT.isEqual(list, subject("List")));
        // The difference lies two levels down, Int against Long, so isEqual must recurse through
        // the arguments to catch it.
        assertFalse(Matcher.DEFAULT.isEqual(subject("Map", list), subject("Map", subject("List", subject("Long")))));
    }

    @Test
    public void thunksResolveAnewOnEveryCall() {
        Resolver resolver = new Resolver(Config.Default.INSTANCE, new MatcherState());
        // A null config; resolving still works and gives an environment whose config is null.
        Resolver other = new Resolver(null, resolver.state);
        ContextThunk context = new ContextThunk(resolver);
        // Two invokes must give distinct objects.
        assertNotSame(context.invoke(), context.invoke());
        assertNull(((Environment) new PairThunk(resolver, null).invoke()).getConfig());
        assertNull(((Environment) ((List<?>) new ListThunk(List.of(resolver, other)).invoke()).get(1)).getConfig());
        // One resolver gives true. Default and null are two distinct configs, so the pair gives
        // false.
        assertEquals(List.of(true, false), List.of(new ListCheckThunk(List.of(resolver)).invoke(),
                new ListCheckThunk(List.of(resolver, other)).invoke()));
        // Resolver defines no equals, so Set.of accepts both, and the result holds two separate
        // environments.
        assertEquals(2, ((Set<?>) new SetThunk(Set.of(resolver, other)).invoke()).size());
    }
}
