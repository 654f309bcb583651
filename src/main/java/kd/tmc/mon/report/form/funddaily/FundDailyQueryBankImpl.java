/*
 * Builds the base data set for bank-level daily reports from bank journal rows, adding cash
 * journal rows when the cash flag is set. The caller's filters are copied before the bank filter
 * is added, so the passed list stays unchanged.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * 日报表银行查询实现
 */
public class FundDailyQueryBankImpl implements IFundDailyQuery  {

    @Override
    public DataSet queryBaseData(List<QFilter> filters, String commonSelectFields,
                                 Map<String, Object> paramMap) {
        List<QFilter> filters4Bank = new ArrayList<>(16);
        filters4Bank.addAll(filters);

        DynamicObjectCollection openOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIds = FundDailyHelper.getIdList(openOrgDoc);
        if (openOrgIds.size() > 0) {
            QFilter filterOpenOrg = new QFilter("accountbank.bank.id", "in", openOrgIds);
            filters4Bank.add(filterOpenOrg);
        }

        Boolean isCash = (Boolean) paramMap.get("filter_iscash");
        // Unlike the account-level query, this set has no accountbank or issetbankinterface column
        // and is not limited to usable accounts.
        DataSet endDealtDataSet = QueryServiceHelper.queryDataSet("getRptBankListDataSet", "cas_bankjournal",
                commonSelectFields+ ", accountbank.id as accountbankid, accountbank.name as accountbankname," +
                        " accountbank.bank.id as openorgid, accountbank.bank.name as openorgname ",
                filters4Bank.toArray(new QFilter[0]), null);

        if (isCash) {
            // Cash columns fill the account and bank slots in the same order as the bank select,
            // so the union lines up. Each row gets a fixed openorgid and the localized cash label.
            // The union runs even when the cash set is empty.
            String selector = String.format("%s, accountcash.id as accountbankid, accountcash.name as accountbankname, " +
                    "-9999999 as openorgid, '%s' as openorgname", commonSelectFields, ResManager.loadKDString("现金", "FundDailyQueryBankImpl_01", "tmc-mon-report", new Object[0]));
            DataSet cashJournalData= QueryServiceHelper.queryDataSet("getRptCashListDataSet", "cas_cashjournal",
                    selector, filters.toArray(new QFilter[0]), null);
            endDealtDataSet = endDealtDataSet.copy().union(cashJournalData);
        }
        return endDealtDataSet;
    }
}
