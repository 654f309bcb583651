// Stand-in for the host platform's LogFactory (kd.bos.logging): written from the project's calls.
package kd.bos.logging;

/** Quiet by default; with -Dkd.log=true messages go to stderr. */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new StderrLog(owner.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable t) {
            // Unlike the platform's logger, which writes through its configured log output, this
            // stub drops every message unless the kd.log system property is true, and then writes
            // to stderr.
            if (!Boolean.getBoolean("kd.log")) {
                return;
            }
            System.err.println("[" + level + "] " + name + ": " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public void info(String msg) {
            print("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            // "{}" placeholders, filled in order
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (format != null && (at = format.indexOf("{}", from)) >= 0 && args != null && i < args.length) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            if (format != null) {
                sb.append(format.substring(from));
            }
            print("INFO", sb.toString(), null);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }
    }
}
