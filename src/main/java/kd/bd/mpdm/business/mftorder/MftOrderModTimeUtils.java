/*
 * Validates batch edits of time and booking-date fields on work-order entry rows and gathers the
 * failing rows into named sets in one shared map. handleMatchModTimeRows first turns the user's
 * selection into the rows to handle: it pulls in the co- and by-product rows of each selected
 * main-product row and flags co- or by-product rows chosen without their main row. Its result map,
 * holding modTimeHandleRows and modTimeFilterRows, is then passed to the check methods, each of
 * which adds or replaces failure sets under fixed keys and returns the same map.
 * checkCloseTimeEntryErrorInfo later reads those keys and joins the messages for one bill and
 * entry. The remaining helpers convert form selections, list selections and JSON into
 * ModTimeRowInfo lists and back into bill-plus-row-index pairs, open the modal edit form, format
 * its returned time, and query audited downstream bills for per-entry booking dates.
 */
package kd.bd.mpdm.business.mftorder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单批量修改时间业务工具类
 */
public class MftOrderModTimeUtils {

    /**
     * Shared logger; only the JSON conversion writes to it, logging a parse failure at info level
     * before an empty list is returned.
     */
    private static Log logger = LogFactory.getLog(MftOrderModTimeUtils.class);
    
    /**
     * 根据单据和选择行转MAP求出满足条件的行
     * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
     * @return modTimeRowsMap 返回满足条件行的MAP键为 modTimeHandleRows和modTimeFilterRows
     *          	modTimeHandleRows:需要处理的行
     *          	modTimeFilterRows:被过滤掉的行（未选中对应主产品的联副产品行）
     */
    public static Map<String, Set<ModTimeRowInfo>> handleMatchModTimeRows(List<FormMapInfo> billAndSelectRowMapList){
    	//创建返回值对象
    	Map<String, Set<ModTimeRowInfo>> modTimeRowsMap = new HashMap<String, Set<ModTimeRowInfo>>(16);
    	//整理过的行信息
    	Set<ModTimeRowInfo> modTimeHandleRows = new HashSet<ModTimeRowInfo>(16);
    	//过滤掉的行信息
    	Set<ModTimeRowInfo> modTimeFilterRows = new HashSet<ModTimeRowInfo>(16);
    	// An empty input list goes straight to putting two empty sets into the map, so both keys
    	// are present on every path that returns.
    	if(billAndSelectRowMapList.size()>0){
    		//循环单据和选中行
    		for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
    			//生产工单实体
    			DynamicObject mftOrderBill = formMapInfo.getBills();
    			//选中行
    			int[] selectRows = formMapInfo.getSelectRows();
    			// A null bill contributes nothing, and its selected indexes are ignored.
    			if(null != mftOrderBill){
    				// The transaction type's transmitbeginwork flag is copied onto every row built
    				// from this bill and stays false when the bill has no transaction type;
    				// checkTimeCompareFillTime reads it to skip rows in the
    				// transmit-after-start-work check.
    				DynamicObject transactiontype = mftOrderBill.getDynamicObject("transactiontype");
    				boolean transmitbeginwork = false;
    				if(null != transactiontype) {
    					transmitbeginwork = transactiontype.getBoolean("transmitbeginwork");
    				}
    				//生产工单分录
    				DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
    				// Each selected value is a zero-based position in treeentryentity, so get(i)
    				// needs it to be in range; an empty selection array adds nothing for this
    				// bill.
    				if(mftOrderEntrys!=null && selectRows.length>0){
    					//循环选中行
    					for(int i : selectRows){
    						//单据行
    						DynamicObject orderEntry = mftOrderEntrys.get(i);
    						//创建修改时间行对象
    						ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
    						//设置行序号
    						modTimeRowInfo.setSeq(i);
    						//设置行ID
    						modTimeRowInfo.setEntryId(orderEntry.getString("id"));
    						//设置单据编号
    						modTimeRowInfo.setBillNo(mftOrderBill.getString("billno"));
    						//设置单据ID
    						modTimeRowInfo.setPkValue(mftOrderBill.getPkValue().toString());
    						//设置交易类型的下达开工标识
    						modTimeRowInfo.setTransmitbeginwork(transmitbeginwork);
    						//产品类型
    						String producttype = orderEntry.getString("producttype");
    						//1.选择了联副产品行
    						if(false == StringUtils.equals("C", producttype)) {
    							//选择的是联副产品行
    							ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
    							// Any row whose producttype is not C is handled as a co- or
    							// by-product: a copy goes into the handle set at once, and the
    							// same object may also go into the filter set below, so the error
    							// text set there is visible through both sets.
    							modTimeHandleRows.add(temp);
    							//获取联副产品对应的主产品行ID
    							String entryPID = orderEntry.getString("pid");
    							// Only the selected rows are searched: the row counts as matched
    							// when some selected row has producttype C and a primary key equal
    							// to this row's pid. Example: with selection {2, 5}, where entry 5
    							// is a by-product whose pid is the id of main entry 2, there is a
    							// match; selecting 5 alone gives none.
    							boolean matchFlag = false;
    							for(int j : selectRows) {
    								//选中行
    								DynamicObject orderEntryTemp = mftOrderEntrys.get(j);
    								//产品类型
    								String tempProductType = orderEntryTemp.getString("producttype");
    								//行ID
    								String tempId = orderEntryTemp.getPkValue().toString();
    								//判断当前选中行是否为主产品行
    								if(StringUtils.equals("C", tempProductType)) {
    									//判断主产品行ID是否和联副产品ID一致
    									if(StringUtils.equals(entryPID, tempId)) {
    										//找到相同的主产品
    										matchFlag = true;
    										// One matching main row is enough, so the scan stops
    										// here.
    										break;										
    									}
    								}
    							}
    							//没有找到对应的主产品
    							if(!matchFlag) {
    								// An unmatched co- or by-product row gets this message and is
    								// recorded in modTimeFilterRows, while the same object stays
    								// in modTimeHandleRows.
    								temp.setErrorInfo(ResManager.loadKDString("产品类型不为主产品。", "MftOrderModTimeUtils_0", "bd-mpdm-business"));
    								modTimeFilterRows.add(temp);
    							}
    						}else {
    							//2.选择了主产品行
    							modTimeHandleRows.add(modTimeRowInfo);
    							//获取主产品行ID
    							String entryId = orderEntry.getPkValue().toString();
    							// For a main row every entry of the bill is scanned, selected or
    							// not. Each non-C entry whose pid equals the main row's id is
    							// added as a copy that keeps the main row's bill fields and
    							// transmit flag but takes the entry's own id, and its position
    							// becomes seq minus one (seq 4 gives index 3), matching the
    							// zero-based selectRows. If a by-product is selected together with
    							// its main row, both branches reach it; whether the HashSet keeps
    							// one entry or two depends on ModTimeRowInfo's equals and
    							// hashCode.
    							for(DynamicObject mftOrderEntryTemp : mftOrderEntrys) {
    								//产品类型
    								String tempProductType = mftOrderEntryTemp.getString("producttype");
    								//主产品ID
    								String tempId = mftOrderEntryTemp.get("pid").toString();
    								//判断临时行的产品类型是否为主产品
    								if(false == StringUtils.equals("C", tempProductType)) {
    									//临时行为联副产品行
    									if(StringUtils.equals(entryId, tempId)) {
    										//联副产品行对应的主产品行是选中行
    										ModTimeRowInfo modTimeRowInfoTemp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
    										//设置联副产品的序号
    										modTimeRowInfoTemp.setSeq(mftOrderEntryTemp.getInt("seq")-1);
    										//设置联副产品的行ID
    										modTimeRowInfoTemp.setEntryId(mftOrderEntryTemp.getPkValue().toString());
    										//添加到有效行集合中
    										modTimeHandleRows.add(modTimeRowInfoTemp);
    									}
    								}
    							}
    						}					
    					}
    				}
    			}
    		}
    	}
    	//将数据set到返回变量中
    	modTimeRowsMap.put("modTimeHandleRows", modTimeHandleRows);
    	//将过滤掉的行set到返回变量中
    	modTimeRowsMap.put("modTimeFilterRows", modTimeFilterRows);
    	//返回变量
    	return modTimeRowsMap;
    }

    /**
     * 时间比较返回不满足的行：所选中行的指定时间与传入的填入时间对比，返回不满足条件的行集合
     * @param modTimeHandleRows 满足条件的源行
     * @param mftOrderBillList 修改源的生产工单实体
     * @param fillTime 需要修改的时间
     * @param comrapeFilesName 源行 当前需要对比的字段
     * @param compareType   before：如果需要修改的时间在源行 源行当前时间字段之前 则不满足
     * 						 after：如果需要修改的时间在源行 源行当前时间字段之后 则不满足
     * @param errorInfo 错误消息返回
     * @param compareFlag 对比方式
     * 					bill，对比单据头的对应字段时间
     * 					其他，按行的seq定位分录，对比分录的对应字段时间
     * @param checkType 校验类型，为transmitAfterStartworkTime时跳过下达开工的行
     * @return 返回不满足 当前修改源行时间的行集合
     */
	private static Set<ModTimeRowInfo> checkTimeCompareFillTime(Set<ModTimeRowInfo> modTimeHandleRows,
			List<DynamicObject> mftOrderBillList, Date fillTime, String comrapeFilesName, String compareType,
			String errorInfo, String compareFlag, String checkType) {
		//创建结果行信息
		Set<ModTimeRowInfo> resultRows = new HashSet<ModTimeRowInfo>(16);
		//当前源行的时间
		Date date = null;
		//提交的生产工单实体、比较字段名称、满足条件行、填入时间均有数据
		if(null != mftOrderBillList && null != comrapeFilesName && null != compareType && null != modTimeHandleRows && null != fillTime && mftOrderBillList.size()>0) {
			//循环满足条件的行
			for(ModTimeRowInfo modTimeHandleRow : modTimeHandleRows) {
				//校验下达晚于开工时间时，跳过下达开工的行
				if(null != modTimeHandleRow && (!"transmitAfterStartworkTime".equals(checkType) || !modTimeHandleRow.isTransmitbeginwork())) {
					//循环生产工单实体
					for(DynamicObject mftOrderBill :mftOrderBillList) {
						// When the bill list, field name, compare type, rows or fill time is null,
						// or the list is empty, the method returns an empty set. Otherwise every
						// bill is tried for every row, null bills are passed over, and the
						// primary-key comparison below picks the bill the row came from.
						if(null != mftOrderBill) {
							//根据单据验证
							if(StringUtils.equals("bill", compareFlag) && StringUtils.equals(modTimeHandleRow.getPkValue(),mftOrderBill.getPkValue().toString())) {
								//获取当前源行时间
								date = mftOrderBill.getDate(comrapeFilesName);
								// A row whose field is empty on the bill cannot fail this rule.
								if(date != null) {
									//如果需要修改的时间在源行 源行当前时间字段之前 则不满足 或者 如果需要修改的时间在源行 源行当前时间字段之后 则不满足
									if((StringUtils.equals("before", compareType) && fillTime.before(date)) || (StringUtils.equals("after", compareType) && fillTime.after(date))) {
										// Failing rows are copied so that setting the error text
										// leaves the handle set's object untouched. Example with
										// compareType before: a close time of 09:00 against a
										// transmittime of 10:00 on the same day makes
										// fillTime.before(date) true, so the row fails; equal
										// instants pass because before and after are both strict.
										ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(), modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
										temp.setErrorInfo(errorInfo);
										resultRows.add(temp);
										// Once a failing bill is found no other bill is tried for
										// this row, so each input row is added at most once per
										// call.
										break;
									}
								}
								
							}else if(StringUtils.equals(modTimeHandleRow.getPkValue(),mftOrderBill.getPkValue().toString())) {
								// This row branch, which every caller in this class selects by
								// passing row, locates the entry by its stored position rather
								// than by entry id.
								DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
								// An empty entry collection leaves the row unchecked.
								if(mftOrderEntrys!=null && mftOrderEntrys.size()>0) {
									int seq = modTimeHandleRow.getSeq();
									// seq is either a selection index or seq minus one for an
									// expanded row, and it must be below the collection's size for
									// get to succeed.
									DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
									if(mftOrderEntry != null) {
										//获取当前源行时间
										date = mftOrderEntry.getDate(comrapeFilesName);
										// The same strict comparison as the bill branch, applied
										// to the entry's field; an empty field passes.
										if(date != null) {
											//如果需要修改的时间在源行 源行当前时间字段之前 则不满足 或者 如果需要修改的时间在源行 源行当前时间字段之后 则不满足
											if((StringUtils.equals("before", compareType) && fillTime.before(date)) || (StringUtils.equals("after", compareType) && fillTime.after(date))) {
												ModTimeRowInfo temp = new ModTimeRowInfo(modTimeHandleRow.getPkValue(), modTimeHandleRow.getEntryId(), modTimeHandleRow.getSeq(), modTimeHandleRow.getBillNo(), modTimeHandleRow.getErrorInfo(), modTimeHandleRow.isTransmitbeginwork());
												temp.setErrorInfo(errorInfo);
												resultRows.add(temp);
												break;
											}
										}
									}	
								}
								
							}
						}					
					}
				}				
			}
		}	
		// Rows skipped by the transmitbeginwork rule, rows without a matching bill and rows with
		// an empty field never appear in the result.
		return resultRows;
	}
	
	/**
	 * 下传下推生产业务单据校验 ：所有关联单据的业务日期需大于等于下达时间
	 * 如果下游单据日期在下达时间之前  则不满足。
	 * @param transmitTime 需要修改的下达时间
	 * @param modTimeHandleRows 满足条件的源行
	 * @param filters 查询下游单据过滤条件
	 * @param pushEntityName 需要判断的单据名称
	 * @param sqlSelectProperties 查询字段
	 * @param pushEntryBillNoName 查询字段，下推业务单据编号字段
	 * @param pushEntryName 查询字段，下推业务单据分录名字
	 * @param pushEntrySrcEntryIdName 查询字段，分录中源工单分录ID属性名称
	 * @param dateName 查询字段，业务单据日期
	 * @param billTypeName 业务单据名称
	 * @return 返回不满足 下达时间的行集合
	 */
	private static Set<ModTimeRowInfo> checkTransmitTimeAfterPushBillDateRows(Date transmitTime,
			Set<ModTimeRowInfo> modTimeHandleRows, QFilter filters, String pushEntityName, String sqlSelectProperties,
			String pushEntryBillNoName, String pushEntryName, String pushEntrySrcEntryIdName, String dateName,
			String billTypeName) {
		//下达时间不可大于其下游单据：领、退料清单 、补料、生产完工入库、生产返工入库、工序汇报单、工单汇报单
		Set<ModTimeRowInfo> transmitAfterPushBillDateRows = new HashSet<ModTimeRowInfo>(16);
		//加载下游单据
		DynamicObject[] bills  = BusinessDataServiceHelper.load(pushEntityName, sqlSelectProperties, new QFilter[] {filters});
		// The downstream bills are loaded once before this loop and then scanned for every handle
		// row, so the work grows with rows times bills times entries.
		for(ModTimeRowInfo modTimeRowInfo :modTimeHandleRows) {
			String modTimeRowBillNo = modTimeRowInfo.getBillNo();
			String modTimeRowEntryId = modTimeRowInfo.getEntryId();
			// A row needs both a bill number and an entry id to be matched; a row lacking either
			// is skipped.
			if(StringUtils.isNotBlank(modTimeRowBillNo) && StringUtils.isNotBlank(modTimeRowEntryId)) {
				//循环下游单据
				for (DynamicObject bill :bills) {
					Date date = bill.getDate(dateName);
					DynamicObjectCollection entrys = bill.getDynamicObjectCollection(pushEntryName);
					for(DynamicObject entry : entrys) {
						String mftOrderEntryId = "";
						// Only sfc_processreportbill holds the source entry as a reference object,
						// whose primary key is used; for every other entity, om_processreport
						// included, the field is read as a string.
						if(StringUtils.equals("sfc_processreportbill", pushEntityName)) {
							mftOrderEntryId = entry.getDynamicObject(pushEntrySrcEntryIdName).getPkValue().toString();
						}else {
							mftOrderEntryId = entry.getString(pushEntrySrcEntryIdName);
						}
						String billNo = entry.getString(pushEntryBillNoName);
						// An entry is linked to the row only when both the work-order number and
						// the work-order entry id stored on it equal the row's values.
						if(StringUtils.equals(modTimeRowBillNo,billNo) && StringUtils.equals(modTimeRowEntryId, mftOrderEntryId)) {
							if(null!=transmitTime && null!=date) {
								//仅判断天数，不判断时分秒
								date.setHours(0);
								date.setMinutes(0);
								date.setSeconds(0);
								transmitTime.setHours(0);
								transmitTime.setMinutes(0);
								transmitTime.setSeconds(0);
								//如果需要修改的下达时间在源行 源行当前下道单据时间字段 之后 则不满足
								if(transmitTime.after(date)) {
									// The message names the downstream bill type and that bill's
									// number, so one row can collect several failures, one for
									// each downstream bill dated before the transmit day.
									String errorInfo = String.format(ResManager.loadKDString("下达日期不允许晚于其下游单据：%1$s（%2$s）的业务日期。", "MftOrderModTimeUtils_28", "bd-mpdm-business"),billTypeName,bill.getString("billno"));
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(errorInfo);
									transmitAfterPushBillDateRows.add(temp);
								}
								// The first linked entry with both dates settles this bill for the
								// row, whether or not it failed, and the scan moves on to the next
								// downstream bill.
								break;
							}
						}
					}
				}
			}
		}
		// Empty when nothing links to the rows or every linked date is on or after the transmit
		// day.
		return transmitAfterPushBillDateRows;
	}
    
    /**
     * 校验关闭时间：不允许早于所选行的下达时间、开工时间、完工时间
     * @param modTimeRowsMap 修改时间源行时间MAP
     * @param modTimeHandleRows 满足条件的源行
     * @param mftOrderBillList 修改源的生产工单实体
     * @param closeTime 需要修改的时间
     * @return 返回加入不满足时间行集合后的修改源行时间MAP
     */
	public static Map<String, Set<ModTimeRowInfo>> checkCloseTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,Set<ModTimeRowInfo> modTimeHandleRows, List<DynamicObject> mftOrderBillList, Date closeTime) {
		//关闭时间 ：不允许早于下达时间
		Set<ModTimeRowInfo> closeTimeBeforeTransmitTimeRows = checkTimeCompareFillTime(modTimeHandleRows,mftOrderBillList,closeTime,"transmittime","before",ResManager.loadKDString("关闭时间不允许早于下达时间。", "MftOrderModTimeUtils_2", "bd-mpdm-business"),"row","closeTimeBeforeTransmitTime");
		//将关闭时间早于下达时间的行set到返回变量中
		modTimeRowsMap.put("closeTimeBeforeTransmitTimeRows", closeTimeBeforeTransmitTimeRows);
		//关闭时间 ：不允许早于开工时间
		Set<ModTimeRowInfo> closeTimeBeforeStartworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,mftOrderBillList,closeTime,"startworktime","before",ResManager.loadKDString("关闭时间不允许早于开工时间。", "MftOrderModTimeUtils_3", "bd-mpdm-business"),"row","closeTimeBeforeStartworktime");
		//将关闭时间早于开工时间的行set到返回变量中
		modTimeRowsMap.put("closeTimeBeforeStartworktimeRows", closeTimeBeforeStartworktimeRows);
		//关闭时间 ：不允许早于完工时间
		Set<ModTimeRowInfo> closeTimeBeforeEndworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,mftOrderBillList,closeTime,"endworktime","before",ResManager.loadKDString("关闭时间不允许早于完工时间。", "MftOrderModTimeUtils_4", "bd-mpdm-business"),"row","closeTimeBeforeEndworktime");
		//将关闭时间早于完工时间的行set到返回变量中
		modTimeRowsMap.put("closeTimeBeforeEndworktimeRows", closeTimeBeforeEndworktimeRows);
		//返回关闭时间前后比较对象MAP
		return modTimeRowsMap;
	}
	
	/**
	 * 校验下达时间：不允许晚于所选行的开工时间、完工时间，且不允许晚于下游单据的业务日期
	 * @param modTimeRowsMap 修改时间源行时间MAP
     * @param modTimeHandleRows 满足条件的源行
	 * @param mftOrderBillList 修改源的生产工单实体
     * @param transmitTime 需要修改的时间
     * @param entityId 生产工单实体标识
	 * @return 返回加入不满足时间行集合后的修改源行时间MAP
	 */
	public static Map<String, Set<ModTimeRowInfo>> checkTransmitTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,Set<ModTimeRowInfo> modTimeHandleRows, List<DynamicObject> mftOrderBillList, Date transmitTime,String entityId) {
		//下达时间 ：不允许晚于开工时间
		Set<ModTimeRowInfo> transmitAfterStartworkTimeRows = checkTimeCompareFillTime(modTimeHandleRows,mftOrderBillList,transmitTime,"startworktime","after",ResManager.loadKDString("下达时间不允许晚于开工时间。", "MftOrderModTimeUtils_5", "bd-mpdm-business"),"row","transmitAfterStartworkTime");
		//将下达时间晚于开工时间的行set到返回变量中
		modTimeRowsMap.put("transmitAfterStartworkTimeRows", transmitAfterStartworkTimeRows);
		//下达时间 ：不允许晚于完工时间
		Set<ModTimeRowInfo> transmitAfterEndworktimeRows = checkTimeCompareFillTime(modTimeHandleRows,mftOrderBillList,transmitTime,"endworktime","after",ResManager.loadKDString("下达时间不允许晚于完工时间。", "MftOrderModTimeUtils_6", "bd-mpdm-business"),"row","transmitAfterEndworktime");
		//将下达时间晚于完工时间的行set到返回变量中
		modTimeRowsMap.put("transmitAfterEndworktimeRows", transmitAfterEndworktimeRows);
		
		//组装查询下游单据的分录ID条件
		List<Long> entryIds = new ArrayList<Long>(10);
		// Entry ids are kept both as Long and as String because the pom_mftorderreport filter
		// compares strings while the other filters use numbers; a non-blank id that is not numeric
		// makes Long.valueOf throw.
		List<String> entryIdsStr = new ArrayList<String>(10);
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			if(StringUtils.isNotBlank(modTimeRowInfo.getEntryId())) {
				entryIds.add(Long.valueOf(modTimeRowInfo.getEntryId()));
				entryIdsStr.add(modTimeRowInfo.getEntryId());
			}
		}
		
		// Which downstream bills are checked depends on entityId: pom_mftorder checks seven kinds,
		// om_mftorder five outsourced kinds, prop_mftorder five without the report bills, and any
		// other id gets only the start-work and end-work checks above.
		if("pom_mftorder".equals(entityId)) {	
			//下达时间 ：不允许晚于下推：生产领料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftproorder")
					, "im_mdc_mftproorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("生产领料单", "MftOrderModTimeUtils_7","bd-mpdm-business"));
			// Each downstream check writes its own key, and these key names are what
			// checkCloseTimeEntryErrorInfo looks up to build a row's message.
			modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);
			
			//下达时间 ：不允许晚于下推：生产退料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftreturnorder")
					, "im_mdc_mftreturnorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("生产退料单", "MftOrderModTimeUtils_8","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);
			
			//下达时间 ：不允许晚于下推：生产补料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftfeedorder")
					, "im_mdc_mftfeedorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("生产补料单", "MftOrderModTimeUtils_9","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);

			//下达时间 ：不允许晚于下推：生产工单汇报单的汇报日期
			Set<ModTimeRowInfo> transmitAfterPushReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("sumentry.mftentryid", "in", entryIdsStr),"pom_mftorderreport", 
					"sumentry.mftentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "mftentryid", "reportdate", ResManager.loadKDString("工单汇报单", "MftOrderModTimeUtils_10","bd-mpdm-business"));
			// The work-order report is matched on its string mftentryid and its reportdate.
			modTimeRowsMap.put("transmitAfterPushReportBillDateRows", transmitAfterPushReportBillDateRows);
			
			//下达时间 ：不允许晚于下推：工序汇报单的汇报日期
			Set<ModTimeRowInfo> transmitAfterPushProcessReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("sumentry.manufactureentryid", "in", entryIds),"sfc_processreportbill", 
					"sumentry.manufactureentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "manufactureentryid", "reportdate", ResManager.loadKDString("工序汇报单", "MftOrderModTimeUtils_11","bd-mpdm-business"));
			// Process reports go through the sfc_processreportbill branch of the helper, where the
			// entry's source id is a reference object.
			modTimeRowsMap.put("transmitAfterPushProcessReportBillDateRows", transmitAfterPushProcessReportBillDateRows);

			//下达时间 ：不允许晚于下推：完工入库单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftmanuinbill")
					, "im_mdc_mftmanuinbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("完工入库单", "MftOrderModTimeUtils_12","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);
			
			//下达时间 ：不允许晚于下推：完工退库单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushMftReturnBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftreturnbill")
					, "im_mdc_mftreturnbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("完工退库单", "MftOrderModTimeUtils_13","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushMftReturnBillDateRows", transmitAfterPushMftReturnBillDateRows);
		}
		// The outsourced branch writes the same keys as the production branch, so both kinds of
		// work order feed the same message lookup; only entityId decides which entities are
		// queried, and no return-receipt check runs here.
		if("om_mftorder".equals(entityId)) {
			//下达时间 ：不允许晚于下推：委外领料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_omoutbill")
					, "im_mdc_omoutbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("委外领料单", "MftOrderModTimeUtils_21","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);
			
			//下达时间 ：不允许晚于下推：委外退料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_omreturnbill")
					, "im_mdc_omreturnbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("委外退料单", "MftOrderModTimeUtils_22","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);
			
			//下达时间 ：不允许晚于下推：委外补料单的业务日期
			Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_omfeedbill")
					, "im_mdc_omfeedbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
					"manuentryid","biztime",ResManager.loadKDString("委外补料单", "MftOrderModTimeUtils_23","bd-mpdm-business"));
			modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);

			//下达时间 ：不允许晚于下推：委外工序汇报单的汇报日期
			Set<ModTimeRowInfo> transmitAfterPushProcessReportBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("sumentry.manufactureentryid", "in", entryIds),"om_processreport", 
					"sumentry.manufactureentryid,sumentry.manufacturenun,reportdate,billno", "manufacturenun", "sumentry", "manufactureentryid", "reportdate", ResManager.loadKDString("委外工序汇报单", "MftOrderModTimeUtils_24","bd-mpdm-business"));
			// om_processreport has its source entry id read as a plain string in the shared
			// helper.
			modTimeRowsMap.put("transmitAfterPushProcessReportBillDateRows", transmitAfterPushProcessReportBillDateRows);
			
            //下达时间 ：不允许晚于下推：委外完工入库单的业务日期
            Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_omcmplinbill")
                    , "im_mdc_omcmplinbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                    "manuentryid","biztime",ResManager.loadKDString("委外完工入库单", "MftOrderModTimeUtils_25","bd-mpdm-business"));
            modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);
		}
        //prop工单校验除汇报单外的下游单据
		if("prop_mftorder".equals(entityId)) {
		    // prop_mftorder reuses the production bill types but skips both report bills.
		    checkPropTransmitTime(modTimeRowsMap,modTimeHandleRows,mftOrderBillList,transmitTime,entryIds);
		}
		//返回下达时间与开工、完工时间及下游单据业务日期的比较对象MAP
		return modTimeRowsMap;
	}
	
    /**
     * prop工单下达时间与下游单据（不含汇报单）业务日期的校验
     * @param modTimeRowsMap 修改时间源行时间MAP
     * @param modTimeHandleRows 满足条件的源行
     * @param mftOrderBillList 修改源的生产工单实体
     * @param transmitTime 需要修改的下达时间
     * @param entryIds 分录ID
     */
    private static void checkPropTransmitTime(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,
            Set<ModTimeRowInfo> modTimeHandleRows, List<DynamicObject> mftOrderBillList, Date transmitTime,
            List<Long> entryIds) {
        //下达时间 ：不允许晚于下推：生产领料单的业务日期
        Set<ModTimeRowInfo> transmitAfterPushProorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftproorder")
                , "im_mdc_mftproorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                "manuentryid","biztime",ResManager.loadKDString("生产领料单", "MftOrderModTimeUtils_7","bd-mpdm-business"));
        // The keys match the pom_mftorder branch without the two report keys, so the map has the
        // same shape apart from those.
        modTimeRowsMap.put("transmitAfterPushProorderBillDateRows", transmitAfterPushProorderBillDateRows);
        
        //下达时间 ：不允许晚于下推：生产退料单的业务日期
        Set<ModTimeRowInfo> transmitAfterPushReturnorderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftreturnorder")
                , "im_mdc_mftreturnorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                "manuentryid","biztime",ResManager.loadKDString("生产退料单", "MftOrderModTimeUtils_8","bd-mpdm-business"));
        modTimeRowsMap.put("transmitAfterPushReturnorderBillDateRows", transmitAfterPushReturnorderBillDateRows);
        
        //下达时间 ：不允许晚于下推：生产补料单的业务日期
        Set<ModTimeRowInfo> transmitAfterPushFeedOrderBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftfeedorder")
                , "im_mdc_mftfeedorder","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                "manuentryid","biztime",ResManager.loadKDString("生产补料单", "MftOrderModTimeUtils_9","bd-mpdm-business"));
        modTimeRowsMap.put("transmitAfterPushFeedOrderBillDateRows", transmitAfterPushFeedOrderBillDateRows);

        //下达时间 ：不允许晚于下推：完工入库单的业务日期
        Set<ModTimeRowInfo> transmitAfterPushMftManuinBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftmanuinbill")
                , "im_mdc_mftmanuinbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                "manuentryid","biztime",ResManager.loadKDString("完工入库单", "MftOrderModTimeUtils_12","bd-mpdm-business"));
        modTimeRowsMap.put("transmitAfterPushMftManuinBillDateRows", transmitAfterPushMftManuinBillDateRows);
        
        //下达时间 ：不允许晚于下推：完工退库单的业务日期
        Set<ModTimeRowInfo> transmitAfterPushMftReturnBillDateRows = checkTransmitTimeAfterPushBillDateRows(transmitTime, modTimeHandleRows, new QFilter("billentry.manuentryid", "in", entryIds).and("billtype.billformid","=","im_mdc_mftreturnbill")
                , "im_mdc_mftreturnbill","billentry.manuentryid,billentry.manubill,biztime,billno","manubill","billentry",
                "manuentryid","biztime",ResManager.loadKDString("完工退库单", "MftOrderModTimeUtils_13","bd-mpdm-business"));
        // Nothing is returned; the results reach the caller through the map it passed in.
        modTimeRowsMap.put("transmitAfterPushMftReturnBillDateRows", transmitAfterPushMftReturnBillDateRows);
        
    }

    /**
     * 计算关闭时间的所有规则返回的错误消息。
     * 单据+行ID用以确认一条记录，防止单据之间的行ID相同导致的意外覆盖。
     * @param modTimeRowInfo 当前要修改的行信息对象
     * @param modTimeRowsMap 修改时间源行时间MAP
     * @param name 需要判断的规则名
     * @return 返回当前要修改行的错误消息 
     */
	public static String checkCloseTimeEntryErrorInfo(ModTimeRowInfo modTimeRowInfo,Map<String, Set<ModTimeRowInfo>> modTimeRowsMap,String... name) {
		//创建缓存值
		StringBuilder rowErrorInfo = new StringBuilder(200);
		//行所属单据ID
		String pkValue = modTimeRowInfo.getPkValue();
		//单据分录主键ID
		String entryId = modTimeRowInfo.getEntryId();
		//传入了行ID和单据ID
		if(StringUtils.isNotBlank(pkValue) && StringUtils.isNotBlank(entryId)) {
			//循环可变参数
			for(String rowsName : name) {
				//根据名称获取
				Set<ModTimeRowInfo> modTimeRows =  modTimeRowsMap.get(rowsName);
				//判断有效值
				if(modTimeRows!=null && modTimeRows.size()>0) {
					//循环产品行
					for(ModTimeRowInfo modTimeRow : modTimeRows ) {
						//获取单据ID
						String pkValueInRow =modTimeRow.getPkValue();
						//获取行ID
						String entryIdInRow= modTimeRow.getEntryId();
						//判断传入数据中的单据ID和行ID与当前名称取出的ID相同，则说明是相同的一行。
						if(StringUtils.equals(pkValue, pkValueInRow) && StringUtils.equals(entryId, entryIdInRow)) {
							//拼接当前错误信息，每个规则只取第一条
							rowErrorInfo.append(modTimeRow.getErrorInfo());
							// Only the first matching row per key contributes, so a key that holds
							// this bill and entry twice adds its message once. Messages from
							// different keys are joined with no separator, in the order the names
							// are passed. Example: names closeTimeBeforeTransmitTimeRows then
							// closeTimeBeforeEndworktimeRows, both holding this bill and entry,
							// give the transmit message followed directly by the end-work message.
							break;
						}
					}
				}
			}
		}
		// Empty when the bill or entry id is blank, when none of the named keys exists, or when no
		// named set holds this bill-and-entry pair.
		return rowErrorInfo.toString();
	}
	
	/**
	 * 校验所选行的业务状态须为关闭。
	 * @param modTimeRowsMap 修改时间源行时间MAP
     * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
	 * @return 返回带有业务状态不为关闭信息的MAP。
	 */
	public static Map<String, Set<ModTimeRowInfo>> checkCloseBizStatusFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, List<FormMapInfo> billAndSelectRowMapList) {
		//获取选中单据中满足条件的行
		Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
		// The handle set must already be in the map from handleMatchModTimeRows; a missing key
		// leaves it null and the loop throws.
		Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<ModTimeRowInfo>(16);
		//循环满足条件的行
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			//选中行序号
			int seq = modTimeRowInfo.getSeq();
			//生产工单单据
			String pkValue = modTimeRowInfo.getPkValue();
			//循环提交的单据
			for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
				//生产工单实体
				DynamicObject bill = formMapInfo.getBills();
				//生产工单分录
				DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
				//单据ID
				String billPkValue = bill.getPkValue().toString();
				if(null != mftOrderEntrys) {
					// Bills are matched to rows by primary key, and the row's seq then indexes the
					// bill's entries, so it must be a valid position.
					if(StringUtils.equals(pkValue, billPkValue)) {
						//根据序号定位当前数据
						DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
						//业务状态
						String bizstatus = mftOrderEntry.getString("bizstatus");
						//不满足条件
						if(false == StringUtils.equals("C", bizstatus)) {
							// Only bizstatus C passes; any other value, empty included, adds a
							// copy with the message. The result goes under bizStatusFailsRows, the
							// same key the transmit-status and booking-date checks write, so
							// whichever of them runs last on a map decides that key.
							ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
							temp.setErrorInfo(ResManager.loadKDString("业务状态须为关闭状态。", "MftOrderModTimeUtils_14", "bd-mpdm-business"));
							bizStatusFailsRows.add(temp);
						}
					}
				}
			}
		}
	
		//将业务状态不满足条件的行set到返回变量中
		modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
		//返回业务状态对象MAP
		return modTimeRowsMap;
	}

	/**
	 * 校验所选行须为：单据状态已审核、计划状态下达、业务状态正常。
	 * @param modTimeRowsMap 修改时间源行时间MAP
     * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
	 * @return 返回带有状态不满足信息的MAP。
	 */
	public static Map<String, Set<ModTimeRowInfo>> checkTransmitBizStatusFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, List<FormMapInfo> billAndSelectRowMapList) {
		//获取选中单据中满足条件的行
		Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
		// Writes bizStatusFailsRows, replacing any set an earlier check put under that key.
		Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<ModTimeRowInfo>(16);
		//循环满足条件的行
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			//选中行序号
			int seq = modTimeRowInfo.getSeq();
			//生产工单单据
			String pkValue = modTimeRowInfo.getPkValue();
			//循环提交的单据
			for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
				//生产工单实体
				DynamicObject bill = formMapInfo.getBills();
				//生产工单分录
				DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
				//单据ID
				String billPkValue = bill.getPkValue().toString();
				//单据状态
				String billStatus = bill.getString("billstatus");
				if(null != mftOrderEntrys) {
					if(StringUtils.equals(pkValue, billPkValue)) {
						//根据序号定位当前数据
						DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
						//计划状态
						String planstatus = mftOrderEntry.getString("planstatus");
						//业务状态
						String bizstatus = mftOrderEntry.getString("bizstatus");
						//满足条件
						if(StringUtils.equals("C", billStatus) && StringUtils.equals("C", planstatus) && StringUtils.equals("A", bizstatus)) {
							// A row passes only when billstatus, planstatus and bizstatus are C, C
							// and A together; a single mismatch adds the one combined message
							// below.
							continue;
						}
						//不满足条件
						ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
						temp.setErrorInfo(ResManager.loadKDString("不符合以下条件：生产工单的单据状态为“已审核”，计划状态为“下达”，业务状态为“正常”。", "MftOrderModTimeUtils_15", "bd-mpdm-business"));
						bizStatusFailsRows.add(temp);
					}
				}
			}
		}
	
		//将状态不满足条件的行set到返回变量中
		modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
		//返回状态校验对象MAP
		return modTimeRowsMap;
	}
	
	/**
	 * 校验填入的工单记账日期（仅主产品行）：
	 * 1.计划状态须为下达
	 * 2.不得晚于工单关闭记账日期
	 * 3.调用queryMaxBookDate查询关账日期，修改后的工单记账日期不得小于关账日期的后一天
	 * @param modTimeRowsMap 修改时间源行时间MAP
	 * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
	 * @param fillDate 填入的工单记账日期
	 * @param productOrgAndBookDateMap 产品关账业务组织MAP
	 * @param maxInvOrgAndBookDateMap 存货关账业务组织MAP
	 * @return 返回加入不满足时间行集合后的修改源行时间MAP
	 */
	public static Map<String, Set<ModTimeRowInfo>> checkBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, List<FormMapInfo> billAndSelectRowMapList, Date fillDate,Map<Long, Date> productOrgAndBookDateMap,Map<Long, Date> maxInvOrgAndBookDateMap) {
		//获取选中单据中满足条件的行
		Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
		// Three separate sets let the plan-status, close-booking-date and closed-period failures
		// be reported under their own keys; one row may end up in all three.
		Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<ModTimeRowInfo>(16);
		Set<ModTimeRowInfo> afterCloseBookDateRows = new HashSet<ModTimeRowInfo>(16);
		Set<ModTimeRowInfo> afterMaxBookDateRows = new HashSet<ModTimeRowInfo>(16);
		//循环满足条件的行
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			//选中行序号
			int seq = modTimeRowInfo.getSeq();
			//生产工单单据
			String pkValue = modTimeRowInfo.getPkValue();
			//循环提交的单据
			for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
				//生产工单实体
				DynamicObject bill = formMapInfo.getBills();
				//生产工单分录
				DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
				//单据ID
				String billPkValue = bill.getPkValue().toString();
				if(null != mftOrderEntrys) {
					if(StringUtils.equals(pkValue, billPkValue)) {
						//根据序号定位当前数据
						DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
						// A null entry at that position is skipped, and only main-product rows (C)
						// are checked, so the co- and by-product rows pulled in by
						// handleMatchModTimeRows never fail here.
						if(null != mftOrderEntry) {
							//产品类型
							String productType = mftOrderEntry.getString("producttype");
							//产品类型为主产品才需要校验
							if("C".equals(productType)) {
								//计划状态不等于“下达”--提示：“计划状态不为‘下达’，不允许修改工单记账日期。”
								String planStatus = mftOrderEntry.getString("planstatus");
								// Plan status C is required; this is checked separately from the
								// date rules, which still run for the row.
								if(!StringUtils.equals("C", planStatus)) {
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(ResManager.loadKDString("计划状态不为“下达”，不允许修改工单记账日期。", "MftOrderModTimeUtils_17", "bd-mpdm-business"));
									bizStatusFailsRows.add(temp);
								}
								
								//不满足要求：工单关闭记账日期必须大于等于工单记账日期
								//如果关闭记账日期有数据，则校验
								Date closeBookDate = mftOrderEntry.getDate("closebookdate");
								// Skipped when no date is filled in or the entry has no close
								// booking date; otherwise the fill date must not be after
								// DateUtils.getShortDate(closeBookDate). A fill date equal to that
								// value passes, because after is strict.
								if(null != fillDate && null != closeBookDate && fillDate.after(DateUtils.getShortDate(closeBookDate))) {
									// A new formatter is built for each failure; the message shows
									// the close booking date first and the fill date second, both
									// as yyyy-MM-dd.
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("不满足要求：工单关闭记账日期（%1$s）必须大于等于工单记账日期（%2$s）。", "MftOrderModTimeUtils_29", "bd-mpdm-business"),sf.format(closeBookDate),sf.format(fillDate)));
									afterCloseBookDateRows.add(temp);
								}
								
								//入库组织
					            long invOrgId = 0L;
					            // The receiving organisation comes from the entry's inwardept and
					            // the business organisation from the bill's org; either stays 0
					            // when its reference is empty, and both ids go to
					            // OrderBookDateService.queryMaxBookDate together with the two
					            // preloaded maps.
					            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
					            if(null != invOrgDyn) {
					                invOrgId = invOrgDyn.getLong("id");
					            }
					            long orgId = 0L;//生产工单的业务组织
					            DynamicObject orgDyn = bill.getDynamicObject("org");
					            if(null != orgDyn) {
					                orgId = orgDyn.getLong("id");
					            }
								// A null book date means no closing date was found for these
								// organisations, and the closed-period rule below is skipped.
								Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId,productOrgAndBookDateMap,maxInvOrgAndBookDateMap);
								//当前修改后的工单记账日期小于关账日期的后一天 校验失败
					            if(null != fillDate && null != bookDate && fillDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
									// Reached when the fill date is earlier than the date
									// theDayAfterMaxBookDate derives from the book date; if that
									// date is day N, a fill date on day N or later passes. The
									// message shows the fill date and that derived date.
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("当前修改后的工单记账日期%1$s小于关账日期的后一天%2$s，修改失败。", "MftOrderModTimeUtils_30", "bd-mpdm-business"),sf.format(fillDate),sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
									afterMaxBookDateRows.add(temp);
								}
							}
						}
							
					}
				}
			}
		}
	
		//计划状态不满足的行
		modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
		//工单记账日期晚于工单关闭记账日期的行
		modTimeRowsMap.put("afterCloseBookDateRows", afterCloseBookDateRows);
		//工单记账日期小于关账日期后一天的行
		modTimeRowsMap.put("afterMaxBookDateRows", afterMaxBookDateRows);
		//返回对象MAP
		return modTimeRowsMap;
	}
	
    /**
     * 清空工单记账日期的校验（仅主产品行）：
     * 1.工单记账日期原本为空时不允许清空,提示：“工单记账日期为空，不允许清空工单记账日期。”
     * 2.业务状态为关闭时不允许清空,提示:“业务状态等于“关闭”，不允许清空工单记账日期。”
     * 3.原工单记账日期小于关账日期的后一天时不允许清空,提示：“工单记账日期%1$s小于存货关账日期的后一天%2$s，不允许清空工单记账日期。”
     * 4.下游存在已执行的单据时不允许清空,提示：“下游存在已执行的相关业务单据，不允许清空工单记账日期。”
     * 
     * @param modTimeRowsMap 修改时间源行时间MAP
     * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
     * @param fillDate 填入的工单记账日期
     * @param productOrgAndBookDateMap 产品关账业务组织MAP
     * @param maxInvOrgAndBookDateMap 存货关账业务组织MAP
     * @param mftEntryId_maxInvBookDateMap 下游已执行单据的工单分录ID与记账日期MAP
     * @return 返回加入不满足时间行集合后的修改源行时间MAP
     */
	public static Map<String, Set<ModTimeRowInfo>> checkBlankBeginBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, List<FormMapInfo> billAndSelectRowMapList, Date fillDate,Map<Long, Date> productOrgAndBookDateMap,Map<Long, Date> maxInvOrgAndBookDateMap, Map<Long, Date> mftEntryId_maxInvBookDateMap) {
		//获取选中单据中满足条件的行
		Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
		// One set collects every refusal reason; each row gets at most one message, because every
		// branch that adds a row also leaves the checks for that row.
		Set<ModTimeRowInfo> setBookBlankfailRows = new HashSet<ModTimeRowInfo>(16);
		//循环满足条件的行
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			//选中行序号
			int seq = modTimeRowInfo.getSeq();
			//生产工单单据
			String pkValue = modTimeRowInfo.getPkValue();
			//循环提交的单据
			for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
				//生产工单实体
				DynamicObject bill = formMapInfo.getBills();
				//生产工单分录
				DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
				//单据ID
				String billPkValue = bill.getPkValue().toString();
				if(null != mftOrderEntrys) {
					if(StringUtils.equals(pkValue, billPkValue)) {
						//根据序号定位当前数据
						DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
						if(null !=  mftOrderEntry) {
							//产品类型
							String productType = mftOrderEntry.getString("producttype");
							//产品类型为主产品才需要校验
							if("C".equals(productType)) {
								//原工单记账日期为空时，不允许清空
								Date oldBeginBookDate = mftOrderEntry.getDate("beginbookdate");
								// Refused when the entry has no booking date and nothing is filled
								// in, since there is nothing to clear. Every rule here requires an
								// empty fill date, so when a date is filled in no row fails and
								// this method only restricts clearing.
								if(null == oldBeginBookDate && null == fillDate) {
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("工单记账日期为空，不允许清空工单记账日期。", "MftOrderModTimeUtils_36", "bd-mpdm-business")));
									setBookBlankfailRows.add(temp);
									// continue moves on to the next submitted bill, which cannot
									// match this row's primary key, so the row is finished.
									continue;
								}
								
								//业务状态为关闭时，不允许清空
								String bizStatus = mftOrderEntry.getString("bizstatus");
								// A closed entry may not have its booking date cleared.
								if(StringUtils.equals("C", bizStatus) && null == fillDate) {
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(ResManager.loadKDString("业务状态等于“关闭”，不允许清空工单记账日期。", "MftOrderModTimeUtils_33", "bd-mpdm-business"));
									setBookBlankfailRows.add(temp);
									// break leaves the bill loop for this row, so the remaining
									// rules are not evaluated.
									break;
								}								

								//空时必须判断工单记账日期和当前账簿的关账日期的最大值
					            long invOrgId = 0L;
					            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
					            if(null != invOrgDyn) {
					                invOrgId = invOrgDyn.getLong("id");
					            }
					            long orgId = 0L;//生产工单的业务组织
					            DynamicObject orgDyn = bill.getDynamicObject("org");
					            if(null != orgDyn) {
					                orgId = orgDyn.getLong("id");
					            }
								// Organisations are resolved as in checkBeginBookTimeFails, with
								// zero ids when references are missing.
								Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId,productOrgAndBookDateMap,maxInvOrgAndBookDateMap);
								//如果原工单记账日期小于关账日期的后一天,不允许清空
								if(null == fillDate && null != oldBeginBookDate && null != bookDate && oldBeginBookDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("工单记账日期%1$s小于存货关账日期的后一天%2$s，不允许清空工单记账日期。", "MftOrderModTimeUtils_34", "bd-mpdm-business"),sf.format(oldBeginBookDate),sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
									setBookBlankfailRows.add(temp);
									break;
								}
								
								//空时校验下游是否已经执行,存在已执行的,则不允许清空
								if(null == fillDate && mftEntryId_maxInvBookDateMap.containsKey(mftOrderEntry.getLong("id"))){
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("下游存在已执行的相关业务单据，不允许清空工单记账日期。", "MftOrderModTimeUtils_35", "bd-mpdm-business")));
									setBookBlankfailRows.add(temp);
									break;
								
								}
							}
						}
						
							
					}
					
				}
			}
		}
	
		//不允许清空工单记账日期的行
		modTimeRowsMap.put("setBookBlankfailRows", setBookBlankfailRows);
	
		//返回对象MAP
		return modTimeRowsMap;
	}
	
	/**
	 * 当前填写的工单关闭记账日期要进行合法性校验（仅主产品行）：
	 * 业务状态须等于“关闭”，且原工单关闭记账日期不为空
	 * 工单关闭记账日期 ≥ 工单记账日期
	 * 当前修改后的工单关闭记账日期 ≥ 关账日期+1天
	 * @param modTimeRowsMap 修改时间源行时间MAP
	 * @param billAndSelectRowMapList 提交的单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
	 * @param fillDate 填入的工单关闭记账日期
	 * @param productOrgAndBookDateMap 产品关账业务组织MAP
	 * @param maxInvOrgAndBookDateMap 存货关账业务组织MAP
	 * @return 返回加入不满足时间行集合后的修改源行时间MAP
	 */
	public static Map<String, Set<ModTimeRowInfo>> checkCloseBookTimeFails(Map<String, Set<ModTimeRowInfo>> modTimeRowsMap, List<FormMapInfo> billAndSelectRowMapList, Date fillDate,Map<Long, Date> productOrgAndBookDateMap,Map<Long, Date> maxInvOrgAndBookDateMap) {
		//获取选中单据中满足条件的行
		Set<ModTimeRowInfo> modTimeHandleRows = modTimeRowsMap.get("modTimeHandleRows");
		// bizStatusFailsRows receives both the non-closed failure and the missing
		// close-booking-date failure, so one row can be added there twice with different messages.
		Set<ModTimeRowInfo> bizStatusFailsRows = new HashSet<ModTimeRowInfo>(16);
		Set<ModTimeRowInfo> beforeBeginBookDateRows = new HashSet<ModTimeRowInfo>(16);
		Set<ModTimeRowInfo> afterMaxBookDateRows = new HashSet<ModTimeRowInfo>(16);
		//循环满足条件的行
		for(ModTimeRowInfo modTimeRowInfo : modTimeHandleRows) {
			//选中行序号
			int seq = modTimeRowInfo.getSeq();
			//生产工单单据
			String pkValue = modTimeRowInfo.getPkValue();
			//循环提交的单据
			for (FormMapInfo formMapInfo : billAndSelectRowMapList) {
				//生产工单实体
				DynamicObject bill = formMapInfo.getBills();
				//生产工单分录
				DynamicObjectCollection mftOrderEntrys = bill.getDynamicObjectCollection("treeentryentity");
				//单据ID
				String billPkValue = bill.getPkValue().toString();
				if(null != mftOrderEntrys) {
					if(StringUtils.equals(pkValue, billPkValue)) {
						//根据序号定位当前数据
						DynamicObject mftOrderEntry = mftOrderEntrys.get(seq);
						if(null != mftOrderEntry) {
							//产品类型
							String productType = mftOrderEntry.getString("producttype");
							//产品类型为主产品才需要校验
							if("C".equals(productType)) {
								//业务状态不等于“关闭”，不允许修改工单关闭记账日期
								String bizstatus = mftOrderEntry.getString("bizstatus");
								// The status must be closed (C); the remaining checks still run
								// for the row.
								if(!StringUtils.equals("C", bizstatus)) {
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(ResManager.loadKDString("业务状态不等于“关闭”，不允许修改工单关闭记账日期。", "MftOrderModTimeUtils_19", "bd-mpdm-business"));
									bizStatusFailsRows.add(temp);
								}
								Date closeBookDate = mftOrderEntry.getDate("closebookdate");
								// An entry with no close booking date is refused, and the fill
								// date is still compared below.
								if(closeBookDate==null) {
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(ResManager.loadKDString("工单关闭记账日期为空，不允许修改工单关闭记账日期。", "MftOrderModTimeUtils_20", "bd-mpdm-business"));
									bizStatusFailsRows.add(temp);
								}
								
								//不满足要求：工单关闭记账日期必须大于等于工单记账日期
								Date beginbookdate = mftOrderEntry.getDate("beginbookdate");
								// The fill date must not be earlier than DateUtils.getShortDate of
								// the entry's booking date, and a fill date equal to it passes.
								// The message reuses the MftOrderModTimeUtils_29 text with the
								// fill date first and the booking date second.
								if(null != fillDate && null != beginbookdate && DateUtils.getShortDate(beginbookdate).after(fillDate)) {
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("不满足要求：工单关闭记账日期（%1$s）必须大于等于工单记账日期（%2$s）。", "MftOrderModTimeUtils_29", "bd-mpdm-business"),sf.format(fillDate),sf.format(beginbookdate)));
									beforeBeginBookDateRows.add(temp);
								}
								
								//入库组织
					            long invOrgId = 0L;
					            // Organisation ids are resolved the same way as in the
					            // booking-date checks, falling back to 0.
					            DynamicObject invOrgDyn = mftOrderEntry.getDynamicObject("inwardept");
					            if(null != invOrgDyn) {
					                invOrgId = invOrgDyn.getLong("id");
					            }
					            long orgId = 0L;//生产工单的业务组织
					            DynamicObject orgDyn = bill.getDynamicObject("org");
					            if(null != orgDyn) {
					                orgId = orgDyn.getLong("id");
					            }
								Date bookDate = OrderBookDateService.queryMaxBookDate(orgId, invOrgId,productOrgAndBookDateMap,maxInvOrgAndBookDateMap);
								//当前修改后的工单关闭记账日期小于关账日期的后一天 校验失败
					            if(null != fillDate && null != bookDate && fillDate.before(OrderBookDateService.theDayAfterMaxBookDate(bookDate))) {
									// The same closed-period rule as for the booking date, applied
									// to the close booking date: a fill date earlier than the
									// derived day fails, with its own message.
									SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
									ModTimeRowInfo temp = new ModTimeRowInfo(modTimeRowInfo.getPkValue(), modTimeRowInfo.getEntryId(), modTimeRowInfo.getSeq(), modTimeRowInfo.getBillNo(), modTimeRowInfo.getErrorInfo(), modTimeRowInfo.isTransmitbeginwork());
									temp.setErrorInfo(String.format(ResManager.loadKDString("当前修改后的工单关闭记账日期%1$s小于关账日期的后一天%2$s，修改失败。", "MftOrderModTimeUtils_32", "bd-mpdm-business"),sf.format(fillDate),sf.format(OrderBookDateService.theDayAfterMaxBookDate(bookDate))));
									afterMaxBookDateRows.add(temp);
								}
							}
						}
					}
				}
			}
		}
	
		//不允许修改工单关闭记账日期
		modTimeRowsMap.put("bizStatusFailsRows", bizStatusFailsRows);
		//工单关闭记账日期 小于 工单记账日期
		modTimeRowsMap.put("beforeBeginBookDateRows", beforeBeginBookDateRows);
		// afterMaxBookDateRows is also the key checkBeginBookTimeFails writes, so running both on
		// one map keeps only the later set.
		modTimeRowsMap.put("afterMaxBookDateRows", afterMaxBookDateRows);
		//返回对象MAP
		return modTimeRowsMap;
	}
	
    /** 
      * 将json字符串转换为对象
      * @param jsonString  json字符串
      * @return 行信息list
     */
	public static List<ModTimeRowInfo> modTimeRowsMapTransStringToMap(String jsonString){
        // Starts as an empty list so a parse failure still returns a usable, empty result.
        List<ModTimeRowInfo> result  = new ArrayList<ModTimeRowInfo>(10);
        //声明Mapper对象
        ObjectMapper mapper = new ObjectMapper();
        
        // The anonymous TypeReference carries the element type, so Jackson builds ModTimeRowInfo
        // objects rather than generic maps.
        try {
        	//使用mapper对象转换jsonString。
            result = mapper.readValue(jsonString, new TypeReference<List<ModTimeRowInfo>>() {});
        } catch (IOException e) {
        	// An IOException, including malformed JSON, is logged at info level and not rethrown;
        	// the caller then gets the empty list and cannot tell it from an empty JSON array.
        	logger.info(e.getMessage(), e);
        }
        return result;
	}

	/** 
	  * 根据表单传入的参数信息将单据主键和行ID组装到list中返回
	  * @param mftOrderBill 生产工单实体
	  * @param selectRows 选中行数组
	  * @return 组装成的修改时间行信息list
	 */
	public static List<ModTimeRowInfo> makeFormRowInfos(DynamicObject mftOrderBill, int[] selectRows) {
		List<ModTimeRowInfo> rowInfos = new ArrayList<ModTimeRowInfo>(10);
		DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
		String pkValue = mftOrderBill.getPkValue().toString();
		// The output follows the order of selectRows, duplicates included.
		for(int row : selectRows){
			// Only the bill id and the entry id are set on each row; seq, bill number, error text
			// and the transmit flag keep ModTimeRowInfo's defaults.
			ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
			modTimeRowInfo.setPkValue(pkValue);
			// Each selected value is a zero-based index into treeentryentity and must be in range.
			String entryPkValue = (mftOrderEntrys.get(row)).getPkValue().toString();
			modTimeRowInfo.setEntryId(entryPkValue);
			rowInfos.add(modTimeRowInfo);
		}
		return rowInfos;
	}
	
	/** 
	  * 根据列表传入的参数信息将单据主键和行ID组装到list中返回
	  * @param selects 选中参数
	  * @return 组装成的修改时间行信息list
	 */
	public static List<ModTimeRowInfo> makeListRowInfos(ListSelectedRowCollection selects) {
		//创建方法结果
		List<ModTimeRowInfo> rowInfos = new ArrayList<ModTimeRowInfo>(10);
		
		// A selection missing its bill key or its entry key is left out, so the result can be
		// shorter than the selection.
		for(ListSelectedRow listSelectedRow : selects) {
			//行参数和行ID不能为空。
			if(null != listSelectedRow && null != listSelectedRow.getPrimaryKeyValue() && null != listSelectedRow.getEntryPrimaryKeyValue()) {
				//定义行信息
				ModTimeRowInfo modTimeRowInfo = new ModTimeRowInfo();
				//单据ID
				String pkid = listSelectedRow.getPrimaryKeyValue().toString();
				//分录ID
				String entryPk = listSelectedRow.getEntryPrimaryKeyValue().toString();
				//设置表头ID
				modTimeRowInfo.setPkValue(pkid);
				//设置分录ID
				modTimeRowInfo.setEntryId(entryPk);
				//添加到结果集
				rowInfos.add(modTimeRowInfo);
			}
		}
		//返回结果 单据ID和行ID组装的list
		return rowInfos;
	}
	/** 
	  * 根据提交的行相关信息完成行记录的选择
	  * @param selects 提交的行相关信息
	  * @param dataEntities 单据扩展实体
	  * @return 组装成的单据和选择行MAP list 
	 */
	public static List<FormMapInfo> selectsToBillAndSelectRowMapList(List<ModTimeRowInfo> selects, ExtendedDataEntity[] dataEntities) {
		//创建结果信息
		List<FormMapInfo> billAndSelectRowMapList = new ArrayList<FormMapInfo>(10);
		//有选择行
		if(selects.size() > 0) {
			//构造选中行的Map key:pkid  value:行ID
			Map<String, List<String>> map = new HashMap<String, List<String>>(selects.size());
			//循环选中行
			for(ModTimeRowInfo modTimeRowInfo : selects) {
				//获取选中行的主键ID
				String pkid = modTimeRowInfo.getPkValue();
				//获取选中行的分录ID
				String entryPk = modTimeRowInfo.getEntryId();
				
				//尝试根据单据ID获取分录ID数组。
				List<String> entryPkList = map.get(pkid);
				// A bill seen before already has a non-empty list, so only the first row of each
				// bill creates one and later rows append to it.
				if(null == entryPkList || entryPkList.size() == 0) {
					//创建行ID的List
					entryPkList = new ArrayList<String>(10);
				}
				//将当前选择行ID加入到List
				entryPkList.add(entryPk);
				//将单据ID和行ID List置入map中
				map.put(pkid, entryPkList);
			}
			//循环map
			for(Map.Entry<String, List<String>> mapEntry : map.entrySet()) {
				//单据ID
				String pkid = mapEntry.getKey();
				//分录ID List
				List<String> entryPks = mapEntry.getValue();
				//单据和选择行MAP,kd.bd.mpdm.common.mftorder.entity.FormMapInfo
				FormMapInfo formMapInfo = new FormMapInfo();
				//选择行下标list
				List<Integer> selectRows = new ArrayList<Integer>(entryPks.size());
				//循环扩展实体
				for(ExtendedDataEntity dataEntitie : dataEntities) {
					//获得单据DO
					DynamicObject manubill = dataEntitie.getDataEntity();
					//单据主键ID
					String billPkValue = manubill.getPkValue().toString();
					//根据单据ID锁定单据
					if(StringUtils.equals(pkid, billPkValue)) {
						//锁定到单据后，获取分录集合
						DynamicObjectCollection mftOrderEntryCol = manubill.getDynamicObjectCollection("treeentryentity");
						//循环分录集合，开始判断，
						for(int j = 0;j < mftOrderEntryCol.size();j++) {
							//获取分录下标对象
							DynamicObject mftOrderEntry = mftOrderEntryCol.get(j);
							//获取分录ID
							String mftOrderEntryId = mftOrderEntry.getPkValue().toString();
							//循环行ID List，如果有与分录ID相同的，证明此行被选中，设置此分录在选择行下标list中。
							for(String entryPk : entryPks) {
								// Indexes are collected in the bill's entry order, not the
								// selection order, and an entry is added once even if its id was
								// selected twice.
								if(StringUtils.equals(mftOrderEntryId, entryPk)) {
									// seq minus one is used as the entry's zero-based position,
									// the form handleMatchModTimeRows and the check methods index
									// with. Example: for entries with seq 1, 2 and 3, selecting
									// the ids of the second and third gives indexes 1 and 2.
									selectRows.add(mftOrderEntry.getInt("seq")-1);
									break;
								}
							}
						}
						//转换selectRows为数组
						int[] selectRowsArray = new int[selectRows.size()];
						//循环定义的数组，将记录的分录下标取出。
						for(int i=0; i<selectRows.size();i++) {
							//获取下标
							int row = selectRows.get(i);
							// The collected indexes are unboxed into the int array FormMapInfo
							// holds.
							selectRowsArray[i]=row;
						}
						//设置行下标数组
						formMapInfo.setSelectRows(selectRowsArray);
						//设置单据
						formMapInfo.setBills(manubill);
						//添加到返回结果集中
						billAndSelectRowMapList.add(formMapInfo);
					}
					
				}
			}
		}
		// A bill id with no matching entity yields no FormMapInfo, each entity whose id matches a
		// group yields one, and an empty selection returns an empty list; the order follows the
		// HashMap iteration, not the input order.
		return billAndSelectRowMapList;
	}

	/** 
	  * 显示时间修改时间表单
	  * @param caption 标题
	  * @param plugin 表单插件
	  * @param action 关闭回调传递的类型
	  * @param formId 表单ID
	  * @return 表单显示参数
	 */
	public static FormShowParameter modTimeShowForm(String caption, IFormPlugin plugin, String action, String formId) {
		//创建表单显示参数
		FormShowParameter showParameter = new FormShowParameter();
		//设置表单ID
		showParameter.setFormId(formId);
		//设置表单标题
		showParameter.setCaption(caption);
		//设置关闭回调插件
		showParameter.setCloseCallBack(new CloseCallBack(plugin, action));
		//设置打开表单类型为模态页面
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//返回表单显示参数
		return showParameter;
	}
	
	/**
	 * 组装下达时间修改时间窗口关闭后触发的回调函数参数
	 * @param returnData 窗口关闭返回数据
	 * @return 参数化后的关闭结果
	 */
	public static String closedCallBackInvokeParams(Map<String, Object> returnData) {
		//定义结果
		String result = "";
		//有数据，执行以下方法
		if(null != returnData) {
			//取出时间数据
			Date closeTime = (Date)returnData.get("datetime");
			//时间数据不为空
			if(closeTime != null) {
				//设置时间格式化
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				//获得时间字符串
				String timeStr = sf.format(closeTime);
				//判断有效时间
				if(StringUtils.isNotBlank(timeStr)) {
					//拼接到字符串中
					result += timeStr;
				}
			}	
		}
		// Returns the datetime value formatted as yyyy-MM-dd HH:mm:ss, so half past two in the
		// afternoon ends in 14:30:00; the result is an empty string when the map or that value is
		// null, and a value that is not a Date makes the cast throw.
		return result;
		
	}
	
	/**
	 * 获得工单分录对应的下游已审核单据的最大或最小记账日期。
	 * @param max 是否取最大的记账日期，否则取最小的记账日期。
	 * @param mftOrderEntity 是哪个生产单
	 * @param mftEntryIds 行ID
	 * @return 分录ID与记账日期的MAP。
	 */
	public static Map<Long, Date> getMaxOrMinInvBookDateMap(boolean max,String mftOrderEntity,Set<Long> mftEntryIds){
		// Keys are work-order entry ids read back from the orderentryid column; each value is the
		// latest or earliest booking date across all matched downstream bills.
		Map<Long, Date> entryId_MaxInvBookDateMap = new HashMap<Long, Date>(16);
		//领料单、完工入库单、工序汇报单标识
		String invBillKey = "im_mdc_mftproorder";
		String invComBillKey = "im_mdc_mftmanuinbill";
		String reportBillKey = "sfc_processreportbill";
		
		// Outsourced orders query the outsourced issue, completion-receipt and process-report
		// entities; every other entity id, prop_mftorder included, keeps the production ones.
		if("om_mftorder".equals(mftOrderEntity)) {
			invBillKey = "im_mdc_omoutbill";
			invComBillKey = "im_mdc_omcmplinbill";
			reportBillKey = "om_processreport";
		}
		
		// Each query converts the entry id with to_char under the alias orderentryid, so the
		// datasets share column names for union and grouping.
		String sels = "to_char(billentry.manuentryid) orderentryid,bookdate";
		// Only bills with billstatus C count, and this filter is applied to every query.
		QFilter statusQf = new QFilter("billstatus", "=", "C");
		
		// The issue and completion-receipt queries share this entry filter; the report queries
		// filter on their own sumentry fields.
		QFilter mftEntryIdsQf = new QFilter("billentry.manuentryid","in",mftEntryIds);
		//公共过滤值
		QFilter[] invQfs = new QFilter[] {statusQf,mftEntryIdsQf};
		//实例化运算上下文
        try (AlgoContext context = Algo.newContext()) {
        	//领料单
            DataSet invdDataSet = QueryServiceHelper.queryDataSet("query-invBill", invBillKey, sels, invQfs, null);
            //完工入库
            DataSet  comDataSet = QueryServiceHelper.queryDataSet("query-invComBill",invComBillKey, sels, invQfs, null);
            //工序汇报单
            QFilter opreportFilter = new QFilter("sumentry.manufactureentryid","in",mftEntryIds);
            // The process-report query selects the same two aliased columns, taken from its
            // sumentry id field.
            DataSet  opreportDataSet = QueryServiceHelper.queryDataSet("query-opreportBill", reportBillKey, "to_char(sumentry.manufactureentryid) orderentryid,bookdate",new QFilter[] {opreportFilter,statusQf}, null);
            
            // The three datasets are stacked into one, relying on their matching orderentryid and
            // bookdate columns.
            DataSet dateSet = invdDataSet.union(comDataSet,opreportDataSet);
            // pom_mftorder also counts its own work-order reports and outsourced completion
            // receipts whose modeltype is B.
            if("pom_mftorder".equals(mftOrderEntity)) {
            	// The report entry id is compared with strings, so the numeric ids are converted
            	// first.
            	List<String> mftEntryIdStrs = mftEntryIds.stream().map(k -> k.toString()).collect(Collectors.toList());
            	QFilter reportFilter = new QFilter("sumentry.mftentryid","in",mftEntryIdStrs);
            	//工单汇报单
            	DataSet reportDataSet = QueryServiceHelper.queryDataSet("query-reportBill", "pom_mftorderreport", "sumentry.mftentryid orderentryid,bookdate",new QFilter[] {reportFilter,statusQf}, null);
            	// The local key is pointed at the outsourced completion-receipt entity for the
            	// extra query below; the production completion query has already been issued with
            	// the earlier value.
            	invComBillKey = "im_mdc_omcmplinbill";
            	//modeltype过滤条件
            	QFilter modeltypeQf = new QFilter("modeltype","=","B");
            	//委外完工入库单
            	DataSet omDataSet = QueryServiceHelper.queryDataSet("query-ominvComBill", invComBillKey, sels, new QFilter[] {statusQf,mftEntryIdsQf,modeltypeQf}, null);
            	
            	// The report and outsourced datasets join the earlier union before grouping.
            	dateSet = dateSet.union(reportDataSet,omDataSet);
            }
            // 声明分组字段
            String[] gStr = new String[] {"orderentryid"};
	        //按分录取最大或者最小记账日期
	        if(max) {
	        	// Grouping by orderentryid leaves one row per entry. Example: receipts booked on
	        	// day 3 and day 7 for one entry give day 7 with max and day 3 with min.
	        	dateSet = dateSet.groupBy(gStr).max("bookdate").finish();
	        } else {
	        	dateSet = dateSet.groupBy(gStr).min("bookdate").finish();
	        }

            if(null != dateSet) {
            	// The grouped dataset is read inside the try-with-resources block, before the
            	// AlgoContext is closed.
            	while(dateSet.hasNext()) {
            		Row next = dateSet.next();
            		// The id is read with getLong so the map has Long keys, which
            		// checkBlankBeginBookTimeFails looks up with the entry's id.
            		entryId_MaxInvBookDateMap.put(next.getLong("orderentryid"), next.getDate("bookdate"));
            	}
            }
        }
		// Entries without any audited downstream bill are absent from the map rather than mapped
		// to null.
		return entryId_MaxInvBookDateMap;
	}
}
