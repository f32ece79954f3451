/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
