/*
 * Static helpers for the daily fund report turn the report's filter items into a name-to-value
 * map, resolve the selected organizations from either a company list or an org view, and build
 * org, currency and booking-date QFilters from that map. The date helpers expand a begin/end range
 * into stepped dates, as Date objects or as formatted strings. buildTotalDataSet collapses a
 * DataSet into one summary row laid out like the source, and mergeTotalDataSet appends that row
 * after the source rows, so the two are called in that order.
 */
package kd.tmc.mon.report.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 日资金报表帮助类
 */
public class FundDailyHelper {
    public static Map<String, Object> getParamMap(ReportQueryParam param) {
        return transQueryParam(param);
    }

    /**
     * Each filter item is keyed by its property name, and a later item with the same name
     * overwrites an earlier one. getOrgIds and baseFilter read their filter_ keys from this map.
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam param){//将查询参数转化为Map
        Map<String, Object>  paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 获取选择的内部单位数据
     * @param paramMap
     * @return
     */
    public static  List<Long> getOrgIds(Map<String, Object> paramMap) {
        Map<String, Object> orgMap = null;
        // The filter_searchtype value picks the source: "queryorg" reads a company collection from
        // filter_company, and anything else, null included, reads a single org view from
        // filter_compview. If the chosen value is null, getOrgMap returns an empty map and this
        // method returns null.
        String filterType = (String)paramMap.get("filter_searchtype");
        if("queryorg".equals(filterType)){
            DynamicObjectCollection orgDoc = (DynamicObjectCollection) paramMap.get("filter_company");
            orgMap = getOrgMap(orgDoc);
        } else {
            DynamicObject dynamicObject = (DynamicObject) paramMap.get("filter_compview");
            orgMap = getOrgMap(dynamicObject);
        }
        return (List<Long>)orgMap.get("list");
    }

    public static List<QFilter> baseFilter(Map<String, Object> paramMap){
        List<QFilter> filters = new ArrayList<>(8);

            //区分查询内部单位和组织视图查询
            Map<String, Object> orgMap = null;
            // This is the same org resolution as getOrgIds, and the resulting id list feeds the
            // "org in" condition below.
            String filterType = (String)paramMap.get("filter_searchtype");
            if("queryorg".equals(filterType)){
                DynamicObjectCollection orgDoc = (DynamicObjectCollection) paramMap.get("filter_company");
                orgMap = getOrgMap(orgDoc);
            } else {
                DynamicObject dynamicObject = (DynamicObject) paramMap.get("filter_compview");
                orgMap = getOrgMap(dynamicObject);
            }


            //查询的内部单位数据
            List<Long> orgIds = (List<Long>)orgMap.get("list");
            QFilter filterOrg = new QFilter("org", "in", orgIds);
            filters.add(filterOrg);

            // The currency filter item must be set, because its primary key is read without a null
            // check.
            DynamicObject currency = (DynamicObject)paramMap.get("filter_currencies");
            QFilter filterCurrency = new QFilter("currency", "=", currency.getPkValue());
            filters.add(filterCurrency);

            //业务日期
            Date beginDate = (Date) paramMap.get("filter_begindate");
            Date endDate = (Date)paramMap.get("filter_enddate");
            // Booking dates are bounded on both ends, and both comparisons are inclusive. The
            // lower bound goes through DateUtils.getDataFormat with true and the upper bound with
            // false.
            QFilter filterDate = new QFilter("bookdate", ">=",
                    DateUtils.getDataFormat(beginDate, true)).and(new QFilter("bookdate", "<=",
                    DateUtils.getDataFormat(endDate, false)));
            filters.add(filterDate);

        return filters;
    }

    /**
     * A null collection gives an empty list that can still be added to; otherwise the list holds
     * the id of each object in collection order.
     */
    public static List<Long> getIdList(DynamicObjectCollection orgList){
        List<Long> idList = new ArrayList<Long>(32);
        if(orgList == null){
            return idList;
        }
        for(DynamicObject org:orgList){
            idList.add(org.getLong("id"));
        }
        return idList;
    }
    /**
     * Builds a two-entry map: "list" holds the ids in collection order, and "map" maps each id to
     * its name. A repeated id keeps the last name but appears twice in the list. A null collection
     * yields an empty map, so callers reading "list" get null.
     */
    public static Map<String, Object> getOrgMap(DynamicObjectCollection orgList){
        if(orgList == null){
            return new HashMap<>(32);
        }
        Map<String, Object> returnMap = new HashMap<String, Object>(4);
        List<Long> idList = new ArrayList<Long>(32);
        Map<Long, String> orgMap = new HashMap<Long, String>(32);
        Long orgId;
        for(DynamicObject org:orgList){
            orgId = org.getLong("id");
            idList.add(orgId);
            orgMap.put(orgId, org.getString("name"));
        }
        returnMap.put("list", idList);
        returnMap.put("map", orgMap);
        return returnMap;
    }
    /**
     * Resolves an org view by its number through OrgServiceQueryHelper, and callers read the
     * "list" entry of the returned map. A null view yields an empty map.
     */
    public static Map<String, Object> getOrgMap(DynamicObject dynamicObject){
        if(dynamicObject == null){
            return new HashMap<>(2);
        }
        String companyViewNum = dynamicObject.getString("number");
        return OrgServiceQueryHelper.getInstance().getAllOrgByViewNumber(companyViewNum);

    }

    /**
     * 根据起止日期和间隔天数获取所有日期
     * @param beginDate
     * @param endDate
     * @param DateCycle
     * @return
     * @throws ParseException
     */
    public static List<Date> getDatesBetweenDate(Date beginDate, Date endDate, int DateCycle) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        List<Date> listDate = new ArrayList<>(16);
        // The begin date is always the first entry, even if it lies after the end date.
        listDate.add(beginDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        boolean bContinue = true;
        // 时间天数向后延
        Date date = DateUtils.getDataFormat(endDate, false);
        while (bContinue) {
            // Steps forward DateCycle days at a time and keeps each step that is strictly before
            // the formatted end date; the first step that reaches it ends the loop, so the end
            // date is never added. Day 1 to day 20 with a cycle of 7 gives day 1, day 8 and day
            // 15. The loop relies on a positive DateCycle to move past the end.
            cal.add(Calendar.DAY_OF_MONTH, DateCycle);

            if (date.after(cal.getTime())){
                listDate.add(cal.getTime());
            }else {
                break;
            }
        }
        return listDate;
    }

    /**
     * 根据起止日期和间隔天数获取所有日期(字符串格式)
     * @param beginDate
     * @param endDate
     * @param DateCycle
     * @return
     * @throws ParseException
     */
    public static List<String> getStringDatesBetweenDate(Date beginDate, Date endDate, int DateCycle) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        List<String> listDate = new ArrayList<>(16);
        listDate.add(dateFormat.format(beginDate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        boolean bContinue = true;
        // 时间天数向后延
        while (bContinue) {
            cal.add(Calendar.DAY_OF_MONTH, DateCycle);

            // The raw end date, time included, is compared here, whereas getDatesBetweenDate
            // formats it first.
            if (endDate.after(cal.getTime())){
                listDate.add(dateFormat.format(cal.getTime()));
            }else {
                break;
            }
        }
        // The end day is appended unless a step already produced the same yyyyMMdd string. Day 1
        // to day 20 with a cycle of 7 yields days 1, 8, 15 and 20, and a step that falls on the
        // end day is not repeated.
        if (!listDate.contains(dateFormat.format(endDate))) {
            listDate.add(dateFormat.format(endDate));
        }
        return listDate;
    }

    /**
     * 根据起止日期和间隔天数获取所有日期(字符串格式)
     * @param beginDate
     * @param endDate
     * @param DateCycle
     * @return
     * @throws ParseException
     */
    public static List<String> getDateBetweenDate(Date beginDate, Date endDate, int DateCycle) throws ParseException {
        // The pattern puts the localized year, month and day labels after each number. The
        // stepping and the end-day rule match getStringDatesBetweenDate.
        String str = String.format("yyyy%sMM%sdd%s",
            ResManager.loadKDString("年", "FundDailyHelper_02", "tmc-mon-report", new Object[0]),
            ResManager.loadKDString("月", "FundDailyHelper_03", "tmc-mon-report", new Object[0]),
            ResManager.loadKDString("日", "FundDailyHelper_04", "tmc-mon-report", new Object[0])
         );
        SimpleDateFormat dateFormat = new SimpleDateFormat(str);
        List<String> listDate = new ArrayList<>(16);
        listDate.add(dateFormat.format(beginDate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(beginDate);
        boolean bContinue = true;
        // 时间天数向后延

        while (bContinue) {
            cal.add(Calendar.DAY_OF_MONTH, DateCycle);

            if (endDate.after(cal.getTime())){
                listDate.add(dateFormat.format(cal.getTime()));
            }else {
                break;
            }
        }
        if (!listDate.contains(dateFormat.format(endDate))) {
            listDate.add(dateFormat.format(endDate));
        }
        return listDate;
    }


    /**
     * 构建有合计数据的dataset
     * @param dataSet 原数据集
     * @param totalSumCol 合计字段
     * @param countColumns 需要汇总字段
     * @return
     */
    public static DataSet buildTotalDataSet(DataSet dataSet, String totalSumCol, List<String> countColumns) {
        DataSet totakDataSet = dataSet.copy();

        // groupBy(null) has no grouping keys, so all rows fall into one group, and finish yields a
        // single row holding the sum of each count column.
        GroupbyDataSet groupbyDataSet = totakDataSet.copy().groupBy(null);
        for (String countColumn : countColumns) {
            groupbyDataSet.sum(countColumn);
        }
        totakDataSet = groupbyDataSet.finish();
        Field[] groupFields = totakDataSet.getRowMeta().getFields();
        Set<String> groupFieldsSet = new HashSet<>();
        Stream.of(groupFields).forEach(record -> groupFieldsSet.add(record.getAlias()));


        Field[] reportAllFields = dataSet.getRowMeta().getFields();
        List<String> groupSelectFields = new ArrayList<>(reportAllFields.length);
        for (Field field : reportAllFields) {
            String fieldName = field.getAlias();
            String emptyField = fieldName;
            // Every source column is selected in source order, so the total row lines up with the
            // source rows in mergeTotalDataSet. Columns missing from the summed result become
            // null, the totalSumCol column gets the quoted localized total label, and summarytype
            // gets the value 1.
            if (!groupFieldsSet.contains(fieldName)) {
                emptyField = "null as " + fieldName;
                if (totalSumCol.equalsIgnoreCase(fieldName)) {
                    emptyField = new StringBuilder("'")
                        .append(ResManager.loadKDString("合计", "FundDailyHelper_01", "tmc-mon-report", new Object[0]))
                        .append("'").append(" as ").append(fieldName)
                        .toString();
                }
                if ("summarytype".equalsIgnoreCase(fieldName)) {
                    emptyField = String.format("%s as %s", "1", fieldName);
                }
                // Because the match is made on the lower-cased name, count columns must be passed
                // in lower case to keep their summed values. This check runs last, so it overrides
                // the earlier branches for the same column.
                if (countColumns.contains(fieldName.toLowerCase(Locale.ROOT))) {
                    emptyField = fieldName;
                }
            }
            groupSelectFields.add(emptyField);
        }
        totakDataSet = totakDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
        return totakDataSet;
    }

    public static DataSet mergeTotalDataSet(DataSet dataSet, DataSet totalDataSet, String clazzName) {
        Algo algo = Algo.create(clazzName);
        // The builder takes the source DataSet's row meta, so totalDataSet must have the same
        // column order and types, which buildTotalDataSet provides. Source rows come first and
        // total rows last.
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(dataSet.getRowMeta());
        for (Row row : dataSet) {
            datasetBuilder.append(row);
        }
        for (Row row : totalDataSet) {
            datasetBuilder.append(row);
        }

        return datasetBuilder.build();
    }

}
