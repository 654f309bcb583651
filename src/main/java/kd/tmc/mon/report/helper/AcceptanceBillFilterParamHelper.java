/*
 * Turns report filter values held in a parameter map into query filters for acceptance bills.
 * These cover organization, currency, bill type, bill medium, accepter and date ranges. Callers
 * can replace the default property paths through a mapping keyed by filter name. Most builders
 * return null when their filter is empty or "all", so callers must skip null filters. The
 * organization filter instead falls back to an always-true condition.
 */
package kd.tmc.mon.report.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcceptanceBillFilterParamHelper {

    /**
     * The property defaults to org.id unless the mapping supplies one under filter_company.
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        QFilter filter = null;
        String property = "org.id";
        if(propertyMapping != null && propertyMapping.containsKey("filter_company")) {
            property = propertyMapping.get("filter_company");
        }
        // orgids takes precedence over filter_company_ID when both are set.
        if (!EmptyUtil.isEmpty(paramMap.get("orgids"))) {
            filter = new QFilter(property, "in", paramMap.get("orgids"));
        }else if (!EmptyUtil.isEmpty(paramMap.get("filter_company_ID"))) {
            filter = new QFilter(property, "in", paramMap.get("filter_company_ID"));
        }else {
            // No organization chosen yields a condition that is always true, so this method never
            // returns null.
            filter = new QFilter("'1'", "=", "1");
        }
        return filter;
    }

    public static QFilter initCurrencyFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String property = "currency.id";
        if(propertyMapping != null && propertyMapping.containsKey("filter_currencies")) {
            property = propertyMapping.get("filter_currencies");
        }
        return f7MultiSelectFilter(paramMap, "filter_currencies", property);
    }

    public static QFilter initBillTypeFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String property = "billtype.id";
        if(propertyMapping != null && propertyMapping.containsKey("filter_billtypebase")) {
            property = propertyMapping.get("filter_billtypebase");
        }
        return f7MultiSelectFilter(paramMap, "filter_billtypebase", property);
    }

    public static QFilter initBillMediumFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String property = "billtype.billmedium";
        if(propertyMapping != null && propertyMapping.containsKey("filter_billmedium")) {
            property = propertyMapping.get("filter_billmedium");
        }
        return selectFilter(paramMap, "filter_billmedium", property);
    }

    /**
     * The parameter is cast to a DynamicObjectCollection and its ids are collected into an in
     * filter; an absent or empty selection returns null.
     */
    public static QFilter f7MultiSelectFilter(Map<String, Object> paramMap, String filterKey, String property) {
        QFilter filter = null;
        if (!EmptyUtil.isEmpty(paramMap.get(filterKey))) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) paramMap.get(filterKey);
            List<Long> idList = new ArrayList<>();
            for (DynamicObject item : dynamicObjects) {
                idList.add(item.getLong("id"));
            }
            if(!idList.isEmpty()) {
                filter = new QFilter(property, "in", idList);
            }
        }
        return filter;
    }

    public static QFilter selectFilter(Map<String, Object> paramMap, String filterKey, String property) {
        QFilter filter = null;
        if (!EmptyUtil.isEmpty(paramMap.get(filterKey))) {
            String value = (String) paramMap.get(filterKey);
            if (EmptyUtil.isNoEmpty(value)) {
                // "all" and empty values mean no restriction and return null; any other string
                // becomes an equality test.
                if (!"all".equals(value)) {
                    filter = new QFilter(property, "=", value);
                }
            }
        }
        return filter;
    }

    public static QFilter accepterFiFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String acceptertype = (String)paramMap.get("filter_acceptertyp_fi");
        //参数为空、不限
        QFilter filter = null;
        // An empty accepter type, or "all", returns null.
        if(EmptyUtil.isNoEmpty(acceptertype) && !StringUtils.equals(acceptertype, "all")){
            // Type A filters by the selected accepter financial organizations by id.
            if(StringUtils.equals(acceptertype, "A")){
                return f7MultiSelectFilter(paramMap, "filter_accepter_fi", "accepterfinorg.id");
            }else{
                String accepterName = (String)paramMap.get("filter_acceptername");
                if(!EmptyUtil.isEmpty(accepterName)){
                    // Any other type matches accepter names from a comma-separated list; e.g.
                    // "a,b" gives acceptername in (a, b).
                    String[] accepterNames = accepterName.split(",");
                    List<String> acceptNameList = new ArrayList<>(16);
                    for (String acceptName : accepterNames){
                        acceptNameList.add(acceptName);
                    }
                    if(!acceptNameList.isEmpty()){
                        filter = new QFilter("acceptername", "in",acceptNameList);
                    }
                    return filter;
                }
            }
        }
        return filter;
    }

    /**
     * Keeps bills issued on or after the start date that also expire on or before the end date,
     * that is, bills lying wholly inside the range.
     */
    public static QFilter initStartAndEndDateFilter(Map<String, Object> paramMap) {
        //获取开始日期和结束日期
        Date startDate = (Date)paramMap.get("filter_startdate");
        Date endDate = (Date)paramMap.get("filter_enddate");
        //出票日期>=开始日期 且 到期日<=结束日期
        return new QFilter("issuedate", ">=",startDate).and(new QFilter("draftbillexpiredate", "<=", endDate));
    }

    /**
     * Keeps bills still outstanding at the start date: issued on or before it and expiring after
     * it.
     */
    public static QFilter getStartDateFilter(Map<String, Object> paramMap) {
        //获取开始日期
        Date startDate = (Date)paramMap.get("filter_startdate");
        //出票日期<=开始日期<到期日
        return new QFilter("issuedate", "<=",startDate).and(new QFilter("draftbillexpiredate", ">", startDate));
    }

    /**
     * The same test as getStartDateFilter, but applied at the end date.
     */
    public static QFilter getEndDateFilter(Map<String, Object> paramMap) {
        //获取结束日期
        Date endDate = (Date)paramMap.get("filter_enddate");
        //出票日期<=结束日期<到期日
        return new QFilter("issuedate", "<=",endDate).and(new QFilter("draftbillexpiredate", ">", endDate));
    }
    
}
