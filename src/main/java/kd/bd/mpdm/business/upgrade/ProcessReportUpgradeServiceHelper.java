/*
 * Fills FMATERIELMASTERID in the given scm tables wherever it is still zero. First it collects the
 * distinct FMATERIALID values per table. It then resolves each one to its FMASTERID in
 * T_BD_MATERIALMFTINFO on the sys route, in pages of 1000 ids. Finally it runs batched UPDATEs per
 * table. Ids with no master found are written as 0, so their rows stay unfilled.
 */
package kd.bd.mpdm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class ProcessReportUpgradeServiceHelper {
	
	public static void upgradeMaterialMasterid(String[] tables) {
		
		// scm 库表存在 FMATERIELMASTERID 字段
		
		Map<String, Set<Long>> tableMaterials = new HashMap<String, Set<Long>>(16);
		Set<Long> materialIdSetAll = new HashSet<Long>(16);
		// Fills both the per-table id sets and their union; a null or empty tables array leaves
		// both empty, and nothing is updated.
		getMaterialIdInfos(tables, tableMaterials, materialIdSetAll);
		
		//通过物料版本id查找物料主版本id
		Map<Long, Long> materialIdReflex = getMaterialIdReflex(materialIdSetAll);
		
		Set<Map.Entry<String, Set<Long>>> entries = tableMaterials.entrySet();
		for (Map.Entry<String, Set<Long>> entry : entries) {
			String table = entry.getKey();
			// The FMATERIELMASTERID = 0 condition leaves rows that already have a master id
			// untouched.
			String sqlStr = String.format("UPDATE %s SET FMATERIELMASTERID = ? WHERE FMATERIALID = ? AND FMATERIELMASTERID = 0", table);
			
			List<Object[]> paramList = new LinkedList<Object[]>();
			Set<Long> materialIdset = entry.getValue();
			for (Long materialId : materialIdset) {
				
				// 当表中出现的物料已被删除，匹配不到主版本id
				Long materialMasterid = materialIdReflex.containsKey(materialId) ? materialIdReflex.get(materialId) : Long.valueOf(0L);
				
				paramList.add(new Object[] { materialMasterid , materialId});
				// Flushes once the list passes 1000, so a full batch holds 1001 rows; batchUpdate
				// clears the list for reuse.
				if (paramList.size() > 1000) {
					batchUpdate(paramList, sqlStr);
				}
			}
			// Flushes the remainder; an empty list is skipped inside batchUpdate.
			batchUpdate(paramList, sqlStr);
		}
	}
	
	
	private static Map<Long, Long> getMaterialIdReflex(Set<Long> materialIdSetAll) {
		Map<Long, Long> materialIdReflex = new HashMap<Long, Long>(16);
		List<Long> materialIdList = new ArrayList<Long>(materialIdSetAll);
		
		int size = materialIdList.size();
		int currentIndex = 0;
		int count = 0;
		
		// Page count ends at 1000 * count; for example, 2500 ids give queries of 1000, 1000 and
		// 500 ids.
		while (currentIndex < size) {
			count += 1;
			int endIndex = 1000 * count;
			List<Object> materialIdQueryList = new LinkedList<Object>();
			
			while (currentIndex < endIndex && currentIndex < size) {
				materialIdQueryList.add(materialIdList.get(currentIndex ++ ));
			}
			SqlBuilder sb = new SqlBuilder();
			sb.append("SELECT FID, FMASTERID FROM T_BD_MATERIALMFTINFO WHERE ");
			sb.appendIn("FID", materialIdQueryList);
			
		    // try-with-resources closes each page's DataSet.
		    try(DataSet dataSet = DB.queryDataSet("ProcessReportUpgradeServiceImpl-T_BD_MATERIALMFTINFO", new DBRoute("sys"),
                    sb)) {
    			while (dataSet.hasNext()) {
    				Row row = dataSet.next();
    				materialIdReflex.put(row.getLong("FID"), row.getLong("FMASTERID"));
    			}
		    }
		}
		return materialIdReflex;
	}

	
	private static void getMaterialIdInfos(String[] tables, Map<String, Set<Long>> tableMaterials,
			Set<Long> materialIdSetAll) {
		if (ArrayUtils.isNotEmpty(tables)) {
			
			for (String table : tables) {
				SqlBuilder sb = new SqlBuilder();
				String format = "SELECT DISTINCT FMATERIALID FROM %s WHERE FMATERIELMASTERID = 0";
				String sqlStr = String.format(format, table);
				
				sb.append(sqlStr);
				
				// The table name is formatted into both the SQL and the query name; each table is
				// read on the scm route.
				try(DataSet dataSet = DB.queryDataSet(String.format("ProcessReportUpgradeServiceImpl-%s", table), new DBRoute("scm"), sb)) {
  				Set<Long> materialIdSet = new HashSet<Long>(16);
  				while (dataSet.hasNext()) {
  					  Row next = dataSet.next();
  					  materialIdSet.add(next.getLong("FMATERIALID"));
  				}
  				// Per-table sets keep each UPDATE limited to its own table's ids, while the union
  				// allows a single lookup for all tables.
  				tableMaterials.put(table, materialIdSet);
  				materialIdSetAll.addAll(materialIdSet);
      				
				}
			}
		}
	}
	
	private static void batchUpdate(List<Object[]> paramList, String sqlStr) {
		// Clearing after execution lets the caller keep filling the same list.
		if (CollectionUtils.isNotEmpty(paramList)) {
			DB.executeBatch(new DBRoute("scm"), sqlStr, paramList);
			paramList.clear();
		}
	}
}
