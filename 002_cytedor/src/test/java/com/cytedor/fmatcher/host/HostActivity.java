package com.cytedor.fmatcher.host;

import android.app.Activity;

/** The host app's activity, in a subpackage of the app's package, whose BuildConfig the SDK reads. */
public class HostActivity extends Activity {}
