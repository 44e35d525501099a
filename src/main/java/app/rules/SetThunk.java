/*
 * Deferred call that hands the captured set to SetResolver.resolve whenever invoke is called.
 */
package app.rules;

import kotlin.jvm.functions.Function0;

import java.util.Set;

class SetThunk implements Function0 {

    private final Set set;

    public SetThunk(Set set) {
        this.set = set;
    }

    @Override
    public Object invoke() {
        return SetResolver.resolve(this.set);
    }
}
