/*
 * Parses a DASH Representation into its stream attributes, base URL and segment description,
 * inheriting mime type, language, codec and segment from the enclosing adaptation set. parse reads
 * from the Representation start tag through its end tag. When the representation has no segment
 * element of its own, parse either builds a default single-segment description or shares the
 * parent's object and writes its base URL into it. setParentSegment marks the shared case so
 * internalsToXmlString does not write the segment again.
 */
package com.briridor.dash.mpd;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Representation object for MPD files
 */
public class VirtuosoRepresentation extends ElementTree{
	public static final String MPD_TAG = "Representation";
	
	public final String mimeType;
	public final String language;
	public final String codec;
	public final String frameRate;
	public final String sar;
	public final int bandwidth;
	public final int width;
	public final int height;
	public final String identifier;
	public final VirtuosoSegment vsegment;
	public String baseUrl;
	/**
	 * Set to true once setParentSegment finds the segment equal to the parent's; it is never
	 * reset.
	 */
	private boolean parentSegmentSet = false;
	

	VirtuosoRepresentation(String attrs, String text, String base, 
			String mime, String lang, 
			int band, int w, int h, List<ElementTree> children, 
			VirtuosoSegment seg, String ident, String cod, String frate, String ar) {
		super(MPD_TAG, attrs, attrs, text, children);
		baseUrl = base;
		mimeType = mime;
		language = lang;
		bandwidth = band;
		width = w;
		height = h;
		vsegment = seg;
		identifier = ident;
		codec = cod;
		frameRate = frate;
		sar = ar;
	}
	
	/**
	 * Parse a representation element encapsulated by supplied parser which should be at start of the
	 * representation element
	 * @throws XmlPullParserException 
	 * @throws ManifestIOException 
	 */
	public static VirtuosoRepresentation parse(
			XmlPullParser xpp, String baseurl, String aSetMime, 
			String aSetLang, String aSetCodec, VirtuosoSegment seg) throws XmlPullParserException, ManifestIOException {
		String attrs = parseAttributes(xpp);
		String base = baseurl;
		int bandwidth = ParserUtil.parseInt(xpp, "bandwidth");
		// mimeType, lang and codecs fall back to the adaptation set's values; id stays null when
		// the attribute is absent.
		String mime = ParserUtil.parseString(xpp, "mimeType", aSetMime);
		String lang = ParserUtil.parseString(xpp, "lang", aSetLang);
		String identifier = xpp.getAttributeValue(null, "id");
		String codec = ParserUtil.parseString(xpp, "codecs", aSetCodec);
		int width = ParserUtil.parseInt(xpp, "width");
		int height = ParserUtil.parseInt(xpp, "height");
		String frateStr = ParserUtil.parseString(xpp, "frameRate", null);
		String ar = ParserUtil.parseString(xpp, "sar", null);
		VirtuosoSegment vsegment = null;
		List<ElementTree> children = new ArrayList<ElementTree>();
		String text = null;
		boolean gotBase = false;
		
		try {
			do {
				xpp.next();
				if(ParserUtil.isStartTag(xpp, "BaseURL")){
					 if(!gotBase){
						 // record base url for this representation and mark complete
						 base = parseBaseUrl(xpp, base, children);
						 gotBase = true;
					 }
				 }else if(ParserUtil.isStartTag(xpp, "SegmentBase")){
					// The inherited segment is cast to the kind of element found, so a parent of a
					// different kind makes the cast fail.
					vsegment = SingleSegmentBase.parseSingleSegmentBase(xpp, base, (SingleSegmentBase)seg);
				}else if(ParserUtil.isStartTag(xpp, "SegmentList")){
					vsegment = SegmentList.parseSegmentList(xpp, base, (SegmentList)seg);
				}else if(ParserUtil.isStartTag(xpp, "SegmentTemplate")){
					vsegment = SegmentTemplate.parseSegmentTemplate(xpp, base, (SegmentTemplate)seg);
				}else if(ParserUtil.isTextTag(xpp)){
					 text = xpp.getText();
				 }else if( ParserUtil.isStartTag(xpp)) {
					 children.add(ElementTree.parseElementTree(xpp));
				 }
			} while(!ParserUtil.isEndTag(xpp, MPD_TAG));
			if (vsegment == null)
			{
				if (seg == null)
				{
					// if we have no Single Segment Base or Segment List, must construct, and pass the base in to the segment.
					vsegment = new SingleSegmentBase(null, null, null, 1, 0, null, base, 0, -1);
				}
				else
				{
					// if we have base info for segment which is our parent we must update it directly.  It may have
					// been previously assigned.
					vsegment = seg;
					// Writing into seg changes the object that the parent and anything else
					// holding it share, so the last representation with its own BaseURL decides
					// the base stored there.
					if (seg instanceof SingleSegmentBase)
					{
						if (gotBase)
						{
							if(Logger.shouldLog(3)){
								Logger.d("updating baseurl for segment");
							}
							((SingleSegmentBase)seg).baseUrl = base;
						}
					}
					else if (seg instanceof SegmentList)
					{
						if (gotBase)
						{
							if(Logger.shouldLog(3)){
								Logger.d("updating baseurl for segment lists");
							}
							// Each listed SegmentUrl also receives the base, not only the list
							// itself.
							int num = ((SegmentList)seg).segmentUrls.size();
							((SegmentList)seg).baseUrl = base;
							for (int a = 0; a < num; ++a)
								((SegmentList)seg).segmentUrls.get(a).baseUrl = base;
						}
					}
					else 
					{
						// Any segment that is neither single nor list is treated as a template,
						// and its base is replaced even without a BaseURL here; in that case base
						// is just the inherited baseurl.
						if(Logger.shouldLog(3)){
							Logger.d("Segment is not a Single Segment or Segment List");
						}
						((SegmentTemplate)seg).baseUrl = base;
					}
				}
			}
		} catch (IOException e) {
			if (e instanceof ManifestIOException)
				throw (ManifestIOException)e;
			else
			{
				ManifestIOException mioe = new ManifestIOException((e.getMessage() != null ? (new StringBuilder("Failed to parse segment with IO error ").append(e.getMessage()).toString()) : "Failed to parse segment with IO error"), "", 172, "VirtuosoRepresentation");
				mioe.setStackTrace(e.getStackTrace());
				throw mioe;
			}
		}
		return new VirtuosoRepresentation(attrs, text, base, mime, lang, 
				bandwidth, width, height, children, vsegment, identifier, codec, frateStr, ar);
	}
	
	/**
	 * Bandwidth must match; the other fields are compared only when set on this object, so the
	 * test is one-sided: a null identifier here accepts another's "v1", but that other compared
	 * back to this one fails.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof VirtuosoRepresentation)) {
			return false;
		}
		VirtuosoRepresentation vr = (VirtuosoRepresentation) obj;
		if(this.bandwidth != vr.bandwidth) {
			return false;
		}
		if(
				((identifier == null) || (identifier.equals(vr.identifier)))
				&& ((baseUrl == null) || (baseUrl.equals(vr.baseUrl)))
				&& ((mimeType == null) || (mimeType.equals(vr.mimeType)))
				&& ((language == null) || (language.equals(vr.language)))
				&& ((codec == null) || (codec.equals(vr.codec)))
			) {
			return true;
		}
		return false;
	}

	@Override
	protected String internalsToXmlString(int indent) {
		StringBuffer buffer = new StringBuffer();
		// A segment marked as shared with the parent is left out, so it is written only once.
		if((vsegment != null) && (!parentSegmentSet)) {
			buffer.append(vsegment.toXmlString(indent));
		}
		return buffer.toString();
	}
	
	/**
	 * Assign a parent segment that we share
	 * @param segment
	 */
	public void setParentSegment(VirtuosoSegment segment) {
		// Matching uses the segment's equals; a null argument or no own segment leaves the flag
		// unchanged.
		if ((null != segment) && (null != vsegment))
			if (segment.equals(vsegment))
				parentSegmentSet = true;
	}

	@Override
	public void updateBaseUrl(String base) {
		super.updateBaseUrl(base);
		if(baseUrl != null) {
			baseUrl = buildBaseUrl(baseUrl, base);
		}
		// The segment may be the parent's shared object, so this also changes it for its other
		// holders.
		if(vsegment != null) {
			vsegment.updateBaseUrl(base);
		}
	}
}
