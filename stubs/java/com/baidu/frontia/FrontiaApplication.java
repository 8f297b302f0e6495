/*
 * Stand-in for Baidu Frontia's application class (push and cloud services SDK, not served by any
 * registry). The app's Application extends it; this stand-in brings no push or cloud service.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
