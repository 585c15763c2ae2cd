/*
 * Holds one alarm event as sent to and received from the REST service: its sender, its targets,
 * its alarm, its UTC fire time and the weekdays on which it repeats. The weekday flags are
 * nullable Booleans, read through getters that turn null into false, and getDays gathers them into
 * a set. Instances order by the hour and minute parsed from the fire time string, so sorting a
 * list puts events in time-of-day order regardless of date.
 */
package com.veldevex.androidapp.business.dtos;

import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmEventDto implements Serializable, Comparable<AlarmEventDto> {

	private Integer id;
	private String label;
	/**
	 * A single target id and a list of target ids are kept in separate fields; neither is derived
	 * from the other here.
	 */
	private Integer targetPersonId;
	private List<Integer> targetPersonIds;
	private Integer senderPersonId;
	private String senderFirstName;
	/**
	 * Both the alarm id and a full AlarmDto are held, and they are set independently.
	 */
	private Integer alarmId;
	private AlarmDto alarmDto;
	private Integer visibleToGroupId;
	/**
	 * Fire time kept as text. getHour and getMinute read fixed character positions from it, so the
	 * two-digit hour must start at index 11 and the minute at index 14.
	 */
	private String fireDateTimeStringUTC;
	private Boolean repeatWeekly;
	private Boolean everySunday;
	private Boolean everyMonday;
	private Boolean everyTuesday;
	private Boolean everyWednesday;
	private Boolean everyThursday;
	private Boolean everyFriday;
	private Boolean everySaturday;
	private Boolean enabled;
	private BigDecimal paidAmount;
	private String inAppPurchaseRef;
	private MobilePlatform mobilePlatform;
	/**
	 * Epoch-style Long values that stay null until set; nothing in this class fills them.
	 */
	private Long scheduledDateTime;
	private Long playedDateTime;
	private List<VeldevexDto> triggas;
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getTargetPersonId() {
		return targetPersonId;
	}

	public void setTargetPersonId(Integer targetPersonId) {
		this.targetPersonId = targetPersonId;
	}

	public List<Integer> getTargetPersonIds() {
		return targetPersonIds;
	}

	public void setTargetPersonIds(List<Integer> targetPersonIds) {
		this.targetPersonIds = targetPersonIds;
	}

	public Integer getSenderPersonId() {
		return senderPersonId;
	}

	public void setSenderPersonId(Integer senderPersonId) {
		this.senderPersonId = senderPersonId;
	}

	public String getSenderFirstName() {
		return senderFirstName;
	}

	public void setSenderFirstName(String senderFirstName) {
		this.senderFirstName = senderFirstName;
	}

	public Integer getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(Integer alarmId) {
		this.alarmId = alarmId;
	}

	public AlarmDto getAlarmDto() {
		return alarmDto;
	}

	public void setAlarmDto(AlarmDto alarmDto) {
		this.alarmDto = alarmDto;
	}

	public Integer getVisibleToGroupId() {
		return visibleToGroupId;
	}

	public void setVisibleToGroupId(Integer visibleToGroupId) {
		this.visibleToGroupId = visibleToGroupId;
	}

	public List<VeldevexDto> getTriggas() {
		return triggas;
	}

	public void setTriggas(List<VeldevexDto> triggas) {
		this.triggas = triggas;
	}

	public String getFireDateTimeStringUTC() {
		return fireDateTimeStringUTC;
	}

	public void setFireDateTimeStringUTC(String fireDateTimeStringUTC) {
		this.fireDateTimeStringUTC = fireDateTimeStringUTC;
	}

	public Boolean getRepeatWeekly() {
		return repeatWeekly;
	}

	public void setRepeatWeekly(Boolean repeatWeekly) {
		this.repeatWeekly = repeatWeekly;
	}

	/**
	 * Returns false, not null, when the flag was never set, so callers such as getDays can unbox
	 * the result in an if statement without a NullPointerException. The other six weekday getters
	 * follow the same rule.
	 */
	public Boolean getEverySunday() {
		return (everySunday == null) ? false : everySunday;
	}

	public void setEverySunday(Boolean everySunday) {
		this.everySunday = everySunday;
	}

	public Boolean getEveryMonday() {
		return (everyMonday == null ) ? false : everyMonday;
	}

	public void setEveryMonday(Boolean everyMonday) {
		this.everyMonday = everyMonday;
	}

	public Boolean getEveryTuesday() {
		return (everyTuesday == null ) ? false : everyTuesday;
	}

	public void setEveryTuesday(Boolean everyTuesday) {
		this.everyTuesday = everyTuesday;
	}

	public Boolean getEveryWednesday() {
		return (everyWednesday == null ) ? false : everyWednesday;
	}

	public void setEveryWednesday(Boolean everyWednesday) {
		this.everyWednesday = everyWednesday;
	}

	public Boolean getEveryThursday() {
		return (everyThursday == null ) ? false : everyThursday;
	}

	public void setEveryThursday(Boolean everyThursday) {
		this.everyThursday = everyThursday;
	}

	public Boolean getEveryFriday() {
		return (everyFriday == null ) ? false : everyFriday;
	}

	public void setEveryFriday(Boolean everyFriday) {
		this.everyFriday = everyFriday;
	}

	public Boolean getEverySaturday() {
		return (everySaturday == null ) ? false : everySaturday;
	}

	public void setEverySaturday(Boolean everySaturday) {
		this.everySaturday = everySaturday;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Builds a new HashSet on each call from the seven weekday getters, without consulting
	 * repeatWeekly. If no flag is true, or all are null, the set is empty. For example, Monday and
	 * Friday set to true give {Monday, Friday}, in no guaranteed iteration order.
	 */
	public Set<DaysOfWeek> getDays() {
		Set<DaysOfWeek> days = new HashSet<DaysOfWeek>();
		if (getEveryMonday())
			days.add(DaysOfWeek.Monday);
		if (getEveryTuesday())
			days.add(DaysOfWeek.Tuesday);
		if (getEveryWednesday())
			days.add(DaysOfWeek.Wednesday);
		if (getEveryThursday())
			days.add(DaysOfWeek.Thursday);
		if (getEveryFriday())
			days.add(DaysOfWeek.Friday);
		if (getEverySaturday())
			days.add(DaysOfWeek.Saturday);
		if (getEverySunday())
			days.add(DaysOfWeek.Sunday);
		return days;
	}
	
	public BigDecimal getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(BigDecimal paidAmount) {
		this.paidAmount = paidAmount;
	}

	public Long getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Long scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public Long getPlayedDateTime() {
		return playedDateTime;
	}

	public void setPlayedDateTime(Long playedDateTime) {
		this.playedDateTime = playedDateTime;
	}

	public MobilePlatform getMobilePlatform() {
		return mobilePlatform;
	}

	public void setMobilePlatform(MobilePlatform mobilePlatform) {
		this.mobilePlatform = mobilePlatform;
	}

	public String getInAppPurchaseRef() {
		return inAppPurchaseRef;
	}

	public void setInAppPurchaseRef(String inAppPurchaseRef) {
		this.inAppPurchaseRef = inAppPurchaseRef;
	}

	//comparable
	public Integer getHour() {
		// Parses the two characters at indexes 11 and 12 of the fire time as the hour, so "08"
		// there gives 8. It returns null when the string is null or shorter than 13 characters,
		// and non-digits there make Integer.valueOf throw NumberFormatException.
		Integer hour = null;
		String dt = getFireDateTimeStringUTC();
		if (dt!=null && dt.length()>=13)
		    	hour = Integer.valueOf(dt.substring(11, 13));
		return hour;
	}
	
	/**
	 * Parses the characters at indexes 14 and 15 as the minute, so "30" gives 30. The null and
	 * length check is written the same way as in getHour.
	 */
	public Integer getMinute() {
		Integer minute = null;
		String dt = getFireDateTimeStringUTC();
		if (dt!=null && dt.length()>=13)
		    	minute = Integer.valueOf(dt.substring(14, 16));
		return minute;
	}

	/**
	 * Orders by hour, then by minute, ignoring date and seconds. For example, 08:30 sorts before
	 * 09:05 because 8 < 9 decides the order before minutes are read. A null hour or minute on this
	 * event makes the compareTo call throw NullPointerException.
	 */
	@Override
	public int compareTo(AlarmEventDto dto) {
		
		int returnVal = 0;

		// The same instance compares as equal without any parsing.
		if(this==dto){
		    returnVal = 0;
		}else{
			returnVal = getHour().compareTo(dto.getHour());
			if (returnVal==0){
				returnVal = getMinute().compareTo(dto.getMinute());
				if (returnVal==0){
					return 0;
				}
			}
		}
		return returnVal;
	}
}
