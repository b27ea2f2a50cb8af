package com.cyteto.infobit.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sammlung einiger nützlicher Formatmethoden.
 */
public class FormatTool {

	/**
	 * Der Medium Datumsformatter (=  DateFormat.MEDIUM)
	 */
	static DateFormat _medium = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Uses the default locale at class load and multiplies by 100, e.g. 0.25 gives "25%".
	 */
	static NumberFormat _percent = NumberFormat.getPercentInstance();

	private static Log _log = 
	    LogFactory.getLog(FormatTool.class);

	/**
	 * Formatiert ein long Datum mit Datumsformatter Medium.
	 * 
	 * @param date
	 *            Datum im long Format
	 * @return formatiertes Datum
	 */
	public String mediumDate(long date) {
		if (_log.isDebugEnabled()) _log.debug("formatting " + date + "  as medium date");
		// The long is milliseconds since 1970-01-01 UTC, as java.util.Date expects. The formatter
		// is shared by all threads and not thread-safe, so it is used by one at a time.
		synchronized (_medium) {
			return _medium.format(new Date(date));
		}
	}

	/**
	 * Formatiert den (long) String in ein Date und wandelt dann mit
	 * Datumsformatter Medium.
	 * 
	 * @return formatiertes Datum als String. Bei falschem Format wird
	 *         null zurück geliefert
	 */
	public String mediumDate(String date) {
		// A null or non-numeric string gives null and a warning instead of an exception, e.g.
		// "abc" returns null.
		try {
			return mediumDate(Long.parseLong(date));
		} catch (Exception ex) {
			_log.warn("tried to format string: '" + date + "'  as medium date");
			return null;
		}
	}

	/**
	 * Formatiert den Wert als Prozentangabe.
	 */
	public String percent(float value) {
		// The float is widened to double, e.g. 0.5f gives "50%".
		return percent((double) value);
	}

	/**
	 * Formatiert den Wert als Prozentangabe.
	 */
	public String percent(double value) {
		synchronized (_percent) {
			return _percent.format(value);
		}
	}
}
