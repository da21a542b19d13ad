package io.sydatra.payserver.server.router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps a key and a resource path to a value. A route path may hold ":name" segments, which match
 * any one segment and are handed back as parameters; a null path stands for the empty path.
 * Routes are tried in the order they were added.
 */
public class Router<K, V> {

    private final List<Route> routes = new ArrayList<>();

    public Router<K, V> addRoute(K key, String path, V value) {
        routes.add(new Route(key, PathUtil.sanitizePath(path), value));
        return this;
    }

    /**
     * The value of the first route of this key whose path matches; the path's parameters are put
     * into params.
     */
    public Optional<V> route(K key, String path, Map<String, String> params) {
        String[] segments = splitPath(PathUtil.sanitizePath(path));
        for (Route route : routes) {
            if (route.key.equals(key) && matches(route.path, segments, params)) {
                return Optional.of(route.value);
            }
        }
        return Optional.empty();
    }

    /**
     * The path of the first route to this value whose parameters are all given, with the
     * parameters filled in.
     */
    public Optional<String> reverse(V value, Map<String, String> params) {
        for (Route route : routes) {
            if (route.value.equals(value)) {
                String path = PathUtil.replaceWithParams(route.path, params);
                if (!path.isEmpty() && !path.matches("(^|.*/):.*")) {
                    return Optional.of(path);
                }
            }
        }
        return Optional.empty();
    }

    private boolean matches(String routePath, String[] segments, Map<String, String> params) {
        String[] routeSegments = splitPath(routePath);
        if (routeSegments.length != segments.length) {
            return false;
        }
        for (int i = 0; i < routeSegments.length; i++) {
            if (!routeSegments[i].startsWith(":") && !routeSegments[i].equals(segments[i])) {
                return false;
            }
        }
        for (int i = 0; i < routeSegments.length; i++) {
            if (routeSegments[i].startsWith(":")) {
                params.put(routeSegments[i].substring(1), segments[i]);
            }
        }
        return true;
    }

    private static String[] splitPath(String path) {
        return path.isEmpty() ? new String[0] : path.split("/+");
    }

    private class Route {
        private final K key;
        private final String path;
        private final V value;

        private Route(K key, String path, V value) {
            this.key = key;
            this.path = path;
            this.value = value;
        }
    }
}
