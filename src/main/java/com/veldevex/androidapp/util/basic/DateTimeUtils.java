/*
 * Static helpers that turn alarm data into display text and find the next alarm to fire. Repeating
 * alarms are placed on a week-minute scale (day ordinal times 1440, plus hour times 60, plus
 * minute), with the day taken from Calendar.DAY_OF_WEEK minus one. The current moment goes on the
 * same scale, so picking the next alarm is a plain integer comparison that wraps at 10080 minutes.
 * The next-alarm methods build their description text by calling back into the formatting helpers
 * here, and displayTime reads the device's 12/24-hour setting through the application context.
 */
package com.veldevex.androidapp.util.basic;

import android.text.format.DateFormat;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.dtos.custom.NextAlarmDto;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DateTimeUtils {
	
	/**
	 * Builds the day summary from the alarm's days set by calling the set overload; both branches
	 * give the same text.
	 */
	public static String convertDaysSetToString(DBAlarm alarm){
		String daysText = "";
		if (alarm.getDays().isEmpty()){
			Date alarmDate = alarm.getSingleFireDate();
			Date now = new Date();
			daysText += convertDaysSetToString(alarm.getDays());
		}
		else {
			daysText += convertDaysSetToString(alarm.getDays());
		}
		return daysText;
	}
	
	/**
	 * Checks run in order, so a set of all seven days gives "Everyday" before the weekday and
	 * weekend checks are reached.
	 */
	public static String convertDaysSetToString(Set<DaysOfWeek> daysOfTheWeek){
		String days = "";
		
		if (daysOfTheWeek.isEmpty()) days = "No days set";
		else if (daysOfTheWeek.size() == 7) days = "Everyday";
		else if (isWeekdays(daysOfTheWeek)) days = "Weekdays";
		else if (isWeekend(daysOfTheWeek)) days = "Weekends";
		else {
			// With more than three days, each name is cut to its first three characters so the
			// list stays short.
			Boolean enforceTruncation = daysOfTheWeek.size() > 3;
			// Walks the enum in declaration order rather than set order, so the output order does
			// not depend on the Set implementation.
			for (DaysOfWeek value : DaysOfWeek.values()) {
				if (daysOfTheWeek.contains(value)) {
					if (enforceTruncation) days += value.toString().substring(0, 3) + ", ";
					else days += value.toString() + ", ";
				}
			}
			// Removes the trailing ", "; Math.max keeps substring from getting a negative end.
			days = days.substring(0, Math.max(days.length() -2, 0));
		}

		return days;
	}
	
	public static Boolean isWeekend(Set<DaysOfWeek> daysOfTheWeek){
		return (daysOfTheWeek.size() == 2
				&& daysOfTheWeek.contains(DaysOfWeek.Saturday)
				&& daysOfTheWeek.contains(DaysOfWeek.Sunday));
	}
	
	/**
	 * True only for exactly five days with neither Saturday nor Sunday among them.
	 */
	public static Boolean isWeekdays(Set<DaysOfWeek> daysOfTheWeek){
		return (daysOfTheWeek.size() == 5
				&& !daysOfTheWeek.contains(DaysOfWeek.Saturday)
				&& !daysOfTheWeek.contains(DaysOfWeek.Sunday));
	}
	
	/**
	 * The seconds are not split into minutes; the "00:" prefix is fixed and %04.1f zero-pads to
	 * four characters, so 7.2 gives "00:07.2".
	 */
	public static String convertSecondsToRecordingDuration(Float seconds){
		String duration = "";
		duration = "00:" + String.format("%04.1f", seconds);
		return duration;
	}
	
	public static String convertSecondsToListDuration(Float seconds){
		if (seconds == null) seconds = 0f;
		// The cast applies before the division, so this is integer division; 125.5 gives 2
		// minutes, and % leaves 5.5, which formats as "02:05.5".
		int minutes = (int)seconds.floatValue() / 60;
		float extraSeconds = seconds % 60;
		
		String duration = "";
		duration = String.format("%02d", minutes) + ":" + String.format("%04.1f", extraSeconds);
		return duration;
	}
	
	/**
	 * A null input gives "", and anything under 300 seconds reads "just now". Past that, the
	 * assignments inside the conditions keep the unit value for the branch body, so 7200 seconds
	 * gives 120 minutes (not under 60) and then 2 hours, which is "2h".
	 */
	public static String convertSecondsToDuration(Long timeInSeconds){
		String age = "";
		Long units = timeInSeconds;
		if (timeInSeconds == null) age = "";
		else if (timeInSeconds < 300) age = "just now";
		else if (units < 60){ //1 min
			age = units.toString() + "s";
		}
		else if ((units = timeInSeconds / 60) < 60){ //1 hr
			age = units.toString() + "m";
		}
		else if ((units = timeInSeconds / 3600) < 24){ //1 day
			age = units.toString() + "h";
		}
		else{
			units = timeInSeconds / 86400;
			age = units.toString() + "d";
		}
		
		return age;
	}

	/**
	 * The hour is expected as 0-23. In 12-hour mode 13 becomes 1 and 0 becomes 12, and the
	 * original hour picks am or pm, so 0:05 gives "12:05 am". In 24-hour mode only the hour is
	 * zero-padded, so 7:05 gives "07:05". The minute is padded in both modes.
	 */
	public static String displayTime(Integer hour, Integer minute){
		Integer displayHour = hour;

		Boolean is24Hour = DateFormat.is24HourFormat(VeldevexApplication.getContext());
		if (!is24Hour){
			if (displayHour > 12) displayHour -= 12;
			if (displayHour.equals(0)) displayHour = 12;
		}

		String dateString = "";
		dateString += displayHour.toString();
		if (is24Hour && dateString.length() == 1) dateString = "0" + dateString;
		dateString += ":";
		if (minute < 10) dateString += "0";
		dateString += minute.toString();

		if (!is24Hour) dateString += hour >= 12 ? " pm" : " am";

		return dateString;
	}

	/**
	 * The month is zero-based, matching Calendar.MONTH, because it is compared with and set into
	 * Calendar fields directly.
	 */
	public static String displayDate(Integer year, Integer month, Integer day){

		Calendar nowCalendar = Calendar.getInstance();
		Integer nowYear = nowCalendar.get(Calendar.YEAR);
		Integer nowMonth = nowCalendar.get(Calendar.MONTH);
		Integer nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);

		Calendar tomorrowCalendar = Calendar.getInstance();
		tomorrowCalendar.add(Calendar.DATE, 1);
		Integer tomorrowYear = tomorrowCalendar.get(Calendar.YEAR);
		Integer tomorrowMonth = tomorrowCalendar.get(Calendar.MONTH);
		Integer tomorrowDay = tomorrowCalendar.get(Calendar.DAY_OF_MONTH);

		// Starts from now and replaces only the date fields; the time of day left over from now
		// does not affect the formats below.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);

		String result;
		SimpleDateFormat ft;
		// Today
		if (year.equals(nowYear) && month.equals(nowMonth) && day.equals(nowDay)){
			result = "Today";
		}
		// Tomorrow
		else if (year.equals(tomorrowYear) && month.equals(tomorrowMonth) && day.equals(tomorrowDay)){
			result = "Tomorrow";
		}
		// Other in a different year
		else if (!year.equals(nowYear)){
			// The suffix is quoted as a literal in the pattern, so day 22 renders as "22nd" and is
			// followed by the month name and year in the default locale.
			ft = new SimpleDateFormat("EEE d'" + dayOfMonthSuffix(day) + "' MMMM yyyy");
			result = ft.format(calendar.getTime());
		}
		// Other in a different month of the same year
		else if (!month.equals(nowMonth)){
			ft = new SimpleDateFormat("EEE d'" + dayOfMonthSuffix(day) + "' MMMM");
			result = ft.format(calendar.getTime());
		}
		// Other in same month
		else{
			ft = new SimpleDateFormat("EEE d'" + dayOfMonthSuffix(day) + "'");
			result = ft.format(calendar.getTime());
		}

		return result;
	}

	public static String dayOfMonthSuffix(Integer initialDate){
		return ((initialDate.equals(1) || initialDate.equals(21) || initialDate.equals(31))
				? "st" : (initialDate.equals(2) || initialDate.equals(22)) ? "nd" :
				(initialDate.equals(3) || initialDate.equals(23)) ? "rd" : "th");
	}
	
	/**
	 * One-shot alarms (no days) return the weekday of their fire time, or null once that time has
	 * passed. The weekday is found by indexing the enum with DAY_OF_WEEK minus one, so ordinal 0
	 * pairs with Sunday.
	 */
	public static DaysOfWeek findNextAlarmDay(AlarmEventDto alarmEvent){
		
		DaysOfWeek result;
		
		if (alarmEvent.getDays().isEmpty()){
			Calendar alarm = createCalendarFromStringUTC(alarmEvent.getFireDateTimeStringUTC());
        	Calendar now = GregorianCalendar.getInstance();
        	if (alarm.getTime().getTime() < now.getTime().getTime()) result = null;
        	else result = DaysOfWeek.values()[alarm.get(Calendar.DAY_OF_WEEK) - 1];
		}
        else {
        	// Hour and minute are read from fixed positions in the fire-time string (characters
        	// 11-12 and 14-15), as in createCalendarFromStringUTC.
        	String hourString = alarmEvent.getFireDateTimeStringUTC().substring(11, 13);
			String minuteString = alarmEvent.getFireDateTimeStringUTC().substring(14, 16);
			Integer hour = Integer.valueOf(hourString);
			Integer minute = Integer.valueOf(minuteString);
        	
	        Integer minuteDuration = 1;
			Integer hourDuration = 60 * minuteDuration;
			Integer dayDuration = 24 * hourDuration;
			Integer weekDuration = 7 * dayDuration;

			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek (Calendar.SUNDAY);
			
			Integer currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			Integer currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			Integer currentMinute = calendar.get(Calendar.MINUTE);
			
			Integer current = currentDay * dayDuration + currentHour * hourDuration + currentMinute * minuteDuration;
					
			ArrayListMultimap<Integer, NextAlarmDto> alarmTimes = ArrayListMultimap.create();
			
			Integer currentMatch = null;
			result = null;
			// The first day is always taken. A later day replaces it if it lies after now and is
			// either earlier than the match or the match is already past. A past day replaces a
			// past match only if it is earlier still, which wraps to next week. Example: now is
			// Wednesday 10:00 (4920) and the days are Monday and Friday at 08:00 (1920, 7680);
			// Monday is taken first, then Friday replaces it.
			for (DaysOfWeek day : alarmEvent.getDays()) {
				Integer i = day.ordinal() * dayDuration + hour * hourDuration + minute * minuteDuration;
				if (currentMatch == null) {
					currentMatch = i;
					result = day;
				}
				else {
					if (i > current && (i < currentMatch || currentMatch < current)) {
						currentMatch = i;
						result = day;
					}
					if (i < current && i < currentMatch && currentMatch < current) {
						currentMatch = i;
						result = day;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Considers only alarms that are active, not flagged for deletion and isMyAlarm. Each of an
	 * alarm's days adds one entry, so alarms with no days never appear.
	 */
	public static NextAlarmDto findNextAlarm(List<DBAlarm> dbAlarms){
		
		Integer minuteDuration = 1;
		Integer hourDuration = 60 * minuteDuration;
		Integer dayDuration = 24 * hourDuration;
		Integer weekDuration = 7 * dayDuration;

		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek (Calendar.SUNDAY);
		
		Integer currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		Integer currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		Integer currentMinute = calendar.get(Calendar.MINUTE);
		
		Integer current = currentDay * dayDuration + currentHour * hourDuration + currentMinute * minuteDuration;

		// A multimap keeps several alarms that share the same week-minute.
		ListMultimap<Integer, NextAlarmDto> alarmTimes = ArrayListMultimap.create();
		for (DBAlarm dbAlarm : dbAlarms) {
			if (dbAlarm.isActive() && !dbAlarm.requiresDelete && dbAlarm.isMyAlarm()){
				for (DaysOfWeek day : dbAlarm.getDays()) {
					Integer i = day.ordinal() * dayDuration + dbAlarm.getHour() * hourDuration + dbAlarm.getMinute() * minuteDuration;
					NextAlarmDto nextAlarmDto =  new NextAlarmDto();
					nextAlarmDto.setAlarmDay(day);
					nextAlarmDto.setDbAlarm(dbAlarm);
					alarmTimes.put(i, nextAlarmDto);
				}	
			}
		}
		
		TreeSet<Integer> preTimes = new TreeSet<Integer>();
		TreeSet<Integer> postTimes = new TreeSet<Integer>();
		// keys() repeats shared times, and the TreeSets remove the duplicates and sort them. A
		// time equal to now counts as already past.
		for (Integer i : alarmTimes.keys()) {
			if (i > current) postTimes.add(i);
			else preTimes.add(i);
		}
		
		Integer nextAlarmTime = null;
		boolean looped = false;
		// The earliest time after now wins; if there is none, the earliest time of the week is
		// taken as next week's, and looped marks that.
		if (!postTimes.isEmpty()){
			nextAlarmTime = postTimes.first();
		}
		else if (!preTimes.isEmpty()){
			nextAlarmTime = preTimes.first();
			looped = true;
		}
		
		NextAlarmDto result = null;
		if (nextAlarmTime != null){
			// When several alarms share the time, the first one added wins, which follows the
			// order of dbAlarms.
			result = alarmTimes.get(nextAlarmTime).get(0);
			result.setLooped(looped);
			Integer minutesToNextAlarm = nextAlarmTime - current;
			// Wrapped times are negative, so a week is added: from 4920 to 1920 is -3000, plus
			// 10080 gives 7080 minutes.
			if (minutesToNextAlarm < 0){
				minutesToNextAlarm = minutesToNextAlarm + weekDuration;
			}
			result.setMinutesToNextAlarm(minutesToNextAlarm);
			result.setWeekMinute(nextAlarmTime);
			result.setAlarmDescription(displayTime(result.getDbAlarm().getHour(), result.getDbAlarm().getMinute()) + " " + result.getAlarmDay().toString() + " (" + convertDaysSetToString(result.getDbAlarm().getDays()) + ")");
		}
		
		return result;
	}
	
	/**
	 * Picks the active, not-mine alarm whose single fire date is soonest and strictly in the
	 * future; on a tie the earlier list entry is kept. The fire date is read only for alarms that
	 * pass the first two checks, and it must be non-null for them. The result carries only the
	 * alarm.
	 */
	public static NextAlarmDto findNextVeldevex(List<DBAlarm> dbAlarms){
		
		Date nowDate = new Date();
		
		DBAlarm nextAlarm = null;
		for (DBAlarm alarm : dbAlarms) {
			if (alarm.isActive() && !alarm.isMyAlarm() && alarm.getSingleFireDate().getTime() > nowDate.getTime()){
				if (nextAlarm == null) nextAlarm = alarm;
				else if (alarm.getSingleFireDate().getTime() < nextAlarm.getSingleFireDate().getTime()){
					nextAlarm = alarm;
				}
			}
		}
		
		NextAlarmDto result = null;
		if (nextAlarm != null){
			result =  new NextAlarmDto();
			result.setDbAlarm(nextAlarm);
		}
		
		return result;
		
	}
	
	public static Date createDateFromStringUTC(String dateString){
		// The fields come from fixed positions. The Date constructor counts years from 1900 and
		// months from zero, hence the offsets, and it reads the fields in the default time zone.
		Integer year = Integer.valueOf(dateString.substring(0, 4)) - 1900; 
		Integer month = Integer.valueOf(dateString.substring(5, 7)) - 1;
		Integer day = Integer.valueOf(dateString.substring(8, 10));
		Integer hour = Integer.valueOf(dateString.substring(11, 13));
		Integer minute = Integer.valueOf(dateString.substring(14, 16));	
		return new Date(year, month, day, hour, minute);
	}
	
	public static Calendar createCalendarFromStringUTC(String dateString){
		Integer year = Integer.valueOf(dateString.substring(0, 4));
		Integer month = Integer.valueOf(dateString.substring(5, 7));
		Integer day = Integer.valueOf(dateString.substring(8, 10));
		Integer hour = Integer.valueOf(dateString.substring(11, 13));
		Integer minute = Integer.valueOf(dateString.substring(14, 16));	
		// Only the fields set below are replaced; seconds and milliseconds keep the values of the
		// instant this Calendar was created.
		Calendar result = GregorianCalendar.getInstance();
		result.set(Calendar.YEAR, year);
		result.set(Calendar.MONTH, month - 1);
		result.set(Calendar.DAY_OF_MONTH, day);
		result.set(Calendar.HOUR_OF_DAY, hour);
		result.set(Calendar.MINUTE, minute);
		return result;
	}
	
}
