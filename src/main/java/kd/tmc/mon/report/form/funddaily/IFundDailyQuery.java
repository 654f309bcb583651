/*
 * Contract for fetching fund daily base rows from filters, an entity name and converted report
 * parameters.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * @Description 资金日报查询接口
 *
 */
public interface IFundDailyQuery {

    DataSet queryBaseData(List<QFilter> filters, String cashAndBankEntity, Map<String, Object> paramMap);
}
