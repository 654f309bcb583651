/*
 * Loads the organizations of one organization view from the bos_org_structure entity and returns
 * them in a map with two entries: "list" holds the org ids in row order and "map" maps each id to
 * its name. The public method builds a filter on the view number, and the private overload adds
 * the enabled and not-frozen conditions before getAllOrgByFilters runs the query. Callers share
 * one instance, which getInstance hands out through a nested holder class.
 */
package kd.tmc.mon.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 *  @Description： 查询组织
 */
public class OrgServiceQueryHelper {

    /**
     * The holder class is loaded only when getInstance first touches it, so the shared instance is
     * created then and exactly once.
     */
    static class Singleton {
        private static final OrgServiceQueryHelper instance =  new OrgServiceQueryHelper();
    }

    public static OrgServiceQueryHelper getInstance() {
        return Singleton.instance;
    }

    /**
     * 根据组织视图编码获取组织列表
     * */
    public Map<String, Object> getAllOrgByViewNumber(String viewSchemaNumber) {
        QFilter viewFilter = new QFilter("view.number", QCP.equals, viewSchemaNumber);
        return getAllOrgByViewNumber(viewFilter, false);
    }

    /**
     * With isIncludeDisable false, the enabled and not-frozen conditions are ANDed onto the view
     * filter; the public method always passes false.
     */
    private Map<String, Object> getAllOrgByViewNumber(QFilter viewFilter, boolean isIncludeDisable) {
        if (!isIncludeDisable) {// 过滤禁用/冻结组织
            viewFilter = viewFilter.and(new QFilter("org.enable", QCP.equals, Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE));
        }
        QFilter[] filters = new QFilter[] {viewFilter};
        return getAllOrgByFilters(filters);
    }

    /**
     * 根据查询条件获取组织列表
     * */
    private Map<String, Object> getAllOrgByFilters(QFilter[] filters) {
        // If an org id appears in more than one row, the list keeps every copy while the map keeps
        // the name from the last row read.
        List<Long> resultList = new ArrayList<>(10000);
        final String selectProp = "org, org.name as name";
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OrgServiceQueryImpl.getAllOrgByFilters", "bos_org_structure", selectProp, filters, "")
        ) {
            Map<String, Object> returnMap = new HashMap<>();
            Map<Long, String> orgMap = new HashMap<>();
            for (Row row : dataSet) {
                resultList.add(row.getLong("org"));
                orgMap.put(row.getLong("org"), row.getString("name"));
            }
            returnMap.put("list", resultList);
            returnMap.put("map", orgMap);
            return returnMap;
        }
    }

}
