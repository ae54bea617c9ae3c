/*
 * Mirrors operator groups of type "ZJZ" from bd_operatorgroup into qcbd_qualityorg records,
 * linking each header by srcid and each entry row by srcentryid. The event's operation name picks
 * the action. "save" updates linked records and creates missing ones, "delete" removes linked
 * records that nothing references, and "enable" and "disable" set the enable flag to "1" or "0".
 * Records written by a save first go through the save operation with status "A", then are reloaded
 * and set to "C" by a plain save.
 */
package kd.bd.mpdm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.upgradsynconf.AbstractUpgradSync;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作组同步到质量组织
 */
public class EventServiceOperatorGroupSync extends AbstractUpgradSync {
	private static final Log log = LogFactory.getLog(EventServiceOperatorGroupSync.class);

	@Override
	protected void excuteSync(EntityEvent evt, DynamicObject confObj) {
		String operation = evt.getOperation();
		List<String> businesskeys = evt.getBusinesskeys();
		// Business keys arrive as id strings; a non-numeric key makes parseLong throw.
		Set<Long> idSet = businesskeys.stream().map(Long::parseLong).collect(Collectors.toSet());

		// Holds only the ZJZ groups; saveQualityOrg removes ids as it matches existing quality
		// orgs, and any left over become new records.
		HashMap<Long, DynamicObject> idDynMap = new HashMap<>(16);
		String orgInsertField = "id,useorg,number,operatorgrouptype,org,enable,status,creator,createtime,modifier,modifytime,masterid,ctrlstrategy,createorg,name,description,srccreateorg,entryid,operator,operatornumber,opergrpnumber,opergrptype,operatorname,opergrpname,invalid";
		String qualityField = "id,useorg,number,status,creator,modifier,enable,createtime,modifytime,masterid,createorg,org,ctrlstrategy,operatorgrouptype,description,name,srccreateorg,srcid,entryid,operator,operatornumber,operatorname,opergrpnumber,opergrpname,opergrptype,invalid,srcentryid";
		QFilter qFilter = new QFilter("id", "in", idSet);
		// The type filter applies only to groups. Quality orgs are loaded by srcid alone, so
		// delete, enable and disable act on every record linked to the event ids.
		qFilter.and("operatorgrouptype", "=", "ZJZ");
		DynamicObject[] operatorGroups = BusinessDataServiceHelper.load("bd_operatorgroup", orgInsertField,
				new QFilter[] { qFilter });
		Arrays.stream(operatorGroups)
				.forEach(f -> {
					idDynMap.put(f.getLong("id"), f);
				});

		DynamicObject[] qualityOrgs = BusinessDataServiceHelper.load("qcbd_qualityorg", qualityField,
				new QFilter[] { new QFilter("srcid", "in", idSet) });

		// Operations other than these four change nothing.
		switch (operation) {
		case "save":
			saveQualityOrg(idDynMap, qualityOrgs);
			break;
		case "delete":
			deleteData(qualityOrgs);
			break;
		case "enable":
			// The enable flag is stored as the string "1" and "disable" stores "0".
			if (qualityOrgs.length != 0) {
				for (DynamicObject qualityOrg : qualityOrgs) {
					qualityOrg.set("enable", "1");
				}
				SaveServiceHelper.save(qualityOrgs);
			}
			break;
		case "disable":
			if (qualityOrgs.length != 0) {
				for (DynamicObject qualityOrg : qualityOrgs) {
					qualityOrg.set("enable", "0");
				}
				SaveServiceHelper.save(qualityOrgs);
			}
			break;
		default:
			break;
		}

	}

	// 删除质量组织
	private void deleteData(DynamicObject[] qualityOrgs) {
		if (qualityOrgs.length != 0) {
			HashSet<Object> deleteIdSet = new HashSet<>(16);
			// The entity type is taken from the first record, since all of them were loaded from
			// qcbd_qualityorg.
			BasedataEntityType dataEntityType = (BasedataEntityType) qualityOrgs[0]
					.getDataEntityType();
			for (DynamicObject qualityOrg : qualityOrgs) {
				boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(dataEntityType,
						qualityOrg.getPkValue());
				// A record still referenced elsewhere is left in place, and only unreferenced ids
				// are deleted.
				if (!isRefrenced) {
					deleteIdSet.add(qualityOrg.getPkValue());
				}
			}
			DeleteServiceHelper.delete(dataEntityType, deleteIdSet.toArray());
		}
	}

	// 新增/修改质量组织
	private void saveQualityOrg(HashMap<Long, DynamicObject> idDynMap, DynamicObject[] qualityOrgs) {
		if (qualityOrgs.length != 0) {
			log.info("将已存在数据进行同步更新");

			// A record whose source group was not loaded, for example one no longer of type ZJZ,
			// keeps its fields but still has its status reset to "A". Removing srcId stops a
			// duplicate from being created below.
			for (DynamicObject qualityOrg : qualityOrgs) {
				long srcId = qualityOrg.getLong("srcid");
				DynamicObject operatorGroup = idDynMap.get(srcId);
				if (operatorGroup != null) {
					updateField(qualityOrg, operatorGroup);
				}
				qualityOrg.set("status", "A");

				idDynMap.remove(srcId);
			}
			// Runs the full save operation. Its result is not checked, and every record is then
			// moved to status "C" regardless.
			OperationServiceHelper.executeOperate("save", "qcbd_qualityorg", qualityOrgs,
					OperateOption.create());

			Set<Long> qualityOrgIdSet = Arrays.stream(qualityOrgs).map(m -> m.getLong("id"))
					.collect(Collectors.toSet());
			DynamicObject[] qualityorgs = BusinessDataServiceHelper.load("qcbd_qualityorg",
					"id,status", new QFilter[] { new QFilter("id", "in", qualityOrgIdSet) });
			for (DynamicObject qualityorg : qualityorgs) {
				qualityorg.set("status", "C");
			}
			SaveServiceHelper.save(qualityorgs);
		}
		// Groups still in the map have no linked quality org, so each gets a new one.
		ArrayList<DynamicObject> newQualityOrgList = new ArrayList<>(16);
		for (Map.Entry<Long, DynamicObject> idDynEntry : idDynMap.entrySet()) {
			DynamicObject operatorGroup = idDynEntry.getValue();

			DynamicObject qualityOrg = BusinessDataServiceHelper.newDynamicObject("qcbd_qualityorg");
			updateField(qualityOrg, operatorGroup);
			// srcid links the new record back to its operator group for later events.
			qualityOrg.set("srcid", operatorGroup.getPkValue());
			qualityOrg.set("status", "A");
			newQualityOrgList.add(qualityOrg);
		}
		if (!newQualityOrgList.isEmpty()) {
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"qcbd_qualityorg", newQualityOrgList.toArray(new DynamicObject[0]),
					OperateOption.create());
			// Failures are only logged. Only the successfully saved ids are then reloaded and
			// moved to "C".
			if (!operationResult.isSuccess()) {
				log.info(operationResult.getAllErrorOrValidateInfo().toString());
			}
			log.info("同步新增数据条数：" + operationResult.getSuccessPkIds().size());
			DynamicObject[] qualityorgs = BusinessDataServiceHelper.load("qcbd_qualityorg",
					"id,status", new QFilter[] {
							new QFilter("id", "in", operationResult.getSuccessPkIds()) });
			for (DynamicObject qualityorg : qualityorgs) {
				qualityorg.set("status", "C");
			}
			SaveServiceHelper.save(qualityorgs);
		}
	}

	/**
	 * Copies the header fields, then syncs entryentity by srcentryid. Entries whose source entry
	 * is gone are removed, matching ones are overwritten, and unmatched source entries are
	 * appended. For source entries 1, 2, 3 and existing srcentryids 2, 4, entry 4 is dropped,
	 * entry 2 is updated, and entries 1 and 3 are added.
	 */
	private void updateField(DynamicObject qualityOrg, DynamicObject operatorGroup) {
		// status is copied here too, but saveQualityOrg sets it to "A" afterwards.
		String billField = "number,useorg,status,creator,modifier,enable,createtime,modifytime,masterid,createorg,org,ctrlstrategy,operatorgrouptype,description,name,srccreateorg";
		String entryField = "operator,operatornumber,operatorname,opergrpnumber,opergrpname,opergrptype,invalid";

		String[] billFields = billField.split(",");
		String[] entryFields = entryField.split(",");

		for (String field : billFields) {
			qualityOrg.set(field, operatorGroup.get(field));
		}
		HashMap<Long, DynamicObject> idDynEntryMap = new HashMap<Long, DynamicObject>(16);
		DynamicObjectCollection operatorGroupEntries = operatorGroup.getDynamicObjectCollection("entryentity");
		operatorGroupEntries.stream().forEach(f -> {
			idDynEntryMap.put(f.getLong("id"), f);
		});
		DynamicObjectCollection qualityOrgEntries = qualityOrg.getDynamicObjectCollection("entryentity");
		// Pruning first means every entry left in the loop below has a source entry.
		qualityOrgEntries.removeIf(f -> {
			return !idDynEntryMap.containsKey(f.getLong("srcentryid"));
		});
		for (DynamicObject qualityOrgEntry : qualityOrgEntries) {
			long entryId = qualityOrgEntry.getLong("srcentryid");
			if (idDynEntryMap.containsKey(entryId)) {
				DynamicObject operatorGroupEntry = idDynEntryMap.get(entryId);
				for (String field : entryFields) {
					qualityOrgEntry.set(field, operatorGroupEntry.get(field));
				}

				// Removing the id marks it as handled, so only new source entries remain for the
				// append loop.
				idDynEntryMap.remove(entryId);
			}
		}

		for (Map.Entry<Long, DynamicObject> idDynEntry : idDynEntryMap.entrySet()) {
			DynamicObject operatorGroupEntry = idDynEntry.getValue();

			DynamicObject qualityOrgEntry = qualityOrgEntries.addNew();
			// New entries record the source entry id so later syncs can match them.
			qualityOrgEntry.set("srcentryid", operatorGroupEntry.getLong("id"));
			for (String field : entryFields) {
				qualityOrgEntry.set(field, operatorGroupEntry.get(field));
			}
		}

	}
}
