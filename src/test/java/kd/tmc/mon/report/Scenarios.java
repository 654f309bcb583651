package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.host.HostRunner;

/** Running a test scenario through the stand-in host, and reading what it printed. */
final class Scenarios {

    private Scenarios() {
    }

    /** Runs src/test/resources/scenarios/name; no step may throw. */
    static HostRunner.Result run(String name) throws Exception {
        HostRunner.Result r = HostRunner.run(Path.of("src/test/resources/scenarios", name));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        return r;
    }

    /** A printed table row holding these cells one after another. */
    static void assertRow(HostRunner.Result r, String... cells) {
        String re = Arrays.stream(cells).map(Pattern::quote).collect(Collectors.joining("\\s*\\|\\s*", "\\|\\s*", "\\s*\\|"));
        assertTrue(Pattern.compile(re).matcher(r.text).find(), () -> "no row " + Arrays.toString(cells) + " in\n" + r.text);
    }
}
