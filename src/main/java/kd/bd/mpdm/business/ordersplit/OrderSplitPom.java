/*
 * Supplies the production-order pieces that the AbstractOrderSplit base drives: the split model,
 * the properties loaded from each order and its tree entries, the column lists for two table
 * setters, lookups of stock and tech bills by entry id, and a per-entry row builder.
 * fillTableFromRow reads one order entry, converts reported and inbound quantities between the
 * order unit and the base unit, and computes the separable quantity and its percentage. It then
 * appends one row to the order table and one to the split table. Both rows are positional, so each
 * value array must stay in the order of its column list.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 生产订单拆分
 */
public class OrderSplitPom extends AbstractOrderSplit {

	@Override
	public SplitModel getSplitModel() {
		// The split model comes from OrderSplitFactory under the "pom_mftorder" key.
		return OrderSplitFactory.getSplitModel("pom_mftorder");
	}

	@Override
	public String getMftOrderSelects() {
		// fillTableFromRow reads its properties from what this string loads, so a property it
		// starts to read must also be added here; "treeentryentity.id" supplies the entry key used
		// as mftorderentryid.
		return "billno," + "billtype," + "transactiontype," + "org," + "treeentryentity,"
				+ "treeentryentity.material," + "treeentryentity.producedept," + "treeentryentity.unit,"
				+ "treeentryentity.qty," + "treeentryentity.baseunit," + "treeentryentity.baseqty,"
				+ "treeentryentity.manuversion," + "treeentryentity.bomid," + "treeentryentity.expendbomtime,"
				+ "treeentryentity.planpreparetime," + "treeentryentity.planbegintime,"
				+ "treeentryentity.planendtime," + "treeentryentity.processroute," + "treeentryentity.routereplace,"
				+ "treeentryentity.planstatus," + "treeentryentity.taskstatus," + "treeentryentity.bizstatus,"
				+ "treeentryentity.workcenter," + "treeentryentity.inwardept," + "treeentryentity.warehouse,"
				+ "treeentryentity.location," + "treeentryentity.rptqty," + "treeentryentity.stockqty," 
				+ "treeentryentity.seq,"
				+ "treeentryentity.auxptyunit," + "treeentryentity.auxptyqty," + "treeentryentity.batchno,"
				+"treeentryentity.materielinv,"
				+ "treeentryentity.planbaseqty," + "treeentryentity.baseqty,"
				// 详细信息主键
				+ "treeentryentity.id";
	}

	@Override
	public List<String> getMftOrderTableSetterFields() {

		// These 40 columns are filled by position; fillTableFromRow's first addRow gives 34 values
		// in this order, ending at separablebaseqty, so the total-separable and separated columns
		// get no value from it.
		List<String> fieldsList = new ArrayList<String>(50);

		fieldsList.add("orderno");
		fieldsList.add("orderseq");
		fieldsList.add("mftorderentryid");

		fieldsList.add("billtype");
		fieldsList.add("biztype");
		fieldsList.add("transactiontype");
		fieldsList.add("product");
		fieldsList.add("batchno");

		fieldsList.add("orderproducedept");
		fieldsList.add("unit");
		fieldsList.add("qty");
		fieldsList.add("baseunit");
		fieldsList.add("baseqty");

		fieldsList.add("auxptyunit");
		fieldsList.add("auxptyqty");

		fieldsList.add("manuversion");
		fieldsList.add("bomid");
		fieldsList.add("expendbomtime");
		fieldsList.add("planpreparetime");
		fieldsList.add("planbegintime");
		fieldsList.add("planendtime");
		fieldsList.add("processroute");
		fieldsList.add("routereplace");
		fieldsList.add("planstatus");
		fieldsList.add("taskstatus");
		fieldsList.add("bizstatus");

		fieldsList.add("workcenter");

		fieldsList.add("rptqty");
		fieldsList.add("rptbaseqty");
		fieldsList.add("inwarqty");
		fieldsList.add("inwarbaseqty");

		fieldsList.add("separableqty");
		fieldsList.add("separableratio");
		fieldsList.add("separablebaseqty");

		fieldsList.add("totalseparableqty");
		fieldsList.add("totalseparableratio");
		fieldsList.add("totalseparablebaseqty");

		fieldsList.add("separatedqty");
		fieldsList.add("separatedratio");
		fieldsList.add("separatedbaseqty");

		return fieldsList;
	}

	@Override
	public List<String> getsplitTableSetterFields() {
		// These 33 columns line up one-for-one with the second addRow in fillTableFromRow, which
		// starts with splitreason 0L and splittype "P"; inserting a column here means inserting
		// its value at the same position there.
		List<String> fieldsList = new ArrayList<String>(50);
		fieldsList.add("splitreason");
		fieldsList.add("splitorderno");
		fieldsList.add("splitorderseq");
		fieldsList.add("splitmftorderentryid");

		// 拆分类型
		fieldsList.add("splittype");
		fieldsList.add("splitorg");

		fieldsList.add("splitbilltype");
		fieldsList.add("splitbiztype");
		fieldsList.add("splittransactiontype");
		fieldsList.add("splitproduct");
		fieldsList.add("splitmaterielinv");
		
		fieldsList.add("splitbatchmode");
		fieldsList.add("splitbatchno");

		fieldsList.add("splitproducedept");
		fieldsList.add("splitunit");
		fieldsList.add("splitqty");
		fieldsList.add("splitratio");

		fieldsList.add("splitbaseunit");
		fieldsList.add("splitbaseqty");

		fieldsList.add("splitmanuversion");
		fieldsList.add("splitbomid");
		fieldsList.add("splitexpendbomtime");
		fieldsList.add("splitplanpreparetime");
		fieldsList.add("splitplanbegintime");
		fieldsList.add("splitplanendtime");
		fieldsList.add("splitprocessroute");
		fieldsList.add("splitroutereplace");
		fieldsList.add("splitworkcenter");
		fieldsList.add("inwardept");
		fieldsList.add("warehouse");
		fieldsList.add("location");
		
		fieldsList.add("splitauxptyunit");
		fieldsList.add("splitauxptyqty");

		return fieldsList;
	}

	@Override
	public DynamicObject[] getStockBillCol(Set<Long> mftorderEntryIds) {
		// Stock bills for the given entry ids come from StockCulUtils.queryStocks.
		return StockCulUtils.queryStocks(mftorderEntryIds);
	}

	@Override
	public DynamicObject[] getTechBillCol(Set<Long> mftorderEntryIds) {
		// Tech bills for the given entry ids come from OrderSpliteService.queryTechBillcol.
		return OrderSpliteService.queryTechBillcol(mftorderEntryIds);
	}

	@Override
	public void fillTableFromRow(TableValueSetter mftorderTablevs, TableValueSetter splitTablevs,
			DynamicObject mftorderBill, DynamicObject mftorderEntry, DynamicObject techBill, DynamicObject stockBill, Map<Long, BigDecimal> transferMap) {
		// The header values below are shared by the order row and the split row.
		String billNo = mftorderBill.getString("billno");
		DynamicObject billtype = mftorderBill.getDynamicObject("billtype");
		DynamicObject org = mftorderBill.getDynamicObject("org");
		DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
		// The business type is read from a property of the transaction type object, so a bill with
		// no transaction type fails here with a NullPointerException.
		DynamicObject bizType = transactiontype.getDynamicObject("transactiontype");

		long mftorderentryid = mftorderEntry.getLong("id");
		DynamicObject material = mftorderEntry.getDynamicObject("material");
		// The product column holds the material's master record; with no material this stays null
		// and is passed unchanged to the unit conversions and to getPkValue.
		DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");

		DynamicObject producedept = mftorderEntry.getDynamicObject("producedept");
		DynamicObject unit = mftorderEntry.getDynamicObject("unit");
		BigDecimal qty = mftorderEntry.getBigDecimal("qty");
		DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
		BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");

		DynamicObject manuversion = mftorderEntry.getDynamicObject("manuversion");
		DynamicObject bomid = mftorderEntry.getDynamicObject("bomid");
		java.util.Date expendbomtime = mftorderEntry.getDate("expendbomtime");
		java.util.Date planpreparetime = mftorderEntry.getDate("planpreparetime");
		java.util.Date planbegintime = mftorderEntry.getDate("planbegintime");
		java.util.Date planendtime = mftorderEntry.getDate("planendtime");
		DynamicObject processroute = mftorderEntry.getDynamicObject("processroute");
		DynamicObject routereplace = mftorderEntry.getDynamicObject("routereplace");
		String planstatus = mftorderEntry.getString("planstatus");
		String taskstatus = mftorderEntry.getString("taskstatus");
		String bizstatus = mftorderEntry.getString("bizstatus");

		DynamicObject workcenter = mftorderEntry.getDynamicObject("workcenter");
		DynamicObject inwardept = mftorderEntry.getDynamicObject("inwardept");
		DynamicObject warehouse = mftorderEntry.getDynamicObject("warehouse");
		DynamicObject location = mftorderEntry.getDynamicObject("location");

		DynamicObject auxptyunit = mftorderEntry.getDynamicObject("auxptyunit");
		BigDecimal auxptyqty = mftorderEntry.getBigDecimal("auxptyqty");

		String batchno = mftorderEntry.getString("batchno");
		// Each split row starts with batch mode "A" and takes over the entry's batch number.
		String splitbatchmode = "A";
		String splitbatchno = batchno;
		DynamicObject splitmaterielinv = mftorderEntry.getDynamicObject("materielinv");

		BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
		// stockqty is taken as the inbound quantity in the base unit, and the next line converts
		// it back to the order unit.
		BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");
		// The reported quantity is stored in the order unit, so its base-unit value is derived
		// through the material master's conversion.
		BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
		BigDecimal inwarqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, inwarbaseqty, unit);
		BigDecimal separableqty = BigDecimal.ZERO;
		BigDecimal separableratio = BigDecimal.ZERO;
		// Negative results from the validate service are clamped to zero, e.g. -5 becomes 0 while
		// 12 stays 12, so no split row is offered a negative quantity.
		BigDecimal separablebaseqty =OrderSplitValidateService.calSeparableBaseQty(transactiontype,mftorderEntry,transferMap,techBill);
		separablebaseqty=separablebaseqty.compareTo(BigDecimal.ZERO)>0?separablebaseqty:BigDecimal.ZERO;
		// The order-unit separable quantity is derived from the clamped base quantity, not from
		// qty.
		separableqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, separablebaseqty, unit);
		// The ratio is a percentage rounded half-up to two decimals: a separable 30 out of qty 80
		// gives 3000 / 80 = 37.50; a zero qty would divide by zero, so the ratio stays 0.
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			separableratio = separableqty.multiply(new BigDecimal(100)).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
		}
		//临时以可拆基本数量替换基本数量，用于换算辅助数量，之后恢复
		mftorderEntry.set("baseqty", separablebaseqty);
		//返回拆分父件所对应的辅助数量
		BigDecimal auxptyqtyInSplit = AuxQtyAndUnitHelper.changeUntAndQty(mftorderEntry,masteridObj,auxptyunit,"baseqty","baseunit","auxptyunit");
		// The caller's entry object is restored to its real base quantity; there is no
		// try/finally, so an exception from the conversion leaves the entry holding the separable
		// value.
		mftorderEntry.set("baseqty", baseqty);
		// In both rows orderseq and mftorderentryid carry the entry id. The order row keeps the
		// full qty and baseqty, while the split row offers the separable quantities, ratio and
		// converted auxiliary quantity. Its auxiliary quantity is written as null only when
		// separableqty is null.
		mftorderTablevs.addRow(new Object[] {
    			// 源单数据
    			billNo, mftorderentryid, mftorderentryid,
    			// 源单基础数据
    			getPkValue(billtype), getPkValue(bizType), getPkValue(transactiontype), getPkValue(masteridObj), batchno,
    			// 计量单位
    			getPkValue(producedept), getPkValue(unit), qty, getPkValue(baseunit), baseqty,
    			// 辅助属性
    			getPkValue(auxptyunit), auxptyqty,
    			// 工艺数据
    			getPkValue(manuversion), getPkValue(bomid), expendbomtime, planpreparetime, planbegintime, planendtime,
    			getPkValue(processroute), getPkValue(routereplace), planstatus, taskstatus, bizstatus,
    			// 加工数据
    			getPkValue(workcenter),
    			// 进度数据
    			rptqty, rptbaseqty, inwarqty, inwarbaseqty,
    			// 可拆数据
    			separableqty, separableratio, separablebaseqty });

		// 拆分表
		splitTablevs.addRow(new Object[] { 0L, billNo, mftorderentryid, mftorderentryid, "P",
				// org 对象
				getPkValue(org), getPkValue(billtype), getPkValue(bizType), getPkValue(transactiontype),
				getPkValue(masteridObj),
				getPkValue(splitmaterielinv),
				splitbatchmode,splitbatchno,
				// 单位
				getPkValue(producedept), getPkValue(unit), separableqty, separableratio								// 计量单位
				, getPkValue(baseunit), separablebaseqty,
				// 工艺信息
				getPkValue(manuversion), getPkValue(bomid), expendbomtime, planpreparetime,
				planbegintime, planendtime, getPkValue(processroute),
				getPkValue(routereplace), getPkValue(workcenter), getPkValue(inwardept), getPkValue(warehouse),
				getPkValue(location),
				// 辅助属性
				getPkValue(auxptyunit), separableqty == null ? null : auxptyqtyInSplit });// 单位辅助数量 拆分父件所对应的单位辅助数量
	}

	@Override
	public String checkOrderEntryQty(Map<Long, BigDecimal> transferMap,DynamicObject orderBill, DynamicObject orderEntry, DynamicObject techBill, String opName) {
		// The service takes the entry before the bill, the reverse of this method's parameter
		// order, and its returned string is passed back unchanged.
		return OrderSplitValidateService.checkOrderEntryQtyNew(orderEntry, orderBill,transferMap, techBill, opName);
	}

}
