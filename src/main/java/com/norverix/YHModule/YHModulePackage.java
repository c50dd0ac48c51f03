/*
 * Lets React Native create a new YHModule bound to the supplied context on each call, and gives it
 * a new, empty list of view managers.
 */
package com.norverix.YHModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contributes only the YHModule native module; no view managers come from here.
 */
public class YHModulePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Arrays.asList returns a fixed-size list, so callers can read it but cannot add to it or
        // remove from it.
        return Arrays.<NativeModule>asList(
            new YHModule(context)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // This is a new, modifiable ArrayList each time rather than a shared empty list.
        return new ArrayList<>();
    }
}
