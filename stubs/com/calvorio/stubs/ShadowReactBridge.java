// Stand-in for React Native's native library loading (a Robolectric shadow): loads nothing.
package com.calvorio.stubs;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
}
