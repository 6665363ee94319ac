package coldfusion.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the host server's date helper: "utc2local" turns a date whose fields were read as
 * local time, but were UTC, into the right instant.
 */
public class DateUtils {

	public static Date convertDate(String conversion, Date date) {
		int offset = TimeZone.getDefault().getOffset(date.getTime());
		return new Date("utc2local".equals(conversion) ? date.getTime() + offset : date.getTime() - offset);
	}
}
