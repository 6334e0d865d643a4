/*
 * Stand-in for the push SDK's InstrumentedActivity, whose old API no package registry serves.
 * It is a plain Activity: the SDK's usage analytics are not rebuilt.
 */
package com.urbanairship.analytics;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
