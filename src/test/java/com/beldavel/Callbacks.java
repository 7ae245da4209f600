package com.beldavel;

import com.beldavel.LLActivity.ILLLibSetCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What Unity's AndroidJavaProxy is to the game's scripts: a java.lang.reflect.Proxy of
 * ILLLibSetCallback. Each call is kept as its arguments joined by commas, e.g. "id,true".
 */
public class Callbacks {
    public final List<String> calls = new ArrayList<>();
    public final ILLLibSetCallback proxy = (ILLLibSetCallback) Proxy.newProxyInstance(
            ILLLibSetCallback.class.getClassLoader(), new Class<?>[]{ILLLibSetCallback.class},
            (self, method, args) -> {
                // equals, hashCode and toString are answered here and never recorded, so the proxy
                // can be compared or hashed without adding to calls.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(self) : "Callbacks";
                }
                // A call with no arguments has null args and is recorded as "".
                String call = args == null ? "" : String.join(",", Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
                // Access goes through the lock because last() reads the same list.
                synchronized (calls) { calls.add(call); }
                return null;
            });

    public String last() {
        synchronized (calls) { return calls.isEmpty() ? null : calls.get(calls.size() - 1); }
    }
}
