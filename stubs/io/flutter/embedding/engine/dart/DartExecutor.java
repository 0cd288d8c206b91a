// Stand-in for Flutter's DartExecutor, which is not served here. It plays the Dart side of the
// app's channels: a run calls a method on a channel and gets native's reply, and reads, in order,
// what native invoked. Messages pass as Java objects, not as encoded bytes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> invokedByNative = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        invokedByNative.add(call);
    }

    /** Dart calls method on channel; returns what native passed to Result.success. */
    public Object invokeMethod(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result -> reply[0] = result);
        return reply[0];
    }

    /** What native invoked on Dart, in order. */
    public List<MethodCall> invokedByNative() {
        return invokedByNative;
    }
}
