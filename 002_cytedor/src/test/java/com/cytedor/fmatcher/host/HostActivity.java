package com.cytedor.testhost;

import android.app.Activity;

/** The host app's activity, in its own package beside its BuildConfig. */
public class HostActivity extends Activity {}
