package tn.bassira.nativeapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Superclass of every screen. It gives each screen its client for the school's server.
 */
public abstract class BaseActivity extends Activity {
    protected ApiClient api;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
    }
}
