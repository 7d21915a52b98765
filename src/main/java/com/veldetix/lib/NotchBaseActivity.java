/*
 * A bare Activity subclass that adds nothing, so subclasses get only Activity's own behaviour.
 */
package com.veldetix.lib;

import android.app.Activity;

public class NotchBaseActivity extends Activity {
}
