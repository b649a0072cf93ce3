package com.braradex.speedracercat;

import android.app.Activity;

/**
 * The screen that OdemeOnayActivity opens once the pending payments are queued.
 */
public class GirisActivity extends Activity {

}
