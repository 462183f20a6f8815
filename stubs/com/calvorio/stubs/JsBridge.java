// Stand-in for React Native's JS bridge (its CatalystInstance and the JavaScript side): it gives
// a ReactApplicationContext the message queues it asks for and records each event emitted to JS.
package com.calvorio.stubs;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;

public class JsBridge implements InvocationHandler {
    public record Event(String name, Map<String, Object> payload) {}

    public final List<Event> events = new ArrayList<>();

    public void attach(ReactApplicationContext context) {
        context.initializeWithInstance(as(CatalystInstance.class));
    }

    private <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration": return as(ReactQueueConfiguration.class);
            case "getUIQueueThread": case "getNativeModulesQueueThread": case "getJSQueueThread":
                return as(MessageQueueThread.class);
            case "getJSModule": return as((Class<?>) args[0]);
            case "emit":
                events.add(new Event((String) args[0], args[1] == null ? null
                        : ((ShadowWritableNativeMap) Shadow.extract(args[1])).values));
                return null;
            // Any other call does nothing and returns false or null, so work posted to these
            // message queue threads is never run, unlike in React Native.
            default: return method.getReturnType() == boolean.class ? false : null;
        }
    }
}
