/*
 * Strategy contract for one summary type of the fund daily report. The list plugin calls
 * getColumns to build columns, query to fetch base rows and treeDataSet to shape those rows into a
 * tree, and the same addColumns map is passed to the first two.
 */
package kd.tmc.mon.report.form.funddaily;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * @Description: 资金日报汇总实现接口
 */
public interface IFundDailyConverge {

    /**
     * @Description: 查询基础数据
     * @param reportQueryParam:
     * @return: DataSet
     */
    DataSet query(ReportQueryParam reportQueryParam, Map<String, List<String>> addColumns) throws Throwable;

    /**
     * @Description: 获取基本列
     * @param tmcColumns:
     * @param reportQueryParam
     * @return: List<AbstractReportColumn>
     */
    List<AbstractReportColumn> getColumns(List<AbstractReportColumn> tmcColumns,
                                          ReportQueryParam reportQueryParam,
                                          Map<String, List<String>> addColumns)throws Throwable;

    /**
     * Turns the rows returned by query into the hierarchical data set the tree report shows. The
     * calling plugin is passed so implementations can use its helpers.
     */
    DataSet treeDataSet(DataSet baseData, AbstractTmcListDataPlugin tmcListDataPlugin);

}
