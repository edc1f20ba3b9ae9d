/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and starts new ones when
 * all are busy.
 */
package jp.co.obbetec.konnect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class FileLoadUtils {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private FileLoadUtils() {}

    static void executeOnAsyncThread(Runnable runnable) {
        executor.execute(runnable);
    }

}
