/*
 * Static helpers for treasury reports. The first two resolve an org's exchange-rate table and
 * build a two-column dataset of currency id and conversion rate. Other helpers find the root of an
 * org view, build one- or two-level tree rows for financial institutions and base data, map a
 * group type to its localized total caption, build the loantype filter and pick an org's base
 * currency. The class extends AbstractReportFormPlugin, but every member shown is static and none
 * keeps state.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 特定报表用工具类
 */
public class FinReportHelper extends AbstractReportFormPlugin {

    /**
     * 获取汇率表数据
     */
    @Deprecated
    public static DataSet getExChangeDataSet(DataSet currencyDataSet, Long exChangetabelid,Long tarCurrencyId, Long orgId, Date date){
        // A missing table id is resolved from the org through getExchageTableId, which can itself
        // return null.
        if(EmptyUtil.isEmpty(exChangetabelid)){
            exChangetabelid = getExchageTableId(orgId);
        }
        List<Field> field = new ArrayList<>();
        field.add(new Field("tarcurrency", DataType.LongType));
        field.add(new Field("rate", DataType.BigDecimalType));
        // Despite its name, the tarcurrency column holds each source currency id from
        // currencyDataSet, and rate holds that currency's factor into tarCurrencyId.
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        Map<Long, BigDecimal> rateMap = new HashMap<>();
        // rateMap asks for each distinct currency only once. The target currency itself gets a
        // rate of 1 with no lookup. For example, rows USD, CNY, USD with target CNY make one
        // lookup and end up as two map entries.
        for(Row row:currencyDataSet){
            Long currencyId = row.getLong("currency");
            if(!rateMap.containsKey(currencyId)) {
                if(currencyId.equals(tarCurrencyId)){
                    rateMap.put(currencyId,BigDecimal.ONE);
                    continue;
                }
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exChangetabelid, currencyId, tarCurrencyId, date);
                // A missing rate stops the whole build with a message naming the org and both
                // currencies; any name whose record cannot be loaded is shown as null.
                if(exchangeRate == null){
                    DynamicObject fromCurrency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,"bd_currency","name");
                    DynamicObject toCurrency = BusinessDataServiceHelper.loadSingleFromCache(tarCurrencyId,"bd_currency","name");
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org","name");
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s找不到%2$s兑%3$s的汇率","FinReportHelper_0","tmc-mon-report"),
                            EmptyUtil.isNoEmpty(org)?org.getString("name"):null,EmptyUtil.isNoEmpty(fromCurrency)?fromCurrency.getString("name"):null,
                            EmptyUtil.isNoEmpty(toCurrency)?toCurrency.getString("name"):null));
                }
                rateMap.put(currencyId,exchangeRate);
            }
        }
        // One output row per distinct currency, in HashMap iteration order, which is not the input
        // order.
        for(Long currencyId:rateMap.keySet()){
            Object[] obj = new Object[]{currencyId,rateMap.get(currencyId)};
            dsBuilder.append(obj);
        }
        return dsBuilder.build();
    }

    /**
     * Prefers the exchangeRateTableID from the org's base accounting info. If that is absent, it
     * falls back to the org's standard exchange-rate table. It returns null when neither exists.
     */
    public static Long getExchageTableId(Long orgId){
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long exchangeTableId =null;
        if (EmptyUtil.isNoEmpty(baseAccountingInfo)){
            exchangeTableId = baseAccountingInfo.get("exchangeRateTableID");
        }
        if(EmptyUtil.isEmpty(exchangeTableId)){
            DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
            if(EmptyUtil.isNoEmpty(standardExRateTable)){
                exchangeTableId = standardExRateTable.getLong("id");
            }
        }
        return exchangeTableId;
    }

    /*
     * 功能描述 获取组织树根节点id
     */
    public static String getOrgRootId(String orgViewNumber){
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        // Returns null instead of throwing when the org view has no root node.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode != null? rootNode.getId():null;
    }


    /*
     * 功能描述 获取银行组织机构、金融机构的结构dataSet
     */
    public static DataSet getBdFinorgInfo(Set<Long> bankIds, String parentField){
        // parentField is aliased to pid. Rows with pid 0 become group nodes at level 1, and every
        // other row becomes a leaf at level 2, whatever its real depth. rowid copies id.
        DataSet finOrgDs = QueryServiceHelper.queryDataSet("getBdFinorgInfo","bd_finorginfo","id,name,"+parentField+" pid",new QFilter[]{new QFilter("id","in",bankIds)},null)
                .addField("id","rowid").addField("case when pid=0 then '1' else '0' end ","isgroupnode").addField("case when pid=0 then 1 else 2 end ","level");

        return finOrgDs;
    }

    public static DataSet getBaseDataDs(Set<Long> bankTypeIds,String entityName){
        //将基础资料作为根节点加入
        DataSet finOrgDs = QueryServiceHelper.queryDataSet("getBankcgSetting",entityName,"id,name,0 pid",
                new QFilter[]{new QFilter("id","in",bankTypeIds)},null)
                .addField("id","rowid").addField("'1'","isgroupnode").addField("1","level");
        return finOrgDs;
    }

    /**
     * Maps a grouping type key to its localized caption. Any key not listed gives an empty string.
     */
    public static String getTotalCaption(String type){
        switch (type){
            case "bank":
                return ResManager.loadKDString("银行","AbstractTmcListDataPlugin_3","tmc-mon-report",new Object[0]);
            case "finorg":
                return ResManager.loadKDString("非银行","AbstractTmcListDataPlugin_4","tmc-mon-report",new Object[0]);
            case "settlecenter":
                return ResManager.loadKDString("结算中心","AbstractTmcListDataPlugin_5","tmc-mon-report",new Object[0]);
            case "innerunit":
                return ResManager.loadKDString("内部单位","AbstractTmcListDataPlugin_6","tmc-mon-report",new Object[0]);
            case "custom":
                return ResManager.loadKDString("客商","AbstractTmcListDataPlugin_7","tmc-mon-report",new Object[0]);
            case "other":
                return ResManager.loadKDString("其他","AbstractTmcListDataPlugin_8","tmc-mon-report",new Object[0]);
        }
        return "";
    }

    public static QFilter getLoandTypeFilter(String loandType){
        // Only "sl" and "bond" are matched exactly. Any other value, null included, falls through
        // to the loan, entrust and ec group.
        if("sl".equals(loandType)){
            return new QFilter("loantype","=","sl");
        }else if("bond".equals(loandType)){
            // Bond loans are further limited to rows whose investor entry id is not 0.
            return new QFilter("loantype","=","bond").and(new QFilter("investor_entry.id","!=",0));
        }else{
            return new QFilter("loantype","in",new String[]{"loan","entrust","ec"});
        }
    }

    public static DynamicObject getBaseCurrency(Long orgId){
        // Tries the cash-management base currency first. The result can still be null if both
        // lookups find nothing.
        DynamicObject baseCcy= TmcBusinessBaseHelper.getCasBaseCurrency(orgId);
        //若未启用现金管理则取财务组织会计主体下的本位币
        if (baseCcy==null){
            baseCcy= TmcBusinessBaseHelper.getBaseCurrency(orgId);
        }
        return baseCcy;
    }
}
