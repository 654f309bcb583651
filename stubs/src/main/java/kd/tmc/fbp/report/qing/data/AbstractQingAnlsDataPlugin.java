// Stand-in for the treasury base library's AbstractQingAnlsDataPlugin (kd.tmc.fbp.report.qing.data): written from the project's calls.
package kd.tmc.fbp.report.qing.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the analysis (qing) data providers of a report page. A subclass names its columns
 * ({field, caption, QingFieldType number, flag}) and gives the rows; the base pages them out.
 */
public abstract class AbstractQingAnlsDataPlugin extends AbstractListPlugin {

    protected abstract List<Object[]> getColumnItems();

    protected abstract DataSet getDataSet(Map<String, Object> map);

    /** The data source metadata: the key field and the page's form id. */
    protected EntryEntity createEntityMetas() {
        return new EntryEntity(getFieldPK(), getView() == null ? null : getView().getFormShowParameter().getFormId());
    }

    protected String getFieldPK() {
        return "id";
    }

    /** Field to its position in a row: the order of getColumnItems(). */
    protected Map<String, Integer> createDataIndex() {
        List<Object[]> columns = getColumnItems();
        Map<String, Integer> index = new HashMap<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            index.put((String) columns.get(i)[0], i);
        }
        return index;
    }

    /** The value shown in a cell; the default shows the value itself. */
    protected Object translateCellDisplay(String field, Object value, Row row) {
        return value;
    }

    /**
     * One page of rows of getDataSet: from row start (1-based), at most limit rows, one value per
     * column item. Dates go out as epoch milliseconds.
     */
    public QingData getData(String qingPageId, int start, int limit) {
        List<Object[]> columns = getColumnItems();
        QingData qingData = new QingData();
        qingData.setDataindex(createDataIndex());
        List<Object[]> rows = new ArrayList<>();
        DataSet dataSet = getDataSet(new HashMap<>());
        int rowNumber = 0;
        if (dataSet != null) {
            for (Row row : dataSet.copy()) {
                rowNumber++;
                if (rowNumber < start || rows.size() >= limit) {
                    continue;
                }
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    String field = (String) columns.get(i)[0];
                    Object value = row.get(field);
                    if (value instanceof Date && QingFieldType.Date.toNumber() == (Integer) columns.get(i)[2]) {
                        value = ((Date) value).getTime();
                    }
                    values[i] = translateCellDisplay(field, value, row);
                }
                rows.add(values);
            }
        }
        qingData.setRows(rows);
        return qingData;
    }
}
