// Stand-in for React Native's native map (a Robolectric shadow): keeps what the module puts in a
// Java map, so the payload of an event can be read back.
package com.calvorio.stubs;

import com.facebook.react.bridge.WritableNativeMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {
    /**
     * Entries are kept in put order, which the ranging test's expected payload text relies on.
     */
    public final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    protected void putString(String key, String value) {
        values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        values.put(key, value);
    }
}
