// Stand-in for the host platform's DataSet API (kd.bos.algo): in-memory engine written from the project's calls.
package kd.bos.algo.util.io;

public final class IOUtils {
    private IOUtils() {
    }

    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
                // quiet by contract
            }
        }
    }

    public static void closeAllQuietly(AutoCloseable... cs) {
        if (cs != null) {
            for (AutoCloseable c : cs) closeQuietly(c);
        }
    }
}
