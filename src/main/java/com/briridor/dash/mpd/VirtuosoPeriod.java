/*
 * Parses a DASH Period element into its start, duration, resolved base URL, adaptation sets and an
 * optional period-level segment description, keeping unrecognized child elements as generic trees
 * for XML output. The static parse reads from the Period start tag through its end tag and hands
 * the current base URL and segment to each AdaptationSet as it reaches it. internalsToXmlString
 * then writes the segment followed by the adaptation sets.
 */
package com.briridor.dash.mpd;

import com.briridor.virtuososdk.internal.interfaces.IInternalMimeTypeSettings;
import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Period object
 */
public class VirtuosoPeriod extends ElementTree{
	public static final String MPD_TAG = "Period";

	/**
	 * Start in ms, taken from the start attribute or, when absent, from the caller's timeOffsetMs.
	 */
	public final long start;
	// Period duration in ms
	public long duration;
	// List of Adaptation Sets
	public final List<VirtuosoAdaptationSet> adaptationSets;
	/**
	 * Period-level segment description, or null when the period declares none.
	 */
	public final VirtuosoSegment vsegment;
	public String baseUrl;

	VirtuosoPeriod(String attrs, String text, String base, long start, 
			long duration, List<ElementTree> children,
			List<VirtuosoAdaptationSet> asets, 
			VirtuosoSegment s) {
		super(MPD_TAG, attrs, attrs, text, children);
		this.baseUrl = base;
		this.adaptationSets = asets;
		this.vsegment = s;
		this.start = start;
		this.duration = duration;
	}
	
	/**
	 * Constructs a Virtuoso representation of a DASH period encapsulating the supplied parser
	 * which should be at start of the period element within an MPD file.
	 * @param base url to build relative urls on
	 * @param timeOffsetMs default period start in ms
	 * @throws XmlPullParserException 
	 * @throws ManifestIOException 
	 */
	public static VirtuosoPeriod parse(
		XmlPullParser xpp, 
		String base, 
		long timeOffsetMs,
		IInternalMimeTypeSettings settings) throws XmlPullParserException, ManifestIOException {
		String attrs = parseAttributes(xpp);
		long pstart = ParserUtil.parseDuration(xpp, "start", timeOffsetMs);
		// A missing duration leaves -1.
		long dur = ParserUtil.parseDuration(xpp, "duration", -1);
		// temp values for optional sub-elements
		List<ElementTree> children = new ArrayList<ElementTree>();
		List<VirtuosoAdaptationSet> adaptationSets = new ArrayList<VirtuosoAdaptationSet>();
		VirtuosoSegment vsegment = null;
		String baseUrl = base;
		String text = null;
		boolean gotBaseUrl = false;
		
		try{
		
			do {
			 xpp.next();
			 // Only the first BaseURL is resolved against the inherited base; this branch skips
			 // any further BaseURL start tags.
			 if(ParserUtil.isStartTag(xpp, "BaseURL")){
				 if(!gotBaseUrl){
					 // record base url for this period and mark complete
					 baseUrl = parseBaseUrl(xpp, baseUrl, children);
					 gotBaseUrl = true;
				 }
			 }else if(ParserUtil.isStartTag(xpp, "AdaptationSet")){
				// Adaptation sets see the base URL and segment parsed so far, so a BaseURL or
				// segment element placed after an AdaptationSet does not reach it.
				adaptationSets.add(VirtuosoAdaptationSet.parse(xpp, baseUrl, vsegment, settings));
			 }else if(ParserUtil.isStartTag(xpp, "SegmentBase")){
				 // Period-level segments have no parent to inherit from; if several appear, the
				 // last one wins.
				 vsegment = SingleSegmentBase.parseSingleSegmentBase(xpp, baseUrl, null);
			 }else if(ParserUtil.isStartTag(xpp, "SegmentList")){
				 vsegment = SegmentList.parseSegmentList(xpp, baseUrl, null);
			 }else if(ParserUtil.isStartTag(xpp, "SegmentTemplate")){
				 vsegment = SegmentTemplate.parseSegmentTemplate(xpp, baseUrl, (SegmentTemplate) null);
			 }else if(ParserUtil.isTextTag(xpp)){
				 text = xpp.getText();
			 }else if(ParserUtil.isStartTag(xpp)) {
				 children.add(ElementTree.parseElementTree(xpp));
			 }
			}while(!ParserUtil.isEndTag(xpp, MPD_TAG));
		}
		catch(IOException e)
		{
			if (e instanceof ManifestIOException)
				throw (ManifestIOException)e;
			else
			{
				ManifestIOException mioe = new ManifestIOException((e.getMessage() != null ? (new StringBuilder("Failed to parse period with IO error ").append(e.getMessage()).toString()) : "Failed to parse period with IO error"), "", 96, "VirtuosoPeriod");
				mioe.setStackTrace(e.getStackTrace());
				throw mioe;
			}
		}
		
		return new VirtuosoPeriod(attrs, text, baseUrl, pstart, dur, children, adaptationSets, vsegment);
	}
	
	/**
	 * Converts the ms duration to microseconds, e.g. 6000 becomes 6000000; the -1 for an unknown
	 * duration becomes -1000.
	 */
	public long durationUs() {
		return duration * 1000;
	}

	@Override
	protected String internalsToXmlString(int indent) {
		StringBuffer buffer = new StringBuffer();
		if(vsegment != null) {
			buffer.append(vsegment.toXmlString(indent));
		}
		Iterator aSetIterator = adaptationSets.iterator();
		while(aSetIterator.hasNext()) {
			buffer.append(((VirtuosoAdaptationSet)aSetIterator.next()).toXmlString(indent));
		}
		
		return buffer.toString();
	}

	@Override
	public void updateBaseUrl(String base) {
		super.updateBaseUrl(base);
		// Only an existing base URL is rebuilt against the new base; the segment and adaptation
		// sets are not updated here.
		if(baseUrl != null) {
			baseUrl = buildBaseUrl(baseUrl, base);
		}
	}
}
