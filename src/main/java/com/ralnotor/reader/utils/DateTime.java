/*
 * Represents a date, a date-time or an interval as a count of seconds. setDate reads
 * fixed-position text (month at index 0–1, day at 3–4, year at 6–9, optional time from index 11)
 * and turns it into seconds counted from a day origin near 1800. toString reverses this into
 * "MM-DD-YYYY", adding " hh:mm:ss" for DATETIME. Subtracting two points gives an INTERVAL, and
 * adding needs an INTERVAL on at least one side.
 */
package com.ralnotor.reader.utils;

public class DateTime {
	
	public static final int DATE = 0;
	public static final int DATETIME = 1;
	public static final int INTERVAL = 2;
	
	private int type;
	
	private long time;
	
	public DateTime() {
	}
	
	public DateTime(int type, long time) {
		this.type = type;
		this.time = time;
	}
	
	public DateTime(String date) {
		setDate(date);
	}
	
	public void setDate(String date) {
		
		// Any text longer than ten characters is treated as having a time part that starts at
		// index 11.
		type = (date.length() > 10) ? DATETIME : DATE;
		
		
		int year = Integer.parseInt(date.substring(6, 10));
		int month = Integer.parseInt(date.substring(0, 2));
		int day = Integer.parseInt(date.substring(3, 5));
		
		// from 01.01.1801
		int leapYears = 0;
		// leapYears counts the leap days in the years before year. For 1804 it is 0/4 - 0/100 +
		// (1803/400 - 4) = 0, so 1804's own February 29 is added below only when month > 2.
		if (year > 1800) {
			leapYears = ((year-1)-1800)/4;
			leapYears -= ((year-1)-1800)/100;
			leapYears += (year-1)/400 - 4;
		}
		
		time = ((year-1800) - leapYears)*365 + leapYears*366;
		
		int[] months = {31,28,31,30,31,30,31,31,30,31,30,31};
		
		for (int i = 0 ; i < month-1 ; i++) {
			time += months[i];
		}
		
		if (month > 2 && ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0))) {
			++time;
		}
		
		// Worked example: "03-15-1804" gives 1460 days for four years, plus 59 for January and
		// February, plus 1 for leap 1804, plus 15, which is 1535 days.
		time += day;
		time *= 86400;

		// Seconds are read from index 17 to the end of the text.
		if (type == DATETIME) {
			time += Integer.parseInt(date.substring(11, 13)) * 3600;
			time += Integer.parseInt(date.substring(14, 16)) * 60;
			time += Integer.parseInt(date.substring(17));			
		}
	}
	
	public static long convertJavaTime(long time) {
		time /= 1000;
		// Milliseconds to seconds, then a fixed offset of 62092 days (5364748800 / 86400), the day
		// number of 01-01-1970.
		time += 5364748800L;
		return time;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * If this is an INTERVAL and the argument is a point, the sum becomes DATETIME. Two intervals
	 * stay INTERVAL, and two points throw.
	 */
	public void add(DateTime dateTime) {
		if (dateTime.getType() == INTERVAL || type == INTERVAL) {
			time += dateTime.getTime();
			
			if (type == INTERVAL && dateTime.getType() != INTERVAL) {
				type = DATETIME;
			}
		} else {
			throw new IllegalArgumentException("Operation forbidden. You may not add two DATETIME objects");
		}
	}
	
	/**
	 * interval is in seconds, and the type becomes DATETIME even if this was a DATE or an
	 * INTERVAL.
	 */
	public void add(int interval) {
		time += interval;
		type = DATETIME;
	}
	
	public void days(int days) {
		time += days * 86400;
	}
	
	/**
	 * The difference of two points, in seconds, replaces this time, and the type becomes INTERVAL.
	 */
	public void sub(DateTime dateTime) {
		if (dateTime.getType() != INTERVAL && type != INTERVAL) {
			time -= dateTime.getTime();
			type = INTERVAL;
		} else {
			throw new IllegalArgumentException("Operation forbidden. You may substract only two DATETIME objects");
		}
	}
	
	public String toString() {
		
		String retVal;
		
		if (type != INTERVAL) {
		
			// Inverse of setDate: 1535 days passes the years 1800–1803 and leaves 75 in 1804.
			// January (31) and a leap February (29) then leave 15, giving 03-15-1804.
			int numOfDays = (int)(time / 86400);
			int year = 1800;
			int month = 0;
			int day = 0;
			
			while (true) {
				
				int daysInYear;
				
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
					daysInYear = 366;
					
				} else {
					daysInYear = 365;
				}
				
				// The strict > keeps a year's last day in that year, because day counts start at
				// 1.
				if (numOfDays > daysInYear) {
					++year;
					numOfDays -= daysInYear;
				} else {
					break;
				}
			}
			
			boolean leapYear = ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));
			
			int daysInMonth[] = {31,28,31,30,31,30,31,31,30,31,30,31};
			
			while (true) {
				++month;
				
				if (numOfDays > daysInMonth[month-1]) {
					
					// In a leap year, a remaining count of exactly 29 is February 29. Otherwise
					// one extra day is taken off before the usual 28.
					if (month == 2 && leapYear) {
						if (numOfDays == 29) {
							day = numOfDays;
							break;
						} else {
							--numOfDays;
						}
					}
					numOfDays -= daysInMonth[month-1];
				} else {
					day = numOfDays;
					break;
				}
			}
			
			retVal = "";
			
			if (month < 10)
				retVal += "0";
			
			retVal += Integer.toString(month) + "-";
			
			if (day < 10)
				retVal += "0";
			
			retVal += day + "-";
			
			retVal += Integer.toString(year);
			
			if (type == DATETIME) {
				
				retVal += " ";
				
				int tmp = (int)(time % 86400);
				int hour = tmp / 3600;
				tmp %= 3600;
				int min = tmp / 60;
				int sec = tmp % 60;
				
				if (hour < 10) {
					retVal += "0";
				}
				retVal += hour + ":";
				
				if (min < 10) {
					retVal += "0";
				}
				retVal += min + ":";
				
				if (sec < 10) {
					retVal += "0";
				}
				retVal += sec;
			}
		} else {
			// Intervals print as a raw number of seconds.
			retVal = Long.toString(time);
		}
		return retVal;
	}
}
