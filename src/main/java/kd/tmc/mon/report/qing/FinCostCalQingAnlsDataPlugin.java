/*
 * Supplies a Qing analysis with rows from a report result that the parent report page has already
 * computed and cached under the "reportlistap" control. The result is found through the parent
 * page id in this view's show parameter. getColumnItems decides which columns exist from that
 * result's row meta. getData walks one page of its rows and fetches each column's field by name,
 * so every row array follows the column order.
 */
package kd.tmc.mon.report.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

public class FinCostCalQingAnlsDataPlugin extends AbstractQingAnlsDataPlugin implements IQingDataProvider {

    /**
     * Builds column descriptors as arrays of field key, localized caption, Qing field type number
     * and a false flag. Each of the three text dimensions appears only when the cached result has
     * a field of that name, in the order the row meta lists them. The five numeric columns are
     * always appended after them. For example, a meta listing currencyname before orgname, without
     * textcreditor, yields currencyname, orgname, then daybalance through averate: seven columns.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        CachedDataSet cDS = getCachedDataSet();
        RowMeta rm = cDS.getRowMeta();
        List<String> fields = Arrays.asList(rm.getFieldNames()).stream().collect(Collectors.toList());
        for(String fname : fields) {
            if(fname.equals("textcreditor")){  //债权人
                field.add(new Object[] {"textcreditor", ResManager.loadKDString("债权人", "FinCostCalQingAnlsDataPlugin_0", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
            }

            if(fname.equals("orgname")) { //借款组织
                field.add(new Object[] {"orgname", ResManager.loadKDString("借款组织", "FinCostCalQingAnlsDataPlugin_1", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
            }

            if(fname.equals("currencyname")){   //币别
                field.add(new Object[] {"currencyname", ResManager.loadKDString("币别", "LetterCreditFormListPlugin_8", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
            }
        }

        field.add(new Object[] {"daybalance", ResManager.loadKDString("平均每日余额", "FinCostCalQingAnlsDataPlugin_2", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //平均每日余额
        field.add(new Object[] {"days", ResManager.loadKDString("天数", "FinCostCalQingAnlsDataPlugin_3", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //天数
        field.add(new Object[] {"totalinstamt", ResManager.loadKDString("利息总额", "FinCostCalQingAnlsDataPlugin_4", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)}); //利息总额
        field.add(new Object[] {"avedayinst", ResManager.loadKDString("平均每日利息", "FinCostCalQingAnlsDataPlugin_5", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //平均每日利息
        field.add(new Object[] {"averate", ResManager.loadKDString("平均日利率（‰）", "FinCostCalQingAnlsDataPlugin_6", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});

        return field;
    }

    /**
     * Returns the cached report result as a DataSet. Without one, it returns a zero-row DataSet
     * whose only column is the string orgname, so callers get a usable set instead of null.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> map) {
        String rptPageId = this.getView().getFormShowParameter().getParentPageId();
        ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(rptPageId, "reportlistap");
        if(reportTaskResult != null) {
            reportTaskResult.getRowCount();
            return Algo.getCacheDataSet(reportTaskResult.getResultId()).toDataSet(Algo.create("myalgo"), false);
        }
        RowMeta rowMeta = new RowMeta(new String[] {"orgname" }, new DataType[] { DataType.StringType });
        return Algo.create("cfm_loanbill_repay_cal").createDataSetBuilder(rowMeta).build();
    }

    /**
     * Reads the same cached result as getDataSet but does not check for null, so the parent report
     * must already have produced a result.
     */
    private CachedDataSet getCachedDataSet(){
        String pPageId = this.getView().getFormShowParameter().getParentPageId();
        ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(pPageId,"reportlistap");
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(reportTaskResult.getResultId());
        return cacheDataSet;
    }

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        QingData qingData = new QingData();
        qingData.setDataindex(createDataIndex());
        List<Object[]> data = new LinkedList<>();

        CachedDataSet cacheDataSet = getCachedDataSet();

        int rowCount = cacheDataSet.getRowCount();
        List<Row> list = null;
        // start is treated as 1-based, so start - 1 is the zero-based offset, and a start past the
        // last row yields an empty page. For example, with 50 cached rows, start 41 and limit 20
        // calls getList(40, 20).
        if(start > rowCount) {
            list = new ArrayList<>(0);
        } else {
            list = cacheDataSet.getList(start - 1, limit);
        }

        if(!EmptyUtil.isEmpty(list)) {
            Iterator<Row> it = list.iterator();
            while(it.hasNext()) {
                Row rs = it.next();

                // The column list is rebuilt for each row, re-reading the cached row meta, and
                // cells are written in that list's order.
                List<Object[]> cols = getColumnItems();
                Object[] row = new Object[cols.size()];
                for(int index=0; index<cols.size(); index ++) {
                    Object[] column = cols.get(index);
                    String field = (String)column[0];
                    Object value = rs.get(field);
                    // Date cells are sent as epoch milliseconds; null values skip the cast.
                    if(value != null && QingFieldType.Date.toNumber() == ((Integer)column[2]).intValue()) {
                        Date date = (Date) rs.get(field);
                        value = date.getTime();
                    }
                    // The translateCellDisplay hook runs after the date conversion, so it sees
                    // milliseconds for date fields.
                    value = translateCellDisplay(field, value, rs);
                    row[index] = value;
                }
                data.add(row);
            }
        }
        qingData.setRows(data);
        return qingData;
    }
}
