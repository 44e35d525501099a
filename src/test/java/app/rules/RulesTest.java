package app.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
    public void defaultIsTheSharedMatcherWithDefaultConfigAndState() {
        assertSame(Environment.holder.getDefaultState(), Matcher.DEFAULT);
        assertSame(Config.Default.INSTANCE, ((Environment) Matcher.DEFAULT).getConfig());
        assertEquals(new MatcherState(), ((Environment) Matcher.DEFAULT).getState());
    }

    @Test
    public void matcherComparesKindsAndArguments() {
        Subject list = subject("List", subject("Int"));
        assertTrue(Matcher.DEFAULT.isEqual(list, subject("List", subject("Int"))));
        assertFalse(Matcher.DEFAULT.isSame(list, subject("Set", subject("Int"))));
        assertTrue(Matcher.DEFAULT.isSame(list, subject("List", subject("Long"))));
        assertFalse(Matcher.DEFAULT.isEqual(list, subject("List", subject("Long"))));
        assertFalse(Matcher.DEFAULT.isEqual(list, subject("List", subject("Int"), subject("Int"))));
        assertFalse(Matcher.DEFAULT.isEqual(subject("Map", list), subject("Map", subject("List", subject("Long")))));
    }

    @Test
    public void thunksResolveAnewOnEveryCall() {
        Config other = new Config() {
            @Override
            public boolean matches(SubjectKind first, SubjectKind second) {
                return true;
            }
        };
        MatcherState state = new MatcherState();
        Resolver resolver = new Resolver(Config.Default.INSTANCE, state);
        Resolver otherResolver = new Resolver(other, state);
        ContextThunk context = new ContextThunk(resolver);
        Environment first = (Environment) context.invoke();
        assertSame(Config.Default.INSTANCE, first.getConfig());
        assertSame(state, first.getState());
        assertNotSame(first, context.invoke());
        assertSame(other, ((Environment) new PairThunk(resolver, other).invoke()).getConfig());
        List<?> resolved = (List<?>) new ListThunk(List.of(resolver, otherResolver)).invoke();
        assertSame(other, ((Environment) resolved.get(1)).getConfig());
        assertEquals(true, new ListCheckThunk(List.of(resolver, resolver)).invoke());
        assertEquals(false, new ListCheckThunk(List.of(resolver, otherResolver)).invoke());
        assertEquals(2, ((Set<?>) new SetThunk(Set.of(resolver, otherResolver)).invoke()).size());
    }
}
