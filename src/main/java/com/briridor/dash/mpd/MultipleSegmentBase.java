/*
 * Holds the start number, per-segment duration, parsed timeline and a changeable base URL shared
 * by multi-segment kinds such as SegmentList, and expands a SegmentTimeline element into concrete
 * start and duration entries. A subclass parser calls the timeline parser while the XML parser
 * sits on a SegmentTimeline start tag. The timeline parser consumes the element through its end
 * tag, appends the raw element tree to the caller's child list and returns the entries that become
 * segmentTimeline.
 */
package com.briridor.dash.mpd;

import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extend base property element to include additional types of segment
 *
 */
abstract class MultipleSegmentBase extends VirtuosoSegment {
	/**
	 * Not final: a representation sharing this segment overwrites it directly, and updateBaseUrl
	 * rebuilds it.
	 */
	String baseUrl;
	final int startNumber;
	final long duration;
	final List segmentTimeline;
	
	protected MultipleSegmentBase(String tag, String attrs, String rawAttrs,
			String text, List<ElementTree> children, long timescale,
			long presentationTimeOffset, VirtuosoInitialization initialization, 
			int startNumber, long duration, List timeline, String b) {
		super(tag, attrs, rawAttrs, text, children, timescale, presentationTimeOffset, initialization);
		this.startNumber = startNumber;
		this.duration = duration;
		this.segmentTimeline = timeline;
		baseUrl = b;
	}
	
	
	
	/**
	 * Parser for segment timeline 
	 * @throws ManifestIOException 
	 */
	static List parseSegmentTimeline(XmlPullParser xpp, List<ElementTree> childList) throws XmlPullParserException, ManifestIOException{
		// SegmentTimeline exists, so parse
		String tag = xpp.getName();
		String attrs = parseAttributes(xpp);
		List<ElementTree> children = new ArrayList<ElementTree>();
		List<SegmentTimelineEntry> timelineEntries = new ArrayList<SegmentTimelineEntry>();

		try
		{
			// lastStartTime is the end of the latest emitted entry and is the default t of the
			// next S; openDuration is nonzero only while an S with negative r waits to be filled
			// forward.
			long lastStartTime = 0;
			long openDuration = 0;
			do {
				xpp.next();
				if(ParserUtil.isStartTag(xpp, "S")){
					// Example: S t=0 d=2 r=-1 followed by S t=10 d=3 gives (0,2), then the fill
					// adds (2,2),(4,2),(6,2),(8,2), then (10,3). A negative r on the last S yields
					// only its single entry, since filling waits for a later S.
					long startTime = ParserUtil.parseLong(xpp, "t", lastStartTime);
					// an entry with r="-1" repeats up to the start of the next one
					for(; openDuration > 0 && lastStartTime < startTime; lastStartTime += openDuration)
						timelineEntries.add(new SegmentTimelineEntry(lastStartTime, openDuration));
					long duration = ParserUtil.parseLong(xpp, "d");
					int repeat = ParserUtil.parseInt(xpp, "r", 0);
					String entryAttrs = parseAttributes(xpp);
					children.add(new ElementTree("S", entryAttrs, entryAttrs, null));
					lastStartTime = startTime;
					// Emits r+1 back-to-back entries; any negative r counts as zero here.
					for(int i = 0; i < Math.max(repeat, 0) + 1; i++) {
						SegmentTimelineEntry entry = new SegmentTimelineEntry(startTime, duration);
						timelineEntries.add(entry);
						lastStartTime = startTime + duration;
						startTime += duration;
					}
					openDuration = repeat < 0 ? duration : 0;
				}
			}while(!ParserUtil.isEndTag(xpp, "SegmentTimeline"));
		}
		catch(IOException e) 
		{
			// IO failures are rethrown as ManifestIOException with the original stack trace.
			ManifestIOException mioe = new ManifestIOException((e.getMessage() != null ? (new StringBuilder("Failed to segment timeline with IO error ").append(e.getMessage()).toString()) : "Failed to segment timeline with IO error"), "", 294, "VirtuosoSegment");
			mioe.setStackTrace(e.getStackTrace());
			throw mioe;
		}

		childList.add(new ElementTree(tag, attrs, attrs, children));
		return timelineEntries;
	
	}

	/**
	 * Base api for segment, optionally always define a base url
	 * @return the base url or null if none
	 */
	@Override
	public String baseUrl() {
		return baseUrl;
	}
	
	@Override
	public void updateBaseUrl(String base) {
		super.updateBaseUrl(base);
		baseUrl = buildBaseUrl(baseUrl, base);
	}

}
