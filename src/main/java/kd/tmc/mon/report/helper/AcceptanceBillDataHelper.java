/*
 * Builds tree-shaped report datasets for acceptance bill queries. It reads an organization
 * structure and joins business rows onto it. It then inserts one intermediate node under each
 * non-leaf organization that owns rows, and a report plugin computes sums level by level. Tree
 * identity lives in the rowid, pid, isgroupnode, level and sumlevel columns. Rowids are
 * regenerated from global long ids, and pids are remapped through string maps read from the
 * datasets themselves. It also turns report filter items into a map, reorders report columns by
 * caption, and attaches a per-currency exchange rate to rows.
 */
package kd.tmc.mon.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 承兑汇票查询的dssql创建类
 */

public class AcceptanceBillDataHelper {

	// 定义日志对象
	private static final Log logger = LogFactory.getLog(AcceptanceBillDataHelper.class);

	/**
	 * Tree bookkeeping columns: they come first in every selected tree row and are excluded from
	 * the default-value and summary field lists.
	 */
	private static final List<String> TREELIST = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");

	private static final String  LONGNUMBER="longnumber";

	/**
	 * 获取dataset进行分组生成父节点 获取组织树
	 * @param bizDsBase 基础数据集
	 * @param lField 分组id
	 * @param rField 组织树id
	 * @param sumList 汇总字段
	 * @param vTreeBaseMap 汇总对应树上的组织信息
	 * @param vbizBaseMap 汇总对应基础数据值
	 * @return
	 */
	public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField, List<String> sumList,
											  Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap,List<Long> orgIdList) {
		// Same as the overload below with no view id, so getOrgDateSet falls back to matching the
		// organization view by number.
		return getBizDsWithOrgTree(bizDsBase, lField, rField, sumList, vTreeBaseMap, vbizBaseMap, null,orgIdList);
	}

	/**
	 * 空字段
	 * @param bizDsBase
	 * @return
	 */
	public static DataSet getBizDsUpOrgTree(DataSet bizDsBase) {
		if(bizDsBase==null) {
			return bizDsBase;
		}
		// Flat fallback: every row becomes a root leaf (pid 0, isgroupnode '0', level 0); the id
		// literal is one value shared by all rows, so updataRowId then gives each row its own
		// rowid.
		return updataRowId(bizDsBase.addFields(
				new String[]{String.valueOf(DBServiceHelper.genGlobalLongId()), "0", "'0'", "0"},
				new String[]{"rowid", "pid", "isgroupnode", "level"}));
	}


	/**
	 * 获取dataset进行分组生成父节点 获取组织树
	 * @param bizDsBase 基础数据集
	 * @param lField 分组id
	 * @param rField 组织树id
	 * @param sumList 汇总字段
	 * @param vTreeBaseMap 汇总对应树上的组织信息
	 * @param vbizBaseMap 汇总对应基础数据值
	 * @param companyViewId 组织树ID
	 * @return
	 */
	public static DataSet getBizDsWithOrgTree(DataSet bizDsBase, String lField, String rField, List<String> sumList,
											  Map<String, String> vTreeBaseMap, Map<String, String> vbizBaseMap,Long companyViewId,List<Long> orgIdList) {
		if (bizDsBase == null || lField == null || rField == null) {
			return bizDsBase;
		}
		if (vTreeBaseMap == null) {
			vTreeBaseMap = new HashMap<>(0);
		}
		if (vbizBaseMap == null) {
			vbizBaseMap = new HashMap<>(0);
		}

		// With no organization data or no business rows, the rows are returned flat, with a null
		// longnumber column added so the layout still has it.
		DataSet orgDateSet = getOrgDateSet(companyViewId,orgIdList);
		//若获取不到组织树数据则非获取组织数据
		if (orgDateSet == null  || bizDsBase.copy().isEmpty()) {
			return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));
		}

		// lField is read from the organization side of the join and rField from the business side;
		// if either column is absent the flat layout is used.
		boolean islField= Arrays.stream(orgDateSet.getRowMeta().getFields()).anyMatch(o->o.getName().equals(lField));
		boolean isrField= Arrays.stream(bizDsBase.getRowMeta().getFields()).anyMatch(o->o.getName().equals(rField));
		if(!islField || !isrField) {
			return getBizDsUpOrgTree(bizDsBase.addNullField(LONGNUMBER));
		}

		//查询字段
		List<String>  fieldList=new ArrayList<>(TREELIST);
		// Column order is tree columns, tree-map keys, business-map keys, sums, longnumber; all
		// three datasets unioned at the end are selected in this order so their columns line up.
		fieldList.addAll(vTreeBaseMap.keySet());
		fieldList.addAll(vbizBaseMap.keySet());
		fieldList.addAll(sumList);
		fieldList.add(LONGNUMBER);

		String [] selectField=  fieldList.toArray(new String[0]);
		// One literal 0 per summary field, giving the synthetic rows zeroed sum columns.
		String [] sumVel=sumList.stream().map(o->"0").toArray(String[]::new);

		// 1 获取组织信息,根据关联字段关联出所有数据
		DataSet bizDsOrgs0 = orgDateSet.copy().join(bizDsBase.copy()).on(lField, rField).select(selectField).finish();
		// 2 分组并获取，分组字段pid重新获取，pid为父节点id
		List<String> bankAcctvgb = new ArrayList<>(TREELIST);
		bankAcctvgb.addAll(vTreeBaseMap.keySet());
		bankAcctvgb.add(LONGNUMBER);

		// Each non-leaf organization that owns business rows collapses to one row here; e.g. three
		// bills joined to group org 100 yield one row whose rowid is still 100.
		DataSet bizDsOrgs1 = bizDsOrgs0.copy().where("isgroupnode='1'").groupBy(bankAcctvgb.toArray(new String[0])).finish();
		// 3 补齐字段,更新rowid,pid
		// 重新分配rowid
		// 更新pid和level
		bizDsOrgs1 = addMapFields(bizDsOrgs1, vbizBaseMap).addFields(sumVel, sumList.toArray(new String[0]))
				.updateField("pid", "rowid").updateField("level", "level+1").select(selectField);
		// The grouped row now sits under its organization (pid set to the org id, level one
		// deeper), and a fresh rowid makes it an intermediate node between the organization and
		// its bills.
		bizDsOrgs1 = updataRowId(bizDsOrgs1);

		// Org id to intermediate node rowid, e.g. {100 -> X}; empty when no group organization
		// owns rows.
		Map<String, String> tPidMap = getDsMap(bizDsOrgs1, "pid", "rowid");
		// Business rows also move under their organization; the depth offset is 2 for every row
		// once any intermediate node exists, otherwise 1.
		DataSet bizDsOrgs2 = bizDsOrgs0.copy().updateField("pid", "rowid").updateField("level","level+"+ (tPidMap.size() > 0 ?"2":"1"));
		bizDsOrgs2 = updataRowId(bizDsOrgs2);
		
		// Rows whose organization got an intermediate node are re-pointed to it, giving org 100 ->
		// node X -> bill rows; rows of leaf organizations keep the org id as pid.
		bizDsOrgs2 = updataPId(bizDsOrgs2, tPidMap);
		if(bizDsOrgs2 == null) {
			return bizDsOrgs2;
		}

		// Organization rows get the business defaults, tree-map values and zero sums so that all
		// three datasets have the same columns for the union.
		DataSet orgDateSet1 = addMapFields(orgDateSet, vbizBaseMap);
		orgDateSet1 = addMapFields(orgDateSet1, vTreeBaseMap);
		orgDateSet1 = orgDateSet1.addFields(sumVel, sumList.toArray(new String[0])).select(selectField);

		return bizDsOrgs2.union(bizDsOrgs1, orgDateSet1);
	}

	/**
	 * 获取基础数据字段及默认值
	 * @param bizDsBase
	 * @param sumList
	 * @param vTreeBaseMap
	 * @return
	 */
	public static Map<String, String> getBizBaseMap(DataSet bizDsBase, List<String> sumList, Map<String, String> vTreeBaseMap) {
		if (bizDsBase == null) {
			return new HashMap<>(0);
		}
		// Field name to data type. Whatever remains after removing tree-map keys, sums, tree
		// columns and longnumber needs a default on synthetic rows.
		Map<String, DataType> bizDsBaseAllFieldMap = Arrays.stream(bizDsBase.getRowMeta().getFields())
				.collect(Collectors.toMap(Field::getName, Field::getDataType));
		List<String> bizDsBaseAllFieldList = new ArrayList<>(bizDsBaseAllFieldMap.keySet());
		if (vTreeBaseMap != null) {
			bizDsBaseAllFieldList.removeAll(vTreeBaseMap.keySet());
		}
		bizDsBaseAllFieldList.removeAll(sumList);
		bizDsBaseAllFieldList.removeAll(TREELIST);
		bizDsBaseAllFieldList.remove(LONGNUMBER);
		// Defaults are expression text for addFields: 0.00 for decimals, 0 for integer and long,
		// null for timestamps, and a quoted string literal for any other type.
		return bizDsBaseAllFieldList.stream().collect(Collectors.toMap(o -> o, o -> {
			DataType tDataType = bizDsBaseAllFieldMap.get(o);
			if (tDataType instanceof BigDecimalType) {
				return"0.00";
			} else if (tDataType instanceof IntegerType || tDataType instanceof LongType) {
				return "0";
			}else if (tDataType instanceof TimestampType) {
				return"null";
			} else {
				return "''";
			}
		}));
	}

	/**
	 * 获取数据集的字段名
	 * @param bizDsBase
	 * @return
	 */
	public static List<String> getFieldList(DataSet bizDsBase) {
		if (bizDsBase == null) {
			return new ArrayList<>(0);

		}
		return Arrays.stream(bizDsBase.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
	}

	/**
	 * 多表关联，基础数据字段+基础数据默认值
	 * @param bizDataSet
	 * @param vTreeGbMap
	 * @return
	 */
	private static DataSet addMapFields(DataSet bizDataSet, Map<String, String> vTreeGbMap) {
		// Works on a copy; each map value is an expression added as a column named by its key, and
		// an empty map returns the copy unchanged.
		DataSet bizDS = bizDataSet.copy();
		if (vTreeGbMap.size() > 0) {
			List<String> vTreeGbKeyList = new ArrayList<>(0);
			List<String> vTreeGbValueList = new ArrayList<>(0);
			for (Entry<String, String> vTreeGbEntry : vTreeGbMap.entrySet()) {
				vTreeGbKeyList.add(vTreeGbEntry.getKey());
				vTreeGbValueList.add(vTreeGbEntry.getValue());
			}
			bizDS = bizDS.addFields(vTreeGbValueList.toArray(new String[0]),
					vTreeGbKeyList.toArray(new String[0]));
		}
		return bizDS;
	}

	/**
	 * 按照树获取分组汇总的值 getSumDataSetByLevel
	 * @param allDateSet 赋值数据集
	 * @param sumList 汇总字段
	 * @param isRemoveNoData 清空没数据的分组
	 * @return
	 */
	public static DataSet getSumDataSet(DataSet allDateSet, List<String> sumList,boolean isRemoveNoData,AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
		if (allDateSet == null || allDateSet.copy().isEmpty()) {
			return allDateSet;
		}
		// The columns that are neither tree columns nor sums are passed to the plugin's level-wise
		// summing as one comma-joined list.
		List<String> selectList = getFieldList(allDateSet);
		selectList.removeAll(TREELIST);
		selectList.removeAll(sumList);
		DataSet bizDs=tAbstractTmcListDataPlugin
				.getSumDataSetByLevel(allDateSet.copy(), sumList, String.join(",", selectList.toArray(new String[0])));
		if(isRemoveNoData) {
			bizDs=tAbstractTmcListDataPlugin.removeNoDataTreeDs(bizDs.copy(), sumList);
		}		
		return bizDs;
	}


	private static DataSet updataPId(DataSet bizDsSet, Map<String, String> tPidMap) {
		List<String> rowFieldList= getFieldList(bizDsSet);
		String pid="pid";
		// Nothing to remap returns the input as is; emptiness is tested on a copy, leaving
		// bizDsSet itself for the rebuild.
		if(bizDsSet==null|| bizDsSet.copy().isEmpty() || !rowFieldList.contains(pid) || tPidMap==null ||tPidMap.size()<1) {
			return bizDsSet;
		}
		DataSet bizDs=bizDsSet.copy();
		DataSetBuilder bizDsBulider =Algo.create(AcceptanceBillDataHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());
		for(Row row:bizDs) {
			List<Object> updataRow=new ArrayList<>(rowFieldList.size());
			rowFieldList.forEach(rowField->{
				// Only pid changes, and only when its string value is a map key; values are
				// appended in rowFieldList order, which is the row meta the builder was made from.
				if(rowField.equals(pid)&&tPidMap.containsKey(row.getString(rowField))) {
					updataRow.add(tPidMap.get(row.getString(rowField)));
				}else {
					updataRow.add(row.get(rowField));
				}
			});
			bizDsBulider.append(updataRow.toArray());
		}
		bizDs.close();
		return bizDsBulider.build();
	}

	private static Map<String,String> getDsMap(DataSet bizDsSet,String keyField,String valueField){
		Map<String,String> tDsMap=new HashMap<>(0);
		List<String> rowFieldList= getFieldList(bizDsSet);
		if(bizDsSet==null|| bizDsSet.copy().isEmpty() || !rowFieldList.contains(keyField) || !rowFieldList.contains(valueField)) {
			return tDsMap;
		}
		DataSet bizDs=bizDsSet.copy();
		for(Row row:bizDs) {
			// Both key and value are read as strings; a repeated key keeps the last row's value.
			tDsMap.put(row.getString(keyField),row.getString(valueField)) ;
		}
		bizDs.close();
		return tDsMap;
	}

	private static DataSet updataRowId(DataSet bizDsSet) {
		List<String> rowFieldList= getFieldList(bizDsSet);
		String rowid="rowid";
		if(bizDsSet==null|| bizDsSet.copy().isEmpty() || !rowFieldList.contains(rowid)) {
			return bizDsSet;
		}
		DataSet bizDs=bizDsSet.copy();

		DataSetBuilder bizDsBulider =Algo.create(AcceptanceBillDataHelper.class.getSimpleName()).createDataSetBuilder(bizDs.getRowMeta());

		for(Row row:bizDs) {
			List<Object> updataRow=new ArrayList<>(rowFieldList.size());
			rowFieldList.forEach(rowField->{
				if(rowField.equals(rowid)) {
					// Each row draws its own global long id, stored as a string.
					updataRow.add(String.valueOf(DBServiceHelper.genGlobalLongId())) ;
				}else {
					updataRow.add(row.get(rowField));
				}
			});
			bizDsBulider.append(updataRow.toArray());
		}
		bizDs.close();
		return bizDsBulider.build();
	}

	/**
	 * 获取报表参数ReportQueryParam为Map
	 * @param param
	 * @return
	 */
	public static Map<String, Object> transQueryParam(ReportQueryParam param){
		// Keyed by property name; a repeated name keeps the last value.
		Map<String, Object> paramMap= new HashMap<>(param.getFilter().getFilterItems().size());
		for(FilterItemInfo filterItem:param.getFilter().getFilterItems()) {
			paramMap.put(filterItem.getPropName(),filterItem.getValue());
		}
		return paramMap;
	}

	/**
	 * 获取bos_org_struture数据集
	 * @return
	 */
	private static DataSet getOrgDateSet(Long companyViewId,List<Long> orgIdList) {		
		// An explicit view id narrows the tree-type match; without it the view is chosen by
		// number.
		QFilter tQFilter = new QFilter("view.treetype", "=","08");
		if( companyViewId!=null) {
			tQFilter.and("view.id", "=",companyViewId); 
		}else {
			tQFilter.and("view.number", "=","08");
		}
		String selectFields="org,org.name orgname,parent.id pid,parent.number pnumber,"
				+ "( case when isleaf='1' then '0' else '1' end ) isgroupnode,longnumber,level,sortcode,0 sumlevel";
		// pid is the parent id, non-leaf organizations get isgroupnode '1', sumlevel starts at 0,
		// and rows arrive in sortcode order.
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields,tQFilter.toArray(), "sortcode");

		// The org id doubles as rowid, which is what the business join and the pid links refer to.
		orgDataSet=orgDataSet.addField("org", "rowid");

		//按传入的组织过滤组织树
		if(orgIdList!=null && !orgIdList.isEmpty()) {
			// The child-to-parent map is taken before filtering so that parents removed by the
			// filter can still be walked upward.
			Map<String, String> tRowidPidMap = getDsMap(orgDataSet, "rowid", "pid");

			orgDataSet=orgDataSet.where("rowid in ("+String.join(",", orgIdList.stream().map(Object::toString).toArray(String[]::new))+")");

			Map<String, String> orgidMap= getDsMap(orgDataSet, "rowid", "pid");
			//更新pid值
			Map<String, String> tPidMap = new HashMap<>(0);
			// For the chain 1 <- 2 <- 3 with kept ids {1, 3}, row 3's pid 2 is gone and is mapped
			// to 1; when no ancestor is kept the pid becomes 0.
			for(Entry<String,String> orgidentry:orgidMap.entrySet()) {
				String treeOrg=getPid(tRowidPidMap, orgidMap, orgidentry.getValue());
				//父节点不在过滤结果中时，替换为最近的保留上级，找不到则为0
				if(!treeOrg.equals(orgidentry.getValue())) {
					tPidMap.put(orgidentry.getValue(), treeOrg);
				}
			}
			if(tPidMap.size()>0) {
				orgDataSet=updataPId(orgDataSet,tPidMap);	
			}
		}
		return orgDataSet;
	}


	/**
	 * Climbs the unfiltered parent chain until it hits an id still in orgidMap, and returns 0 once
	 * the chain leaves the tree.
	 */
	private static String getPid(Map<String, String> tRowidPidMap,Map<String,String> orgidMap,String  treeOrg) {
		if(orgidMap.containsKey(treeOrg)) {
			return treeOrg;
		}
		if(tRowidPidMap.containsKey(treeOrg)) {
			treeOrg=tRowidPidMap.get(treeOrg);
			return  getPid(tRowidPidMap, orgidMap, treeOrg);
		}
		return "0";
	}

	/**
	 * 按字段标题顺序重排报表列
	 * @param fields
	 * @param listTable
	 */
	public static  void rebuildColumn(String[] fields, ReportList listTable) {
		if ((fields == null) || (fields.length < 1)) {
			return;
		}

		List<AbstractReportColumn> columns = listTable.getColumns();
		List<AbstractReportColumn> rebuildColumns = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			for (AbstractReportColumn column : columns) {
				// Captions are matched against trimmed field names ignoring case, and only the
				// first match per name is taken.
				if (column.getCaption().getLocaleValue().equalsIgnoreCase(field)) {
					rebuildColumns.add(column);
					break;
				}
			}
		}
		// Columns that no field names are dropped; if nothing matched, the list is left untouched
		// rather than cleared.
		if (!rebuildColumns.isEmpty()) {
			columns.clear();
			columns.addAll(rebuildColumns);
		}
	}


	/**
	 * 汇率转换
	 * @params dataSet 原始数据集
	 * @params currencies 汇率转移后币别
	 * @params reportCurrency 报表币别
	 * @params rateTable 报表汇率表
	 * @return
	 */
	public static  DataSet exchangeRate(DataSet dataSet,DynamicObjectCollection currencies, DynamicObject reportCurrency,DynamicObject rateTable) {
		// bd_exrate_tree is read only for its orgcur/excval row meta; rate rows are appended by
		// hand in that column order, currency id then rate.
		DataSet exRateTreeSet=QueryServiceHelper.queryDataSet("exchangeRate", "bd_exrate_tree","orgcur,excval",null,"");

		Algo algo =Algo.create("exchangeRate");
		DataSetBuilder datasetBuilder =algo.createDataSetBuilder(exRateTreeSet.getRowMeta());
		for (DynamicObject currency : currencies) {
			// The rate is looked up from each currency to the report currency in the given rate
			// table at the current time.
			Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),reportCurrency.getLong("id"), rateTable.getLong("id"), Calendar.getInstance().getTime());
			// Without a returned rate the factor stays 1, so such amounts pass through
			// unconverted.
			BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
			boolean quoteType = false;
			if (exchangeRateByRules.get("exchangeRate") != null) {
				exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
			}
			if (exchangeRateByRules.get("quoteType") != null) {
				quoteType = (boolean) exchangeRateByRules.get("quoteType");
			}
			BigDecimal rate =null;
			// A true quoteType inverts the rate, rounding up at 10 places: 7.2 gives 1/7.2 =
			// 0.1388888889. A zero rate here makes divide throw ArithmeticException.
			if(quoteType) {
				rate=BigDecimal.ONE.divide(exchangeRate, 10, BigDecimal.ROUND_UP);
			}else {
				rate=exchangeRate.setScale(10, BigDecimal.ROUND_UP);
			}
			Object[] rowData = new Object[]{currency.getLong("id"), rate};
			datasetBuilder.append(rowData);
		}
		DataSet rateDataSet=datasetBuilder.build();
		exRateTreeSet.close();
		// The left join keeps every original column by alias; rows whose currency is not in
		// currencies get a null excval.
		String[] leftSelector=Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		dataSet = dataSet.join(rateDataSet, JoinType.LEFT)
				.on("currency", "orgcur")
				.select(leftSelector, new String[]{"excval"}).finish();
		return dataSet;
	}


	/**
	 * 汇率转换
	 * @params dataSet 原始数据集
	 * @params currencies 汇率转移后币别
	 * @params reportCurrency 报表币别
	 * @params rateTable 报表汇率表
	 * @params Map<String,String>字段[乘数值,需要相乘的字段]
	 * @return
	 */
	public static  DataSet exchangeRate(DataSet dataSet,DynamicObjectCollection currencies, DynamicObject reportCurrency, DynamicObject rateTable,Map<String,String> amountMappingMap) {
		dataSet=exchangeRate(dataSet,currencies,reportCurrency,rateTable);
		for(Entry<String,String> entry:amountMappingMap.entrySet()) {
			// Each key is the expression multiplied by excval, and each value names the new
			// column; e.g. amount -> reportamount adds reportamount = amount * excval.
			dataSet=dataSet.addField(entry.getKey()+" * excval", entry.getValue());
		}
		return dataSet;
	}	
}
