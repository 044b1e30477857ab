package com.evleto.svphone;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners for the tests: each call is recorded as its method name followed by its enum, text,
 * number and boolean arguments; the arguments of the last call of each method are kept.
 */
public final class Calls extends CopyOnWriteArrayList<String> implements InvocationHandler {

    private final Map<String, Object[]> mLast = new ConcurrentHashMap<>();

    /** A listener of that interface recording into this list. */
    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    /** The arguments of the last call of that method. */
    public Object[] args(String method) {
        return mLast.get(method);
    }

    /** How many recorded calls are exactly this text. */
    public int count(String call) {
        int n = 0;
        for (String c : this) {
            n += c.equals(call) ? 1 : 0;
        }
        return n;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Calls";
        }
        StringBuilder call = new StringBuilder(method.getName());
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof Enum || arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
                call.append(' ').append(arg);
            }
        }
        mLast.put(method.getName(), args == null ? new Object[0] : args);
        add(call.toString());
        return null;
    }
}
