package org.branedex.net;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread construction with an explicit stack size; every thread made here is
 * a daemon.
 */
public final class Threads {

    /** Stack size for threads created here. */
    public static final long STACK = 256 * 1024;

    private Threads() {}

    /** Construction with an explicit stack size. Not started. */
    public static Thread create(Runnable r, String name) {
        // The stack size is a hint the JVM may ignore.
        Thread t = new Thread(null, r, name, STACK);
        // Daemon threads do not keep the JVM alive.
        t.setDaemon(true);
        return t;
    }

    public static void start(Runnable r, String name) {
        create(r, name).start();
    }

    /**
     * A named pool whose threads are all made by {@link #create}, numbered
     * name-1, name-2, ...
     */
    public static ExecutorService pool(final String name, int concurrency) {
        ThreadFactory f = new ThreadFactory() {
            private int n;
            // Synchronized so concurrent calls get distinct numbers, starting at 1.
            public synchronized Thread newThread(Runnable r) {
                return create(r, name + "-" + (++n));
            }
        };
        // A concurrency below 1 makes newFixedThreadPool throw IllegalArgumentException.
        return concurrency == 1
            ? Executors.newSingleThreadExecutor(f)
            : Executors.newFixedThreadPool(concurrency, f);
    }

    /**
     * Short description of an exception: the message alone for IOExceptions,
     * otherwise prefixed with the class name.
     */
    public static String describe(Throwable t) {
        String m = t.getMessage();
        // Some (SocketTimeoutException) have null messages; fall back to the class name.
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        if (t instanceof IOException) return m;
        return t.getClass().getSimpleName() + ": " + m;
    }
}
