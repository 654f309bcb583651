/*
 * Ranks financial institution types for a rating report by the business volume they carry in up to
 * five selected areas. query merges the standard and custom parameters. getQueryDataSet then asks
 * FinOrgEvaService for one statistics dataset per area, keyed by finorgtype, and left-joins each
 * selected one onto the list of all institution types. It then drops types with no figure in any
 * selected area, sorts by the first selected area's amount, keeps the top N rows, and tags each
 * row with the statistics currency.
 */
package kd.tmc.mon.report.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.mon.report.helper.ReportCommonHelper;
import kd.tmc.mon.report.service.FinOrgEvaService;

/**
 * <p>金融机构评级</p>
 *
 */
public class FinOrgEvaluationDataListPlugin extends AbstractTmcListDataPlugin {
    /**
     * 查询数据
     * @param reportQueryParam
     * @param paramObject
     * @return
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object paramObject) throws Throwable {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(reportQueryParam);
        // putAll lets custom parameters override standard ones that have the same key.
        paramMap.putAll(reportQueryParam.getCustomParam());
        DataSet resultDataSet = this.getQueryDataSet(paramMap);
        return resultDataSet;
    }


    /**
     * 组装查询结果集
     * @param paramMap
     * @return
     */
    private DataSet getQueryDataSet(Map<String, Object> paramMap) {
        // 业务范围：01账户开立、02授信管理、03贷款管理、04承兑汇票、05贴现管理，多选枚举
        String businessRangeStr = (String)paramMap.get("filter_businessrange");
        // 取前top数据
        int topnum = Integer.parseInt((String)paramMap.get("filter_topnum"));
        // 查询所有有开户或有资金账户的银行信息
        DataSet acctBankDS = FinOrgEvaService.getAcctBankDataSet(paramMap);
        // 所有银行
        DataSet allBankDS = FinOrgEvaService.getAllBankDataSet();
        // 下面各类型分别统计，主表按finorgtype左关联各类型按finorgtype分组的结果集，各个类别的统计数据集如下
        // 账户开立-银行流水：
        DataSet bankJournalDataSet = FinOrgEvaService.getBankJournalDataSet(paramMap, acctBankDS.copy());
        // 授信管理
        QFilter[] creditLimitFilters = FinOrgEvaService.initCreditLimitQFilter(paramMap);
        // Each service call gets its own copy of the shared bank dataset, so the source stays
        // readable for later calls. Credit limits and loans use all banks, while journals, payable
        // bills and discounts use the account banks.
        DataSet creditLimitDataSet = FinOrgEvaService.getCreditLimitDataSet(creditLimitFilters, paramMap, allBankDS.copy());
        // 贷款管理
        QFilter[] loanFilters = FinOrgEvaService.initLoanQFilter(paramMap);
        DataSet loanDataSet = FinOrgEvaService.getLoanDataSet(loanFilters, paramMap, allBankDS.copy());
        // 承兑汇票
        QFilter[] payableBillFilters = FinOrgEvaService.initPayableBillQFilter(paramMap);
        DataSet payableBillDataSet = FinOrgEvaService.getPayableBillDataSet(payableBillFilters, paramMap, acctBankDS.copy());
        // 贴现管理
        QFilter[] drafttradeBillFilters = FinOrgEvaService.initDrafttradeBillQFilter(paramMap);
        DataSet drafttradeBillDataSet = FinOrgEvaService.getDrafttradeBillDataSet(drafttradeBillFilters, paramMap, acctBankDS.copy());
        // 全部金融机构类型
        DataSet dataSet = allBankDS.copy().groupBy(new String[]{"finorgtype"}).finish();

        // whereStr collects one "is not null" test per selected area, joined by "or", so a type
        // survives if any selected area has a figure. Range codes are matched with indexOf on the
        // raw string, for example "01,03".
        String whereStr = "";
        if(businessRangeStr.indexOf("01")!=-1){
            // Each join adds that area's amount and sort columns and keeps every column already in
            // dataSet, so successive joins accumulate columns.
            dataSet = dataSet.copy().join(bankJournalDataSet, JoinType.LEFT)
                .on("finorgtype", "finorgtype")
                .select(dataSet.getRowMeta().getFieldNames(),
                    new String[]{"amount_set","sort_set"}).finish();

            whereStr += "amount_set is not null ";
        }
        if(businessRangeStr.indexOf("02")!=-1){
            dataSet = dataSet.copy().join(creditLimitDataSet, JoinType.LEFT)
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(),
                            new String[]{"amount_credit","sort_credit"}).finish();

            whereStr += "or amount_credit is not null ";
        }
        if(businessRangeStr.indexOf("03")!=-1){
            dataSet = dataSet.join(loanDataSet, JoinType.LEFT)
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(),
                            new String[]{"amount_loan","sort_loan"}).finish();

            whereStr += "or amount_loan is not null ";
        }
        if(businessRangeStr.indexOf("04")!=-1){
            dataSet = dataSet.join(payableBillDataSet, JoinType.LEFT)
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(),
                            new String[]{"amount_acc","sort_acc"}).finish();

            whereStr += "or amount_acc is not null ";
        }
        if(businessRangeStr.indexOf("05")!=-1){
            dataSet = dataSet.join(drafttradeBillDataSet, JoinType.LEFT)
                    .on("finorgtype", "finorgtype")
                    .select(dataSet.getRowMeta().getFieldNames(),
                            new String[]{"amount_dis","sort_dis"}).finish();

            whereStr += "or amount_dis is not null ";
        }

        // Sorting uses the first selected area in the order 01 to 05. For example, with "02,04"
        // the rows are ordered by amount_credit, descending.
        if(businessRangeStr.indexOf("01")!=-1){
            dataSet = dataSet.orderBy(new String[]{"amount_set desc"});
        }else if(businessRangeStr.indexOf("02")!=-1){
            dataSet = dataSet.orderBy(new String[]{"amount_credit desc"});
        }else if(businessRangeStr.indexOf("03")!=-1){
            dataSet = dataSet.orderBy(new String[]{"amount_loan desc"});
        }else if(businessRangeStr.indexOf("04")!=-1){
            dataSet = dataSet.orderBy(new String[]{"amount_acc desc"});
        }else{
            dataSet = dataSet.orderBy(new String[]{"amount_dis desc"});
        }

        // When 01 is not selected, the string starts with "or". For "02,04" it is "or
        // amount_credit is not null or amount_acc is not null ", and the first two characters are
        // removed.
        if(whereStr.startsWith("or")){
            whereStr = whereStr.substring(2,whereStr.length());
        }
        dataSet = dataSet.where(whereStr);

        // top runs after sorting, so it keeps the topnum largest types by the chosen amount.
        // topnum comes from filter_topnum through Integer.parseInt, which throws on a missing or
        // non-numeric value.
        dataSet = dataSet.top(topnum);

        // filter_statcurrency is cast to DynamicObject, and its id becomes the value of a new
        // currency_rpt column on every row.
        String currency_rpt = ((DynamicObject)paramMap.get("filter_statcurrency")).getString("id");

        dataSet = dataSet.addField(currency_rpt, "currency_rpt");

        return dataSet;
    }

}
