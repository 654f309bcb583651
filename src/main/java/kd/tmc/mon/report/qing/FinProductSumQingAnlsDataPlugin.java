/*
 * Feeds a Qing analysis with a financing product summary read from the report result that the
 * parent page cached under "reportlistap". The columns are a source name and a product name, then
 * a balance column for each of three recognized p_-prefixed fields present in the result, an
 * optional subtotal and a ratio. getData pages through the cached rows and skips rows whose
 * sumlevel is "2". It also replaces finsource codes with localized names from finsourceNameMap,
 * which initRefData fills before any row is translated.
 */
package kd.tmc.mon.report.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

public class FinProductSumQingAnlsDataPlugin extends AbstractQingAnlsDataPlugin implements IQingDataProvider {

    /**
     * Maps finsource combo values to their localized names. initRefData fills it and
     * translateCellDisplay reads it, and it stays empty until getData finds at least one row.
     */
    private Map<String, String> finsourceNameMap = new HashMap<>(16);

    /**
     * Reads every combo item of the finsource property on cfm_financingvarieties. A later call
     * overwrites the same keys, so repeated getData calls never grow the map past the number of
     * combo items.
     */
    private void initRefData(){
        MainEntityType entity = EntityMetadataCache.getDataEntityType("cfm_financingvarieties");
        entity.getProperty("finsource");
        ComboProp pp = (ComboProp)entity.getProperty("finsource");
        List<ValueMapItem> vms = pp.getComboItems();
        for (ValueMapItem vm:vms) {
            finsourceNameMap.put(vm.getValue(), vm.getName().getLocaleValue());
        }
    }

    /**
     * No entry entity metadata is supplied; the columns come from getColumnItems.
     */
    @Override
    protected EntryEntity createEntityMetas() {
        return null;
    }

    @Override
    protected String getFieldPK() {
        return "finproductid";
    }

    /**
     * Maps each column's field key to its position in getColumnItems, matching the cell positions
     * getData writes. For example, with no p_ fields the index is finsource 0, finproductname 1,
     * ratio 2.
     */
    @Override
    protected Map<String, Integer> createDataIndex() {
        List<Object[]> colItems = getColumnItems();
        int presize = colItems.size();
        Map<String, Integer> index = new HashMap<>(presize);
        for(int k = 0; k < presize; k++) {
            Object[] column = colItems.get(k);
            index.put((String)column[0], k);
        }
        return index;
    }

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"finsource", ResManager.loadKDString("融资来源", "FinProductSumQingAnlsDataPlugin_0", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});   //融资来源
        field.add(new Object[] {"finproductname", ResManager.loadKDString("融资品种", "FinProductSumQingAnlsDataPlugin_1", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});  //融资品种

        //按地区余额列初始化
        CachedDataSet cDS = getCachedDataSet();
        RowMeta rm = cDS.getRowMeta();
        // Only fields prefixed p_ are collected. A p_ field other than the three keys below gets
        // no column but still counts toward the subtotal test.
        List<String> fields = Arrays.asList(rm.getFieldNames()).stream().filter(r -> r.startsWith("p_")).collect(Collectors.toList());

        for(String fname : fields) {
            if(fname.equals("p_3583")){
                field.add(new Object[] {"p_3583",ResManager.loadKDString("中国大陆余额", "FinProductSumQingAnlsDataPlugin_2", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //中国大陆余额
            }

            if(fname.equals("p_3584")){
                field.add(new Object[] {"p_3584", ResManager.loadKDString("港澳台余额", "FinProductSumQingAnlsDataPlugin_3", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //港澳台余额
            }

            if(fname.equals("p_3585")){
                field.add(new Object[] {"p_3585", ResManager.loadKDString("境外余额", "FinProductSumQingAnlsDataPlugin_4", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //境外余额
            }
        }
        // The subtotal column is added only when more than one p_ field exists. For example,
        // p_3583 and p_3585 give six columns (finsource, finproductname, p_3583, p_3585,
        // rowsumamt, ratio), while p_3584 alone gives four with no rowsumamt.
        if(fields.size() > 1){
            field.add(new Object[] {"rowsumamt", ResManager.loadKDString("小计", "FinProductSumQingAnlsDataPlugin_5", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});  //小计
        }

        field.add(new Object[] {"ratio", ResManager.loadKDString("所占比例(%)", "FinProductSumQingAnlsDataPlugin_6", "tmc-mon-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});   //所占比例
        return field;
    }

    /**
     * Returns null rather than an empty set when the parent page has no cached result.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> map) {
        String rptPageId = this.getView().getFormShowParameter().getParentPageId();
        ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(rptPageId, "reportlistap");
        if(reportTaskResult != null) {
            reportTaskResult.getRowCount();
            return Algo.getCacheDataSet(reportTaskResult.getResultId()).toDataSet(Algo.create("myalgo"), false);
        }
        return null;
    }

    private CachedDataSet getCachedDataSet(){
        String pPageId = this.getView().getFormShowParameter().getParentPageId();
        ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(pPageId,"reportlistap");
        return Algo.getCacheDataSet(reportTaskResult.getResultId());
    }

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        QingData qingData = new QingData();
        qingData.setDataindex(createDataIndex());
        List<Object[]> data = new LinkedList<>();

        String pPageId = this.getView().getFormShowParameter().getParentPageId();
        ReportTaskResult reportTaskResult = ReportCacheManager.getInstance().getCache().getReportTaskResult(pPageId,"reportlistap");
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(reportTaskResult.getResultId());

        int rowCount = cacheDataSet.getRowCount();
        List<Row> list = null;
        // start is 1-based: start - 1 becomes the getList offset, and a start beyond rowCount
        // returns an empty page without calling getList.
        if(start > rowCount) {
            list = new ArrayList<>(0);
        } else {
            list = cacheDataSet.getList(start - 1, limit);
        }

        if(!EmptyUtil.isEmpty(list)) {
            // The combo names are loaded only when the page has rows, before any cell is passed to
            // translateCellDisplay.
            initRefData();
            Iterator<Row> it = list.iterator();
            while(it.hasNext()) {
                Row rs = it.next();
                // Rows at sumlevel "2" are dropped after paging, so a page can hold fewer than
                // limit rows.
                if("2".equals(rs.getString("sumlevel"))){
                    continue;
                }
                List<Object[]> cols = getColumnItems();
                Object[] row = new Object[cols.size()];
                for(int index=0; index<cols.size(); index ++) {
                    Object[] column = cols.get(index);
                    String field = (String)column[0];
                    Object value = rs.get(field);
                    if(value != null && QingFieldType.Date.toNumber() == ((Integer)column[2]).intValue()) {
                        Date date = (Date) rs.get(field);
                        value = date.getTime();
                    }
                    value = translateCellDisplay(field, value, rs);
                    row[index] = value;
                }
                data.add(row);
            }
        }
        qingData.setRows(data);
        return qingData;
    }

    /**
     * Only non-empty finsource values are translated, and a code missing from the map becomes
     * null. Every other field passes through unchanged.
     */
    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        if("finsource".equals(field)
                && EmptyUtil.isNoEmpty(value)){
            return finsourceNameMap.get(value);
        }
        return value;
    }
}
