/*
 * Extends the base query-parameter parsing with annotation, zoom-crop, watermark and bounds
 * settings, and writes some of them back into DASH segment parameters; names it does not recognise
 * go to the superclass parser.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PssMediaRequestQueryParams extends MediaRequestQueryParams {	
	Long annotationId = null;
	String annotation;
	AnnotationConfig.StaticCrop zoomCrop;
	boolean suppressWatermark;
	boolean adjustToBounds;
	

	@Override
	protected void parseParam(String pname, String pvalue) throws Exception {
		switch(pname) {
		case "annotationId":
			annotationId = Long.parseLong(pvalue);
			break;
		case "annotation":
			// Stored decoded; getDashSegmentParams encodes it again for segment URLs.
			annotation = URLDecoder.decode(pvalue, StandardCharsets.UTF_8);
			break;
		case "zoomCrop":
			// URL-decoded, then read as JSON; malformed JSON makes Gson throw, which leaves
			// through the throws clause.
			zoomCrop = MetadataGsonBuilder.createSimpleGson().fromJson(URLDecoder.decode(pvalue, StandardCharsets.UTF_8), AnnotationConfig.StaticCrop.class);
			break;
		// Presence alone sets the flag and the value is ignored; neither this nor adjustToBounds
		// is appended to segment parameters.
		case "sw":	// "Suppress Watermark"
			suppressWatermark = true;
			break;
		case "adjustToBounds":
			adjustToBounds = true;
			break;
		default:
			super.parseParam(pname, pvalue);
			break;
		}
	}
	
	@Override
	public void getDashSegmentParams(StringBuilder params, boolean forThumbnails) {
		getDashSegmentParams(params, forThumbnails, false);
	}
	
	@Override
	public void getDashSegmentParams(StringBuilder params, boolean forThumbnails, boolean appendQuality) {
		// Base parameters come first; each extra is appended with a leading & only when set.
		super.getDashSegmentParams(params, forThumbnails, appendQuality);
		
		if (annotationId != null) {
			params.append("&annotationId=").append(annotationId);
		}
		
		if (annotation != null) {
			params.append("&annotation=").append(URLEncoder.encode(annotation, StandardCharsets.UTF_8));
		}
		
		if (zoomCrop != null) {
			params.append("&zoomCrop=").append(URLEncoder.encode(MetadataGsonBuilder.createSimpleGson().toJson(zoomCrop), StandardCharsets.UTF_8));
		}
	}	
}
