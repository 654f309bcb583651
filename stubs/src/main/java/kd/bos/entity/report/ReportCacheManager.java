// Stand-in for the host platform's ReportCacheManager (kd.bos.entity.report): written from the project's calls.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** Keeps the report results of the pages, in memory. */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final Map<String, ReportTaskResult> results = new HashMap<>();
    private final IReportCache cache = new IReportCache() {
        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return results.get(pageId + "|" + listKey);
        }

        @Override
        public void putReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            results.put(pageId + "|" + listKey, result);
        }
    };

    public static ReportCacheManager getInstance() { return INSTANCE; }

    public IReportCache getCache() { return cache; }

    /** Forgets every result (a new host session). */
    public void clear() { results.clear(); }
}
