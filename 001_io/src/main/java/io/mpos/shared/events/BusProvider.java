/*
 * Hands out one shared Otto bus for the whole process, reached only through getInstance since the
 * constructor is private. The bus is a LoggingBus, which writes the class of each registered,
 * unregistered or posted object to the trace log and then passes the call to Otto unchanged.
 */
package io.mpos.shared.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.mpos.shared.helper.Log;

/**
 * Singleton which provides "over-the-Busses" communication based on Square's Otto library
 */
public final class BusProvider {

    private static final String TAG = "BusProvider";

    /**
     * ANY turns off Otto's thread check, so any thread may register or post, and handlers run on
     * the posting thread.
     */
    private static final Bus BUS = new LoggingBus(ThreadEnforcer.ANY, "InternalBus");

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
        // No instances.
    }

    public final void post(Object event) {
        BUS.post(event);
    }

    static class LoggingBus extends Bus {

        public LoggingBus(ThreadEnforcer enforcer, String identifier) {
            super(enforcer, identifier);
        }

        @Override
        public void register(Object object) {
            Log.t(TAG, "register: " + object.getClass());
            super.register(object);
        }

        @Override
        public void unregister(Object object) {
            Log.t(TAG, "unregister: " + object.getClass());
            super.unregister(object);
        }

        @Override
        public void post(Object event) {
            Log.t(TAG, "post: " + event.getClass());
            super.post(event);
        }
    }
}
