/*
 * Builds a history snapshot of a maintenance route card. generateHistory walks the field metadata
 * of "mpdm_mrocardroute", copies header values straight into a new "mpdm_mrocardroute_h" object
 * and groups entry fields by the entry that owns them. It then copies each entry's rows, copying
 * page rows first with fresh ids so that rows pointing at a page can be repointed by
 * setPageVersionId to the snapshot page instead of the source page. setSubentityData copies the
 * rows nested under each process row. Every copied row records its source row's primary key in the
 * field named by originalidMap, and the snapshot is saved with a per-day sequence number from
 * MroCardPhotoUtils.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* mro检修路线卡生成快照工具类
*/
public class MroCardGeneratePhotoUtils {
	/**
	 * Maps an entry key to the snapshot field that receives the source row's primary key; entries
	 * missing from this map are not copied into the snapshot at all.
	 */
	private static Map<String, String> originalidMap = new HashMap<>(16);
	/**
	 * Maps an entry key to the field holding a page id that must be repointed to the snapshot
	 * page; only entryentity and processentry rows get this remapping.
	 */
	private static Map<String, String> pageidFieldMap = new HashMap<>(16);

	private static final Log logger = LogFactory.getLog(MroCardGeneratePhotoUtils.class);

	static {
		originalidMap.put("pageentity", "houroriginalid");
		originalidMap.put("entryentity", "seqoriginalid");
		originalidMap.put("relentryentity", "reloriginalid");
		originalidMap.put("entryentity1", "paneloriginalid");
		originalidMap.put("processentry", "processoriginalid");
		originalidMap.put("subentryentity", "sourceoriginalid");
		originalidMap.put("actentryentity", "actoriginalid");
		originalidMap.put("relentryentity1", "docoriginalid");
		originalidMap.put("entryentity2", "joboriginalid");

		pageidFieldMap.put("entryentity", "pageversionid");
		pageidFieldMap.put("processentry", "versionid");
	}

	/**
	 * Each call saves exactly one new snapshot object; the source card is only read, and every
	 * entry it has is copied row by row from model.
	 */
	public static void generateHistory(DynamicObject model) {
		logger.info("generateHistory-----start-----" + model);
		// 快照数据
		DynamicObject photoEntity = BusinessDataServiceHelper.newDynamicObject("mpdm_mrocardroute_h");

		Map<String, IDataEntityProperty> allFieldMap =
			EntityMetadataCache.getDataEntityType("mpdm_mrocardroute").getAllFields();
		Set<Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
		Map<String, Set<String>> entryMap = new HashMap<>(16);

		// 分录字段按所属分录分组，表头字段直接复制
		for (Entry<String, IDataEntityProperty> entry : allFieldSet) {
			String fieldNum = entry.getKey();
			IDataEntityProperty dataEntityProperty = entry.getValue();
			IDataEntityType dataEntityType = dataEntityProperty.getParent();
			String parentName = dataEntityType.getName();
			// Header fields go to the else branch and are copied, as do fields whose owner has no
			// name; a header field keyed exactly "mpdm_mrocardroute" enters this branch but fails
			// the inner check, so it is neither grouped nor copied.
			if (parentName != null && !parentName.equals("mpdm_mrocardroute") || fieldNum.equals("mpdm_mrocardroute")) {
				if (!parentName.equals("mpdm_mrocardroute")) {
					if (entryMap.containsKey(parentName)) {
						Set<String> set = entryMap.get(parentName);
						set.add(fieldNum);// 字段
						entryMap.put(parentName, set);
					} else {
						Set<String> newSet = new HashSet<>(16);
						newSet.add(fieldNum);
						entryMap.put(parentName, newSet);
					}
				}

			} else {
				// These five multi-select basedata fields are rebuilt by CardBusinessUtils against
				// the named basedata entity rather than copied as they are.
				if (fieldNum.equalsIgnoreCase("typeidentity")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection(
						"mpdm_mrocardroute", model.get(fieldNum), fieldNum, "mpdm_typeidentity"));
				} else if (fieldNum.equalsIgnoreCase("traderelation")) {
					photoEntity.set(fieldNum,
						CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute",
							model.get(fieldNum), fieldNum, "mpdm_professiona"));
				} else if (fieldNum.equalsIgnoreCase("mulconditionexe")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection(
						"mpdm_mrocardroute", model.get(fieldNum), fieldNum, "mpdm_execondition"));
				} else if (fieldNum.equalsIgnoreCase("mulworkarea")) {
					photoEntity.set(fieldNum,
						CardBusinessUtils.trasnsMulBaseDynamicObjectCollection("mpdm_mrocardroute",
							model.get(fieldNum), fieldNum, "mpdm_area"));
				} else if (fieldNum.equalsIgnoreCase("mulzone")) {
					photoEntity.set(fieldNum, CardBusinessUtils.trasnsMulBaseDynamicObjectCollection(
						"mpdm_mrocardroute", model.get(fieldNum), fieldNum, "mpdm_functionlocation"));
				} else {
					photoEntity.set(fieldNum, model.get(fieldNum));
					// The companion tag field of largemajordesc is copied explicitly alongside it.
					if ("largemajordesc".equals(fieldNum)) {
						photoEntity.set("largemajordesc_tag", model.get("largemajordesc_tag"));
					}
				}
			}
		}

		if (!entryMap.isEmpty()) {
			// pageentity 特殊处理
			DynamicObjectCollection pageEntity = model.getDynamicObjectCollection("pageentity");
			Map<Long, Long> pageIdMap = new HashMap<>(16);
			if (pageEntity != null && !pageEntity.isEmpty()) {
				ORM orm = ORM.create();
				// One new id is drawn per page row up front so ids[i] lines up with row i; e.g. a
				// source page with key 1001 becomes snapshot page 5001, and pageIdMap records 1001
				// to 5001 for the remapping done later.
				long[] ids = orm.genLongIds("mpdm_processversion", pageEntity.size());

				DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection("pageentity");
				for (int i = 0; i < pageEntity.size(); i++) {
					DynamicObject addNew = photoEntry.addNew();
					DynamicObject row = pageEntity.get(i);
					Long pkValue = (Long)pageEntity.get(i).getPkValue();
					for (String field : entryMap.get("pageentity")) {
						addNew.set(field, row.get(field));
					}
					addNew.set("id", ids[i]);
					addNew.set(originalidMap.get("pageentity"), row.getPkValue());

					// key:原页id，val:快照页id
					pageIdMap.put(pkValue, ids[i]);
				}
			}

			for (Entry<String, Set<String>> groupEntry : entryMap.entrySet()) {
				String key = groupEntry.getKey();
				Set<String> value = groupEntry.getValue();
				// Pages were already copied above, and both nested entries are copied under each
				// process row by setSubentityData, so all three are skipped here.
				if ("subentryentity".equals(key) || "actentryentity".equals(key) || "pageentity".equals(key)) {
					continue;
				}

				// 工步特殊处理
				if ("processentry".equals(key)) {

					DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection(key);// 快照实体

					DynamicObjectCollection entryEntity = model.getDynamicObjectCollection(key);// 原实体
					for (DynamicObject row : entryEntity) {
						DynamicObject addNew = photoEntry.addNew();
						for (String field : value) {
							addNew.set(field, row.get(field));
						}

						// 设置工步对应的作业SOP快照版本
						setPageVersionId(key, row, addNew, pageIdMap);

						addNew.set(originalidMap.get(key), row.getPkValue());

						// 子分录
						setSubentityData(row, entryMap, "subentryentity", addNew);
						// 子工步
						setSubentityData(row, entryMap, "actentryentity", addNew);
					}

				} else {
					if (originalidMap.containsKey(key)) {
						DynamicObjectCollection photoEntry = photoEntity.getDynamicObjectCollection(key);// 快照实体
						DynamicObjectCollection entryEntity = model.getDynamicObjectCollection(key);// 原实体
						for (DynamicObject row : entryEntity) {
							DynamicObject addNew = photoEntry.addNew();
							for (String field : value) {
								// 附件特殊处理
								if ("docattachment".equalsIgnoreCase(field)) {
									DynamicObjectCollection attachments = row.getDynamicObjectCollection(field);
									// 快照附件
									DynamicObjectCollection addNewAtt = addNew.getDynamicObjectCollection(field);
									for (DynamicObject attach : attachments) {
										addNewAtt.addNew().set("fbasedataid", attach.get("fbasedataid"));
									}
								} else {
									addNew.set(field, row.get(field));
								}
							}
							// 设置相关SOP快照版本
							setPageVersionId(key, row, addNew, pageIdMap);

							addNew.set(originalidMap.get(key), row.getPkValue());
						}
					}
				}
			}
		}
		Object pkValue = model.getPkValue();
		// The snapshot links back to its card through cardid, and moddate is midnight today, which
		// keeps it inside the window that getPhotoVersion searches.
		photoEntity.set("cardid", pkValue);
		photoEntity.set("moddate", MroCardPhotoUtils.getCurrentDate());
		photoEntity.set("photoversion",
			MroCardPhotoUtils.getPhotoVersion(pkValue, "mpdm_mrocardroute_h"));
		photoEntity.set("status", "C");
		logger.info("generateHistory-----save-----" + photoEntity);
		SaveServiceHelper.save(new DynamicObject[] {photoEntity});
	}

	/**
	 * 子分录&子工步
	 */
	public static void setSubentityData(DynamicObject subrow, Map<String, Set<String>> entryMap, String key,
		DynamicObject subaddNew) {
		// The field set comes from the metadata grouping built in generateHistory; each nested row
		// also gets its source key under sourceoriginalid or actoriginalid via originalidMap.
		Set<String> value = entryMap.get(key);
		DynamicObjectCollection photoEntry = subaddNew.getDynamicObjectCollection(key);// 快照实体
		DynamicObjectCollection entryEntity = subrow.getDynamicObjectCollection(key);// 原实体
		for (DynamicObject row : entryEntity) {
			DynamicObject addNew = photoEntry.addNew();
			for (String field : value) {
				addNew.set(field, row.get(field));
			}

			addNew.set(originalidMap.get(key), row.getPkValue());
		}
	}

	/**
	 * 设置表单对应的sop快照版本
	 */
	public static void setPageVersionId(String key, DynamicObject row, DynamicObject addNew,
		Map<Long, Long> pageIdMap) {
		// Called after the field copy, so a match overwrites the copied source page id with the
		// snapshot page id, e.g. pageversionid 1001 with pageIdMap {1001=5001} becomes 5001; if
		// the referenced page was not among the card's pageentity rows, or the value is not an
		// equal Long, the copied value stays.
		if (pageidFieldMap.containsKey(key)) {
			Object versionid = row.get(pageidFieldMap.get(key));
			if (pageIdMap.containsKey(versionid)) {
				addNew.set(pageidFieldMap.get(key), pageIdMap.get(versionid));
			}
		}
	}
}
