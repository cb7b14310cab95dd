/*
 * Steps an annotation config through time and turns it into per-frame video redactions, audio
 * redactions and crop, eq and burnin settings for export. The constructor keeps the supported
 * annotations, fills in defaults, sorts them by priority and may append a full-screen annotation.
 * The three key-frame arrays hold one cursor per annotation. setTime moves these cursors forward,
 * and getVideoRedactions and getAudioRedactions read them to fill a buffer. Callers call setTime
 * first and then the getters. Going back in time resets every cursor and replays from the first
 * key frame. Times are stored with the offset added and reported with it removed.
 */
package com.albenex.pss.manager.export;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.export.AnnotationConfig.Annotation;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationBrightness;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationKeyFrame;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationShape;
import com.albenex.pss.manager.export.AnnotationConfig.AnnotationType;
import com.albenex.pss.manager.export.AnnotationConfig.RedactionEffect;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatter;
import com.albenex.pss.mediaserver.burnin.BurninFormatterFactory;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.watermark.WatermarkPosition;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.redact.AudioRedactionBuffer;
import com.albenex.pss.util.redact.RedactFilterEffect;
import com.albenex.pss.util.redact.RedactFilterKeyFrame;
import com.albenex.pss.util.redact.RedactFilterShape;
import com.albenex.pss.util.redact.RedactFilterShapeInfo;
import com.albenex.pss.util.redact.VideoRedactionBuffer;
import com.albenex.pss.util.vtt.WebVttCue.VoiceTag;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Not thread-safe: setTime, reset and applyAdditionalCrop change shared cursor and crop state that
 * the getters read.
 */
public class AnnotationConfigIterator {
	/**
	 * Tolerance that lets a key frame up to 0.001 ahead of the clock become current in setTime;
	 * getStaticCrop also uses it as the minimum crop size.
	 */
	private static final double VERY_SMALL_TIME = 0.001;
	/**
	 * Fraction of the frame that the metadata box's top-left corner must exceed on an axis before
	 * the watermark moves to that side's opposite edge.
	 */
	private static final double WATERMARK_SAFE_ZONE = 0.2;

	/**
	 * Only CIRCLE maps to a circle; every other shape, QUAD included, falls through to RECTANGLE.
	 * A null shape throws from the switch, but the constructor defaults shape to RECTANGLE.
	 */
	public static RedactFilterShape getFilterShape( AnnotationShape shape ) {
		RedactFilterShape filterShape;

		switch ( shape ) {
			case CIRCLE:
				filterShape = RedactFilterShape.CIRCLE;
				break;

			case RECTANGLE:
			default:
				filterShape = RedactFilterShape.RECTANGLE;
				break;
		}

		return filterShape;
	}

	/**
	 * Font size is the given size times 0.92, capped at 0.3: 0.2 gives 0.184, while 0.4 gives
	 * 0.368, which is capped to 0.3. With no size, TEXT uses 0.05 and CAPTION uses 0.077. Other
	 * types build shape info from the effect and brightness. Only the object held in
	 * fullScreenAnnotation, matched by identity, is pushed to the back.
	 */
	public RedactFilterShapeInfo getShapeInfoForAnnotation( Annotation annotation ) {
		switch( annotation.type ) {
			case TEXT:
				return RedactFilterShapeInfo.forText( annotation.text, annotation.fontSize == null ? 0.05 : Math.min( 0.3, annotation.fontSize*0.92 ), RedactFilterShapeInfo.parseColour( annotation.fontColour ), 0, false );
			case CAPTION:
				return RedactFilterShapeInfo.forText( annotation.text, annotation.fontSize == null ? 0.077 : Math.min( 0.3, annotation.fontSize*0.92 ), RedactFilterShapeInfo.parseColour( annotation.fontColour ), 0x0881, true );

			default:
				RedactFilterShapeInfo result = RedactFilterShapeInfo.forShape( annotation.redactionEffect == null ? null : annotation.redactionEffect.getFilterEffect(), annotation.brightness == null ? null : annotation.brightness.getFilterBrightness() );
				// Identity test: a copy with the same fields would not be pushed back.
				if ( annotation == fullScreenAnnotation )
					result.pushToBack();
				return result;
		}
	}

	/**
	 * May be replaced, or composed with a zoom crop, by applyAdditionalCrop after construction.
	 */
	private AnnotationConfig.StaticCrop crop;
	private AnnotationConfig.StaticEq eq;
	private SimpleTransformMatrix transform;
	/**
	 * Never null after construction; sorted by descending priority, with any full-screen
	 * annotation last.
	 */
	private AnnotationConfig.Annotation[] annotations;
	private AnnotationConfig.Annotation fullScreenAnnotation;		
	/**
	 * The next three arrays run parallel to annotations, one cursor per annotation; keyFrameIndex
	 * is the position in keyFrames of the frame to load after nextKeyFrame.
	 */
	private AnnotationConfig.AnnotationKeyFrame[] nextKeyFrame;
	private AnnotationConfig.AnnotationKeyFrame[] currKeyFrame;
	private int[] keyFrameIndex;

	/**
	 * Current time with offset added; reset overwrites it during construction before any getter
	 * reads it.
	 */
	private double time = -1000.0;
	/**
	 * Added to incoming times and subtracted from every time handed back out.
	 */
	private double offset;
	/**
	 * Grows each time applyAdditionalCrop narrows the crop.
	 */
	private double zoomFactor = 1.0;
	private boolean showCaptions;
	
	public String watermark;

	/**
	 * A null config gives no annotations, the identity transform, no crop or eq, and captions
	 * shown. Defaults are written straight into the config's Annotation objects, so the config
	 * itself is changed.
	 */
	public AnnotationConfigIterator( AnnotationConfig config, double offset ) {
		this.annotations = new Annotation[0];
		if( config != null ) {
			if ( !config.isEmpty() ) {
				final List<Annotation> annoList = new ArrayList<Annotation>();
				if ( config.annotations != null ) {
					for( Annotation anno : config.annotations ) {
						if ( isAnnotationForIterator( anno ) ) {
							if ( anno.redactionEffect == null )
								anno.redactionEffect = RedactionEffect.SOLID;
							if ( anno.shape == null )
								anno.shape = AnnotationShape.RECTANGLE;
							if ( anno.brightness == null )
								anno.brightness = AnnotationBrightness.NOOP;
							annoList.add( anno );
						}
					}

					// Negated comparison gives descending priority. List.sort is stable, so equal
					// priorities keep their config order.
					annoList.sort( ( Annotation a, Annotation b ) -> -Integer.compare( a.type.getPriority( a.redactionEffect ), b.type.getPriority( b.redactionEffect ) ) );
				}

				if ( config.hasFullScreenRedactionOrBrightness() ) {
					fullScreenAnnotation = Annotation.createFullScreenRedaction( config.fullScreenRedaction, config.fullScreenBrightness );
					// Appended after the sort, so the full-screen annotation always comes last.
					annoList.add( fullScreenAnnotation );
				}

				this.annotations = annoList.toArray( this.annotations );
			}
		}

		transform = config != null ? config.getTransform() : SimpleTransformMatrix.IDENT;
		this.crop = config != null ? config.crop : null;
		this.eq = config != null ? config.eq : null;
		this.showCaptions = config == null || config.getShowCaptions();
		this.offset = offset;

		// Must be sized after annotations is final and before reset, which indexes all three
		// arrays.
		nextKeyFrame = new AnnotationKeyFrame[annotations.length];
		currKeyFrame = new AnnotationKeyFrame[annotations.length];
		keyFrameIndex = new int[annotations.length];

		reset();
		setTime( 0.0 );
	}
	
	/**
	 * True only with no crop, no eq, and every annotation an audio redaction that draws no symbol.
	 * With no annotations, the crop and eq checks alone decide.
	 */
	public boolean canVideoPassthrough() {
		if ( crop == null && eq == null ) {
			for ( Annotation annotation: annotations ) {
				if ( annotation.type != AnnotationType.AUDIO_REDACTION || annotation.getShowAudioSymbol() )
					return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any audio redaction, whether or not it shows a symbol, blocks audio passthrough.
	 */
	public boolean canAudioPassthrough() {
		for ( Annotation annotation: annotations ) {
			if ( annotation.type == AnnotationType.AUDIO_REDACTION )
				return false;
		}
		
		return true;
	}

	/**
	 * Keeps the four visual types unconditionally. Audio redactions are kept only when their
	 * effect is AUDIO_MUTE, AUDIO_STREAM2 or AUDIO_BEEP. A null or other effect drops the
	 * annotation.
	 */
	private boolean isAnnotationForIterator( Annotation anno ) {
		switch ( anno.type ) {
			case TEXT :
			case CAPTION :
			case VIDEO_REDACTION:
			case ZOOM:
				return true;

			case AUDIO_REDACTION:
				if ( anno.redactionEffect != null ) {
					switch( anno.redactionEffect ) {
						case AUDIO_MUTE:
						case AUDIO_STREAM2:
						case AUDIO_BEEP:
							return true;

						default:
							break;
					}
				}

				break;

			default:
				break;
		}

		return false;
	}

	/**
	 * Cursors only move forward, so a time earlier than the stored one first resets them all. For
	 * each annotation the loop promotes next to current while the next frame is within tolerance.
	 * Example, offset 0, frames at 1.0 and 2.0: setTime(1.9995) passes 1.9995 >= 1.999, so the 2.0
	 * frame becomes current and next becomes null.
	 */
	public void setTime( double time ) {
		time += offset;

		if ( time < this.time )
			reset();

		this.time = time;
		for( int i = 0; i < annotations.length; ++i ) {
			Annotation annotation = annotations[i];
			
			while( nextKeyFrame[i] != null ) {
				// An untimed annotation ignores time, so one call consumes all its key frames and
				// leaves the last as current.
				if ( !annotation.isTimed() || time >= nextKeyFrame[i].time - VERY_SMALL_TIME ) {
					currKeyFrame[i] = nextKeyFrame[i];
					
					if ( annotation.keyFrames != null && keyFrameIndex[i] < annotation.keyFrames.length ) {
						nextKeyFrame[i] = annotation.keyFrames[keyFrameIndex[i]++];
					}
					else {
						nextKeyFrame[i] = null;
					}
				}
				else
					break;
			}
		}
	}
	
	public double getTime() {
		return time - offset;
	}

	/**
	 * Returns the earliest next key-frame time strictly after now, over annotations that draw
	 * something. Audio redactions without a symbol are left out. Example, offset 1 and next frames
	 * at 3.0 and 2.5: the result is 1.5 in caller time. The fallback is returned untouched when no
	 * annotation qualifies.
	 */
	public double getNextVideoKeyFrameTime( double resultIfNoKeyFrames ) {
		boolean foundTime = false;
		double result = 0.0;

		for ( int i = 0; i < annotations.length; ++i ) {
			boolean hidden = annotations[i].type == AnnotationType.AUDIO_REDACTION && !annotations[i].getShowAudioSymbol();
			if ( !hidden && nextKeyFrame[i] != null && nextKeyFrame[i].time > time && ( !foundTime || nextKeyFrame[i].time < result ) ) {
				foundTime = true;
				result = nextKeyFrame[i].time;
			}
		}

		return foundTime ? result - offset : resultIfNoKeyFrames;
	}
	
	/**
	 * Same search as the video version, limited to audio redactions, including those whose symbol
	 * is hidden.
	 */
	public double getNextAudioKeyFrameTime( double resultIfNoKeyFrames ) {
		boolean foundTime = false;
		double result = 0.0;

		for ( int i = 0; i < annotations.length; ++i ) {
			if ( annotations[i].type == AnnotationType.AUDIO_REDACTION && nextKeyFrame[i] != null && nextKeyFrame[i].time > time && ( !foundTime || nextKeyFrame[i].time < result ) ) {
				foundTime = true;
				result = nextKeyFrame[i].time;
			}
		}

		return foundTime ? result - offset : resultIfNoKeyFrames;
	}
	
	public String getWatermark() {
		return watermark;
	}
	
	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}
	
	/**
	 * Uses the first METADATA annotation that has key frames and reads the bounds of its first key
	 * frame. Example: x 0.05 and y 0.85 fail the x test and pass the y test, giving TOP_RIGHT.
	 * With no such annotation, the result is TOP_RIGHT.
	 */
	public WatermarkPosition computeWatermarkLocation() {
		if (annotations == null)
			return WatermarkPosition.TOP_RIGHT;
		
		for (Annotation annotation : annotations)
			if (annotation.redactionEffect == RedactionEffect.METADATA && annotation.keyFrames != null && annotation.keyFrames.length > 0) {
				// Choose a corner which excludes the metadata box
				Rectangle2D.Double bounds = annotation.keyFrames[0].safeGetBounds();
				if (bounds.x > WATERMARK_SAFE_ZONE) {
					if (bounds.y > WATERMARK_SAFE_ZONE)
						return WatermarkPosition.TOP_LEFT;
					else
						return WatermarkPosition.BOTTOM_LEFT;
				} else {
					if (bounds.y > WATERMARK_SAFE_ZONE)
						return WatermarkPosition.TOP_RIGHT;
					else
						return WatermarkPosition.BOTTOM_RIGHT;
				}
			}
		
		return WatermarkPosition.TOP_RIGHT;
		
	}

	public void getVideoRedactions( VideoRedactionBuffer buffer ) {
		getVideoRedactions(buffer, null);
	}

	/**
	 * Clears the buffer, then adds one or more redactions per annotation whose current key frame
	 * is live. Terminal frames are skipped here, except for captions, which go on to the merge
	 * step. Captions are collected, merged and added after everything else. Each redaction gets
	 * the current and next frames (next may be null), the caller-facing time and whether the next
	 * frame eases.
	 */
	public void getVideoRedactions( VideoRedactionBuffer buffer, ExportTimecodeTrackElementsOverride trackElementsOverride ) {
		buffer.clear();

		List<Annotation> captions = new ArrayList<Annotation>();
		List<AnnotationKeyFrame> currCaptionKeyFrame = new ArrayList<AnnotationKeyFrame>();
		List<AnnotationKeyFrame> nextCaptionKeyFrame = new ArrayList<AnnotationKeyFrame>();
		Annotation mergedCaption = null;
		Annotation prevCaption = null;
		// Index in the cursor arrays of prevCaption; the last caption of a merged group supplies
		// the key frames.
		int prevCaptionIdx = 0;

		for( int i = 0; i < annotations.length; ++i ) {
			AnnotationType annoType = annotations[i].type;
			if ( currKeyFrame[i] == null || ( currKeyFrame[i].getIsTerminal() && (annoType != AnnotationType.CAPTION) ) )
				continue;

			switch ( annoType ) {
				case TEXT:
					buffer.addRedaction( RedactFilterShape.TEXT, getShapeInfoForAnnotation( annotations[i] ), makeFrame( currKeyFrame[i] ), makeFrame( nextKeyFrame[i] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
					break;

				case CAPTION:
					if (showCaptions) {
						// Clone current caption, so that we don't modify the original caption with our fixups
						Annotation currentCaption = ObjectUtil.serialisedCopy(annotations[i]);
						// A voice tag with speaker S and text T becomes "S: T"; with an empty
						// speaker, only T is used.
						VoiceTag vt = VoiceTag.from(currentCaption.text);
						String text = !vt.speaker.isEmpty() ? (vt.speaker + ": " + vt.text) : vt.text;
						currentCaption.text = text;
				
						if ( prevCaption != null ) { // Do we actually have a prev caption?
							// Each caption is compared with the previous caption seen, even across
							// other annotation types. Their first key-frame times must be exactly
							// equal to merge.
							if ( prevCaption.keyFrames[0].time == currentCaption.keyFrames[0].time ) {
								// The group's first caption is already a copy, so appending to its
								// text leaves the config unchanged.
								if ( mergedCaption == null )
									mergedCaption = prevCaption;
									
								mergedCaption.text = mergedCaption.text + "\r" + text; // TODO: CRLF
							}
							else {
								// A time change closes the pending group. A merged group takes the
								// key frames and cursors of its last member, prevCaption.
								if ( mergedCaption != null ) {
									mergedCaption.keyFrames = prevCaption.keyFrames;
									captions.add( mergedCaption );
									currCaptionKeyFrame.add( currKeyFrame[prevCaptionIdx] );
									nextCaptionKeyFrame.add( nextKeyFrame[prevCaptionIdx] );
									mergedCaption = null;
								}
								else {
									captions.add( prevCaption );
									currCaptionKeyFrame.add( currKeyFrame[prevCaptionIdx] );
									nextCaptionKeyFrame.add( nextKeyFrame[prevCaptionIdx] );
								}
							}
						}
	
						prevCaption = currentCaption;
						prevCaptionIdx = i;
					}
					
					break;

				case VIDEO_REDACTION:
					// Drawn only when the buffer carries burnin metadata. With no configured
					// element list and no overrides, the raw metadata value is used. Otherwise the
					// text is formatted with the reduced element list. The original bounds go to
					// forBurnin, while the drawn frame is pinned to a fixed near-full-frame box.
					// That one frame is passed as both current and next, so it does not animate.
					if ( annotations[i].redactionEffect == RedactionEffect.METADATA ) {
						BurninMetadata burninMetadata = buffer.getBurninMetadata();
						
						if ( burninMetadata != null ) {
							List<TimecodeTrackElementType> elements = annotations[i].burninTrack != null ? annotations[i].burninTrack.elements : null;
							String burnin = elements == null && ( trackElementsOverride == null || ! trackElementsOverride.hasOverrides() ) ? 
											burninMetadata.value() : 
											formatBurnin( burninMetadata, onlyRequiredTrackElements( elements, trackElementsOverride ) );
							RedactFilterShapeInfo annotationFilterShapeInfo = RedactFilterShapeInfo.forBurnin( buffer.useBurninCmdForMetadataText(), burnin, makeFrame( currKeyFrame[i] ), buffer.getDisplaySize() );
							RedactFilterKeyFrame frame = makeFrame( currKeyFrame[i] );
							
							frame.points = new Point2D.Double[] { new Point2D.Double( 0.01, 0.01 ), new Point2D.Double( 1.0 - 0.01, 1.0 - 0.02 ) };

							buffer.addRedaction( RedactFilterShape.TEXT, annotationFilterShapeInfo, frame, frame, time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
						}
					}
					else if (annotations[i].shape == AnnotationShape.QUAD)
						buffer.addRedaction( RedactFilterShape.POLY, getShapeInfoForAnnotation( annotations[i] ), createVectorShape( currKeyFrame[i] ), createVectorShape( nextKeyFrame[i] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
					else
						buffer.addRedaction( getFilterShape( annotations[i].shape ), getShapeInfoForAnnotation( annotations[i] ), makeFrame( currKeyFrame[i] ), makeFrame( nextKeyFrame[i] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
					break;

				// No shape info: zoom only needs the box.
				case ZOOM:
					buffer.addRedaction( RedactFilterShape.ZOOM, null, makeFrame( currKeyFrame[i] ), makeFrame( nextKeyFrame[i] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
					break;

				case AUDIO_REDACTION:
					// Audio redactions draw nothing unless the symbol is shown. Mute and beep draw
					// the speaker outline and then the cross. STREAM2 draws the shifted speaker
					// and two dots. Every case ends with a circle over the key frame's bounds.
					if ( annotations[i].getShowAudioSymbol() ) {
						int channelDotCount = 0;

						switch ( annotations[i].redactionEffect ) {
							case AUDIO_MUTE:
							case AUDIO_BEEP:
								buffer.addRedaction( RedactFilterShape.POLY, RedactFilterShapeInfo.forOverlayIcon( 0x000000 ), createScaledVectorShape( currKeyFrame[i], AUDIO_REDACT_SPEAKER_POINTS ), createScaledVectorShape( nextKeyFrame[i], AUDIO_REDACT_SPEAKER_POINTS ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
								buffer.addRedaction( RedactFilterShape.POLY, RedactFilterShapeInfo.forOverlayIcon( 0xFF0000 ), createScaledVectorShape( currKeyFrame[i], AUDIO_REDACT_CROSS_POINTS ), createScaledVectorShape( nextKeyFrame[i], AUDIO_REDACT_CROSS_POINTS ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
								break;

							case AUDIO_STREAM2:
								channelDotCount = 2;
								break;

							default:
								break;
						}

						if ( channelDotCount > 0 ) {
							buffer.addRedaction( RedactFilterShape.POLY, RedactFilterShapeInfo.forOverlayIcon( 0x000000 ), createScaledVectorShape( currKeyFrame[i], AUDIO_CHANNEL_SPEAKER_POINTS ), createScaledVectorShape( nextKeyFrame[i], AUDIO_CHANNEL_SPEAKER_POINTS ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );

							// channelDotCount can be at most 2, which matches the two entries of
							// AUDIO_CHANNEL_DOT_POINTS.
							for ( int j = 0; j < channelDotCount; ++j )
								buffer.addRedaction( RedactFilterShape.CIRCLE, RedactFilterShapeInfo.forOverlayIcon( 0xC000 ), createScaledVectorShape( currKeyFrame[i], AUDIO_CHANNEL_DOT_POINTS[j] ), createScaledVectorShape( nextKeyFrame[i], AUDIO_CHANNEL_DOT_POINTS[j] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
						}

						buffer.addRedaction( RedactFilterShape.CIRCLE, RedactFilterShapeInfo.forOverlayIcon( 0xFFFFFF ), makeFrame( currKeyFrame[i] ), makeFrame( nextKeyFrame[i] ), time - offset, nextKeyFrame[i] != null && nextKeyFrame[i].isEased );
					}
					break;

				default:
					break;
			}
		}

		// Flushes the last caption or caption group, which the loop only closes when a later
		// caption arrives.
		if ( mergedCaption != null ) {
			mergedCaption.keyFrames = prevCaption.keyFrames;
			captions.add( mergedCaption );
			currCaptionKeyFrame.add( currKeyFrame[prevCaptionIdx] );
			nextCaptionKeyFrame.add( nextKeyFrame[prevCaptionIdx] );
		}
		else if ( prevCaption != null ) {
			captions.add( prevCaption );
			currCaptionKeyFrame.add( currKeyFrame[prevCaptionIdx] );
			nextCaptionKeyFrame.add( nextKeyFrame[prevCaptionIdx] );
		}

		// Captions add last to ensure that we draw them over everything else.
		for ( int i = 0; i < captions.size(); ++i ) {
			// Terminal caption frames are dropped here, after merging has used them.
			if ( currCaptionKeyFrame.get( i ) == null || currCaptionKeyFrame.get( i ).getIsTerminal() )
				continue;
			Annotation caption = captions.get( i );

			buffer.addRedaction( RedactFilterShape.TEXT, getShapeInfoForAnnotation( caption ), makeFrame( currCaptionKeyFrame.get( i ) ), makeFrame( nextCaptionKeyFrame.get( i ) ), time - offset, nextCaptionKeyFrame.get( i ) != null && nextCaptionKeyFrame.get( i ).isEased );
		}
	}

	/***
	 * Return an ordered list of elements to be in the timecode text burnin, applying
	 * the given overrides on top of the initial ordering. 
	 * 
	 * If the given element list is null (i.e. no configured ordering), all elements
	 * are used in their declared order.
	 */
	public static List<TimecodeTrackElementType> onlyRequiredTrackElements( List<TimecodeTrackElementType> elements, ExportTimecodeTrackElementsOverride overrides ) {
		// The LinkedHashSet keeps the first insertion order and drops duplicates. Included
		// elements already present keep their place, and new ones go at the end. Exclusions are
		// applied last, so they win over inclusions. Example: elements [B, A], include {A, C} and
		// exclude {B} give [A, C].
		Set<TimecodeTrackElementType> result = new LinkedHashSet<>();
		
		if ( elements == null ) {
			// No configured ordering: use every element in declared order
			result.addAll( Arrays.asList( TimecodeTrackElementType.values() ) );
		} else {
			// In the non-default case, have to respect the order of elements!
			result.addAll( elements );
		}
			
		if ( overrides != null ) {
			EnumSet<TimecodeTrackElementType> includes = overrides.elementsToInclude();
			if (  includes != null && ! includes.isEmpty() ) {
				// Override elements are added in enum declaration order,
				// not the order they appear in the export request.
				result.addAll( includes );
			}
			
			EnumSet<TimecodeTrackElementType> excludes = overrides.elementsToExclude();
			if (  excludes != null && ! excludes.isEmpty() ) {
				result.removeAll( excludes );
			}
		}
		return new ArrayList<>( result );
	}
	
	/**
	 * Adds one entry per active audio redaction with its start time and end time, both in caller
	 * time. The end is null when no later key frame is queued.
	 */
	public void getAudioRedactions( AudioRedactionBuffer buffer ) {
		buffer.clear();

		for( int i = 0; i < annotations.length; ++i ) {
			if ( currKeyFrame[i] == null || currKeyFrame[i].getIsTerminal() )
				continue;
			switch ( annotations[i].type ) {
				case AUDIO_REDACTION:
					buffer.addRedaction( annotations[i].redactionEffect != null ? annotations[i].redactionEffect.getFilterEffect() : RedactFilterEffect.NOOP, currKeyFrame[i].time - offset, nextKeyFrame[i] == null ? null : nextKeyFrame[i].time - offset );
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * True only when a METADATA video redaction has at least one key frame.
	 */
	public boolean requiresBurninText() {
		for( Annotation annotation : annotations ) {
			if ( annotation.type == AnnotationType.VIDEO_REDACTION && annotation.redactionEffect == RedactionEffect.METADATA ) {
				if ( annotation.keyFrames != null && annotation.keyFrames.length > 0 )
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Clamps the origin to [0, 0.999] and sizes to [0.001, the space left]. Example: x 1.2 and
	 * width 0.5 become x 0.999 and width 0.001; x 0.6 and width 0.7 become x 0.6 and width 0.4.
	 */
	public Rectangle2D.Double getStaticCrop() {
		if ( crop == null )
			return null;

		double minSize = VERY_SMALL_TIME;
		double x = Math.min( 1.0 - minSize, Math.max( 0.0, crop.x ) );
		double y = Math.min( 1.0 - minSize, Math.max( 0.0, crop.y ) );

		return new Rectangle2D.Double( x, y, Math.max( minSize, Math.min( 1.0 - x, crop.width ) ), Math.max( minSize, Math.min( 1.0 - y, crop.height ) ) );
	}

	/**
	 * Turns a key frame's bounds into two corner points, top-left then bottom-right, with the
	 * offset removed from its time.
	 */
	private RedactFilterKeyFrame makeFrame( AnnotationKeyFrame frame ) {
		if ( frame == null )
			return null;

		RedactFilterKeyFrame result = new RedactFilterKeyFrame();
		result.time = frame.time - offset;
		Rectangle2D.Double bounds = frame.safeGetBounds();
		result.points = new Point2D.Double[] { new Point2D.Double( bounds.x, bounds.y ), new Point2D.Double( bounds.x + bounds.width, bounds.y + bounds.height ) };

		return result;
	}

	/**
	 * Reuses the key frame's point array by reference rather than copying it.
	 */
	private RedactFilterKeyFrame createVectorShape( AnnotationKeyFrame frame ) {
		if ( frame == null )
			return null;

		RedactFilterKeyFrame result = new RedactFilterKeyFrame();
		result.time = frame.time - offset;
		result.points = frame.points;

		return result;
	}

	/**
	 * Maps unit-box points into the frame bounds. Example: bounds x 0.1, y 0.2, width 0.4, height
	 * 0.2 put the point (0.5, 0.5) at (0.3, 0.3).
	 */
	private RedactFilterKeyFrame createScaledVectorShape( AnnotationKeyFrame frame, Point2D.Double[] points ) {
		if ( frame == null )
			return null;

		RedactFilterKeyFrame result = new RedactFilterKeyFrame();
		Rectangle2D.Double bounds = frame.safeGetBounds();
		result.time = frame.time - offset;

		result.points = new Point2D.Double[points.length];
		for ( int i = 0; i < points.length; ++i )
			result.points[i] = new Point2D.Double( bounds.x + points[i].x * bounds.width, bounds.y + points[i].y * bounds.height );

		return result;
	}

	/**
	 * Loads each annotation's first key frame as next, leaves current empty and sets the index to
	 * 1. The stored time becomes the lower of 0 and the earliest first frame. setTime only uses
	 * that value to decide whether to reset again before it overwrites it.
	 */
	private void reset() {
		time = 0.0;
		for( int i = 0; i<annotations.length; ++i ) {
			Annotation annotation = annotations[i];

			nextKeyFrame[i] = null;
			currKeyFrame[i] = null;
			keyFrameIndex[i] = 0;
			
			if ( annotation.keyFrames != null && keyFrameIndex[i] < annotation.keyFrames.length ) {
				nextKeyFrame[i] = annotation.keyFrames[keyFrameIndex[i]++];

				if ( nextKeyFrame[i].time < time )
					time = nextKeyFrame[i].time;
			}
		}
	}

	// Speaker symbol outline, in a 331x331 design grid
	private static final Point2D.Double[] AUDIO_REDACT_SPEAKER_POINTS = new Point2D.Double[] {
			new Point2D.Double( 0x1C, 0x7E ), new Point2D.Double( 0x5C, 0x7E ), new Point2D.Double( 0x9A, 0x40 ), new Point2D.Double( 0x9A, 0x10C ), new Point2D.Double( 0x5C, 0xCE ), new Point2D.Double( 0x1C, 0xCE )
	};

	/**
	 * Cross outline in the same design grid as the speaker.
	 */
	private static final Point2D.Double[] AUDIO_REDACT_CROSS_POINTS = new Point2D.Double[] {
			new Point2D.Double( 0xAD, 0x86 ), new Point2D.Double( 0xC1, 0x72 ), new Point2D.Double( 0xDF, 0x90 ), new Point2D.Double( 0xFD, 0x72 ), new Point2D.Double( 0x111, 0x86 ), new Point2D.Double( 0xF3, 0xA4 ), new Point2D.Double( 0x111, 0xC2 ), new Point2D.Double( 0xFD, 0xD6 ), new Point2D.Double( 0xDF, 0xB8 ), new Point2D.Double( 0xC1, 0xD6 ), new Point2D.Double( 0xAD, 0xC2 ), new Point2D.Double( 0xCB, 0xA4 )
	};

	private static final Point2D.Double[] AUDIO_CHANNEL_SPEAKER_POINTS;
	static {
		// The shifted copy is made from the raw grid values before the loops below normalise them;
		// otherwise the shift would be applied to fractions.
		AUDIO_CHANNEL_SPEAKER_POINTS = new Point2D.Double[AUDIO_REDACT_SPEAKER_POINTS.length];
		for ( int i = 0; i < AUDIO_REDACT_SPEAKER_POINTS.length; ++i ) {
			Point2D.Double p = AUDIO_REDACT_SPEAKER_POINTS[i];
			AUDIO_CHANNEL_SPEAKER_POINTS[i] = new Point2D.Double( p.x + 0x14, p.y );
		}

		// Dividing by the grid size turns the design coordinates into fractions of a unit box for
		// createScaledVectorShape.
		for ( Point2D.Double d : AUDIO_REDACT_SPEAKER_POINTS ) {
			d.x /= 0x14B;
			d.y /= 0x14B;
		}

		for ( Point2D.Double d : AUDIO_REDACT_CROSS_POINTS ) {
			d.x /= 0x14B;
			d.y /= 0x14B;
		}

		for ( Point2D.Double d : AUDIO_CHANNEL_SPEAKER_POINTS ) {
			d.x /= 0x14B;
			d.y /= 0x14B;
		}
	}

	/**
	 * Two dot boxes, one per STREAM2 channel, as corner pairs in the design grid.
	 */
	private static final Point2D.Double[][] AUDIO_CHANNEL_DOT_POINTS = new Point2D.Double[][] {
			new Point2D.Double[] { new Point2D.Double( 0xD5, 0x72 ), new Point2D.Double( 0x102, 0x9F ) }, new Point2D.Double[] { new Point2D.Double( 0xD5, 0xAE ), new Point2D.Double( 0x102, 0xDB ) }
	};

	static {
		// Static blocks run in source order, so this normalisation runs once, after the array
		// above is built.
		for ( Point2D.Double[] dots : AUDIO_CHANNEL_DOT_POINTS ) {
			for ( Point2D.Double d : dots ) {
				d.x /= 0x14B;
				d.y /= 0x14B;
			}
		}
	}

	/**
	 * Returns null when there is no eq or it does nothing. Each unset component stays null; each
	 * set one is passed as text, for example 1.5 becomes "1.5".
	 */
	public FilterFrameInfo.FilterFrameEqArgs getEqArgs() {
		if (eq == null || eq.isNoop())
			return null;
		
		FilterFrameInfo.FilterFrameEqArgs args = new FilterFrameInfo.FilterFrameEqArgs();
		args.contrast = eq.contrast == null ? null : Double.toString(eq.contrast);
		args.brightness = eq.brightness == null ? null : Double.toString(eq.brightness);
		args.saturation = eq.saturation == null ? null : Double.toString(eq.saturation);
		args.gamma = eq.gamma == null ? null : Double.toString(eq.gamma);
		
		return args;
	}
	
	/**
	 * The zoom crop is taken relative to the current crop. Example: crop x 0.2 and width 0.5 with
	 * zoom x 0.4 and width 0.5 give x 0.4 and width 0.25. With no crop, the zoom crop object is
	 * stored as is. The zoom factor is divided by the smaller zoom side, floored at 1e-8: sides
	 * 0.5 and 0.25 multiply it by 4.
	 */
	public void applyAdditionalCrop( AnnotationConfig.StaticCrop zoomCrop ) {
		if ( crop == null )
			crop = zoomCrop;
		else {
			AnnotationConfig.StaticCrop newCrop = new AnnotationConfig.StaticCrop();
			newCrop.x = crop.x + zoomCrop.x * crop.width;
			newCrop.y = crop.y + zoomCrop.y * crop.height;
			newCrop.width = crop.width * zoomCrop.width;
			newCrop.height = crop.height * zoomCrop.height;
			crop = newCrop;
		}
		
		zoomFactor /= Math.max( 1.0e-8, Math.min( zoomCrop.width, zoomCrop.height ) );
	}
	
	public SimpleTransformMatrix getTransform() {
		return transform;
	}
	
	public double getZoomFactor() {
		return zoomFactor;
	}
	
	/**
	 * Formats the metadata according to the burnin formatter configured for the system
	 */
	private String formatBurnin( BurninMetadata burninMetadata, List<TimecodeTrackElementType> timecodeTrackElements  ) {
		// Creates a formatter on every call.
		BurninFormatter formatter = BurninFormatterFactory.create();
		return formatter.format( burninMetadata, timecodeTrackElements );
	}
	
	/**
	 * Returns an ordered list of the timecode track elements for the burnin text.
	 * If not available, returns null.
	 */
	public List<TimecodeTrackElementType> getTimecodeTrackElements() {
		// Null when no burnin is needed or no METADATA annotation has an element list. findAny
		// picks one list; it is not tied to the first.
		if (! requiresBurninText() ) {
			return null;
		}
		return Arrays.stream( annotations )
				.filter( (a) -> { 
					return a.type == AnnotationType.VIDEO_REDACTION 
							&& a.redactionEffect == RedactionEffect.METADATA 
							&& a.burninTrack != null; 
				} )
				.map( (a) -> a.burninTrack.elements )
				.filter( Objects::nonNull )
				.findAny()
				.orElse( null );
	}
	
	
}
