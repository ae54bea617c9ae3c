// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the extension points of a scene; with no extension plugins registered, the default one runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final String scene;

    private PluginProxy(T defaultPlugin, String scene) {
        this.defaultPlugin = defaultPlugin;
        this.scene = scene;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter) {
        return new PluginProxy<>(defaultPlugin, scene);
    }

    /** Runs the extensions (here the default one) and gives their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
