/*
 * Models a DASH SegmentList: segments given as an explicit ordered list of SegmentURL entries
 * numbered from startNumber. parseSegmentList reads the element from the XML parser and takes
 * attribute defaults and missing parts from an optional parent list, such as the one a
 * representation inherits. The accessors then map sequence numbers onto list positions by
 * subtracting startNumber.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class defines segments as lists of URLs in a DASH file. The
 * list may be defined as a range of URLS or the content may be split into
 * multiple segment lists.
 * 
 */
class SegmentList extends MultipleSegmentBase {
	final List<SegmentUrl> segmentUrls;
	
	private SegmentList(String attrs, String text, List<ElementTree> children,
			long timescale, long presentationTimeOffset,
			VirtuosoInitialization initialization, int startNumber, long duration, List timeline,
			List<SegmentUrl> urls, String base) {
		super("SegmentList", attrs, attrs, text, children, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, base);
		segmentUrls = urls;
	}
	
	/**
	 * seg is the inherited list or null; without it the defaults are timescale 1, offset 0,
	 * duration -1 and startNumber 1.
	 */
	static VirtuosoSegment parseSegmentList(XmlPullParser xpp, String base, SegmentList seg) throws XmlPullParserException, ManifestIOException{
		String attrs = parseAttributes(xpp);
		long timescale = ParserUtil.parseLong(xpp, "timescale", seg!=null ? seg.timescale : 1);
		long presentationOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", seg!=null ? seg.presentationTimeOffset : 0);
		long duration = ParserUtil.parseLong(xpp, "duration", seg!=null ? seg.duration : -1);
		int startNumber = ParserUtil.parseInt(xpp, "startNumber", seg!=null ? seg.startNumber : 1);
		List<ElementTree> children = new ArrayList<ElementTree>();
		String text = null;
		VirtuosoInitialization init = seg!=null?seg.initialization:null;
		List<SegmentUrl> urls = null;
		List timeline = seg!=null?seg.segmentTimeline:null;

		try {
			do {
				xpp.next();
				if(ParserUtil.isStartTag(xpp, "Initialization")){
					init = VirtuosoInitialization.parse(xpp, base);
				}else if(ParserUtil.isStartTag(xpp, "SegmentURL")){
					// The list is created only on the first SegmentURL, so an element with none
					// leaves urls null and later takes the parent's list object itself.
					if(urls == null){
						urls = new ArrayList<SegmentUrl>();
					}
					urls.add(SegmentUrl.parse(xpp, base));
				}else if(ParserUtil.isStartTag(xpp, "SegmentTimeline")){
					timeline = parseSegmentTimeline(xpp, children);
				}else if(ParserUtil.isTextTag(xpp)){
					 text = xpp.getText();
				 }else if( ParserUtil.isStartTag(xpp)) {
					 children.add(ElementTree.parseElementTree(xpp));
				 }
			}while(!ParserUtil.isEndTag(xpp, "SegmentList"));
		} catch (IOException e) {
			if (e instanceof ManifestIOException)
				throw (ManifestIOException)e;
			else
			{
				ManifestIOException mioe = new ManifestIOException((e.getMessage() != null ? (new StringBuilder("Failed to parse segment with IO error ").append(e.getMessage()).toString()) : "Failed to parse segment with IO error"), "", 426, "VirtuosoSegment");
				mioe.setStackTrace(e.getStackTrace());
				throw mioe;
			}
		}
		// Initialization and timeline already start from the parent; this fallback matters mainly
		// for urls, which are never pre-filled.
		if (null != seg)
		{
			if (null == init) init = seg.initialization;
			if (null == timeline) timeline = seg.segmentTimeline;
			if (null == urls) urls = seg.segmentUrls;
		}
		
		return new SegmentList(attrs, text, children, timescale,
				presentationOffset, init, startNumber, duration, timeline, urls, base);
	}
	
	@Override
	public boolean isList() { return true; }

	
	/**
	 * Sequence numbers run from startNumber to startNumber + count - 1, e.g. 5 URLs with
	 * startNumber 10 end at 14; offsetMs has no effect.
	 */
	@Override
	public int getLastSequenceNumber(long offsetMs) {
		return getNumSegments(offsetMs) + startNumber -1;
	}

	
	/**
	 * Counts every listed URL regardless of offsetMs.
	 */
	@Override
	public int getNumSegments(long offsetMs) {
		return segmentUrls.size();
	}
	
	/**
	 * index is a sequence number, not a position: with startNumber 10, index 10 maps to list
	 * position 0.
	 */
	@Override
	public String getSegmentUrl(int index) {
		return segmentUrls.get(index - startNumber).url();
	}
	
	/**
	 * Unlike the sequence-based lookups, index here is a zero-based position, and null is returned
	 * when there is no list or the index is out of range.
	 */
	@Override
	public SegmentUrl getSegmentUrlElement(int index) {
		return ((segmentUrls == null) || (segmentUrls.size() <= index) || (index < 0)) ?
				null : segmentUrls.get(index);
	}
	
	@Override
	public SegmentUrl getSegmentUrlElementBySequence(int sequenceNumber) {
		return segmentUrls.get(sequenceNumber - startNumber);
	}
	
	@Override
	public int getStartSequenceNumber() { return startNumber; }

	/**
	 * Writes the initialization from the base class, then each SegmentURL in list order.
	 */
	@Override
	protected String internalsToXmlString(int indent) {
		StringBuffer buffer = new StringBuffer();
		String superStr = super.internalsToXmlString(indent);
		if(!TextUtils.isEmpty(superStr)) {
			buffer.append(superStr);
		}
		if(segmentUrls != null){
			Iterator urlIterator = segmentUrls.iterator();
			while(urlIterator.hasNext()) {
				buffer.append(((SegmentUrl)urlIterator.next()).toXmlString(indent));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Walks sequence numbers from first to last, so the result is every listed URL in list order;
	 * dur does not limit it.
	 */
	@Override
	public List<String> segmentUrls(long dur) {
		List<String> urls = new ArrayList<String>();
		
		int lastSeq = getLastSequenceNumber(dur);
		for(int i = getStartSequenceNumber(); i <= lastSeq; i++) {
			urls.add(getSegmentUrl(i));
		}
		
		return urls;
	}
}
