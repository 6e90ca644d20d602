/*
 * Lazily creates one AndroidBus, bound to the main thread by Otto's ThreadEnforcer, and returns
 * that same instance to every later caller.
 */
package com.zalbeVio.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    private static AndroidBus bus;

    public static Bus sharedInstance() {
        if (bus == null) {
            bus = new AndroidBus(ThreadEnforcer.MAIN);
        }
        return bus;
    }

    private BusProvider() {

    }
}
