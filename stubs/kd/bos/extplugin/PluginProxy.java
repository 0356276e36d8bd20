// Stand-in for the host platform's extension points: the plug-ins registered for a scene come from the
// scenario's "extplugins" section { scene: [class names] }; without one, the default implementation answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.host.Store;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String scene, List<?> filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (JsonNode className : Store.scenario("extplugins").path(scene)) {
            try {
                proxy.plugins.add(type.cast(Class.forName(className.asText()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension plug-in " + className.asText(), e);
            }
        }
        if (proxy.plugins.isEmpty() && defaultImpl != null) {
            proxy.plugins.add(defaultImpl);
        }
        return proxy;
    }

    /** The results of the registered plug-ins, else of the default implementation, else none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
