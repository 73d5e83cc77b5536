/*
 * Converts between Date, epoch milliseconds and formatted strings using SimpleDateFormat with the
 * China locale, and builds display labels for durations and timestamps. The conversion methods
 * chain through each other: stringToLong parses through stringToDate and then reads getTime, while
 * longToString and longToDate format and then re-parse, so the result keeps only the fields the
 * pattern prints. getOptShowTime looks up localized labels for a fixed set of second counts.
 * getShowTime picks a clock time, a day label, a weekday or a date, depending on how many calendar
 * days lie between a timestamp and now.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.net.ParseException;

import cn.com.telnetor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil
{
	/*
	 * 將時間轉換為時間字串
	 * 
	 * @param time
	 * 
	 * @param formatStr
	 * 
	 * @return String
	 */
	public static String dateToString(Date time, String formatStr)
	{
		// A new formatter is built on every call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.CHINA);
		return sdf.format(time);
	}

	/*
	 * 將時間毫秒轉換為時間字串
	 * 
	 * @param time
	 * 
	 * @param formatStr
	 * 
	 * @return String
	 */
	public static String longToString(long time, String formatStr) throws ParseException
	{
		// Because longToDate re-parses its own formatted output, formatting it again gives the
		// same string as formatting the raw millis once.
		Date date = longToDate(time, formatStr); // long类型转成Date类型
		return dateToString(date, formatStr); // date类型转成String
	}

	/*
	 * 將字符串轉為時間類型
	 * 
	 * @param timeStr
	 * 
	 * @param formatStr
	 * 
	 * @return Date
	 */
	public static Date stringToDate(String timeStr, String formatStr)
			throws ParseException
	{
		// 注意format的格式要与日期String的格式相匹配
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.CHINA);
		// null is returned when parsing fails, because the checked java.text.ParseException is
		// caught and only printed; callers must check for null.
		Date date = null;
		try
		{
			date = sdf.parse(timeStr);
		} catch (java.text.ParseException e)
		{
			e.printStackTrace();
		}
		return date;
	}

	/*
	 * 將時間毫秒類型轉為時間類型
	 * 
	 * @param currentTime
	 * 
	 * @param formatStr
	 * 
	 * @return date
	 */
	public static Date longToDate(long currentTime, String formatStr)
			throws ParseException
	{
		// Formatting and re-parsing drops every field the pattern does not print. With
		// "yyyy-MM-dd", a time of 15:30 on some day comes back as 00:00 of that same day.
		Date dateOld = new Date(currentTime); // 根据long类型的毫秒数生命一个date类型的时间
		String sDateTime = dateToString(dateOld, formatStr); // 把date类型的时间转换为string
		return stringToDate(sDateTime, formatStr); // 把String类型转换为Date类型
	}

	/*
	 * 將時間字符轉為時間毫秒
	 * 
	 * @param strTime
	 * 
	 * @param formatStr
	 * 
	 * @return long
	 */
	public static long stringToLong(String strTime, String formatStr)
			throws ParseException
	{
		Date date = stringToDate(strTime, formatStr); // String类型转成date类型
		// A parse failure gives 0, which cannot be told apart from a real timestamp at the epoch.
		if (date == null)
		{
			return 0;
		} else
		{
			return dateToLong(date); // date类型转成long类型
		}
	}

	/*
	 * 將時間轉為時間毫秒
	 * 
	 * @param date
	 * 
	 * @return long
	 */
	public static long dateToLong(Date date)
	{
		return date.getTime();
	}
	/**
	 * 获取时间显示字符串
	 * @param timer 秒数
	 * @param context
	 * @return 显示字符串，未知秒数返回空串
	 */
	public static String getOptShowTime(int timer, Context context)
	{
		String strShowTime = "";
		// Only the listed second counts have a label. Any other value, including 0 or a negative,
		// falls through and returns the empty string.
		switch (timer)
		{
		case 3:
			strShowTime = context.getString(R.string.opttime_3s);
			break;
		case 5:
			strShowTime = context.getString(R.string.opttime_5s);
			break;
		case 10:
			strShowTime = context.getString(R.string.opttime_10s);
			break;
		case 15:
			strShowTime = context.getString(R.string.opttime_15s);
			break;
		case 20:
			strShowTime = context.getString(R.string.opttime_20s);
			break;
		case 30:
			strShowTime = context.getString(R.string.opttime_30s);
			break;
		case 45:
			strShowTime = context.getString(R.string.opttime_45s);
			break;
		case 60:
			strShowTime = context.getString(R.string.opttime_1f);
			break;
		case 120:
			strShowTime = context.getString(R.string.opttime_2f);
			break;
		case 180:
			strShowTime = context.getString(R.string.opttime_3f);
			break;
		case 300:
			strShowTime = context.getString(R.string.opttime_5f);
			break;
		case 600:
			strShowTime = context.getString(R.string.opttime_10f);
			break;
		case 1800:
			strShowTime = context.getString(R.string.opttime_30f);
			break;
		case 3600:
			strShowTime = context.getString(R.string.opttime_1h);
			break;
		}
		return strShowTime;
	}
	/**
	 * 获取时间显示字符串
	 * 
	 * @param millis
	 * @return 显示字符串
	 */
	public static String getShowTime(long millis)
	{
		Calendar TempTimeCalendar = Calendar.getInstance();
		TempTimeCalendar.setTimeInMillis(millis);
		Calendar nowCalendar = Calendar.getInstance();
		// 取当前时间毫秒值
		nowCalendar.setTimeInMillis(System.currentTimeMillis());
		// 取 当前时间距离 Temp 时间 的 天数
		int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
		int miniute = nowCalendar.get(Calendar.MINUTE);
		int second = nowCalendar.get(Calendar.SECOND);
		int millisecond = nowCalendar.get(Calendar.MILLISECOND);
		
		// These differences give the time left until 23:59:59.999 today. Adding that to the
		// timestamp's age before dividing by one day makes the quotient count calendar-day
		// boundaries rather than full 24-hour spans.
		hour = 23 - hour;
		miniute = 59 - miniute;
		second = 59 - second;
		millisecond = 999 - millisecond;
		
		// hour is at most 23, so hour*3600*1000 peaks at 82,800,000 and still fits an int before
		// widening to long.
		long mod = (long) (hour*3600*1000) + (miniute*60*1000) + (second*1000) + millisecond;
		
		// Example: with now at 10:00 and the timestamp at 23:00 yesterday, the age is 11 h plus
		// about 14 h remaining, just over 24 h, so delta is 1. A timestamp at 08:00 today gives 2
		// h plus about 14 h, so delta is 0.
		long delta = (nowCalendar.getTimeInMillis() - TempTimeCalendar
				.getTimeInMillis() + mod)
				/ (1000l * 3600l * 24l);
		if(delta <1)
		{
			// A quotient below one still counts as one day back when the day of the year differs
			// from today's.
			if(TempTimeCalendar.get(Calendar.DAY_OF_YEAR)
					!= nowCalendar.get(Calendar.DAY_OF_YEAR))
			{
				delta = 1;
			}
			
		}
		String showtime = "";
		if (delta < 1)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
			showtime = sdf.format(TempTimeCalendar.getTime());
		}else if(delta == 1)
		{
			showtime = "昨天";
		}
		else if (delta < 7)
		{
			// Calendar numbers Sunday as 1 through Saturday as 7. A weekday label is shown only
			// when the timestamp's weekday comes earlier in the current week than today's, and
			// Sunday maps to the weekend label.
			if (TempTimeCalendar.get(Calendar.DAY_OF_WEEK) < nowCalendar
					.get(Calendar.DAY_OF_WEEK) )
			{
				switch (TempTimeCalendar.get(Calendar.DAY_OF_WEEK)) {  
		        case 1:  
		            showtime = "周末";  
		            break;  
		        case 2:  
		            showtime = "周一";
		            break;
		        case 3:  
		        	showtime = "周二";
		            break;
		        case 4:  
		        	showtime = "周三";
		            break;
		        case 5:  
		        	showtime = "周四";
		            break;
		        case 6:  
		        	showtime = "周五";
		            break;
		        case 7:
		        	showtime = "周六";
		            break;						
					}
			}
			else if(TempTimeCalendar.get(Calendar.DAY_OF_WEEK) == 7 && nowCalendar
					.get(Calendar.DAY_OF_WEEK) == 1)
			{
				// A Saturday timestamp seen on a Sunday is the one backward wrap that gets the
				// weekend label; every other wrap into the previous week falls through to the
				// month-day form.
				showtime = "周末";
			}
			else
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
				showtime = sdf.format(TempTimeCalendar.getTime());
			} 
		} else
		{
			// For seven or more days back, the year is printed only when the timestamp lies in an
			// earlier calendar year.
			if (TempTimeCalendar.get(Calendar.YEAR) < nowCalendar
					.get(Calendar.YEAR))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				showtime = sdf.format(TempTimeCalendar.getTime());
				
			} else
			{	// 大于一周 本年
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
				showtime = sdf.format(TempTimeCalendar.getTime());
			}
		}
		return showtime;
	}
}
