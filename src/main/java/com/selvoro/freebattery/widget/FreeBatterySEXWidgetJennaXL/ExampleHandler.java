/*
 * A SAX handler that pulls the text of refresh, link and image elements from the ad XML into a
 * ParsedExampleDataSet. startElement and endElement toggle a flag for each known element name.
 * characters stores text only while a flag is on, and the flags are checked in the order refresh,
 * link, image. Callers read the result through getParsedData after parsing ends.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExampleHandler extends DefaultHandler {
	private boolean refresh = false;
	private boolean link = false;
	private boolean image = false;
	public static final String REFRESH = "refresh";
	public static final String LINK = "link";
	public static final String IMAGE = "image";
	private ParsedExampleDataSet myParsedExampleDataSet = new ParsedExampleDataSet();
	
	public ParsedExampleDataSet getParsedData() {
	    return this.myParsedExampleDataSet;
	}
	
	@Override
	public void startDocument() throws SAXException {
	    // A fresh data set for each parse, so values from an earlier document never leak into this
	    // one.
	    this.myParsedExampleDataSet = new ParsedExampleDataSet();
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	    // Only local names are compared, so the parser must be namespace-aware, as Battery
	    // configures it. Other elements are ignored.
	    if (localName.equals(REFRESH)) {
	        this.refresh = true;
	    } else if (localName.equals(LINK)) {
	    	this.link = true;
	    } else if (localName.equals(IMAGE)) {
	        this.image = true;
	    }
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	    if (localName.equals(REFRESH)) {
	        this.refresh = false;
	    } else if (localName.equals(LINK)) {
	    	this.link = false;
	    } else if (localName.equals(IMAGE)) {
	        this.image = false;
	    }
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	    if (this.refresh) {
	    	// Each call replaces the stored value for that element rather than appending to it.
	    	myParsedExampleDataSet.setExtractedString(new String(ch, start, length), REFRESH);
	    } else if (this.link) {    	
	    	myParsedExampleDataSet.setExtractedString(new String(ch, start, length), LINK);
	    } else if (this.image) {
	        myParsedExampleDataSet.setExtractedString(new String(ch, start, length), IMAGE);
	    }
	}
}
