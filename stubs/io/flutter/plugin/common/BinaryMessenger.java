// Stand-in for Flutter's BinaryMessenger, which is not served here: the link between a
// MethodChannel and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
