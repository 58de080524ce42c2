// Stand-in for the Flutter engine's plugin registry (no registry serves the engine).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
