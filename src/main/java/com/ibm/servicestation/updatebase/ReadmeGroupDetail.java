package com.ibm.servicestation.updatebase;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a readme: a heading, a date (as displayed) and the enhancements it lists.
 */
public class ReadmeGroupDetail {

	private String _heading = null;
	private String _date = null;
	private List<String> _enhancements = new ArrayList<String>();

	public String getHeading() {
		return _heading;
	}

	public void setHeading(String heading) {
		_heading = heading;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String date) {
		_date = date;
	}

	public List<String> getEnhancements() {
		return _enhancements;
	}

	public void setEnhancements(List<String> enhancements) {
		_enhancements = enhancements;
	}

	/**
	 * Builds an indented multi-line text view, in the style of ComponentDetail.dumpContents().
	 *
	 * @param standalone true when dumped on its own (header one level in), false when part of a
	 *            ComponentDetail dump (header two levels in, like its files)
	 */
	public String dumpContents(boolean standalone) {
		final String eol = "\n";
		final String tab = "    ";
		String indentation = standalone ? tab : tab + tab;

		String result = eol + indentation + "ReadmeGroupDetail .......... :";
		result +=
			eol + indentation + tab + "Heading ..... : " + "\"" + _heading + "\"." +
			eol + indentation + tab + "Date ........ : " + "\"" + _date + "\".";
		if (_enhancements != null) {
			for (String enhancement : _enhancements) {
				result += eol + indentation + tab + "Enhancement . : " + "\"" + enhancement + "\".";
			}
		}
		return result;
	}
}
