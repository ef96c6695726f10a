/*
 * Sits in package com.parse to reach Parse's internals, and clears the eventually queue and both
 * plugin registries.
 */
package com.parse;

/** Parse keeps its set-up in statics; the tests clear it so that each test's Application can initialize it again. */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
