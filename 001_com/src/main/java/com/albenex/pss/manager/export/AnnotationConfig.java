/*
 * Holds the annotation state for a video clip as public fields that Gson fills in parse and writes
 * out in toJson. The state covers redactions, text, zoom, crop, equalisation, a display transform
 * and caption settings. Nested enums map annotation effects and brightness onto redact filter
 * values, and Annotation and AnnotationKeyFrame describe each annotation's shape over time. Query
 * methods decide whether a config changes anything beyond its defaults, while adjustTime,
 * applyTransform and minifyAnnotationConfigForThumbnails edit the config in place.
 * tryCombineForMediaRequest folds a resource's transform into a player's config when that is all
 * the resource adds.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.redact.RedactFilterBrightness;
import com.albenex.pss.util.redact.RedactFilterEffect;
import com.google.gson.Gson;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnnotationConfig implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1;
	public static enum AnnotationType
	{
		VIDEO_REDACTION, AUDIO_REDACTION, COMMENT, BOOKMARK, TEXT, ZOOM, CROP, EQ, CAPTION;

		/**
		 * The effect argument is not consulted: ZOOM ranks 3, TEXT 2, CAPTION 1 and every other
		 * type 0.
		 */
		public int getPriority(RedactionEffect effect)
		{
			switch (this)
			{
				case ZOOM:
					return 3;
				case TEXT:
					return 2;
				case CAPTION:
					return 1;
				default:
					return 0;
			}
		}
	}
	public static enum AnnotationShape { CIRCLE, RECTANGLE, QUAD }
	public static enum RedactionEffect
	{
		BLUR, PIXELATE, SOLID, CLEAR, AUDIO_MUTE, AUDIO_BOOST, METADATA, NOOP, AUDIO_STREAM2, AUDIO_BEEP;

		/**
		 * Maps each constant to the filter effect of the same name, falling back to BLUR in the
		 * default branch.
		 */
		public RedactFilterEffect getFilterEffect()
		{
			switch (this)
			{
				case BLUR:
					return RedactFilterEffect.BLUR;
				case PIXELATE:
					return RedactFilterEffect.PIXELATE;
				case SOLID:
					return RedactFilterEffect.SOLID;
				case CLEAR:
					return RedactFilterEffect.CLEAR;
				case AUDIO_MUTE:
					return RedactFilterEffect.AUDIO_MUTE;
				case AUDIO_BOOST:
					return RedactFilterEffect.AUDIO_BOOST;
				case METADATA:
					return RedactFilterEffect.METADATA;
				case NOOP:
					return RedactFilterEffect.NOOP;
				case AUDIO_STREAM2:
					return RedactFilterEffect.AUDIO_STREAM2;
				case AUDIO_BEEP:
					return RedactFilterEffect.AUDIO_BEEP;
				default:
					return RedactFilterEffect.BLUR;
			}
		}
	}
	public static enum AnnotationBrightness
	{
		NOOP, V_DARK, DARK, NORMAL, BRIGHT, V_BRIGHT;

		/**
		 * Maps each constant to the filter brightness of the same name, falling back to NOOP in
		 * the default branch.
		 */
		public RedactFilterBrightness getFilterBrightness()
		{
			switch (this)
			{
				case NOOP:
					return RedactFilterBrightness.NOOP;
				case V_DARK:
					return RedactFilterBrightness.V_DARK;
				case DARK:
					return RedactFilterBrightness.DARK;
				case NORMAL:
					return RedactFilterBrightness.NORMAL;
				case BRIGHT:
					return RedactFilterBrightness.BRIGHT;
				case V_BRIGHT:
					return RedactFilterBrightness.V_BRIGHT;
				default:
					return RedactFilterBrightness.NOOP;
			}
		}
	}

	/**
	 * May be null; every method here treats a null array as having no annotations.
	 */
	public Annotation[] annotations;
	/**
	 * Null and CLEAR both count as no full-screen redaction in hasFullScreenRedactionOrBrightness.
	 */
	public RedactionEffect fullScreenRedaction;
	/**
	 * Null, NOOP and NORMAL all count as no brightness change.
	 */
	public AnnotationBrightness fullScreenBrightness;
	/**
	 * Null stands for identity: getTransform returns IDENT in its place, and applyTransform stores
	 * null whenever the combined result is IDENT.
	 */
	public SimpleTransformMatrix transform;
	public StaticCrop crop;
	public StaticEq eq;
	/**
	 * Null is read as true by getShowCaptions, so captions show unless explicitly turned off.
	 */
	public Boolean showCaptions;
	public Long transcriptionBookmarkPos;

	public static class Annotation implements Serializable
	{
		private static final long serialVersionUID = 1;
		public AnnotationType type;
		public AnnotationShape shape;
		public RedactionEffect redactionEffect;
		public AnnotationBrightness brightness;
		public String title;
		public Boolean showAudioSymbol;
		public String text;
		public Double fontSize;
		public String fontColour;
		public AnnotationKeyFrame[] keyFrames;
		public BurninTrack burninTrack;

		public static class BurninTrack
		{
			public List<TimecodeTrackElementType> elements;
		}

		/**
		 * Builds a rectangle redaction with one key frame at time 0 covering the full normalised
		 * frame from (0,0) to (1,1); a null brightness becomes NOOP.
		 */
		public static Annotation createFullScreenRedaction(
			RedactionEffect redactionEffect, AnnotationBrightness brightness)
		{
			Annotation redaction = new Annotation();
			redaction.type = AnnotationType.VIDEO_REDACTION;
			redaction.shape = AnnotationShape.RECTANGLE;
			redaction.redactionEffect = redactionEffect;
			redaction.brightness = brightness == null ? AnnotationBrightness.NOOP : brightness;
			redaction.text = null;
			redaction.fontSize = null;
			redaction.fontColour = null;
			redaction.keyFrames = new AnnotationKeyFrame[] { AnnotationKeyFrame.createFullScreen() };
			return redaction;
		}

		/**
		 * Only METADATA effects are untimed; those key frames are never shifted by adjustTime, and
		 * the thumbnail minifier keeps such annotations even with no key frames.
		 */
		public boolean isTimed()
		{
			return redactionEffect != RedactionEffect.METADATA;
		}

		public boolean getShowAudioSymbol()
		{
			return showAudioSymbol != null && showAudioSymbol.booleanValue();
		}

		/**
		 * QUAD shapes store their geometry in points and all others in bounds, which decides which
		 * field applyTransform rewrites.
		 */
		public boolean usesPoints()
		{
			return shape == AnnotationShape.QUAD;
		}

		public boolean isVideo()
		{
			return this.type == AnnotationType.VIDEO_REDACTION;
		}
	}

	public static class AnnotationKeyFrame implements Serializable
	{
		private static final long serialVersionUID = 1;
		/**
		 * Fallback used by safeGetBounds: a square of side 0.10 centred in the unit frame,
		 * spanning 0.45 to 0.55 on each axis.
		 */
		private static final Rectangle2D.Double DEFAULT_BOUNDS = new Rectangle2D.Double(0.45, 0.45, 0.10, 0.10);

		public double time;
		public Rectangle2D.Double bounds;
		public boolean isEased;
		/**
		 * An annotation whose first key frame is terminal counts as empty in
		 * isEmptyExceptForTransform and couldBeDefaultForClip, and a terminal frame is never
		 * re-added as the trailing frame by the thumbnail minifier.
		 */
		public boolean isTerminal;
		public Point2D.Double[] points;

		public boolean getIsTerminal() { return isTerminal; }

		private static AnnotationKeyFrame createFullScreen()
		{
			AnnotationKeyFrame frame = new AnnotationKeyFrame();
			frame.time = 0.0;
			frame.bounds = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
			frame.isEased = false;
			frame.points = null;
			return frame;
		}

		public Rectangle2D.Double safeGetBounds()
		{
			return bounds != null ? bounds : DEFAULT_BOUNDS;
		}

		/**
		 * Points and bounds are kept mutually exclusive: setting one clears the other.
		 */
		public void setPoints(Point2D.Double[] newPoints)
		{
			this.points = newPoints;
			this.bounds = null;
		}

		public void setBounds(Rectangle2D.Double bounds)
		{
			this.points = null;
			this.bounds = bounds;
		}
	}

	public static class StaticCrop
	{
		public double x;
		public double y;
		public double width;
		public double height;
	}

	public static class StaticEq
	{
		public Double contrast;
		public Double brightness;
		public Double saturation;
		public Double gamma;

		/**
		 * Each value counts as neutral when null or at its identity value: contrast 1, brightness
		 * 0, saturation 1, gamma 1.
		 */
		public boolean isNoop()
		{
			return  (contrast == null || contrast.doubleValue() == 1.0) &&
					(brightness == null || brightness.doubleValue() == 0.0) &&
					(saturation == null|| saturation.doubleValue() == 1.0) &&
					(gamma == null || gamma.doubleValue() == 1.0);
		}
	}

	public boolean isEmpty()
	{
		return isEmptyExceptForTransform() && !hasTransform();
	}

	/**
	 * Any non-null crop or eq makes the config non-empty whatever its values. An annotation counts
	 * only if it has key frames and the first one is not terminal; one whose only frame is
	 * terminal is ignored.
	 */
	public boolean isEmptyExceptForTransform()
	{
		if (hasFullScreenRedactionOrBrightness() || crop != null || eq != null)
			return false;

		if (annotations == null)
			return true;

		for (Annotation a : annotations)
		{
			if (a.keyFrames != null && a.keyFrames.length > 0 && !a.keyFrames[0].getIsTerminal())
				return false;
		}

		return true;
	}

	/**
	 * Unlike isEmptyExceptForTransform, this ignores crop, eq and METADATA annotations. Any file
	 * with a non-empty preparation config makes it return true before the annotations are looked
	 * at.
	 */
	public boolean couldBeDefaultForClip(List<VideoFile> videoFiles)
	{
		// Treat clip with pending preparation as though AnnotationConfig has not yet been initialised

		boolean hasPreparation = videoFiles.stream().anyMatch(vf -> StringUtil.isNotEmpty(vf.getPreparationConfig()));
		if (hasPreparation)
			return true;

		if (hasFullScreenRedactionOrBrightness())
			return false;

		if (annotations == null)
			return true;

		for (Annotation a : annotations)
		{
			if (a.keyFrames != null && a.keyFrames.length > 0 && !a.keyFrames[0].getIsTerminal() &&
				a.redactionEffect != RedactionEffect.METADATA)
				return false;
		}

		return true;
	}

	public boolean hasFullScreenRedactionOrBrightness()
	{
		return  (fullScreenRedaction != null && fullScreenRedaction != RedactionEffect.CLEAR) ||
				(fullScreenBrightness != null && fullScreenBrightness != AnnotationBrightness.NOOP
					&& fullScreenBrightness != AnnotationBrightness.NORMAL);
	}

	/**
	 * Subtracts offset from every key frame of timed annotations; for example, offset 10 moves a
	 * frame at 12.5 to 2.5. METADATA annotations keep their times.
	 */
	public void adjustTime(double offset)
	{
		if (annotations == null)
			return;

		for (Annotation a : annotations)
		{
			if (a.keyFrames != null && a.isTimed())
				for (AnnotationKeyFrame kf : a.keyFrames)
					kf.time -= offset;
		}
	}

	/**
	 * Data starting with '[' is a bare annotation array, wrapped in a new config whose other
	 * fields stay null; anything else is parsed as a whole config.
	 */
	public static AnnotationConfig parse(String data)
	{
		AnnotationConfig result;
		Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();

		if (data.startsWith("["))
		{
			// Bare array of annotations

			result = new AnnotationConfig();
			result.annotations = gson.fromJson(data, (Class<? extends Annotation[]>) Annotation[].class);
		}
		else
		{
			result = gson.fromJson(data, AnnotationConfig.class);
		}

		return result;
	}

	public String toJson()
	{
		Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
		return gson.toJson(this, AnnotationConfig.class);
	}

	/**
	 * Walks each timed annotation's frames with a cursor over the thumbnail offsets, keeping
	 * frames within 2 of a thumbnail, the frame just before entering such a window, and the first
	 * frame after leaving it. Example with thumbnails [10] and frames at 0, 5, 9, 20: 0 and 5 are
	 * discarded in turn, 9 falls in [8,12], so 5 and 9 are kept; 20 lies past the last window, is
	 * kept because the annotation was active, and ends the walk, giving [5, 9, 20].
	 */
	public void minifyAnnotationConfigForThumbnails(List<Double> thumbnailOffsets)
	{
		// For each timed annotation, discard any key frames that occur at times not covered by thumbnails.
		// Assumes that each timed annotation's key frame times are ordered.
		// Assumes that thumbnailOffsets is ordered.

		// Error margin around each thumbnail offset
		final double THUMB_REGION = 2;

		if (annotations == null)
			return;
		// With assertions disabled an empty list is not caught here; the get(0) below then throws
		// IndexOutOfBoundsException.
		assert thumbnailOffsets.size() > 0;

		List<Annotation> keptAnnotations = new ArrayList<>();

		for (Annotation a : annotations)
		{
			if (a.isTimed() && a.keyFrames != null)
			{
				List<AnnotationKeyFrame> keptFrames = new ArrayList<>();

				int toIndex = 0;
				double thumbOffset = thumbnailOffsets.get(toIndex++);
				boolean annotationActive = false;
				AnnotationKeyFrame lastDiscardedFrame = null;

				boolean firstFrame = true;
				boolean pastLastThumbnail = false;

				for (AnnotationKeyFrame kf : a.keyFrames)
				{
					boolean skippedThumbnail = false;
					boolean withinThumbnailRange = false;
					// Moves the cursor to the first thumbnail whose window ends at or after this
					// frame. For any frame but the first, having to move means a thumbnail window
					// lies between this frame and the last, so the annotation spans it and this
					// frame must be kept.
					if (kf.time > thumbOffset + THUMB_REGION)
					{
						skippedThumbnail = !firstFrame;
						do
						{
							if (toIndex >= thumbnailOffsets.size())
							{
								pastLastThumbnail = true;
								break;
							}
							thumbOffset = thumbnailOffsets.get(toIndex++);
						}
						while (kf.time > thumbOffset + THUMB_REGION);
					}

					if (!pastLastThumbnail)
						withinThumbnailRange = kf.time >= thumbOffset - THUMB_REGION;

					// While inactive, only the latest out-of-range frame is remembered; it is
					// added just before the frame that enters a window, so the movement into the
					// thumbnail is kept.
					if (!annotationActive)
					{
						if (!withinThumbnailRange && !skippedThumbnail)
							lastDiscardedFrame = kf;
						else
						{
							annotationActive = true;
							if (lastDiscardedFrame != null)
							{
								// Keep the preceding key frame rather than introducing a new one
								keptFrames.add(lastDiscardedFrame);
								lastDiscardedFrame = null;
							}
						}
					}

					if (annotationActive)
					{
						keptFrames.add(kf);
						// The annotation stays active only while frames remain inside a window, so
						// at most one frame after a window is kept.
						annotationActive = withinThumbnailRange;
					}

					if (pastLastThumbnail)
						break;

					firstFrame = false;
				}

				// A leftover discarded frame that is not terminal is kept when thumbnails remain
				// after it, because the annotation's last state still covers them.
				if (lastDiscardedFrame != null && !pastLastThumbnail && !lastDiscardedFrame.getIsTerminal())
				{
					keptFrames.add(lastDiscardedFrame);
				}

				// Timed annotations left with no frames get null key frames and are then dropped
				// below; arrays are only rebuilt when something was removed.
				if (keptFrames.isEmpty())
					a.keyFrames = null;
				else if (keptFrames.size() != a.keyFrames.length)
					a.keyFrames = keptFrames.toArray(new AnnotationKeyFrame[keptFrames.size()]);
			}

			// Drop timed annotations left with no key frames

			if (!a.isTimed() || a.keyFrames != null)
				keptAnnotations.add(a);
		}

		if (keptAnnotations.size() != annotations.length)
			annotations = keptAnnotations.toArray(new Annotation[keptAnnotations.size()]);
	}

	public SimpleTransformMatrix getTransform()
	{
		return transform == null ? SimpleTransformMatrix.IDENT : transform;
	}

	/**
	 * Compares by reference, so a matrix equal to IDENT but not the same object still counts as a
	 * transform.
	 */
	public boolean hasTransform()
	{
		return transform != null && transform != SimpleTransformMatrix.IDENT;
	}

	/**
	 * Stores diffTransform times the current transform, then moves annotation and crop coordinates
	 * by diffTransform alone, with Y flipped, about the frame centre (0.5, 0.5).
	 */
	public void applyTransform(SimpleTransformMatrix diffTransform)
	{
		transform = SimpleTransformMatrix.mult(diffTransform, getTransform());
		if (transform == SimpleTransformMatrix.IDENT)
			transform = null;

		if (annotations != null)
		{
			for (Annotation anno : annotations)
			{
				if (anno.keyFrames == null)
					continue;

				for (AnnotationKeyFrame frame : anno.keyFrames)
				{
					if (anno.usesPoints())
					{
						if (frame.points != null)
						{
							Point2D.Double[] oldPath = frame.points;
							Point2D.Double[] newPath = diffTransform.flipYcoords().applyToPath(oldPath, 0.5, 0.5);
							frame.setPoints(newPath);
						}
					}
					else
					{
						if (frame.bounds != null)
						{
							Rectangle2D.Double newBounds = diffTransform.flipYcoords().apply(frame.bounds, 0.5, 0.5);
							frame.setBounds(newBounds);
						}
					}
				}
			}
		}

		if (crop != null)
		{
			Rectangle2D.Double oldBounds = new Rectangle2D.Double(crop.x, crop.y, crop.width, crop.height);
			Rectangle2D.Double newBounds = diffTransform.flipYcoords().apply(oldBounds, 0.5, 0.5);
			crop.x = newBounds.getX();
			crop.y = newBounds.getY();
			crop.width = newBounds.getWidth();
			crop.height = newBounds.getHeight();
		}
	}

	/**
	 * Returns null for no transform, otherwise JSON of a config whose only set field is the
	 * transform.
	 */
	public static String fromTransform(SimpleTransformMatrix transform)
	{
		if (transform == null || transform == SimpleTransformMatrix.IDENT)
			return null;
		else
		{
			AnnotationConfig ac = new AnnotationConfig();
			ac.transform = transform;
			return ac.toJson();
		}
	}

	/**
	 * Combines only when the resource config holds nothing but a transform and the player config
	 * has none; otherwise returns null. The class does not override clone, so Object.clone gives a
	 * shallow copy sharing the player's annotation array, crop and eq.
	 */
	public static AnnotationConfig tryCombineForMediaRequest(
		AnnotationConfig resourceAnnotation, AnnotationConfig playerAnnotation)
	{
		if (resourceAnnotation.isEmptyExceptForTransform() && !playerAnnotation.hasTransform())
		{
			try
			{
				AnnotationConfig result = (AnnotationConfig) playerAnnotation.clone();
				result.transform = resourceAnnotation.getTransform();
				return result;
			}
			catch (CloneNotSupportedException e)
			{
				throw new Error(e);
			}
		}
		else
			return null;
	}

	public boolean hasTranscriptionBookmark()
	{
		return transcriptionBookmarkPos != null;
	}

	public boolean getShowCaptions()
	{
		return this.showCaptions == null ? true : this.showCaptions.booleanValue();
	}
}
