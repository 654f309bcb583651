/*
 * Arranges report rows under the organization tree. getOrgDateSet reads the org structure,
 * optionally cut down to chosen orgs and re-parented. getBizDsWithOrgTree joins business rows to
 * their org, puts generated group rows between non-leaf orgs and their business rows, gives every
 * row a new rowid and matching pid, and unions in the org rows. getSumDataSet then rolls sums up
 * by level through the report plugin and can re-flag which rows have children. The remaining
 * helpers supply default column values, map query filters and reorder report columns.
 */
package kd.tmc.mon.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class AccountMoneyDataHelper {

    private static final Log logger = LogFactory.getLog(AccountMoneyDataHelper.class);

    /**
     * Tree bookkeeping columns every tree row carries; they are kept out of default-value,
     * grouping and summing field lists.
     */
    private static final List<String> TREELIST = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");
    private static final String LONGNUMBER = "longnumber";
    
    
    public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField, List<String> sumList, Map<String, String> vTreeBaseMap,
            Map<String, String> vbizBaseMap, List<Long> orgIdList) {
        // Passes a null view id, so getOrgDateSet picks the org view by number instead of by id.
        return getBizDsWithOrgTree(bizDsBase, lField, rField, sumList, vTreeBaseMap, vbizBaseMap, null, orgIdList);
    }
    public static DataSet getBizDsUpOrgTree(DataSet bizDsBase) {
        if (bizDsBase == null) {
            return bizDsBase;
        }
        // Each row becomes a root (pid 0, level 0, isgroupnode '0') with no sumlevel column; the
        // one generated id is only a placeholder that updataRowId replaces per row.
        return updataRowId(bizDsBase.addFields(new String[] {String.valueOf(DBServiceHelper.genGlobalLongId()), "0", "'0'", "0"},
                new String[] {"rowid", "pid", "isgroupnode", "level"}));
    }
    /*
     * 获取带组织树的数据集:以组织树为基础，获取业务数据；
     * isgroupnode=1:为分组显示在左上角的行；
     * isgroupnode=0:为包含数据的真实行；
     */
    public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField,
            List<String> sumList, Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap, Long companyViewId, List<Long> orgIdList) {
        if (bizDsBase == null || lField == null || rField == null) {
            return bizDsBase;
        }
        if (vTreeBaseMap == null) {
            vTreeBaseMap = new HashMap<>(0);
        }
        if (vbizBaseMap == null) {
            vbizBaseMap = new HashMap<>(0);
        }
        DataSet orgDateSet = getOrgDateSet(companyViewId, orgIdList);
        // With no org tree or no business rows the result is flat, with an empty longnumber column
        // so callers still find it.
        if (orgDateSet == null || bizDsBase.copy().isEmpty()) {
            return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));
        }
        // lField is looked up among the org columns and rField among the business columns, so the
        // join key order matters.
        boolean islField = Arrays.stream(orgDateSet.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(lField));
        boolean isrField = Arrays.stream(bizDsBase.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(rField));
        if (islField && isrField) {
            List<String> fieldList = new ArrayList<>(TREELIST);
            fieldList.addAll(vTreeBaseMap.keySet());
            fieldList.addAll(vbizBaseMap.keySet());
            fieldList.addAll(sumList);
            fieldList.add(LONGNUMBER);
            String[] selectField = fieldList.toArray(new String[0]);
            // One constant "0" expression per sum column, so group and org rows start with zero
            // amounts.
            String[] sumVel = sumList.stream().map(o -> "0").toArray(x -> new String[x]);

            // Inner join, so only orgs that have business rows appear here; the tree columns come
            // from the org side.
            DataSet bizDsOrgs0 = orgDateSet.copy().join(bizDsBase.copy()).on(lField, rField).select(selectField).finish();

            List<String> bankAcctvgb = new ArrayList<>(TREELIST);
            bankAcctvgb.addAll(vTreeBaseMap.keySet());
            bankAcctvgb.add(LONGNUMBER);

            // Non-leaf orgs get one group row per distinct combination of org fields and tree-key
            // values, for example two currencies under one org give two group rows.
            DataSet bizDsOrgs1 = bizDsOrgs0.copy().where("isgroupnode='1'").groupBy(bankAcctvgb.toArray(new String[0])).finish();

            // Group rows hang under their org (pid := the org rowid) one level deeper, before they
            // get their own ids.
            bizDsOrgs1 = addMapFields(bizDsOrgs1, vbizBaseMap).addFields(sumVel, sumList.toArray(new String[0])).updateField("pid", "rowid")
                    .updateField("level", "level+1").select(selectField);
            bizDsOrgs1 = updataRowId(bizDsOrgs1);
            // Maps org id to group row id; if one org has several group rows, the last one read
            // wins.
            Map<String, String> tPidMap = getDsMap(bizDsOrgs1, "pid", "rowid");
            // Business rows move one level below the org, or two when group rows exist, and point
            // at the org until updataPId redirects them to a group row.
            DataSet bizDsOrgs2 = bizDsOrgs0.copy().updateField("pid", "rowid").updateField("level", "level+" + (tPidMap.size() > 0 ? "2" : "1"));
            bizDsOrgs2 = updataRowId(bizDsOrgs2);
            bizDsOrgs2 = updataPId(bizDsOrgs2, tPidMap);
            if (bizDsOrgs2 == null) {
                return bizDsOrgs2;
            }
            // The full org tree is added with default business values and zero sums, so orgs
            // without data still show up as tree nodes.
            DataSet orgDateSet1 = addMapFields(orgDateSet, vbizBaseMap);
            orgDateSet1 = addMapFields(orgDateSet1, vTreeBaseMap);
            orgDateSet1 = orgDateSet1.addFields(sumVel, sumList.toArray(new String[0])).select(selectField);

            return bizDsOrgs2.union(bizDsOrgs1, orgDateSet1);
        }
        // Fallback when a join key is missing: flat roots like getBizDsUpOrgTree, but also with
        // sumlevel 0.
        return updataRowId(
                bizDsBase.addFields(new String[] {String.valueOf(DBServiceHelper.genGlobalLongId()), "0", "'0'", "0", "0"}, new String[] {"rowid", "pid", "isgroupnode", "level", "sumlevel"}));
    }
    
    /*
     * 获取其他字段的初始值Map信息
     */
    public static Map<String, String> getBizBaseMap(DataSet bizDsBase, List<String> sumList, Map<String, String> vTreeBaseMap) {
        if (bizDsBase == null) {
            return new HashMap<>(0);
        }
        Map<String, DataType> bizDsBaseAllFieldMap = Arrays.stream(bizDsBase.getRowMeta().getFields()).collect(Collectors.toMap(Field::getName, Field::getDataType));
        List<String> bizDsBaseAllFieldList = new ArrayList<>(bizDsBaseAllFieldMap.keySet());
        if (vTreeBaseMap != null) {
            bizDsBaseAllFieldList.removeAll(vTreeBaseMap.keySet());
        }
        bizDsBaseAllFieldList.removeAll(sumList);
        bizDsBaseAllFieldList.removeAll(TREELIST);
        bizDsBaseAllFieldList.remove(LONGNUMBER);
        // Values are expression strings for addFields: decimals become "0.00", integers and longs
        // "0", dates and timestamps "null", anything else an empty string literal.
        return bizDsBaseAllFieldList.stream().collect(Collectors.toMap(o -> o, o -> {
            DataType tDataType = bizDsBaseAllFieldMap.get(o);
            if (tDataType instanceof BigDecimalType) {
                return "0.00";
            } else if (tDataType instanceof IntegerType || tDataType instanceof LongType) {
                return "0";
            } else if (tDataType instanceof TimestampType || tDataType instanceof DateType) {
                return "null";
            } else {
                return "''";
            }
        }));
    }
    public static List<String> getFieldList(DataSet bizDsBase) {
        if (bizDsBase == null) {
            return new ArrayList<>(0);
        }
        // Names follow the row meta order; a null dataset gives an empty list.
        return Arrays.stream(bizDsBase.getRowMeta().getFields()).map(x -> x.getName()).collect(Collectors.toList());
    }

    /*
     * 添加其他的初始化字段值：通过Map获取初始值 vTreeGbMap;
     */
    private static DataSet addMapFields(DataSet bizDataSet, Map<String, String> vTreeGbMap) {
        DataSet bizDS = bizDataSet.copy();
        if (vTreeGbMap.size() > 0) {
            List<String> vTreeGbKeyList = new ArrayList<>(0);
            List<String> vTreeGbValueList = new ArrayList<>(0);
            // Keys and values are collected in the same pass, so the nth name always lines up with
            // the nth expression.
            for (Map.Entry<String, String> vTreeGbEntry : vTreeGbMap.entrySet()) {
                vTreeGbKeyList.add(vTreeGbEntry.getKey());
                vTreeGbValueList.add(vTreeGbEntry.getValue());
            }
            bizDS = bizDS.addFields(vTreeGbValueList.toArray(new String[0]), vTreeGbKeyList.toArray(new String[0]));
        }
        return bizDS;
    }

    public static DataSet getSumDataSet(DataSet allDateSet, List<String> sumList, boolean isRemoveNoData,AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
        // A copy is tested because isEmpty would otherwise consume the dataset that is used later
        // on.
        if (allDateSet == null || allDateSet.copy().isEmpty()) {
            return allDateSet;
        }

        List<String> selectList = getFieldList(allDateSet);
        selectList.removeAll(TREELIST);
        selectList.removeAll(sumList);
        // Every non-tree, non-sum column is passed comma-joined as the plugin's grouping list; the
        // plugin computes the level sums.
        DataSet bizDs =tAbstractTmcListDataPlugin.getSumDataSetByLevel(allDateSet.copy(), sumList,String.join(",", selectList.toArray(new String[0])));
        if (isRemoveNoData) {
            // 没有子节点的行标记为非分组行
            DataSet treeData = bizDs.copy();
            String[] fieldNames = treeData.getRowMeta().getFieldNames();
            treeData = treeData.copy().select(fieldNames);
            // Collects every pid that is in use; after the left join, a row whose rowid matches
            // none of them has no children.
            DataSet pidGroupDs = treeData.copy().groupBy(new String[] {"pid"}).finish().select("pid parentid");
            // The output gains a parentid column, which is null for rows without children.
            treeData = treeData.leftJoin(pidGroupDs).on("rowid", "parentid").select(fieldNames, new String[] {"parentid"}).finish();
            bizDs = treeData.updateField("isgroupnode", "case when parentid=null then '0' else '1' end ");
        }
        return bizDs;
    }

    private static DataSet updataPId(DataSet bizDsSet, Map<String, String> tPidMap) {
        List<String> rowFieldList = getFieldList(bizDsSet);
        String pid = "pid";
        // An empty map or a missing pid column returns the input as it is, with no rebuild.
        if (bizDsSet == null || bizDsSet.isEmpty() || !rowFieldList.contains(pid) || tPidMap == null || tPidMap.size() < 1) {
            return bizDsSet;
        }
        DataSet bizDs = bizDsSet.copy();
        DataSetBuilder bizDsBulider = Algo.create(AccountMoneyDataHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        // Copies each row into a builder with the same meta, swapping only a pid that is a key in
        // the map, for example pid "100" with map {100→555} becomes "555".
        for (Row row : bizDs) {
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                if (rowField.equals(pid) && tPidMap.containsKey(row.getString(rowField))) {
                    updataRow.add(tPidMap.get(row.getString(rowField)));
                } else {
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        bizDs.close();
        return bizDsBulider.build();
    }

    private static Map<String, String> getDsMap(DataSet bizDsSet, String keyField, String valueField) {
        Map<String, String> tDsMap = new HashMap<>(0);
        List<String> rowFieldList = getFieldList(bizDsSet);
        if (bizDsSet == null || bizDsSet.isEmpty() || !rowFieldList.contains(keyField) || !rowFieldList.contains(valueField)) {
            return tDsMap;
        }
        DataSet bizDs = bizDsSet.copy();
        for (Row row : bizDs) {
            // Both sides are read as strings; a repeated key keeps the value from the last row.
            tDsMap.put(row.getString(keyField), row.getString(valueField));
        }
        bizDs.close();
        return tDsMap;
    }

    private static DataSet updataRowId(DataSet bizDsSet) {
        List<String> rowFieldList = getFieldList(bizDsSet);
        String rowid = "rowid";
        if (bizDsSet == null || bizDsSet.copy().isEmpty() || !rowFieldList.contains(rowid)) {
            return bizDsSet;
        }
        DataSet bizDs = bizDsSet.copy();
        DataSetBuilder bizDsBulider = Algo.create(AccountMoneyDataHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
        for (Row row : bizDs) {
            List<Object> updataRow = new ArrayList<>(rowFieldList.size());
            rowFieldList.forEach(rowField -> {
                if (rowField.equals(rowid)) {
                    // A new global id for each row replaces any shared or duplicated rowid, so
                    // later pid remapping can point at single rows.
                    updataRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
                } else {
                    updataRow.add(row.get(rowField));
                }
            });
            bizDsBulider.append(updataRow.toArray());
        }
        bizDs.close();
        return bizDsBulider.build();
    }

    public static void printDataSet(DataSet pDataSet) {
        // Iterates a copy, so the caller's dataset can still be read after logging.
        DataSet pDS = pDataSet.copy();
        logger.info(pDS.getRowMeta().toString());
        for (Row row : pDS) {
            logger.info(row.toString());
        }
    }



    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            // A property named by several filter items keeps only the last value.
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
    

	private static DataSet getOrgDateSet(Long companyViewId, List<Long> orgIdList) {
		// Org nodes are limited to tree type "08", either in the given view or in the view whose
		// number is "08".
		QFilter tQFilter = new QFilter("view.treetype", "=", "08");
		if (companyViewId != null) {
			tQFilter.and("view.id", "=", companyViewId);
		} else {
			tQFilter.and("view.number", "=", "08");
		}

		// Leaf orgs are flagged '0' and all others '1' in isgroupnode, and every row gets sumlevel
		// 0.
		String selectFields = "org rowidals,org.name orgname,parent.id pid,parent.number pnumber,( case when isleaf='1' then '0' else '1' end ) isgroupnode,longnumber,level,sortcode,0 sumlevel";
		// rowid duplicates the org id so org rows share the tree key that business rows use.
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields, tQFilter.toArray(), "sortcode").addField("rowidals", "rowid");
		if (orgIdList != null && orgIdList.size() > 0) {
			// The parent map is taken before filtering, so walking up can pass through orgs that
			// were not chosen.
			Map<String, String> tRowidPidMap = getDsMap(orgDataSet, "rowidals", "pid");
			orgDataSet = orgDataSet.where("rowid in (" + String.join(",", orgIdList.stream().map(Object::toString).toArray(String[]::new)) + ")");
			Map<String, String> orgidMap = getDsMap(orgDataSet, "rowid", "pid");
			// 上级不在所选组织中时，挂到最近的已选上级组织下
			Map<String, String> tPidMap = new HashMap<>(0);
			for (Map.Entry<String, String> orgidentry : orgidMap.entrySet()) {
				// The map is keyed by the old parent: for example, chosen A under unchosen P under
				// chosen G gives P→G, so A's pid becomes G.
				String treeOrg = getPid(tRowidPidMap, orgidMap, orgidentry.getValue());
				if (!treeOrg.equals(orgidentry.getValue())) {
					tPidMap.put(orgidentry.getValue(), treeOrg);
				}
			}
			if (tPidMap.size() > 0) {
				orgDataSet = updataPId(orgDataSet, tPidMap);
				
			}
		}
		return orgDataSet;
	}

	/**
	 * Climbs parent links until it reaches a chosen org; if it runs out of parents it returns "0",
	 * which turns the org into a root.
	 */
	private static String getPid(Map<String, String> tRowidPidMap, Map<String, String> orgidMap, String treeOrg) {
		if (orgidMap.containsKey(treeOrg)) {
			return treeOrg;
		} else if (tRowidPidMap.containsKey(treeOrg)) {
			treeOrg = tRowidPidMap.get(treeOrg);
			return getPid(tRowidPidMap, orgidMap, treeOrg);
		}
		return "0";
	}

	public static void rebuildColumn(String[] feilds, ReportList listTable) {
		if (feilds == null || feilds.length < 1) {
			return;
		}
		List<AbstractReportColumn> columns = listTable.getColumns();
		List<AbstractReportColumn> rebuildColumns = new ArrayList<>();
		// Result order follows the requested captions; captions are trimmed and compared
		// case-insensitively, only the first match counts, unmatched names are skipped and a
		// repeated name adds its column twice.
		for (int i = 0; i < feilds.length; i++) {
			String field = feilds[i].trim();
			for (AbstractReportColumn column : columns) {
				logger.info("rebuildColumn field:("+field+"),rebuildColumn column :"+column.getCaption().getLocaleValue());
				if (column.getCaption().getLocaleValue().equalsIgnoreCase(field)) {
					rebuildColumns.add(column);
					break;
				}
			}
		}
		// If nothing matches, the table keeps all of its columns; otherwise the list from
		// getColumns is replaced in place.
		if (rebuildColumns.size() > 0) {
			columns.clear();
			columns.addAll(rebuildColumns);
		}
	}
}
