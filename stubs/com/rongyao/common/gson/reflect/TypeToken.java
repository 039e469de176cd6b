// Stand-in for the host's bundled Gson TypeToken: a subclass such as new TypeToken<List<X>>() {}
// gives its type argument.
package com.rongyao.common.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    private final Type type;

    protected TypeToken() {
        // A raw subclass fails here with a ClassCastException, whereas Gson's TypeToken reports a
        // missing type parameter with its own exception.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
