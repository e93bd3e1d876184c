/*
 * Fans one call out to many listeners. Objects are registered with addListener, and getListener
 * builds a dynamic proxy that implements the interfaces given to the constructor. Each call on
 * that proxy is passed, in registration order, to every registered object that is an instance of
 * the called method's declaring interface. The proxy always returns null, so the methods are
 * expected to return void.
 */
package com.ralrano.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听代理：getListener() 返回的代理把调用转给每个实现了该方法所在接口的监听者
 */
public class MPSMonitorProxy {
    private final Class<?>[] mInterfaces;
    private final List<Object> mListeners = new ArrayList<Object>();

    public MPSMonitorProxy(Class<?>... interfaces) {
        mInterfaces = interfaces;
    }

    public void addListener(Object listener) {
        // contains uses equals, so registering the same listener twice has no effect.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public Object getListener() {
        if (mListeners.isEmpty()) {
            // With no listeners registered there is no proxy, so callers must check for null.
            return null;
        }
        // A new proxy is built on each call. Its handler reads mListeners at call time, so
        // listeners added later are still reached.
        return Proxy.newProxyInstance(MPSMonitorProxy.class.getClassLoader(), mInterfaces, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Iterates a copy so that a listener may add or remove listeners during dispatch.
                for (Object listener : new ArrayList<Object>(mListeners)) {
                    if (method.getDeclaringClass().isInstance(listener)) {
                        // An exception from a listener arrives wrapped by Method.invoke and stops
                        // delivery to the remaining listeners.
                        method.invoke(listener, args);
                    }
                }
                return null;
            }
        });
    }
}
