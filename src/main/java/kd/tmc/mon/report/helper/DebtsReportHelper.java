/*
 * Serves debt report plugins in two ways, both through static methods. One maps a chosen amount
 * unit to a divisor value taken from ReportUnitEnum. The other adds conditions to a business bill
 * query filter according to the debt type of a DebtsdueDataBuilder, building the filter in place.
 * For each debt type it adds a status or amount condition, then limits the builder's count bill
 * type field to the ids of the selected bill types, or, when none are selected, to any value above
 * zero.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.mon.common.enums.ReportUnitEnum;
import kd.tmc.mon.report.data.DebtsdueDataBuilder;

public class DebtsReportHelper extends AbstractReportFormPlugin  {
	//数量根据选择的金额单位转换
	public static String getUnit(String currencyUnit) {
		// Unknown unit keys fall back to the original unit, and a null key throws
		// NullPointerException in the switch. Example: "tenthousand" returns the value of
		// ReportUnitEnum.TENTHOUSAND.
		String divisor = ReportUnitEnum.ORIGINAL.getValue();
    	switch(currencyUnit) {
    		case "billion": divisor = ReportUnitEnum.BILLION.getValue(); break;// 亿
    		case "million": divisor = ReportUnitEnum.MILLION.getValue(); break;// 百万
    		case "tenthousand": divisor = ReportUnitEnum.TENTHOUSAND.getValue(); break;// 万
    		case "thousand": divisor = ReportUnitEnum.THOUSAND.getValue(); break;// 千
    	}
		return divisor;
	}
	
    /**
     * Returns nothing, so its whole effect is what these and() calls place on bizFilter. A debt
     * type that matches no case adds no condition, and a null type throws NullPointerException.
     */
    public static void setBizBillFilter(QFilter bizFilter, DebtsdueDataBuilder debtsObj, Map<String, DynamicObjectCollection> billGroupTypes, boolean isMult) { 
        final String CFM_LOAN = "loan";
    	final String CFM_SL = "sl";
    	final String CFM_BOND = "bond";
    	final String DEBTE_CDM = "cdm";
    	final String DEBTE_LC = "lc";
    	final String DEBTE_CFMINST = "cfminst";
    	final String DEBTE_CFMREPAY = "cfmrepay";
    	final String DEBTE_BONDINST = "bondinst";
    	final String DEBTE_BONDREPAY = "bondrepay";
		String debtsType = debtsObj.getDebteType();
		switch(debtsType) {
			case DEBTE_CDM :
				bizFilter.and("draftbillstatus", QCP.equals, "registered");
				// Selections are looked up by group key: "cdm", "lc", "cfm" for both loan cases
				// and "bond" for both bond cases.
				DynamicObjectCollection cdmbilltype = billGroupTypes.get("cdm");
				// With no selection, the count field only has to be above zero, so every bill type
				// passes.
				if(cdmbilltype == null || cdmbilltype.size() <= 0) {
					bizFilter.and(debtsObj.getCountbilltype(), QCP.large_than, 0);
					break;
				}
				List<Long> cdmbilltypeIds = getIdList(cdmbilltype, isMult);
				bizFilter.and(debtsObj.getCountbilltype(), QCP.in, cdmbilltypeIds);
				break;
			case DEBTE_LC :
				bizFilter.and("arrivalstatus", QCP.equals, "arrival_confirm")
				.and("todoamount", QCP.large_than, BigDecimal.ZERO);
				DynamicObjectCollection lcbillType = billGroupTypes.get("lc");
				if(lcbillType == null || lcbillType.size() <= 0) {
					bizFilter.and(debtsObj.getCountbilltype(), QCP.large_than, 0);
					break;
				}
				List<Long> lcbillTypes = getIdList(lcbillType, isMult);
				bizFilter.and(debtsObj.getCountbilltype(), QCP.in, lcbillTypes);
				break;
			// Loan installment and loan repayment share the restriction to loan types loan and sl.
			// Repayment then requires an unpaid plan amount above zero, and installment a
			// calculated interest above zero.
			case DEBTE_CFMINST :
			case DEBTE_CFMREPAY :
				bizFilter.and("loantype", QCP.in, Arrays.asList(CFM_LOAN,CFM_SL));
				if (DEBTE_CFMREPAY.equals(debtsType)) {
					bizFilter.and("repayplan_entry.enotrepayamount", QCP.large_than, BigDecimal.ZERO);
				} else {
					bizFilter.and("interest_entry.interestcalamount", QCP.large_than, BigDecimal.ZERO);
                }
				DynamicObjectCollection financingvarieties = billGroupTypes.get("cfm");
				if(financingvarieties == null || financingvarieties.size() <= 0) {
					bizFilter.and(debtsObj.getCountbilltype(), QCP.large_than, 0);
					break;
				}
				List<Long> financingIds = getIdList(financingvarieties, isMult);
				bizFilter.and(debtsObj.getCountbilltype(), QCP.in, financingIds);
				break;
			// Mirrors the loan cases but restricts the loan type to bond.
			case DEBTE_BONDREPAY :
			case DEBTE_BONDINST :
				bizFilter.and("loantype", QCP.equals, CFM_BOND);
				if (DEBTE_BONDREPAY.equals(debtsType)) {
					bizFilter.and("repayplan_entry.enotrepayamount", QCP.large_than, BigDecimal.ZERO);
				} else {
					bizFilter.and("interest_entry.interestcalamount", QCP.large_than, BigDecimal.ZERO);
                }
				DynamicObjectCollection bondvarieties = billGroupTypes.get("bond");
				if(bondvarieties == null || bondvarieties.size() <= 0) {
					bizFilter.and(debtsObj.getCountbilltype(), QCP.large_than, 0);
					break;
				}
				List<Long> bondvarietIds = getIdList(bondvarieties, isMult);
				bizFilter.and(debtsObj.getCountbilltype(), QCP.in, bondvarietIds);
				break;
		}
    }
    
	/**
	 * Collects the ids of the selected base data and skips null elements. For multi-select the id
	 * is fbasedataid's primary key, which must be a Long or a ClassCastException follows;
	 * otherwise the element's own id is read.
	 */
	private static List<Long> getIdList(DynamicObjectCollection coll,boolean isMult) {
    	List<Long> idList = new ArrayList<>(coll.size());
    	DynamicObject obj;
    	if(isMult) {
    		// 多选基础资料：取fbasedataid的主键
	    	for (Iterator<DynamicObject> iterator = coll.iterator(); iterator.hasNext();) {
	    		obj = iterator.next();
	    		if(null != obj) {
	    			idList.add((Long) obj.getDynamicObject("fbasedataid").getPkValue());
	    		}
			}
    	}else {
	    	for (Iterator<DynamicObject> iterator = coll.iterator(); iterator.hasNext();) {
	    		obj = iterator.next();
	    		if(null != obj) {
	    			idList.add(obj.getLong("id"));
	    		}
			}
    	}
    	return idList;
    }

}
