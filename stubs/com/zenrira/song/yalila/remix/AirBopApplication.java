// Stand-in for the push service's base application: an android.app.Application. Push is not rebuilt.
package com.zenrira.song.yalila.remix;

import android.app.Application;

public class AirBopApplication extends Application {
}
