package com.briridor.dash.mpd;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * A virtuoso object that encapsulates a segment from a DASH file. This base class exposes common
 * interfaces and attributes.
 * <p>
 * This base class is then extended to specific types of segment definitions e.g. single segment files,
 * URL lists, URL templates or segment timelines from the DASH file.
 */
public abstract class VirtuosoSegment extends ElementTree {
	final long timescale;
	final long presentationTimeOffset;
	final VirtuosoInitialization initialization;
	int bandwidth;
	String representationId;
	
	protected VirtuosoSegment(String tag, String attrs, String rawAttrs,
			String text, List<ElementTree> children, long timescale,
			long presentationTimeOffset, VirtuosoInitialization initialization) {
		super(tag, attrs, rawAttrs, text, children);
		this.timescale = timescale;
		this.presentationTimeOffset = presentationTimeOffset;
		this.initialization = initialization;
	}
	
	/**
	 * Returns initialization details if present, null if not.
	 */
	public VirtuosoInitialization initialization() { return initialization; }
	
	/**
	 * Return url of initialization if present or null if not.
	 */
	public String initializationUrl() { 
		return (initialization == null || TextUtils.isEmpty(initialization.sourceUrl())) ?
				null : initialization.url();
	}
	
	@Override
	protected String internalsToXmlString(int indent) {
		StringBuffer buffer = new StringBuffer();
		if(initialization != null) {
			buffer.append(initialization.toXmlString(indent));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Return a list of media urls listed by this segment.
	 */
	public List<String> segmentUrls() {
		return segmentUrls(-1);
	}
	
	/**
	 * Return a list of media urls listed by this segment.
	 * @param delta duration value used by subclasses
	 */
	public List<String> segmentUrls(long delta) {
		return Collections.emptyList();
	}

	/** Html base url applying to URL list or template or empty if defined 
	 * a fully qualified URL list or template*/ 
	public String baseUrl() { return null; }

	/** @return true if a SegmentBase element instance.*/
	public boolean isSingle() { return false; }

	/** @return true if a SegmentListElement instance.*/
	public boolean isList() { return false; }
	
	/** @return true if this is a SegmentTemplate element instance.*/
	public boolean isTemplate() { return false; }

	/** @return initialization template specified or null on error.*/
	public UrlTemplate getInitializationTemplate() { return null; }
	
	/** @return media url template specified or null on error.*/
	public UrlTemplate getMediaTemplate() { return null; }
	
	public int getStartSequenceNumber() {return 0;}
	
	/** @return last sequence number for final segment.*/
	public int getLastSequenceNumber(long duration) { return 0; }
	
	/**
	 * @param duration
	 * @return number of segments needed to contain the duration
	 */
	public int getNumSegments(long duration) { return 0; }
	
	/**
	 * @param urlIndex url index
	 * @return url for media
	 */
	public String getSegmentUrl(int urlIndex) {return null;}
	
	/**
	 * Returns the segment url which is the index'th element in the list
	 * @param index
	 */
	public SegmentUrl getSegmentUrlElement(int index) { return null; }
	
	/**
	 * Returns the segment url which has the given sequence number
	 * @param sequenceNumber sequence number of the segment
	 * @return the SegmentUrl which has the defined sequence number, or null if none.
	 */
	public SegmentUrl getSegmentUrlElementBySequence(int sequenceNumber) { return null; }
	
	/**
	 * Return the url of the given representation adding the specified id and 
	 * bandwidth values where appropriate
	 * @param id
	 * @param bandwidth
	 * @param segmentNum
	 * @return url for segment.
	 */
	public String getSegmentUrl(String id, int bandwidth,
			int segmentNum) {
		return withRepresentationId(id).withBandwidth(bandwidth).getSegmentUrl(segmentNum);
	}
	
	/**
	 * Define the representation id to be added where appropriate to the template url
	 * @param id
	 */
	public VirtuosoSegment withRepresentationId(String id) {
		this.representationId = id;
		return this;
	}
	
	/**
	 * Define the representation bandwidth to be added where appropriate to the template url
	 * @param bw
	 */
	public VirtuosoSegment withBandwidth(int bw) {
		this.bandwidth = bw;
		return this;
	}
}
