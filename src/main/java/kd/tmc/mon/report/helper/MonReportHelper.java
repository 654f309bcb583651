/*
 * Static helpers are shared by the monitoring reports. dealCompanyView writes the resolved org
 * scope, an exchange-rate table id and a root org id back into the report filter as extra items.
 * The creditor methods chain loan-type and creditor conditions onto QFilters, and
 * getCreditorFilter hands name or id matching to two private builders. The rest convert report
 * units to divisors, look up exchange rates, build rate DataSets, and create, test or rescale
 * DataSets.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.enums.QueryTypeEnum;
import kd.tmc.mon.common.enums.ReportUnitEnum;

import org.apache.commons.lang3.StringUtils;

public class MonReportHelper {
    public static final String COMMA_SEPARATOR = ",";
    public static final String UNDERLINE_SEPARATOR = "_";
    public static final String FBASEDATAID = "fbasedataid";

    /**
     * 处理组织视图,获取拥有权限的组织信息
     * @param param 报表参数，含组织及组织视图
     * @param view 当前报表视图
     * @return
     */
    @Deprecated
    public static boolean dealCompanyView(ReportQueryParam param, IReportView view) {
        // Reads the org view and query way from the filter, then adds the filter items "org",
        // "EXCHANGETABELID" and "orgRootId". A false return means a tip was shown and the query
        // cannot proceed. Items added before a false return stay in the filter.
        DynamicObject orgView = (DynamicObject) param.getFilter().getFilterItem("filter_orgview").getValue();
        String queryWay = (String) param.getFilter().getFilterItem("filter_queryway").getValue();
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityName = view.getModel().getDataEntity().getDynamicObjectType().getName();
        String orgRootId;

        // In org view mode, the view's root org is checked for function permission and every org
        // in the view becomes the org scope; an empty view stops with a tip. A null root id is
        // treated as 0.
        if(QueryTypeEnum.isOrgview(queryWay)){
            String orgViewNum = orgView.getString("number");
            orgRootId = FinReportHelper.getOrgRootId(orgViewNum);
            TmcOrgDataHelper.checkFunctionPermission(appId, currUserId, Long.parseLong(orgRootId == null ? "0" : orgRootId), entityName, "47150e89000000ac");
            List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(orgViewNum);
            if (EmptyUtil.isEmpty(allOrgIds)) {
                view.showTipNotification(ResManager.loadKDString("资金组织视图对应的组织为空", "GuaranteeStructFormListPlugin_0", "tmc-mon-report", new Object[0]));
                return false;
            }
            param.getFilter().addFilterItem("org", allOrgIds);
            param.getFilter().addFilterItem("filter_orgview",  orgView.getPkValue());
        }else {
            // In org mode, an explicit org selection is used as it is. With no selection, the
            // scope falls back to the bank orgs the user is authorized for, and the root becomes
            // the current request org.
            List orgIds = (List) param.getFilter().getFilterItem("filter_org").getValue();
            // 得到拥有权限的组织
            if (orgIds != null && !orgIds.isEmpty()) {
                param.getFilter().addFilterItem("org", orgIds);
            }else {
                List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
                param.getFilter().addFilterItem("org", authorizedBankOrgId);
            }
            orgRootId = String.valueOf(RequestContext.get().getOrgId());
        }
        // The exchange table is looked up for the root org first. If none is found, the root of
        // the view numbered "08" is tried, and if that also has none the method stops with a tip.
        Long exchageTableId = getExchageTableId(Long.parseLong(orgRootId == null ? "0" : orgRootId));
        if (EmptyUtil.isEmpty(exchageTableId)) {
            exchageTableId=getExchageTableId(Long.parseLong(Objects.requireNonNull(getOrgRootId("08"))));
        }

        if (EmptyUtil.isEmpty(exchageTableId)) {
            view.showTipNotification(ResManager.loadKDString("请配置汇率表", "MonReportHelper_01", "tmc-mon-report", new Object[0]));
            return false;
        }
        param.getFilter().addFilterItem("EXCHANGETABELID",  exchageTableId);
        param.getFilter().addFilterItem("orgRootId",  orgRootId);
        return true;
    }
    public static QFilter getCreditortypeFilter(QFilter filter, String creditType , String loantype){

        // The loan type picks the base conditions: "sl" requires a bank syndicate entry, "bond"
        // requires an investor entry, "finlease" covers fl and finlease, and anything else covers
        // loan, entrust and ec. The last two branches also require textcreditor not equal to a
        // single space.
        if("sl".equals(loantype)){
            filter.and(new QFilter("loantype", "=", "sl")).and(new QFilter("banksyndicate_entry.id","!=",0));
        } else if("bond".equals(loantype)){
            filter.and(new QFilter("loantype", "=", "bond")).and(new QFilter("investor_entry.id","!=",0));
        }else if("finlease".equals(loantype)){
            filter.and(new QFilter("loantype", "in", new String[]{"fl","finlease"})).and(new QFilter("textcreditor","!="," "));
        }else{
            filter.and(new QFilter("loantype", "in", new String[]{"loan","entrust","ec"})).and(new QFilter("textcreditor","!="," "));
        }
        if(EmptyUtil.isNoEmpty(creditType)){
            // Creditor types are comma separated and blanks are dropped, so "bank,,other" gives
            // {bank, other}.
            Set<String> types = Arrays.stream(creditType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            //银团级联银行
            if("sl".equals(loantype)){
                // For syndicated loans only the bank type can match. An empty set, or one
                // containing "bank", keeps the filter; any other set returns the always-false "1 =
                // 2" filter, which drops every row.
                if(types.size()==0||types.contains("bank")){
                    return filter;
                }else{
                    return QFilter.of("1 = 2");
                }

            // 债券
            }else if("bond".equals(loantype)){
                // Bonds match on the investor type of their investor entries, and other loans
                // match on creditortype.
                filter.and(new QFilter("investor_entry.e_investortype", "in", types));
            }else{
                filter.and(new QFilter("creditortype", "in", types));
            }
        }
        return filter;
    }

    public static QFilter getCreditorFilter(Map<String, Object> paramMap, String loanType) {
        // Returns null when no creditor type is chosen, so callers must handle a missing filter.
        // With a type but no creditor name, only the type condition applies. With a name, the
        // "other" type adds a fuzzy name match, and any other type adds an id match read from
        // filter_creditorid.
        QFilter typeFilter = null;
        String creditorType = (String)paramMap.get("filter_creditortype");
        if (EmptyUtil.isNoEmpty(creditorType)) {
            if("bond".equals(loanType)) {
                typeFilter = new QFilter("investor_entry.e_investortype", "=", creditorType);
            } else {
                typeFilter = new QFilter("creditortype", "=", creditorType);
            }
        }

        if (typeFilter != null) {
            String creditor = (String)paramMap.get("filter_creditor");
            if (!EmptyUtil.isNoEmpty(creditor)) {
                return typeFilter;
            }

            QFilter credFilter = null;
            if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                credFilter = getLikeCreditorNameFilter(loanType, creditor);
            } else {
                String creditorId = (String)paramMap.get("filter_creditorid");
                credFilter = getInCreditorIdFilter(loanType, creditorId);
            }

            typeFilter.and(credFilter);
        }

        return typeFilter;
    }

    private static QFilter getLikeCreditorNameFilter(String loanType, String creditor) {
        QFilter credFilter;
        // Wrapping the name in % makes a contains match, so "abc" matches any name holding abc.
        // The field matched follows the loan type.
        String creditorName = "%" + creditor + "%";
        if("sl".equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.name", "like", creditorName);
        } else if("bond".equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorname", "like", creditorName);
        } else {
            credFilter = new QFilter("textcreditor", "like", creditorName);
        }
        return credFilter;
    }


    private static QFilter getInCreditorIdFilter(String loanType, String creditorId) {
        // Ids are separated by semicolons. StringUtils.split drops empty tokens, so "101;;205"
        // gives [101, 205]. Each token must parse as a long, or Long.valueOf throws.
        String[] ids = StringUtils.split(creditorId, ";");
        List<Long> idList = Arrays.stream(ids)
            .map(Long::valueOf).collect(Collectors.toList());

        QFilter credFilter;
        if("sl".equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.id", "in", idList);
        } else if("bond".equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorid", "in", idList);
        } else {
            credFilter = new QFilter("creditor", "in", idList);
        }
        return credFilter;
    }

    @Deprecated
    public static Long getExchageTableId(Long orgId){
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }

    /**
     * 获取组织视图根组织id
     *
     * @param orgViewNumber
     * @return
     */
    public static String getOrgRootId(String orgViewNumber) {
        // Asks the org service for the root node of the numbered view's tree and returns its id as
        // a string; dealCompanyView parses that string with Long.parseLong.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode.getId();
    }

    /**
     * 获取单位表达值
     * @param currencyUnit 报表单位（元、万元...）
     * @return
     */
    public static String getUnit(String currencyUnit) {
        // Unrecognized keys, the empty key included, give the divisor "1", and a null key throws
        // NullPointerException because a switch on a null String does. For example, "TenThousand"
        // gives "10000", so 25000 shown in that unit becomes 2.5.
        String divisor = "1";
        switch (currencyUnit){
            case "Billion":
                divisor = "100000000";
                break;
            case "Mustlion":
                divisor = "10000000";
                break;
            case "Million":
                divisor = "1000000";
                break;
            case "TenThousand":
                divisor = "10000";
                break;
            case "Thousand":
                divisor = "1000";
                break;
            default:
                break;
        }
        return divisor;
    }

    /**
     * 创建空Dataset
     * @return
     */
    public static DataSet createEmptyDs() {
        // The result has one string column, orgname, and no rows.
        RowMeta rowMeta = new RowMeta(new String[]{"orgname"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }


    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // Equal ids short-circuit to 1 without any lookup. Otherwise the rate comes from the org's
        // standard exchange-rate table for the given date, and null is returned when the org has
        // no such table.
        if (sourceCurrencyId != null  && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
        if (Objects.nonNull(standardExRateTable)){
            return BaseDataServiceHelper.getExchangeRate((Long)standardExRateTable.getPkValue(),sourceCurrencyId,targetCurrencyId,date);
        }
        return null;
    }

    /**
     * 构建汇率DataSet
     * 取同一报表下的逐笔台账的持有金额和日平均金额的币别
     * @param finbalDS 同一报表下持有金额和日平均金额
     * @return
     */
    @Deprecated
    public static DataSet buildExchRateFromCashInit(DataSet finbalDS, Long orgId, Long toCurrency, Date ratedate){
        // The output has one row per distinct currency, holding the from currency, the target
        // currency and the rate.
        DataSet currencyDS = finbalDS.copy().select("currency").distinct();

        List<Field> fields = new ArrayList<>();
        fields.add(new Field("fromcurrency",DataType.LongType));
        fields.add(new Field("tocurrency",DataType.LongType));
        fields.add(new Field("exchrate",DataType.BigDecimalType));

        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);

        BigDecimal rate;
        for(Row row:currencyDS){
            Long fromCurrency = row.getLong("currency");

            // A currency equal to the target gets rate 1. A missing rate throws an error naming
            // the org and both currencies, so the result never holds a null rate.
            if (fromCurrency.equals(toCurrency)){
                rate = BigDecimal.ONE;
            } else {
                rate = getExchangeRate(fromCurrency, toCurrency, orgId, ratedate);
                if (rate == null) {
                    DynamicObject fromCurrencyDO = BusinessDataServiceHelper.loadSingleFromCache(fromCurrency, "bd_currency", "name");
                    DynamicObject toCurrencyDO = BusinessDataServiceHelper.loadSingleFromCache(toCurrency, "bd_currency","name");
                    DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s找不到%2$s兑%3$s的汇率", "FinProdutSumDataListPlugin_01", "tmc-mon-report", new Object[0]),
                        orgDO.getString("name"), fromCurrencyDO.getString("name"), toCurrencyDO.getString("name")));
                }
            }
            dsBuilder.append(new Object[]{fromCurrency, toCurrency, rate});
        }
        return dsBuilder.build();
    }

    public static boolean isEmpty(DataSet dataSet) {
        // A null DataSet and one with no rows are treated alike.
        return null == dataSet || dataSet.isEmpty();
    }


    /**
     * 金额单位切换金额数据
     * @param origDS 原dataset
     * @param unit 金额单位
     * @param changeFields 要切换单位的字段
     * @return
     */
    public static DataSet changeUnit(DataSet origDS, String unit, List<String> changeFields){
        DataSet ds = origDS.copy();

        // Each listed field is rewritten as the expression field/divisor, so the field amount with
        // divisor 10000 becomes amount/10000. Each intermediate copy is closed once the next
        // DataSet is derived from it. An empty field list returns a plain copy of origDS.
        String divisor = ReportUnitEnum.getValueByUnitKey(unit);
        for (String changeField: changeFields) {
            DataSet tempData = ds.copy();
            ds = tempData.updateField(changeField,
                    String.format("%s/%s", changeField, divisor));

            tempData.close();
        }
        return ds;
    }
}
