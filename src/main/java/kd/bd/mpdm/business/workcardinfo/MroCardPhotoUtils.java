/*
 * Produces the day-stamped snapshot version number. getPhotoVersion bounds today with
 * getCurrentDate and getDayEndTime, then asks getMaxCardVersion for the highest version this card
 * already has in that window. It appends the next five-digit counter to the yyyyMMdd date.
 */
package kd.bd.mpdm.business.workcardinfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* mro工卡快照工具类
*/
public class MroCardPhotoUtils {
    private static final Log logger = LogFactory.getLog(MroCardPhotoUtils.class);

	/**
	* 获取快照版本号
	* 日期+顺序
	*/
	public static String getPhotoVersion(Object cardid, String entityNum){
		Date starttime = getCurrentDate();
		Date endtime = getDayEndTime(starttime);
		Calendar cal = Calendar.getInstance();
		QFilter filter = new QFilter("cardid","=",cardid);
		filter.and(new QFilter("moddate",">=",starttime));
		filter.and(new QFilter("moddate","<",endtime));
		String maxVersion = MroCardPhotoUtils.getMaxCardVersion(filter,entityNum);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String format = dateFormat.format(cal.getTime());
		int startindex=0;
		DecimalFormat decimalFormat = new DecimalFormat("00000");
		if (StringUtils.isNotBlank(maxVersion) ){
			if(maxVersion.indexOf(format)>=0){
				// The counter is everything after the eight date characters; e.g. an existing
				// "yyyyMMdd00007" for today gives startindex 7 and a new version ending 00008,
				// while no version today leaves startindex 0 and gives 00001.
				String versionSuffix = maxVersion.substring(8,maxVersion.length());
				startindex = Integer.parseInt(versionSuffix);
			}
		}
		// DecimalFormat pads to at least five digits, so past 99999 the suffix grows to six
		// digits.
		String startZeroStr = format + decimalFormat.format(startindex + 1L);
		return startZeroStr;
	}
	
	/**
	 * Returns midnight at the start of today in the default time zone, with milliseconds cleared.
	 */
	public static Date getCurrentDate() {
		/**
		 * 获取当前时间的年月日
		 */
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());	
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date time = calendar.getTime();
		return time;
	}
	
	/**
	 * Returns the last millisecond of the given day, or null for null input.
	 */
	public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE), 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
	

	/**
	 * 取得某一工卡 最大 快照 版本记录
	 */
	public static String getMaxCardVersion(QFilter filter,String entityNum) {
		// The empty string stays when the query yields no row, and getPhotoVersion treats any
		// blank result as no version yet; the loop keeps the last row, though max() yields at most
		// one.
		String maxV = "";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryMaxCardVersion", entityNum,
			"max(photoversion) as photoversion", new QFilter[] {filter}, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				maxV = row.getString("photoversion");
			}
		}
		return maxV;
	}

}
