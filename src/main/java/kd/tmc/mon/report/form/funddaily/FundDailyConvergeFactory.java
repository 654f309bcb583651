/*
 * Maps a converge type code to a new IFundDailyConverge instance; the one shared factory is
 * created lazily through the nested holder class, and unknown or null codes fall back to org-level
 * summarising.
 */
package kd.tmc.mon.report.form.funddaily;

public class FundDailyConvergeFactory {
	
	private FundDailyConvergeFactory() {
		
	}
	
	static class Singleton {
		private static FundDailyConvergeFactory instance = new FundDailyConvergeFactory();
    }
	
	public static FundDailyConvergeFactory getInstance() {
        return Singleton.instance;
    }
	
	private static final String CONVERGE_ORG_BANK = "sumorgaccount";
	private static final String CONVERGE_OPEN_ORG = "sumbankorg";
	private static final String CONVERGE_ORG_ACCOUNT_BANK = "sumorgaccbank";
	
	/**
	 * Comparing with the constant first means a null convergeType is allowed and returns
	 * FundDailyConvergeOrg, as does any code not listed here.
	 */
	public IFundDailyConverge getConvergeBean(String convergeType) {
		if(CONVERGE_ORG_BANK.equals(convergeType)) {
			return new FundDailyConvergeOrgAcc();
		} else if(CONVERGE_OPEN_ORG.equals(convergeType)) {
			return new FundDailyConvergeOpenOrg();
		} else if(CONVERGE_ORG_ACCOUNT_BANK.equals(convergeType)) {
			return new FundDailyConvergeOpenOrgAcc();
		} else {
			return new FundDailyConvergeOrg();
		}
	}   
}
