/*
 * Base for DASH sources that load an MPD manifest, cache it by hash key, and build a
 * PeriodsVideoSource with one DashPeriodVideoSource per positive-duration period. Subclasses
 * supply the manifest stream, the segment streams and the hash key. readFrames and readMetadata go
 * through withVideoSource, which builds the period source on first use, while
 * readPassthroughManifestPeriods works on the manifest directly. withManifest queues callers while
 * a load is pending, so only the first one starts loadManifest, and loadedManifest hands the
 * result to all of them. The manifest is read in one multiRead of its full size, up to 32 MiB, and
 * unmarshalled with JAXB.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.ConcatRandomAccessFrameSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFileIndexCache;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.util.ByteBufferInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.dash.DashManifest;
import com.albenex.pss.util.dash.DashUtil;
import com.google.common.primitives.Doubles;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * DASH manifest MPD file contains multiple periods each with multiple
 * adaptation sets describing multiple encoded streams.
 */
public abstract class BaseDashVideoFileSource implements RandomAccessVideoSource {
	private static final Log LOG = Log.makeLog();
	private static final int MAX_MANIFEST_SIZE_BYTES = 32*1024*1024;

	/**
	 * Left null when the JAXB context cannot be created; the failure is only logged.
	 */
	public static final JAXBContext DESERIALIZER;
	static {
		JAXBContext ctxt = null;
		try {
			ctxt = JAXBContext.newInstance(DashManifest.MediaPresentationDescription.class);
		} catch (JAXBException e) {
			LOG.error(e, "Cannot create XML Serializer");
		}
		DESERIALIZER = ctxt;
	}

	private final VideoSourceExternalMetadata externalMetadata;
	/**
	 * Null until known; loadManifest fills it from the stream's size when the constructor got
	 * null.
	 */
	private Long manifestSize;
	private PeriodsVideoSource periodSources;
	/**
	 * Callers waiting for a pending manifest load; null when no load is pending.
	 */
	private ArrayList<ManifestConsumer> requestsAwaitingManifest;
	/**
	 * When null, it is set on first use from the first period that has a labelled audio set, and
	 * then kept for later periods and calls.
	 */
	private AudioStreamSelector audioStreamSelector;

	private interface ManifestConsumer {
		void gotManifest(DashManifest.MediaPresentationDescription manifest, String error);
	}

	public interface AudioStreamSelector {
		boolean select(String label);
	}

	public BaseDashVideoFileSource(VideoSourceExternalMetadata externalMetadata, Long manifestSize, AudioStreamSelector s) {
		this.externalMetadata = externalMetadata;
		this.manifestSize = manifestSize;
		this.audioStreamSelector = s;
	}

	protected abstract DashSegmentStreamProvider getSegmentStreamProvider();

	protected abstract String getHashKey();

	/**
	 * Return a MediaServerStream for the manifest, or an error message
	 */
	protected abstract void getManifestStream(BiConsumer<MediaServerStream, String> then, Metrics metrics);

	@Override
	public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
			VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {


		VideoFrameReceiver finalReceiver = vfr;
		ReadFrameFlowControl finalFlowControl = flowControl;
		// A missing flow control becomes unthrottled before the period source sees it.
		withVideoSource(src -> {
			src.readFrames(
					startTime,
					duration,
					clipStart,
					clipEnd,
					flags,
					maxFps,
					finalReceiver,
					finalFlowControl == null ? ReadFrameFlowControl.unthrottled() : finalFlowControl,
					metrics
			);
		}, metrics);

	}

	@Override
	public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
		withVideoSource(src -> {
			src.readMetadata(flags, (meta, error, finishFlags) -> {
				// The source's own external metadata replaces whatever the period source reported.
				vmr.receiveMeta(meta.edit().externalMetadata(externalMetadata).toMeta(), error, finishFlags);
			}, metrics);
		}, metrics);
	}

	@Override
	public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
		withManifest((manifest, error) -> {
			List<PassthroughPeriod> passthroughPeriods = null;
			if (manifest != null) {
				passthroughPeriods = new ArrayList<>(manifest.periods.size());
				for (DashManifest.Period period : manifest.periods) {
					// A missing or unparsable duration becomes 0; unlike makeSource, passthrough
					// keeps such periods.
					double duration = DashUtil.parseDuration(period.duration, 0);
					final DashManifest.Period cperiod = DashManifest.Period.clonePeriod(period);

					if (audioStreamSelector == null)
						audioStreamSelector = makeDefaultAudioStreamSelector(period);

					if (cperiod.adaptationSets != null && audioStreamSelector != null) {

						// Drops audio sets that the selector rejects and clears the label on every
						// kept set. No filtering happens when no selector can be made.
						cperiod.adaptationSets.removeIf(as -> {
							if ("audio".equals(as.contentType) && !audioStreamSelector.select(as.label))
								return true;
							as.label = null;
							return false;
						});

					}
					passthroughPeriods.add(new PassthroughPeriod(duration, cperiod, PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH));
				}
			}
			receiver.gotManifestPeriods(passthroughPeriods, error);
		}, metrics);
	}

	@Override
	public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
		return getSegmentStreamProvider().getSegmentStream(filename, isVideo);
	}

	/**
	 * The lock covers only the check of periodSources and the manifest request. An existing source
	 * is used outside the lock; otherwise the consumer gets the source that makeSource builds once
	 * the manifest arrives.
	 */
	private void withVideoSource(Consumer<PeriodsVideoSource> sourceConsumer, Metrics metrics) {
		PeriodsVideoSource source;
		synchronized (this) {
			source = periodSources;
			if (source == null) {
				withManifest((manifest, error) -> {
					sourceConsumer.accept(makeSource(manifest, error));
				}, metrics);
			}
		}
		if (source != null)
			sourceConsumer.accept(source);

	}

	/**
	 * Only the first call builds the source, so every waiter gets the same instance, including one
	 * that holds an error.
	 */
	private synchronized PeriodsVideoSource makeSource(DashManifest.MediaPresentationDescription manifest, String error) {
		if (this.periodSources == null) {
			ArrayList<DashPeriodVideoSource> periods = new ArrayList<>((manifest != null && manifest.periods != null) ? manifest.periods.size() : 1);
			ArrayList<Double> durations = new ArrayList<>(((manifest != null && manifest.periods != null) ? manifest.periods.size() : 1));
			double totalDuration = 0;

			if (error == null && manifest != null && manifest.periods != null && !manifest.periods.isEmpty()) {
				try {
					for (DashManifest.Period period : manifest.periods) {
						double duration = DashUtil.parseDuration(period.duration, 0);
						// Periods without a positive duration are skipped. For example, PT10S,
						// PT0S and PT5S give two periods with a total of 15 seconds.
						if (duration > 0) {
							if (audioStreamSelector == null)
								audioStreamSelector = makeDefaultAudioStreamSelector(period);
							periods.add(new DashPeriodVideoSource(getHashKey(), period, duration, getSegmentStreamProvider(), audioStreamSelector));
							durations.add(duration);
							totalDuration += duration;
						}
					}
				} catch(Throwable t) {
					LOG.error(t, "Error parsing manifest");
					error = "Error parsing manifest: " + t.getMessage();
					durations.clear();
					periods.clear();
					totalDuration = 0;
				}
			}

			// Even if there was an error, we will make an empty source on which
			// operations will fail.
			if (error == null && periods.isEmpty())
				error = "Manifest has no periods with a positive duration";
			this.periodSources = new PeriodsVideoSource(periods, durations, totalDuration, error);
		}
		return this.periodSources;
	}

	/**
	 * Returns a selector for the label of the first audio set that has a label, or null if there
	 * is none.
	 */
	private AudioStreamSelector makeDefaultAudioStreamSelector(DashManifest.Period period) {
		if (period.adaptationSets != null) {
			for (DashManifest.AdaptationSet as : period.adaptationSets) {
				if (as.label != null && "audio".equals(as.contentType)) {
					final String audioLabel = as.label; // Only use the first valid
					return lbl -> audioLabel.equals(lbl);
				}
			}
		}
		return null;
	}

	/**
	 * A cached manifest is delivered at once, outside the lock; otherwise the consumer waits, and
	 * only the first waiter starts a load.
	 */
	private synchronized void withManifest(ManifestConsumer manifestConsumer, Metrics metrics) {
		DashManifest.MediaPresentationDescription manifest;
		synchronized (this) {
			manifest = VideoFileIndexCache.getManifest(getHashKey());

			if (manifest == null) {
				if (requestsAwaitingManifest == null)
					requestsAwaitingManifest = new ArrayList<>();
				requestsAwaitingManifest.add(manifestConsumer);

				if (requestsAwaitingManifest.size() == 1) { // Load manifest
					Metrics manifestMetrics = metrics == null ? null : metrics.createChildMetrics("load-manifest");
					loadManifest(manifestMetrics);
				}
			}
		}
		if (manifest != null) {
			manifestConsumer.gotManifest(manifest, null);
		}

	}

	/**
	 * The waiter list is taken under the lock but notified outside it, so consumers can call back
	 * into this object. A failed load is not cached, so the next request loads again.
	 */
	protected void loadedManifest(DashManifest.MediaPresentationDescription manifest, String error, Metrics metrics) {
		if (metrics != null)
			metrics.finish();
		ArrayList<ManifestConsumer> manifestReceivers;
		synchronized (this) {
			if (manifest != null)
				VideoFileIndexCache.putManifest(getHashKey(), manifest);
			manifestReceivers = requestsAwaitingManifest;
			requestsAwaitingManifest = null;
		}
		if (manifestReceivers != null) {
			for (ManifestConsumer recv : manifestReceivers) {
				recv.gotManifest(manifest, error);
			}
		}
	}

	private void loadManifest(Metrics manifestMetrics) {
		getManifestStream((manifestStream, err) -> {
			if (err != null) {
				loadedManifest(null, "Error loading manifest: " + err, manifestMetrics);
			} else if (manifestSize != null) {
				loadManifestWithSize(manifestStream, manifestMetrics);
			} else {
				// The manifest size is not known yet, so the stream is asked for it first.
				manifestStream.streamSize(
						streamSize -> {
							this.manifestSize = streamSize;
							loadManifestWithSize(manifestStream, manifestMetrics);
						},
						manifestMetrics
				);
			}
		}, manifestMetrics);
	}

	private void loadManifestWithSize(MediaServerStream manifestStream, Metrics metrics) {
		int manifestSize;

		// A negative size is treated as unknown.
		if (this.manifestSize == null || this.manifestSize < 0) {
			loadedManifest(null, "Cannot determine manifest size", metrics);
			return;
		}

		if (this.manifestSize > MAX_MANIFEST_SIZE_BYTES) {
			loadedManifest(null, "DASH manifest too big " + this.manifestSize + " > " + MAX_MANIFEST_SIZE_BYTES, metrics);
			return;
		}

		// Fits an int because of the size cap checked above.
		manifestSize = this.manifestSize.intValue();

		manifestStream.multiRead(new long[] { 0 }, new int[] { manifestSize }, 1, 0, (readIndex, data, isShort, error) -> {
			DashManifest.MediaPresentationDescription manifest = null;

			// A read error is passed on unchanged.
			if (error != null) {
				// Nothing to do anymore
			} else if (isShort) {
				error = "Incomplete read of manifest (got " + data.remaining() + "; expected " + this.manifestSize + ")";
			} else {
				// Saves the start position so the error path can rewind and quote the manifest.
				int startPos = data.position();
				try (Reader reader = new InputStreamReader(new ByteBufferInputStream(data), StandardCharsets.UTF_8)) {
					XMLInputFactory xif = XMLInputFactory.newFactory();
					// DTD handling and external entities are turned off before parsing the
					// manifest.
					xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader xsr = xif.createXMLStreamReader(reader);
					// Wrapped so that the unmarshaller matches element and attribute names without
					// their XML namespace.
					XMLReaderWithoutNamespace xr = new XMLReaderWithoutNamespace(xsr);
					Unmarshaller unmarshaller = DESERIALIZER.createUnmarshaller();
					manifest = (DashManifest.MediaPresentationDescription) unmarshaller.unmarshal(xr);
				} catch (JAXBException | XMLStreamException | IOException e) {
					String man;
					data.position(startPos);
					// Quotes at most the first 500 bytes of the manifest in the error message.
					data.limit(Math.min(startPos + 500, data.limit()));
					try {
						man = StandardCharsets.UTF_8.decode(data).toString();
					} catch (Throwable e1) {
						man = e1.getMessage();
					}

					LOG.error(e, "Failed to deserialize manifest");
					error = "Malformed manifest: " + e.getMessage() + " : " + man;
				}
			}

			loadedManifest(manifest, error, metrics);
		}, true, metrics);
	}

	/**
	 * Reports an empty namespace for every element and attribute, so namespaced and plain
	 * manifests bind the same way.
	 */
	public static class XMLReaderWithoutNamespace extends StreamReaderDelegate {
		public XMLReaderWithoutNamespace(XMLStreamReader reader) {
			super(reader);
		}

		@Override
		public String getAttributeNamespace(int arg0) {
			return "";
		}

		@Override
		public String getNamespaceURI() {
			return "";
		}
	}

	/**
	 * Chains the periods on one timeline using their durations; the superclass picks the entry
	 * index for each read.
	 */
	class PeriodsVideoSource extends ConcatRandomAccessFrameSource {
		private DashPeriodVideoSource[] periods;
		private double totalDuration;
		private String error;

		public PeriodsVideoSource(ArrayList<DashPeriodVideoSource> periods, ArrayList<Double> durations,
				double totalDuration, String error) {
			super(Doubles.toArray(durations));
			this.periods = periods.toArray(new DashPeriodVideoSource[periods.size()]);
			this.totalDuration = totalDuration;
			this.error = error;
		}

		@Override
		protected void readEntryFrames(int entryIndex, double startTime, double duration, double clipStart, double clipEnd,
				int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
			// With an error, every read fails at once with the stored message.
			if (error != null) {
				vfr.finished(0, error, flags & 7);
			} else {
				// The clip end is capped at this period's duration.
				periods[entryIndex].readFrames(startTime, duration, clipStart, Math.min(clipEnd, durations[entryIndex]), flags, maxFps, vfr, flowControl, metrics);
			}
		}

		void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
			if (error != null) {
				vmr.receiveMeta(VideoSourceMetadata.build().externalMetadata(BaseDashVideoFileSource.this.externalMetadata).duration(totalDuration).toMeta(), error, flags & 7);
			} else {
				// With no error, the list has at least one period, so periods[0] exists; its
				// metadata is used, with the duration replaced by the total of all periods.
				periods[0].readMetadata(flags, (meta, error, resultFlags) -> {
					vmr.receiveMeta(
							meta.edit()
							.externalMetadata(BaseDashVideoFileSource.this.externalMetadata)
							.duration(this.totalDuration)
							.toMeta(),
							error,
							resultFlags
					);
				}, metrics);
			}
		}

		@Override
		public String toString() {
			return BaseDashVideoFileSource.this.toString() + " periods";
		}
	}

}
