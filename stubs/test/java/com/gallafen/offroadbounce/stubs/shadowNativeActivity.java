// Stand-in for NativeActivity's loading of native code, which Robolectric cannot do (its class
// loader is no BaseDexClassLoader). A Robolectric shadow: onCreate calls through to
// Activity.onCreate and then starts the native library, as its entry point does on a device. The
// rest of NativeActivity stays Robolectric's.
package com.gallafen.offroadbounce.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class shadowNativeActivity extends ShadowActivity {
    @RealObject
    NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Only Activity.onCreate runs; NativeActivity's own, which loads the native library, is
        // skipped.
        reflector(activityReflector.class, nativeActivity).onCreate(savedInstanceState);
        startNativeCode();
    }

    /**
     * The native library's entry point; the stand-in of the library overrides it.
     */
    protected void startNativeCode() {
    }

    @ForType(Activity.class)
    interface activityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
