// Stand-in for the treasury base library's VisibleVirtualAcctHelper (kd.tmc.fbp.common.helper): written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class VisibleVirtualAcctHelper {
    private VisibleVirtualAcctHelper() {
    }

    /**
     * Leaves out rows booked on virtual bank accounts: the account's property
     * (accountbank.acctproperty) must not be flagged isvirtual.
     */
    public static QFilter notVirtualAcctQfTOBankJournal() {
        return new QFilter("accountbank.acctproperty.isvirtual", "=", "0")
                .or(new QFilter("accountbank.acctproperty.isvirtual", "is null", null));
    }
}
