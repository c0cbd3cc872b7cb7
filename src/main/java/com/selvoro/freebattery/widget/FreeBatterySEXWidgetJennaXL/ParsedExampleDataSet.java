/*
 * Holds the three strings read from the ad XML under the keys refresh, link and image. A known key
 * that was never set returns null, and an unknown key returns an empty string.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

public class ParsedExampleDataSet {
	private String link;
	private String refresh;
	private String image;

	public String getExtractedString(String str) {
	    if (str.equals("refresh"))
	    {
	      return this.refresh;
	    }
	    else if (str.equals("link"))
	    {
	      return this.link;
	    }
	    else if (str.equals("image"))
	    {
	      return this.image;
	    }
	    else
	    {
	      return "";
	    }
	}

	/**
	 * Names other than the three keys are silently ignored.
	 */
	public void setExtractedString(String str, String name) {
	    if (name.equals("refresh"))
	    {
	      this.refresh = str;
	    }
	    else if (name.equals("link"))
	    {
	      this.link = str;
	    }
	    else if (name.equals("image"))
	    {
	      this.image = str;
	    }
	}
}
