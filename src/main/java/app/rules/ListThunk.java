/*
 * Deferred call that passes the captured list to Resolver.resolveList on every invoke.
 */
package app.rules;

import kotlin.jvm.functions.Function0;

import java.util.List;

class ListThunk implements Function0 {

    private final List list;

    public ListThunk(List list) {
        this.list = list;
    }

    @Override
    public Object invoke() {
        return Resolver.resolveList(this.list);
    }
}
