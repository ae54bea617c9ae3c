/*
 * Maps an entity id to the split implementation and the split configuration to use. The outsourced
 * ids select the outsourced variant, and every other id, null included, falls back to the
 * production-order variant. The SplitModel built here bundles the entity, form, log and push-rule
 * ids that the split flow reads from one object.
 */
package kd.bd.mpdm.business.ordersplit;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.resource.ResManager;

public class OrderSplitFactory {
	/**
	 * equalsIgnoreCase is called on the literal, so a null or unknown entityId does not throw and
	 * simply yields OrderSplitPom.
	 */
	public static AbstractOrderSplit getOrderSplit(String entityId) {
		if("om_ordersplit".equalsIgnoreCase(entityId)) {
			OrderSplitOm orderSplitOm = new OrderSplitOm();
			return orderSplitOm;
		}
		return new OrderSplitPom();
	}
	
	
	/**
	 * Each call builds a new SplitModel. Only "om_mftorder", in any letter case, selects the
	 * outsourced setup with default split type "O" and mode type "2". Any other value, including
	 * null, gets the production setup with "P" and "1".
	 */
	public static SplitModel getSplitModel(String mfOrder) {
		SplitModel splitModel = new SplitModel();
		if ("om_mftorder".equalsIgnoreCase(mfOrder)) {
			splitModel.setDefaultSplitType("O");
			splitModel.setMforder("om_mftorder");
			splitModel.setMforderName(ResManager.loadKDString("委外工单", "OrderSplitFactory_0", "bd-mpdm-business", new Object[0]));
			splitModel.setXmftOrderEntity("om_xmftorder");
			splitModel.setMftechEntity("om_mfttechnics");
			splitModel.setMftStockEntity("om_mftstock");
			splitModel.setXmftStockEntity("om_xmftstock");
			splitModel.setMftorderF7("om_mftorder_f7");
			splitModel.setSplitLogName("om_mftorder_splitog");
			splitModel.setSplitProgressFormId("om_ordersplitprogress");
			splitModel.setSplitResFormId("om_ordersplitlog");
			splitModel.setMftinbillEntity("im_mdc_omcmplinbill");
			splitModel.setBatchSplitFormId("om_batchsplit");
			splitModel.setSrcsplitbillseqKey("omsrcsplitbillseq");
			splitModel.setModetype("2");
			// The six push rule ids are fixed per branch. Both branches call the same set of
			// setters, so a model from either branch has every field filled.
			splitModel.setPushPomRuleId("1895764510984222720");
			splitModel.setPushOmRuleId("1894310064223702016");
			splitModel.setPushOmManFtechRuleId("1895766489596803072");
			splitModel.setPushPomManFtechRuleId("1979838471895782400");
			splitModel.setPushOmMfStockRuleId("1905748286405436416");
			splitModel.setPushPomMfStockRuleId("1979831609502734336");
		} else {
			splitModel.setDefaultSplitType("P");
			splitModel.setMforder("pom_mftorder");
			splitModel.setMforderName(ResManager.loadKDString("生产工单", "OrderSplitFactory_1", "bd-mpdm-business", new Object[0]));
			splitModel.setXmftOrderEntity("pom_xmftorder");
			splitModel.setMftechEntity("sfc_manftech");
			splitModel.setMftStockEntity("pom_mftstock");
			splitModel.setXmftStockEntity("pom_xmftstock");
			splitModel.setMftorderF7("pom_mftorder_f7");
			splitModel.setSplitLogName("pom_mftorder_splitlog");
			splitModel.setSplitProgressFormId("pom_ordersplitprogress");
			splitModel.setSplitResFormId("pom_ordersplitlog");
			splitModel.setMftinbillEntity("im_mdc_mftmanuinbill");
			splitModel.setBatchSplitFormId("pom_batchsplit");
			splitModel.setSrcsplitbillseqKey("srcsplitbillseq");
			splitModel.setModetype("1");
			splitModel.setPushPomRuleId("1328292396806731776");
			splitModel.setPushOmRuleId("1622374736220747776");
			splitModel.setPushOmManFtechRuleId("1622558870033496064");
			splitModel.setPushPomManFtechRuleId("1377482293601403904");
			splitModel.setPushOmMfStockRuleId("1624523645537844224");
			splitModel.setPushPomMfStockRuleId("1381168837650661376");
		}
		return splitModel;
	}
}
