/*
 * Recomputes the MBP ratio of every mpdm_manuperson record under the schedule task framework and
 * writes it back to the same records. Persons without a rank or current section get zero straight
 * away. Every other person is matched against fmm_mbpratio rows on both position and department. A
 * matching row with fixedvalue set gives its own ratio. Otherwise the ratio comes from an
 * fmm_mbpschema, where elapsed years or months since the hire date select a band. All touched
 * records are updated in batches of 500.
 */
package kd.bd.mpdm.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ManuPersonMBPTask extends AbstractTask {

	/**
	 * Prefix of the algo query name used in getDataSet.
	 */
	private static final String ALOGKEY=ManuPersonMBPTask.class.getName();
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// mbpratio is loaded so it can be set on these same objects and written back by update.
		String fileds="id,hiredate,rank,currentsection,mbpratio";
		
		// Keyed by person id, this collects every record to be saved: both the zero-ratio ones
		// from getSearchObj and the computed ones from setMBPratio.
		Map<Long,DynamicObject> result=new HashMap<>();
		
		// An empty filter array loads every mpdm_manuperson record.
		DynamicObject[] data = BusinessDataServiceHelper.load("mpdm_manuperson",fileds,new QFilter[] {});
		if (null!=data && data.length>0) {
			ArrayList<DynamicObject> objs =new ArrayList<>();
			// list[0] holds department ids and list[1] position ids, one per person in objs, so
			// values may repeat.
			List<Long>[] list = getSearchObj(data, result, objs);
			// getSearchObj must run first, because it fills both objs and the id lists used by
			// this query and by setMBPratio.
			DataSet dataSet = getDataSet(list[0], list[1]);
			setMBPratio(dataSet, objs, result);
			//保存回写数据
			SaveData(result);
		}
	}
	private void SaveData(Map<Long, DynamicObject> result) {
		// 保存 --按500分页批量加
		ArrayList<DynamicObject> s = new ArrayList<>(500);
		// Counts records in the current batch; for example 1200 records give updates of 500, 500
		// and then 200 after the loop.
		int i = 0;
		for (DynamicObject obj : result.values()) {
			s.add(obj);
			if (++i >= 500) {
				i = 0;
				SaveServiceHelper.update(s.toArray(new DynamicObject[0]));
				s.clear();
			}
		}
		// Flushes the last partial batch.
		if (s.size() > 0)
			SaveServiceHelper.update(s.toArray(new DynamicObject[0]));
	}
	/**
	 * 计算每个人员
	 * @param dataSet 匹配表单
	 * @param objs 人员数据集合
	 * @param result 需要保存的数据集
	 */
	private void setMBPratio(DataSet dataSet, ArrayList<DynamicObject> objs, Map<Long, DynamicObject> result) {
		for (DynamicObject obj : objs) {
			long id=obj.getLong("id");
			DynamicObject positions = obj.getDynamicObject("rank");//岗位
			DynamicObject currentsection = obj.getDynamicObject("currentsection");//部门
			Date hiredate = obj.getDate("hiredate");//入职日期
			
			// Each person gets its own copy, so the loop in getMBPratio does not iterate the
			// shared dataSet.
			DataSet ds = dataSet.copy();
			BigDecimal mbpratio = getMBPratio(positions, currentsection, hiredate, ds);
			// The loaded object is changed in place and queued for saving under its id.
			obj.set("mbpratio", mbpratio);
			result.put(id, obj);
		}
	}
	/***
	 * 计算单个人员的MBP比率
	 * @param positions 岗位
	 * @param currentsection 部门
	 * @param hiredate 入职日期
	 * @param ds 匹配表单
	 */
	private BigDecimal getMBPratio(DynamicObject positions, DynamicObject currentsection, Date hiredate,
			DataSet ds) {
		// Stays zero when the data set is empty or no row matches both ids.
		BigDecimal bd=new BigDecimal(0);
		// Neither object is null here, because getSearchObj sent persons lacking either one
		// straight to the result.
		long pid=positions.getLong("id");
		long cid=currentsection.getLong("id");
		if (!ds.isEmpty()) {
			for (Row row:ds) {
				// Only a row matching both position and department counts, since getDataSet
				// filters the two columns independently. Rows are ordered by fixedvalue, so that
				// order decides which of several matching rows is taken first.
				if(row.getLong("position")!=pid || row.getLong("department")!=cid) {
					continue;
				}
				//如果等于true 按比率赋值，否则计算 MBPSchema
				Boolean fixedvalue = row.getBoolean("fixedvalue");
				if(fixedvalue) {
					bd=row.getBigDecimal("mbpratio");
				}else {
					bd=getMBPbySchema(row.getLong("mbpschema"),hiredate);
				}
				break;
			}
			// A matching fixed row with a null mbpratio would leave bd null, and it is turned into
			// zero here.
			if (null==bd) {
				return new BigDecimal(0);
			}else {
				return bd;
			}
		}else {
			return bd;
		}
	}
	/**
	 * 按MBPSchema 计算比率
	 * 如果入职日期不存在则返回0
	 * 如果时间单元为年时间差单位为年，否则单位为月
	 * @param schemaid MBPSchema id
	 * @param hiredate 入职日期
	 */
	private BigDecimal getMBPbySchema(long schemaid,Date hiredate) {
		// Zero is returned when the hire date is missing, the schema has no rows, or no band
		// yields a ratio.
		BigDecimal bd=new BigDecimal(0);
		if (null!=hiredate) {
			kd.bos.orm.query.QFilter filter = new QFilter("id", "=", schemaid);
			String fileds="timelimitunit,entryentity.timelimit,entryentity.mbpratio";
			// Selecting entry fields returns one row per schema entry, each carrying the header
			// timelimitunit with that entry's timelimit and mbpratio.
			DynamicObjectCollection dyobjs = QueryServiceHelper.query("fmm_mbpschema", fileds,new QFilter[] {filter});
			if (dyobjs.isEmpty()) {
				return bd;
			}
			
			// timelimitunit is a header field, so the first row's value holds for all rows.
			String timelimitunit = dyobjs.get(0).getString("timelimitunit");//时间单元
			//获取时间差
			double age = getAge(hiredate, timelimitunit);//时间差
			BigDecimal MBPr=null;
			// A negative age, meaning the hire date falls after the current year or month, skips
			// matching and yields zero.
			if (age>=0) {
				MBPr=comparaAndget(age, dyobjs);
			};
			if (null==MBPr) {
				return bd;
			}else {
				return MBPr;
			}
		}else {
			return bd;
		}
	}
	/**
	 * 匹配MBP比率
	 * @param age 间隔时间
	 * @param dyobjs MBPSchema
	 */
	private BigDecimal comparaAndget(double age, DynamicObjectCollection dyobjs) {
		// Treats each entry's timelimit as the inclusive upper bound of a band whose exclusive
		// lower bound is the previous non-null limit. For limits 12, 24, 36 with ratios a, b, c,
		// an age of 18 is above 12 and at most 24, so it gives b. An age of 0 matches the first
		// entry that has a limit.
		BigDecimal pre=new BigDecimal(0);
		BigDecimal cp = BigDecimal.valueOf(age);
		BigDecimal result=null;
		BigDecimal temp=null;
		for (DynamicObject obj:dyobjs) {
			BigDecimal timeLimit = obj.getBigDecimal("entryentity.timelimit");
			temp=obj.getBigDecimal("entryentity.mbpratio");
			if (null!=timeLimit) {
				if((cp.compareTo(pre)>0 && cp.compareTo(timeLimit)<=0)|| (cp.compareTo(new BigDecimal(0))==0)) {
					result=temp;
					break;
				}
			}
			// pre advances only on non-null limits, so an entry without a limit does not reset the
			// lower bound.
			if (null!=timeLimit)pre=timeLimit;
		}
		// When no band matches, such as an age of 40 with a highest limit of 36, temp still holds
		// the last row's ratio and that value is returned.
		if (null==result)result=temp;
		return result;
	}
	/**
	 * 计算时间差
	 * @param hiredate 入职日期
	 * @param timelimitunit 时间单元
	 */
	private double getAge(Date hiredate, String timelimitunit) {
		double age=-1;
		// "Y" counts whole years; any other unit, including null, counts months.
		if ("Y".equals(timelimitunit)) {//年的时间差
			//获取当前时间
			Calendar instance = Calendar.getInstance();
			// Calendar field 1 is YEAR and field 2 is MONTH.
			int nowYear=instance.get(1);
			//获取入职时间
			instance.setTime(hiredate);
			int beforeYear=instance.get(1);
			// Only calendar years are compared: a December hire checked the next January counts as
			// 1.
			age=nowYear-beforeYear;
		}else {
			//获取当前时间
			Calendar instance = Calendar.getInstance();
			int nowYear=instance.get(1);
			int nowMonth=instance.get(2);
			//获取入职时间
			instance.setTime(hiredate);
			int beforeYear=instance.get(1);
			int beforeMonth=instance.get(2);
			// Days are ignored; a March hire checked the following January gives 1*12 + (0 - 2) =
			// 10 months.
			age=(nowYear-beforeYear)*12+(nowMonth-beforeMonth);
		}
		return age;
	}

	/**
	 * 读取数据库匹配需要的值
	 * @param currentsection 人员当前所在部门
	 * @param positions 人员岗位
	 */
	private DataSet getDataSet(List<Long> currentsection, List<Long> positions) {
		DataSet ds = null;
		ArrayList<QFilter> qFilters = new ArrayList<>();
		// An empty list adds no condition on that column. Both conditions are ANDed, but each one
		// checks its column separately.
		if(currentsection.size()>0) {
			qFilters.add(new QFilter("department.id","in",currentsection.toArray()));
		}
		if(positions.size()>0) {
			qFilters.add(new QFilter("position.id","in",positions.toArray()));
		}
		String fileds="id,department,position,mbpratio,fixedvalue,mbpschema";
		// The sort by fixedvalue sets the row order that getMBPratio scans.
		ds = QueryServiceHelper.queryDataSet(ALOGKEY+"_fmm_mbpratio", "fmm_mbpratio", fileds, qFilters.toArray(new QFilter[] {}), "fixedvalue");
		return ds;
	}
	
	/**
	 * 对数据进行分离
	 * @param data 原数据
	 * @param result 需要直接返回的数据
	 * @param objs 需要进行匹配的数据
	 * @return 需要匹配的部门和岗位
	 */
	private List<Long>[] getSearchObj(DynamicObject[] data, Map<Long, DynamicObject> result, List<DynamicObject> objs) {
		// A generic array cannot be created directly, so a raw List array is filled with two typed
		// lists.
		List<Long>[] ids = new List[2];
		ids[0]=new ArrayList<>();
		ids[1]=new ArrayList<>();
		for(DynamicObject dyobj:data) {
			long id=dyobj.getLong("id");//人员id
			DynamicObject positions = dyobj.getDynamicObject("rank");//岗位
			DynamicObject currentsection = dyobj.getDynamicObject("currentsection");//部门
			
			// A person missing either link gets zero, goes straight to result and is skipped
			// during matching.
			if (null==currentsection || null==positions) {//判断部门岗位是否为空
				dyobj.set("mbpratio", new BigDecimal(0));
				result.put(id, dyobj);
				continue;
			}
			objs.add(dyobj);
			ids[0].add(currentsection.getLong("id"));
			ids[1].add(positions.getLong("id"));
		}
		return ids;
	}

}
