/*
 * Maps the entity key pom_stockbatchmaintain to pom_mftstock, returning null for any other key,
 * and holds a fixed list of six head field names.
 */
package kd.bd.mpdm.business.helper;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class StockBatchUpdateUtil {
	
	/** 获取目标实体名称 */
	public static String getTargetEntityName(String entityKey) {
		String targetEntityName = null;
		
		if ("pom_stockbatchmaintain".equals(entityKey)) {
			targetEntityName = "pom_mftstock";
		}
		
		return targetEntityName;
	}
	public static List<String> HEAD_FIELDS = new ImmutableList.Builder<String>()
			.add("billno").add("transactiontypeid").add("productid")
			.add("baseunitid").add("baseqty").add("orderentryid").build();
}
