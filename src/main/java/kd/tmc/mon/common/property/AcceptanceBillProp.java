/*
 * Field-key arrays that the payable acceptance-bill report looks up by grouping type; each array
 * is a fixed list that callers read by its class name. The five groupings split cleanly:
 * organization, paybilltype and finance are in the tree-display array, and acceptor and currency
 * each have a sum array instead. Each hide array leaves its own grouping's block visible: sgroupa
 * for organization and acceptor, sgroupb for currency, sgroupc for paybilltype, and the
 * sdbank/sdbusiness/edsum discount block for finance. The currency sum array lists only the
 * _report and _minus columns, never the _amount ones.
 */
package kd.tmc.mon.common.property;

/**
 * 应付票据统计报表字段
 *
 * Field keys of the payable acceptance-bill report, per grouping (filter_grouptype): the groupings
 * shown as an org tree, the summed columns, and the columns that belong to the other groupings and
 * are hidden.
 */
public class AcceptanceBillProp {

    /**
     * 分组方式为组织、票据类型、金融机构时按组织树展示，不加合计行
     */
    public static final String[] fieldArr_need_treedisplay_key = {
            "organization", "paybilltype", "finance"
    };

    /**
     * 按承兑人分组的合计字段
     */
    public static final String[] fieldArr_acceptor_sum_key = {
            "sgroupa_report", "egroupa_report", "egroupa_minus"
    };

    /**
     * 按币别分组的合计字段（原币金额不可跨币别相加）
     */
    public static final String[] fieldArr_currency_sum_key = {
            "sgroupb_report", "egroupb_report", "egroupb_minus"
    };

    /**
     * 按组织分组时隐藏的字段
     */
    public static final String[] fieldArr_organization_hide_key = {
            "acceptername", "currencyname", "sgroupb_amount", "sgroupb_report", "egroupb_amount",
            "egroupb_report", "egroupb_minus", "sgroupc_surety", "sgroupc_credit", "sgroupc_other",
            "sgroupc_mortgage", "sgroupc_pledge", "sgroupc_guarantee", "sgroupc_sum", "egroupc_surety",
            "egroupc_credit", "egroupc_other", "egroupc_mortgage", "egroupc_pledge", "egroupc_guarantee",
            "egroupc_sum", "sgroupc_suretyamount", "sgroupc_creditamount", "sgroupc_otheramount",
            "sgroupc_mortgageamount", "sgroupc_pledgeamount", "sgroupc_guaranteeamount",
            "egroupc_suretyamount", "egroupc_creditamount", "egroupc_otheramount",
            "egroupc_mortgageamount", "egroupc_pledgeamount", "egroupc_guaranteeamount", "sdbank_d_amount",
            "sdbank_d_report", "sdbank_d_ratio", "sdbusiness_d_amount", "sdbusiness_d_report",
            "sdbusiness_d_ratio", "sdsum_d_report", "sdsum_d_ratio", "edbank_d_amount", "edbank_d_report",
            "edbank_d_ratio", "edbank_d_minus", "edbusiness_d_amount", "edbusiness_d_report",
            "edbusiness_d_ratio", "edbusiness_d_minus", "edsum_d_report", "edsum_d_ratio"
    };

    /**
     * 按承兑人分组时隐藏的字段
     */
    public static final String[] fieldArr_acceptor_hide_key = {
            "company", "currencyname", "sgroupb_amount", "sgroupb_report", "egroupb_amount",
            "egroupb_report", "egroupb_minus", "sgroupc_surety", "sgroupc_credit", "sgroupc_other",
            "sgroupc_mortgage", "sgroupc_pledge", "sgroupc_guarantee", "sgroupc_sum", "egroupc_surety",
            "egroupc_credit", "egroupc_other", "egroupc_mortgage", "egroupc_pledge", "egroupc_guarantee",
            "egroupc_sum", "sgroupc_suretyamount", "sgroupc_creditamount", "sgroupc_otheramount",
            "sgroupc_mortgageamount", "sgroupc_pledgeamount", "sgroupc_guaranteeamount",
            "egroupc_suretyamount", "egroupc_creditamount", "egroupc_otheramount",
            "egroupc_mortgageamount", "egroupc_pledgeamount", "egroupc_guaranteeamount", "sdbank_d_amount",
            "sdbank_d_report", "sdbank_d_ratio", "sdbusiness_d_amount", "sdbusiness_d_report",
            "sdbusiness_d_ratio", "sdsum_d_report", "sdsum_d_ratio", "edbank_d_amount", "edbank_d_report",
            "edbank_d_ratio", "edbank_d_minus", "edbusiness_d_amount", "edbusiness_d_report",
            "edbusiness_d_ratio", "edbusiness_d_minus", "edsum_d_report", "edsum_d_ratio"
    };

    /**
     * 按币别分组时隐藏的字段
     */
    public static final String[] fieldArr_currency_hide_key = {
            "company", "acceptername", "sgroupa_amount", "sgroupa_report", "egroupa_amount",
            "egroupa_report", "egroupa_minus", "sgroupc_surety", "sgroupc_credit", "sgroupc_other",
            "sgroupc_mortgage", "sgroupc_pledge", "sgroupc_guarantee", "sgroupc_sum", "egroupc_surety",
            "egroupc_credit", "egroupc_other", "egroupc_mortgage", "egroupc_pledge", "egroupc_guarantee",
            "egroupc_sum", "sgroupc_suretyamount", "sgroupc_creditamount", "sgroupc_otheramount",
            "sgroupc_mortgageamount", "sgroupc_pledgeamount", "sgroupc_guaranteeamount",
            "egroupc_suretyamount", "egroupc_creditamount", "egroupc_otheramount",
            "egroupc_mortgageamount", "egroupc_pledgeamount", "egroupc_guaranteeamount", "sdbank_d_amount",
            "sdbank_d_report", "sdbank_d_ratio", "sdbusiness_d_amount", "sdbusiness_d_report",
            "sdbusiness_d_ratio", "sdsum_d_report", "sdsum_d_ratio", "edbank_d_amount", "edbank_d_report",
            "edbank_d_ratio", "edbank_d_minus", "edbusiness_d_amount", "edbusiness_d_report",
            "edbusiness_d_ratio", "edbusiness_d_minus", "edsum_d_report", "edsum_d_ratio"
    };

    /**
     * 按票据类型分组时隐藏的字段
     */
    public static final String[] fieldArr_paybilltype_hide_key = {
            "acceptername", "currencyname", "sgroupa_amount", "sgroupa_report", "egroupa_amount",
            "egroupa_report", "egroupa_minus", "sgroupb_amount", "sgroupb_report", "egroupb_amount",
            "egroupb_report", "egroupb_minus", "sdbank_d_amount", "sdbank_d_report", "sdbank_d_ratio",
            "sdbusiness_d_amount", "sdbusiness_d_report", "sdbusiness_d_ratio", "sdsum_d_report",
            "sdsum_d_ratio", "edbank_d_amount", "edbank_d_report", "edbank_d_ratio", "edbank_d_minus",
            "edbusiness_d_amount", "edbusiness_d_report", "edbusiness_d_ratio", "edbusiness_d_minus",
            "edsum_d_report", "edsum_d_ratio"
    };

    /**
     * 按金融机构分组时隐藏的字段
     */
    public static final String[] fieldArr_finance_hide_key = {
            "acceptername", "currencyname", "sgroupa_amount", "sgroupa_report", "egroupa_amount",
            "egroupa_report", "egroupa_minus", "sgroupb_amount", "sgroupb_report", "egroupb_amount",
            "egroupb_report", "egroupb_minus", "sgroupc_surety", "sgroupc_credit", "sgroupc_other",
            "sgroupc_mortgage", "sgroupc_pledge", "sgroupc_guarantee", "sgroupc_sum", "egroupc_surety",
            "egroupc_credit", "egroupc_other", "egroupc_mortgage", "egroupc_pledge", "egroupc_guarantee",
            "egroupc_sum", "sgroupc_suretyamount", "sgroupc_creditamount", "sgroupc_otheramount",
            "sgroupc_mortgageamount", "sgroupc_pledgeamount", "sgroupc_guaranteeamount",
            "egroupc_suretyamount", "egroupc_creditamount", "egroupc_otheramount",
            "egroupc_mortgageamount", "egroupc_pledgeamount", "egroupc_guaranteeamount"
    };

    /**
     * Private constructor, so no instance is ever made; the class carries no state beyond its
     * static arrays.
     */
    private AcceptanceBillProp() {
    }
}
