/*
 * Deferred call that passes the captured list to Resolver.checkList on every invoke and returns
 * its result.
 */
package app.rules;

import kotlin.jvm.functions.Function0;

import java.util.List;

class ListCheckThunk implements Function0 {

    private final List list;

    public ListCheckThunk(List list) {
        this.list = list;
    }

    @Override
    public Object invoke() {
        return Resolver.checkList(this.list);
    }
}
