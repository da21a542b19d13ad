package io.mpos.comlinks.tcp.transport.threads;

/**
 * Sleeps the current thread; an interrupt ends the sleep early and keeps the thread's interrupt flag.
 */
class ThreadHelper {

    private ThreadHelper() {
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
