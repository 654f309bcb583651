package kd.tmc.mon.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.HostRunner;

/** Reads back the tables the stand-in host printed after each step of a scenario. */
final class PrintedTables {
    private PrintedTables() {
    }

    static HostRunner.Result run(String scenario) throws Exception {
        HostRunner.Result r = HostRunner.run(Path.of("src/test/resources/scenarios", scenario));
        assertTrue(r.exceptions.isEmpty(), () -> r.text);
        return r;
    }

    /** The first table that step n printed: one map of column -> cell per row. */
    static List<Map<String, String>> table(HostRunner.Result r, int step) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        boolean inStep = false;
        for (String line : r.text.split("\n")) {
            if (line.startsWith("== ")) {
                if (inStep && header != null) {
                    break;
                }
                inStep = line.startsWith("== " + step + " ");
            } else if (inStep && line.startsWith("  |")) {
                String[] cells = line.substring(3, line.length() - 1).split("\\|", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i].trim(), cells[i].trim());
                }
                rows.add(row);
            } else if (inStep && header != null) {
                break;
            }
        }
        return rows;
    }

    /** The only row whose column holds the value. */
    static Map<String, String> row(List<Map<String, String>> table, String column, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        table.stream().filter(m -> value.equals(m.get(column))).forEach(found::add);
        assertEquals(1, found.size(), () -> column + " = " + value + " in " + table);
        return found.get(0);
    }

    /** Whether the column (at any depth of the column groups) is hidden. */
    static boolean hidden(List<AbstractReportColumn> columns, String key) {
        for (AbstractReportColumn c : columns) {
            if (key.equals(c.getFieldKey())) {
                return c.isHide();
            }
            if (c instanceof ReportColumnGroup && hidden(((ReportColumnGroup) c).getChildren(), key)) {
                return true;
            }
        }
        return false;
    }

    /** Field, amount, field, amount...: each amount equal as a number, rounded to the places given. */
    static void assertAmounts(Map<String, ?> row, String... fieldAmounts) {
        for (int i = 0; i < fieldAmounts.length; i += 2) {
            BigDecimal expected = new BigDecimal(fieldAmounts[i + 1]);
            BigDecimal actual = new BigDecimal(String.valueOf(row.get(fieldAmounts[i])));
            assertEquals(0, expected.compareTo(actual.setScale(Math.max(expected.scale(), 0), RoundingMode.HALF_UP)),
                    fieldAmounts[i] + " of " + row);
        }
    }
}
