// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the engine). The engine
// keeps each channel's handler; send is how the Dart side delivers a call.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
