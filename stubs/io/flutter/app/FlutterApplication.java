// Stand-in for the Flutter engine's application class (the engine is not served here): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
