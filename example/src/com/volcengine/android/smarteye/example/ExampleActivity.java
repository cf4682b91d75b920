package com.volcengine.android.smarteye.example;

import android.app.Activity;
import android.os.Bundle;

import com.volcengine.android.smarteye.SmartEyeAndroid;

/**
 * Example host app: turns precise testing on, shows the floating assistant and starts the runtime
 * coverage upload, as an app embedding the library does.
 */
public class ExampleActivity extends Activity {

    /**
     * The SmartEye server; the README's command points it at the stand-in in stubs/.
     */
    static final String HOST = System.getProperty("smarteye.host", "http://127.0.0.1:8765/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(this);
        smartEye.setDebugOn(true);
        smartEye.setTestEnv(HOST);
        smartEye.enable(this, true);
        smartEye.start(this);
        smartEye.startCoverage();
    }
}
