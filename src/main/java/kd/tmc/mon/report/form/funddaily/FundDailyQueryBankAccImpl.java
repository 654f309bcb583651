/*
 * Builds the base data set for account-level daily reports by unioning up to three sources that
 * share one column layout. These are bank journal rows for usable accounts, cash journal rows when
 * cash is requested, and interface transaction details when any usable account is an interface
 * account. The caller's filters are copied, so the passed list is not changed.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mon.report.helper.CountBalanceHelper;
import kd.tmc.mon.report.helper.FundDailyHelper;

/**
 * 日报表账户查询实现
 */
public class FundDailyQueryBankAccImpl implements IFundDailyQuery {

    @Override
    public DataSet queryBaseData(List<QFilter> filters, String commonSelectFields,
                                 Map<String, Object> paramMap) {
        List<QFilter> filters4Bank = new ArrayList<>(16);
        filters4Bank.addAll(filters);

        DynamicObjectCollection openOrgDoc = (DynamicObjectCollection) paramMap.get("filter_bankorg");
        List<Long> openOrgIds = FundDailyHelper.getIdList(openOrgDoc);
        // The bank filter applies to the bank journal and transaction detail queries only; cash
        // rows use the original filters.
        if (openOrgIds.size() > 0) {
            QFilter filterOpenOrg = new QFilter("accountbank.bank.id", "in", openOrgIds);
            filters4Bank.add(filterOpenOrg);
        }

        Boolean isCash = (Boolean) paramMap.get("filter_iscash");
        List<Long> orgIds = FundDailyHelper.getOrgIds(paramMap);
        // getUsableAccounts supplies id lists under "account" for the journal query and under
        // "bankInterface" for the transaction detail query.
        Map<String, List<Long>> allAccounts = CountBalanceHelper.getUsableAccounts(orgIds);
        List<Long> bankInterface = allAccounts.get("bankInterface");
        List<Long> account = allAccounts.get("account");

        // Restricts journal rows to usable accounts of the orgs returned by
        // FundDailyHelper.getOrgIds.
        QFilter qFilter = new QFilter("accountbank", "in", account);
        filters4Bank.add(qFilter);
        DataSet queryBankInfo = QueryServiceHelper.queryDataSet("getRptBankListDataSet", "cas_bankjournal",
                commonSelectFields + ", accountbank,accountbank.id as accountbankid, accountbank.name as accountbankname, " +
                        "accountbank.issetbankinterface as issetbankinterface, accountbank.bank.id as openorgid, accountbank.bank.name as openorgname",
                filters4Bank.toArray(new QFilter[0]), null);

        if (isCash) {
            // Cash columns are renamed into the bank column slots in the same order, so the union
            // lines up. isdefaultpayee fills the issetbankinterface slot, and each row gets a
            // fixed openorgid and the localized cash label.
            String selector = String.format("%s, accountcash as accountbank, accountcash.id as accountbankid, accountcash.name as accountbankname, " +
                    "accountcash.isdefaultpayee as issetbankinterface, -9999999 as openorgid, '%s' as openorgname",
                    commonSelectFields, ResManager.loadKDString("现金", "FundDailyQueryBankAccImpl_01", "tmc-mon-report", new Object[0]));
            DataSet queryCashInfo= QueryServiceHelper.queryDataSet("getRptCashListDataSet", "cas_cashjournal",
                    selector, filters.toArray(new QFilter[0]), null);
            // An empty cash result is skipped, leaving the bank set as is.
            if (queryCashInfo.copy().hasNext()) {
                queryBankInfo = queryBankInfo.copy().union(queryCashInfo);
            }
        }
        // Transaction detail rows ignore the passed filters and use their own: currency, interface
        // accounts, and bizdate over whole days from begin to end. biztime becomes bookdate and
        // company becomes fundorg. Amounts are divided by the amount unit, as the journal amounts are.
        if (bankInterface.size() > 0) {
            Date beginDate = (Date) paramMap.get("filter_begindate");
            Date endDate = (Date) paramMap.get("filter_enddate");
            String unit = (String) paramMap.get("filter_currencyunit");
            // The unit becomes a division in the select. For example, unit 10000 turns
            // creditamount into creditamount /10000, and an empty unit divides by 1.
            String radixStr = StringUtils.isNotEmpty(unit) ? "/" + unit : "/1";
            // These columns must line up, column for column, with the journal layout that starts
            // with commonSelectFields, for the union below.
            String selectBeiFields = "id, company as fundorg, company.id as orgid, company.name as orgname, " +
                    "creditamount " + radixStr + " as creditamount, debitamount " + radixStr + " as debitamount ,biztime  as bookdate, " +
                    "accountbank, accountbank.id as accountbankid, accountbank.name as accountbankname," +
                    "accountbank.issetbankinterface as issetbankinterface, accountbank.bank.id as openorgid, accountbank.bank.name as openorgname";
            List<QFilter> beiFilters = new ArrayList<>();
            DynamicObject currency = (DynamicObject) paramMap.get("filter_currencies");
            QFilter currencyFilter = new QFilter("currency", "=", currency.getPkValue());
            beiFilters.add(currencyFilter);
            QFilter filter = new QFilter("accountbank", "in", bankInterface);
            beiFilters.add(filter);
            QFilter fDate = new QFilter("bizdate", ">=", DateUtils.getDataFormat(beginDate,true))
                    .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate,false)));
            beiFilters.add(fDate);
            if (openOrgIds.size() > 0) {
                QFilter filterOpenOrg = new QFilter("accountbank.bank.id", "in", openOrgIds);
                beiFilters.add(filterOpenOrg);
            }
            DataSet queryBeiInfo = QueryServiceHelper.queryDataSet("getBEIListDataSet", "bei_transdetail",
                    selectBeiFields, beiFilters.toArray(new QFilter[0]), null);
            queryBankInfo = queryBankInfo.union(queryBeiInfo);
        }
        return queryBankInfo;
    }
}
