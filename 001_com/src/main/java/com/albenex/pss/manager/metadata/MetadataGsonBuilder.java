/*
 * Builds a fixed set of Gson instances once, when the class is loaded, and hands the same
 * instances out through the static accessors at the bottom of the class. Most start from
 * newGsonBuilder, which registers the shared adapters (digest, transform matrix, packed aspect
 * ratio, annotation key frames and TypeAdapterUtil's sets). A few start from a bare GsonBuilder
 * and get only what their init method registers. The id/ref gson keeps per-thread numbering state
 * in two ThreadLocals, so createRefGson must be called on the writing or reading thread before
 * each serialization session. The nested adapter classes handle individual types for these
 * builders.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.download.WatchguardEventMetadata;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;
import com.albenex.pss.util.json.JsonEnumAdapterFactory;
import com.albenex.pss.util.json.adapters.DateToIsoLocalDateTypeAdapter;
import com.albenex.pss.util.json.adapters.DateToIsoTimeSecsTypeAdapter;
import com.albenex.pss.util.json.adapters.DateToIsoTimeTypeAdapter;
import com.albenex.pss.util.json.adapters.DateToTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.InstantToTimestampTypeAdapter;
import com.albenex.pss.util.json.adapters.LocalTimeTypeAdapter;
import com.albenex.pss.util.json.adapters.ObjectWithGsonOverridesTypeAdapterFactory;
import com.albenex.pss.util.json.adapters.UtcMidnightDateLocalDateTimestampTypeAdapter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;

import org.jose4j.jwk.JsonWebKey;

public class MetadataGsonBuilder {

	/**
	 * Static initializers run in declaration order, so each Gson is built exactly once at class
	 * load, and every accessor returns that shared instance rather than a new one.
	 */
	private static final Gson simpleGson = initSimpleGson();
	private static final Gson simpleGsonWithUppercase = initSimpleGsonWithUppercase();
	private static final Gson simpleGsonWithNulls = initSimpleGsonWithNulls();
	/**
	 * Built by the same method as simpleGson, so it has the same configuration but is a separate
	 * instance.
	 */
	private static final Gson webApiGson = initSimpleGson();
	private static final Gson webApiHtmlGson = initWebApiHtmlGson();
	private static final Gson webApiPrettyGson = initWebApiPrettyGson();
	private static final Gson webApiHtmlPrettyGson = initWebApiHtmlPrettyGson();
	private static final Gson incidentMetadataExportGson = initIncidentMetadataExportGson();
	private static final Gson clearanceJwsGson = initClearanceJwsGson();
	private static final Gson clearanceCamelCaseGson = initClearanceCamelCaseGson();
	private static final Gson clearanceUnderscoresGson = initClearanceUnderscoresGson();
	private static final Gson ccVaultGson = initCcVaultGson();
	private static final Gson idRefGson = initIdRefGson();
	private static final Gson auditGson = initAuditGson();
	private static final Gson gridGson = initGridGson();
	private static final Gson wgMetadataGson = initWgMetadataGson();
	private static final Gson ccAwareGson = initCcAwareGson();
	private static final Gson portalGson = initPortalGson();

	// Per-thread reference numbering state used by the id/ref gson
	static ThreadLocal<Long> nextRef = new ThreadLocal<Long>();
	/**
	 * Maps each ref number to the object it was given to, and is filled by both write and read in
	 * the ref adapter. Until createRefGson replaces the map, it holds strong references to every
	 * object seen on this thread. nextRef is read without a null check, so writing with the ref
	 * gson on a thread where createRefGson was never called fails when the null Long is unboxed.
	 */
	static ThreadLocal<HashMap<Long, ReferenceableMetadata>> objByRef = new ThreadLocal<HashMap<Long, ReferenceableMetadata>>();

	/////////////////////////////////////////////////////////////////////
	// Initialise the Gsons. Each gson has a specialized use.
	//

	private static Gson initSimpleGson()
	{
		return newGsonBuilder().disableHtmlEscaping().create();
	}

	private static Gson initSimpleGsonWithUppercase()
	{
		// Upper camel case turns a field named userType into the JSON key UserType, both when
		// writing and when reading.
		return newGsonBuilder()
				.disableHtmlEscaping()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create();
	}

	private static Gson initSimpleGsonWithNulls()
	{
		// With serializeNulls, null fields are written as "name":null instead of being left out.
		return newGsonBuilder()
				.serializeNulls()
				.disableHtmlEscaping()
				.create();
	}

	private static Gson initWebApiHtmlGson()
	{
		return newGsonBuilder().create();
	}

	private static Gson initWebApiPrettyGson()
	{
		return newGsonBuilder()
				.disableHtmlEscaping()
				.setPrettyPrinting()
				.create();
	}

	private static Gson initWebApiHtmlPrettyGson()
	{
		return newGsonBuilder().setPrettyPrinting().create();
	}

	private static Gson initIncidentMetadataExportGson()
	{
		// A bare GsonBuilder, so none of the shared adapters from newGsonBuilder apply here. Only
		// the date types registered below are customised.
		GsonBuilder incidentMetadataExportBuilder = new GsonBuilder();
		incidentMetadataExportBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter());
		incidentMetadataExportBuilder.registerTypeAdapter(java.sql.Date.class, new DateToIsoTimeTypeAdapter());
		incidentMetadataExportBuilder.registerTypeAdapter(java.sql.Timestamp.class, new DateToIsoTimeTypeAdapter());
		incidentMetadataExportBuilder.registerTypeAdapter(LocalDate.class, new DateToIsoLocalDateTypeAdapter());
		incidentMetadataExportBuilder.disableHtmlEscaping();
		incidentMetadataExportBuilder.setPrettyPrinting();
		return incidentMetadataExportBuilder.create();
	}

	private static Gson initClearanceJwsGson()
	{
		// The Date adapter is registered after the builder returned by JwsUtil. Gson prefers the
		// later registration for a type, so this adapter decides how Date values are handled.
		final GsonBuilder clearanceJwsBuilder = JwsUtil.createGsonBuilder(true)
			.setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE );
		clearanceJwsBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter());
		return clearanceJwsBuilder.create();
	}

	private static Gson initClearanceCamelCaseGson()
	{
		final GsonBuilder clearanceCamelCaseBuilder = new GsonBuilder();
		clearanceCamelCaseBuilder.setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE );
		clearanceCamelCaseBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter());
		return clearanceCamelCaseBuilder.create();
	}

	private static Gson initClearanceUnderscoresGson()
	{
		final GsonBuilder clearanceUnderscoresBuilder = newGsonBuilder();
		// Lower case with underscores turns a field named userType into the key user_type.
		clearanceUnderscoresBuilder.setFieldNamingPolicy( FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES );
		return clearanceUnderscoresBuilder.create();
	}

	private static Gson initCcVaultGson()
	{
		final GsonBuilder ccVaultBuilder = newGsonBuilder();
		// Boxed Double values are written rounded to six decimal places by
		// TruncatedDoubleTypeAdapter.
		ccVaultBuilder.registerTypeAdapter(Double.class, new TruncatedDoubleTypeAdapter());
		ccVaultBuilder.disableHtmlEscaping();
		return ccVaultBuilder.create();
	}

	private static Gson initIdRefGson()
	{
		final GsonBuilder idRefBuilder = newGsonBuilder();
		// enableComplexMapKeySerialization writes maps whose keys are not primitives or strings as
		// arrays of [key, value] pairs, rather than using each key's toString.
		idRefBuilder.registerTypeAdapterFactory(new AuditUserMetadataInspectorAdapterFactory());
		idRefBuilder.registerTypeAdapterFactory(new ReferenceableMetaDataRefSubstitutionAdapterFactory());
		idRefBuilder.enableComplexMapKeySerialization();
		idRefBuilder.disableHtmlEscaping();
		return idRefBuilder.create();
	}


	private static Gson initAuditGson()
	{
		// Exclusion strategy for auditing
		ExclusionStrategy strategy = new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(final FieldAttributes f) {
				// A field is dropped when it carries @AuditField with ignore() true, or when its
				// name is one of the five id or version bookkeeping names listed. A field matching
				// either rule is never written or read.
				return (f.getAnnotation(AuditField.class) != null && f.getAnnotation(AuditField.class).ignore())
						|| StringUtil.areEqual(f.getName(), "globalVersion")
						|| StringUtil.areEqual(f.getName(), "id")
						|| StringUtil.areEqual(f.getName(), "version")
						|| StringUtil.areEqual(f.getName(), "transientId")
						|| StringUtil.areEqual(f.getName(), "transientIdValid");
			}

			@Override
			public boolean shouldSkipClass(final Class<?> clazz) {
				// A whole class marked @AuditField(ignore = true) is skipped wherever it appears
				// as a field type.
				return (clazz.getAnnotation(AuditField.class) != null && clazz.getAnnotation(AuditField.class).ignore());
			}
		};

		// A bare builder, so every date and time type is given a timestamp adapter explicitly.
		// serializeNulls makes absent values show as explicit nulls in the audit JSON.
		final GsonBuilder auditBuilder = new GsonBuilder();
		auditBuilder.enableComplexMapKeySerialization();
		auditBuilder.disableHtmlEscaping();
		auditBuilder.registerTypeAdapterFactory(new JsonEnumAdapterFactory());
		auditBuilder.registerTypeAdapterFactory(new ObjectWithGsonOverridesTypeAdapterFactory());
		auditBuilder.registerTypeAdapterFactory(NonNestingAuditEntityTypeAdapter.FACTORY);
		auditBuilder.registerTypeAdapterFactory(PersistentCollectionTypeAdapter.FACTORY);
		auditBuilder.registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter());
		auditBuilder.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter());
		auditBuilder.registerTypeAdapter(java.sql.Date.class, new DateToTimestampTypeAdapter());
		auditBuilder.registerTypeAdapter(Timestamp.class, new DateToTimestampTypeAdapter());
		auditBuilder.registerTypeAdapter(LocalDate.class, new UtcMidnightDateLocalDateTimestampTypeAdapter());
		auditBuilder.registerTypeAdapter(LocalTime.class, new LocalTimeTypeAdapter());
		auditBuilder.registerTypeAdapter(Digest.class, new DigestTypeAdapter());
		auditBuilder.registerTypeAdapter(CustomField.class, new CustomFieldDeserializer());
		auditBuilder.serializeNulls();
		auditBuilder.setExclusionStrategies(strategy);
		return auditBuilder.create();
	}

	public static class CustomFieldDeserializer implements JsonDeserializer<CustomField>
	{
		private static final String CLASS_META_KEY = "CLASS_META_KEY";

		public CustomField deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
		{
			// Expects a JSON object that carries the concrete class name as a string under
			// CLASS_META_KEY.
			final JsonObject jsonObj = jsonElement.getAsJsonObject();
			final String className = jsonObj.get(CLASS_META_KEY).getAsString();
			try
			{
				final Class<?> clz = Class.forName(className);
				// Only CustomField implementations may be instantiated from the stored class name
				if (!CustomField.class.isAssignableFrom(clz)) {
					throw new JsonParseException("Not a custom field class: " + className);
				}
				// Deserializes as the concrete class. This deserializer is registered for exactly
				// CustomField.class, so the subclass is bound by another adapter and does not come
				// back here.
				return context.deserialize(jsonObj, clz);
			}
			catch (ClassNotFoundException e)
			{
				// An unknown class name is turned into a JsonParseException, so callers see one
				// failure type.
				throw new JsonParseException(e);
			}
		}
	}

	private static class ReferenceableMetaDataRefSubstitutionAdapterFactory implements TypeAdapterFactory {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public final <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
			// This factory must only handle ReferenceableMetaData and subclasses
			if (!ReferenceableMetadata.class.isAssignableFrom(type.getRawType())) {
				// Returning null tells Gson to try the next factory for this type.
				return null;
			}
			// getDelegateAdapter skips this factory, so the delegate is the adapter that would
			// have been used without it, and wrapping does not recurse.
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return (TypeAdapter<T>) new ReferenceableMetaDataRefSubstitutionAdapter(delegate);
		}
	}

	private static class ReferenceableMetaDataRefSubstitutionAdapter<T extends ReferenceableMetadata> extends TypeAdapter<T>
	{
		private final TypeAdapter<T> delegate;
		public ReferenceableMetaDataRefSubstitutionAdapter(TypeAdapter<T> delegate) {
			this.delegate = delegate;
		}

		@Override
		public void write(final JsonWriter out, final T value) throws IOException {
			if (value == null) {
				out.nullValue();
				return;
			}

			// An object already written in full in this createRefGson session is written only as
			// its number. A ref left over from an earlier session is replaced by a new one.
			if (value.ref != null && objByRef.get().get(value.ref) == value) {
				out.value(value.ref);
			} else {
				// For example, the first new object in a session gets ref 1, and nextRef becomes
				// 2. The next time that same object is written, the lookup above finds it and only
				// 1 is written.
				final long ref = nextRef.get();
				nextRef.set(ref + 1);
				// The ref and map entry are set before the delegate writes the fields. If the
				// object is reached again while it is being written, the check above finds it and
				// writes just its number instead of recursing.
				value.ref = ref;
				objByRef.get().put(ref, value);
				delegate.write(out, value);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public T read(final JsonReader in) throws IOException {
			final long ref;
			// A number or numeric string is a back-reference to an object already read in this
			// session. Any other token is read in full by the delegate. A reference therefore has
			// to appear after the full object it points to.
			switch (in.peek()) {
				case NULL:
					in.nextNull();
					return null;
				case NUMBER:
					ref = in.nextLong();
					final ReferenceableMetadata obj1 = objByRef.get().get(ref);
					if (obj1 == null) {
						throw new IOException("Reference to non-existent object ref " + ref);
					}
					return (T) obj1;

				case STRING:
					String refStr = in.nextString();
					// The string form is parsed with Long.parseLong, so "12" resolves like 12, and
					// a non-numeric string throws NumberFormatException.
					final ReferenceableMetadata obj2 = objByRef.get().get(Long.parseLong(refStr));
					if (obj2 == null) {
						throw new IOException("Reference to non-existent object ref " + refStr);
					}
					return (T) obj2;

				default:
					// A fully read object is registered under the ref it carries, so later
					// references to that number resolve to this same instance.
					final T value = delegate.read(in);
					if (value.ref != null) {
						objByRef.get().put(value.ref, value);
					}
					return value;
			}
		}
	}

	private static class DigestTypeAdapter extends TypeAdapter<Digest> {
		@Override
		public void write(final JsonWriter out, final Digest value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Reading this back depends on toString giving a type name, a colon, then the
				// digest data.
				out.value(value.toString());
			}
		}

		@Override
		public Digest read(final JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			} else {
				final String digestStr = in.nextString();
				// The split is at the first colon. The text before it names the digest type, and
				// the trimmed text after it is converted to bytes by DigestController.
				final int colonIndex = digestStr.indexOf(':');
				if (colonIndex == -1) {
					throw new IOException("Invalid digest string '" + digestStr + "'");
				}
				final byte[] digestData = DigestController.toByteArray(digestStr.substring(colonIndex + 1).trim());
				final Digest.DigestType digestType = DigestController.parseDigestType(digestStr.substring(0, colonIndex));
				return new Digest(digestType, digestData);
			}
		}
	}

	private static class AuditUserMetadataInspectorAdapterFactory implements TypeAdapterFactory {
		@Override
		public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
			if (!AuditUserMetadata.class.isAssignableFrom(type.getRawType())) {
				return null; // this factory only creates converters for AuditUserMetadata or a subclass
			}

			@SuppressWarnings("unchecked")
			final TypeAdapter<T> auditUserTypeAdapter = (TypeAdapter<T>) new AuditUserMetadataInspectorTypeAdapter(gson, this).nullSafe();
			return auditUserTypeAdapter;
		}
	}

	/**
	 * Handles accepting legacy JSON AuditUser values with userType="OPERATOR" and substituting PSS_USER,
	 * and standard delegation.
	 */
	private static class AuditUserMetadataInspectorTypeAdapter extends TypeAdapter<AuditUserMetadata> {
		private final TypeAdapter<JsonElement> elementAdapter;
		private final TypeAdapter<AuditUserMetadata> delegateAdapter;

		public AuditUserMetadataInspectorTypeAdapter(final Gson gson, final TypeAdapterFactory factory) {
			this.elementAdapter = gson.getAdapter(JsonElement.class);
			// The delegate is fetched for AuditUserMetadata.class and skips this factory, so it
			// does the normal field binding without calling back into this adapter.
			this.delegateAdapter = gson.getDelegateAdapter(factory, TypeToken.get(AuditUserMetadata.class));
		}

		@Override
		public AuditUserMetadata read(final JsonReader in) throws IOException {
			// The whole object is read into a tree first. This lets userType be rewritten wherever
			// it appears in the object, before fields are bound.
			final JsonObject object = elementAdapter.read(in).getAsJsonObject();

			// with old audit records, userType may be "OPERATOR" instead of "PSS_USER"
			if (object.has("userType") && StringUtil.areEqual(object.get("userType").getAsString(), "OPERATOR")) {
				object.addProperty("userType", AuditUser.UserType.PSS_USER.name());
			}
			return delegateAdapter.fromJsonTree(object);
		}

		@Override
		public void write(JsonWriter out, AuditUserMetadata value) throws IOException {
			// Writing takes no special step: the delegate's tree is written out unchanged.
			elementAdapter.write(out, delegateAdapter.toJsonTree(value));
		}
	}

	private static class SimpleTransformMatrixTypeAdapter extends TypeAdapter<SimpleTransformMatrix> {
		@Override
		public void write(final JsonWriter out, final SimpleTransformMatrix value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Written as the enum ordinal. An ordinal of 2, for example, comes back through
				// fromOrdinal(2) on read.
				out.value(value.ordinal());
			}
		}

		@Override
		public SimpleTransformMatrix read(final JsonReader in) throws IOException {
			final SimpleTransformMatrix matrix;
			// Both the name string and the ordinal number are accepted on read, though write
			// always produces the number.
			switch (in.peek()) {
				case NULL:
					in.nextNull();
					matrix = null;
					break;
				case STRING:
					matrix = SimpleTransformMatrix.valueOf(in.nextString());
					break;
				default:
					matrix = SimpleTransformMatrix.fromOrdinal(in.nextInt());
					break;
			}
			return matrix;
		}
	}

	private static class VideoDarTypeAdapter extends TypeAdapter<VideoDar> {
		@Override
		public void write(final JsonWriter out, final VideoDar value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Written in packed integer form
				out.value(value.toPacked());
			}
		}

		@Override
		public VideoDar read(final JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			} else {
				// The packed integer is turned back into a VideoDar by fromPacked, the counterpart
				// of toPacked in write.
				return VideoDar.fromPacked(in.nextInt());
			}
		}
	}

	/**
	 * TypeAdapterFactory for AnnotationKeyFrameTypeAdapter
	 *
	 */
	private static class AnnotationKeyFrameTypeAdapterFactory implements TypeAdapterFactory
	{
		/**
		 * Create a TypeAdapter for the specified type.
		 */
		@SuppressWarnings("unchecked")
		@Override public final <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type)
		{
			// Matches the exact class only, so a subclass of AnnotationKeyFrame does not get this
			// adapter.
			if (AnnotationConfig.AnnotationKeyFrame.class==type.getRawType())
				return (TypeAdapter<T>) new AnnotationKeyFrameTypeAdapter(gson);
			else
				return null;
		}
	}

	/**
	 * AnnotationKeyFrameTypeAdapter
	 *
	 * Reads and writes an AnnotationKeyFrame as an object holding the time, either the points array
	 * or the x/y/width/height bounds, and the isEased/isTerminal flags when set.
	 *
	 */
	private static class AnnotationKeyFrameTypeAdapter extends TypeAdapter<AnnotationConfig.AnnotationKeyFrame>
	{
		Gson gson;

		AnnotationKeyFrameTypeAdapter(Gson gson)
		{
			this.gson = gson;
		}

		@Override
		public void write(final JsonWriter out, final AnnotationConfig.AnnotationKeyFrame value) throws IOException
		{
			if (value == null) {
				out.nullValue();
				return;
			}

			out.beginObject();
			// time is written on every frame, even when it is zero.
			out.name("time").value(value.time);

			// When both points and bounds are set, only points are written. When neither is set,
			// the frame carries only time and any flags.
			if (value.points!=null) {
				out.name("points");
				gson.toJson(value.points, Point2D.Double[].class, out);
			}
			else
			if (value.bounds != null)
			{
				out.name("x").value(value.bounds.x);
				out.name("y").value(value.bounds.y);
				out.name("width").value(value.bounds.width);
				out.name("height").value(value.bounds.height);
			}

			// The flags are written only when true, and a missing flag reads back as false.
			if (value.isEased)
				out.name("isEased").value(true);

			if (value.isTerminal)
				out.name("isTerminal").value(true);

			out.endObject();
		}

		@Override
		public AnnotationConfig.AnnotationKeyFrame read(JsonReader in) throws IOException
		{
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			AnnotationConfig.AnnotationKeyFrame frame = new AnnotationConfig.AnnotationKeyFrame();
			// Bounds fields that are missing from the input default to 0.
			double x = 0, y = 0, w = 0, h = 0;

			in.beginObject();
			while( in.peek() == JsonToken.NAME )
			{
				final String name = in.nextName();
				switch( name )
				{
					case "time"       : frame.time       = in.nextDouble(); break;
					case "x"          : x                = in.nextDouble(); break;
					case "y"          : y                = in.nextDouble(); break;
					case "width"      : w                = in.nextDouble(); break;
					case "height"     : h                = in.nextDouble(); break;
					case "isEased"    : frame.isEased    = in.nextBoolean(); break;
					case "isTerminal" : frame.isTerminal = in.nextBoolean(); break;
					// The points array is read with the same Gson that created this adapter, so
					// any Point2D.Double adapter registered there applies.
					case "points"     : frame.points     = gson.fromJson(in, Point2D.Double[].class); break;
					default: break;
				}
			}
			in.endObject();

			// For example, {"time":1.5,"x":10,"y":20} has no points, so it gets bounds (10, 20, 0,
			// 0). A frame written with neither points nor bounds also comes back with zero bounds.
			if (frame.points==null)
				// Bounds are used only when no points were supplied
				frame.bounds = new Rectangle2D.Double(x,y,w,h);

			return frame;
		}
	}

	private static class TruncatedDoubleTypeAdapter extends TypeAdapter<Double> {
		@Override
		public void write(final JsonWriter out, final Double value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Rounds half-even to six places: 1.23456789 is written as 1.234568, and 0.0000005
				// as 0.000000. NaN or infinite values make BigDecimal.valueOf throw
				// NumberFormatException.
				out.value(BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_EVEN));
			}
		}

		@Override
		public Double read(final JsonReader in) throws IOException {
			// nextString also accepts a number token. A JSON null is read as null.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			final String value = in.nextString();
			try {
				return Double.parseDouble(value);
			} catch (final NumberFormatException ex) {
				// Text that does not parse as a double becomes null instead of failing the whole
				// read.
				return null;
			}
		}
	}

	private static class CodecTypeAdapter extends TypeAdapter<Codec> {
		@Override
		public void write(final JsonWriter out, final Codec value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Written with toString and read back with Codec.forName, so a round trip relies
				// on those two agreeing.
				out.value(value.toString());
			}
		}

		@Override
		public Codec read(final JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			} else {
				return Codec.forName(in.nextString());
			}
		}
	}

	private static class MetadataEventDetailsTypeAdapter extends TypeAdapter<WatchguardEventMetadata.MetadataEventDetails> {
		@Override
		public void write(final JsonWriter out, final WatchguardEventMetadata.MetadataEventDetails value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.beginObject();
				// The keys are capitalised, unlike the field names, and match what read expects.
				out.name("Reason").value(value.reason);
				out.name("Requester").value(value.requester);
				out.endObject();
			}
		}

		@Override
		public WatchguardEventMetadata.MetadataEventDetails read(final JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			} else if (in.peek() == JsonToken.BEGIN_OBJECT) {
				WatchguardEventMetadata.MetadataEventDetails event = new WatchguardEventMetadata.MetadataEventDetails();
				in.beginObject();
				while( in.peek() == JsonToken.NAME )
				{
					final String name = in.nextName();
					switch( name )
					{
						case "Reason": event.reason = in.nextString(); break;
						case "Requester": event.requester = in.nextString(); break;
						default: in.skipValue(); break;
					}
				}
				in.endObject();
				return event;
			} else {
				// Non-object values are consumed and ignored
				in.nextString();
				return null;
			}
		}
	}

	private static Gson initGridGson()
	{
		// Adds only the Codec string adapter on top of the shared set.
		final GsonBuilder gridBuilder = newGsonBuilder();
		gridBuilder.disableHtmlEscaping();
		gridBuilder.registerTypeAdapter(Codec.class, new CodecTypeAdapter());
		return gridBuilder.create();
	}

	private static Gson initWgMetadataGson()
	{
		final GsonBuilder wgMetadataBuilder = newGsonBuilder();
		// Only the event-details type gets custom handling. The rest of the event metadata uses
		// the shared adapters.
		wgMetadataBuilder.registerTypeAdapter(WatchguardEventMetadata.MetadataEventDetails.class, new MetadataEventDetailsTypeAdapter());
		wgMetadataBuilder.disableHtmlEscaping();
		return wgMetadataBuilder.create();
	}

	private static Gson initCcAwareGson()
	{
		// ccAware and portal have the same configuration, built as separate instances. Both use a
		// bare builder, so only Date gets special handling, as ISO time with seconds.
		final GsonBuilder ccAwareBuilder = new GsonBuilder();
		ccAwareBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeSecsTypeAdapter());
		ccAwareBuilder.disableHtmlEscaping();
		return ccAwareBuilder.create();
	}

	private static Gson initPortalGson()
	{
		final GsonBuilder portalBuilder = new GsonBuilder();
		portalBuilder.registerTypeAdapter(Date.class, new DateToIsoTimeSecsTypeAdapter());
		portalBuilder.disableHtmlEscaping();
		return portalBuilder.create();
	}

	private static ExclusionStrategy initStrategy()
	{
		// Gives the same field and class rule as the exclusion strategy built inside
		// initAuditGson.
		return new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(final FieldAttributes f) {
				return (f.getAnnotation(AuditField.class) != null && f.getAnnotation(AuditField.class).ignore())
						|| StringUtil.areEqual(f.getName(), "globalVersion")
						|| StringUtil.areEqual(f.getName(), "id")
						|| StringUtil.areEqual(f.getName(), "version")
						|| StringUtil.areEqual(f.getName(), "transientId")
						|| StringUtil.areEqual(f.getName(), "transientIdValid");
			}

			@Override
			public boolean shouldSkipClass(final Class<?> clazz) {
				return (clazz.getAnnotation(AuditField.class) != null && clazz.getAnnotation(AuditField.class).ignore());
			}
		};
	}

	private static GsonBuilder newGsonBuilder()
	{
		final GsonBuilder builder = new GsonBuilder();
		// Gson prefers the most recently registered adapter for a type. Adapters registered later
		// in this method therefore take precedence over earlier ones for the same type.
		TypeAdapterUtil.registerTypeAdapters(builder);

		builder.registerTypeAdapter(Digest.class, new DigestTypeAdapter());
		builder.registerTypeAdapter(JsonWebKey.class, new JwsUtil.JwkAdapter(false));
		builder.registerTypeAdapter(SimpleTransformMatrix.class, new SimpleTransformMatrixTypeAdapter());
		builder.registerTypeAdapter(VideoDar.class, new VideoDarTypeAdapter());
		builder.registerTypeAdapterFactory(new AnnotationKeyFrameTypeAdapterFactory());

		TypeAdapterUtil.registerCommonTypeAdapters(builder);
		builder.registerTypeAdapter(UpgradeState.class, new UpgradeState.Adapter());

		return builder;
	}

	/////////////////////////////////////////////////////////////////////
	// Provide Gsons for access and use.
	//

	/**
	 *
	 * @return the shared gson without HTML escaping
	 */
	public static Gson createSimpleGson() {
		// Although the method is named create, it returns the shared instance built at class load.
		return simpleGson;
	}

	/**
	 * Gson that will create JSON with uppercase field names.
	 *
	 * @return the shared upper camel case gson
	 */
	public static Gson createSimpleGsonWithUppercase() {
		return simpleGsonWithUppercase;
	}

	/**
	 *
	 * @return a gson with null serialization support included
	 */
	public static Gson createSimpleGsonWithNulls() {
		return simpleGsonWithNulls;
	}

	/**
	 *
	 * @return gson for manipulating audit string
	 */
	public static Gson createAuditGson() {
		return auditGson;
	}

	/**
	 *
	 * @return gson for sending metadata to the grid
	 */
	public static Gson createGridGson() {
		return gridGson;
	}

	/**
	 * Resets the reference numbering for the current thread.
	 *
	 * @return gson that writes repeated metadata objects as references
	 */
	public static Gson createRefGson() {
		// Restarts numbering at 1 with an empty map for this thread. Each serialization or parsing
		// session should get its own call, or refs from the previous one would still resolve.
		nextRef.set(1L);
		objByRef.set(new HashMap<Long, ReferenceableMetadata>());
		return idRefGson;
	}

	/**
	 *
	 * @return web API gson, with or without HTML escaping
	 */
	public static Gson createWebApiGson(final boolean enableHtmlEscaping) {
		// true gives the instance with Gson's default HTML escaping. false gives one that writes
		// <, > and & as they are.
		return enableHtmlEscaping ? webApiHtmlGson : webApiGson;
	}

	/**
	 *
	 * @return pretty printing web API gson, with or without HTML escaping
	 */
	public static Gson createPrettyWebApiGson(final boolean enableHtmlEscaping) {
		return enableHtmlEscaping ? webApiHtmlPrettyGson : webApiPrettyGson;
	}

	/**
	 *
	 * @return gson for use when transmitting GsonAnnotationConfigs over the wire
	 */
	public static Gson createAnnotationConfigGson() {
		// Returns the same instance as createWebApiGson(false).
		return webApiGson;
	}

	/**
	 *
	 * @return gson for use for annotations in the asset metadata
	 */
	public static Gson createAssetInfoGson() {
		// Returns the same instance as createWebApiGson(false).
		return webApiGson;
	}
	
	/**
	 * 
	 * @return pretty printing gson for incident metadata export
	 */
	public static Gson getIncidentMetadataExportGson()
	{
		return incidentMetadataExportGson;
	}

	public static Gson getWgMetadataGson()
	{
		return wgMetadataGson;
	}

	public static Gson getClearanceJwsGson()
	{
		return clearanceJwsGson;
	}

	public static Gson getClearanceCamelCaseGson()
	{
		return clearanceCamelCaseGson;
	}

	public static Gson getClearanceUnderscoreGson()
	{
		return clearanceUnderscoresGson;
	}

	/**
	 * Composite Clip uses this Gson
	 */
	public static Gson getCompositeClipGson()
	{
		// Returns the same instance as createWebApiGson(false).
		return webApiGson;
	}

	/**
	 * CC Vault uses this Gson
	 */
	public static Gson getCCVaultGson()
	{
		// Returns the instance that rounds boxed Double values to six decimal places.
		return ccVaultGson;
	}

	/**
	 * the Companion Application uses this Gson
	 */
	public static Gson createCompanionAppGson()
	{
		// Returns the same instance as createWebApiGson(false).
		return webApiGson;
	}

	public static Gson getCCAwareGson()
	{
		// Writes Date values as ISO time with seconds.
		return ccAwareGson;
	}

	public static Gson getPortalGson()
	{
		// Configured the same as the CCAware gson but a separate instance.
		return portalGson;
	}
}
