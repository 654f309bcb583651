package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.host.HostRunner;

/** Assertions on what the stand-in host printed and returned. */
final class ReportAsserts {
    private ReportAsserts() {
    }

    /** A printed table row holding these cells one after another. */
    static void assertRow(HostRunner.Result r, String... cells) {
        String re = Arrays.stream(cells).map(Pattern::quote).collect(Collectors.joining("\\s*\\|\\s*", "\\|\\s*", "\\s*\\|"));
        assertTrue(Pattern.compile(re).matcher(r.text).find(), () -> "no row " + Arrays.toString(cells) + " in\n" + r.text);
    }

    /** The row holds these amounts: field, value, field, value, ... */
    static void assertAmounts(Map<String, Object> row, String... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            assertEquals(0, new BigDecimal(fieldValues[i + 1]).compareTo(new BigDecimal(String.valueOf(row.get(fieldValues[i])))),
                    fieldValues[i] + " of " + row);
        }
    }
}
