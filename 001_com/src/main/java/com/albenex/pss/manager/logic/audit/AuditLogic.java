/*
 * Computes what changed between two versions of an object and writes it to the audit log, and
 * separately builds template-based audit entries with per-locale translations. For differences,
 * auditDifference first loads lazy Settings data. AuditBuilder.add then serialises both versions
 * to Gson map trees, diffs them with Guava's Maps.difference and walks the result, recursing into
 * nested objects and into lists whose elements are paired by AuditIdentifier fields. Each changed
 * leaf becomes an AuditDifference keyed by a dotted path, with event type, message key, skipping
 * and redaction taken from AuditField and JsonRedact annotations. add formats these through the
 * server bundle into fragments grouped by event type, audit must be called afterwards to write one
 * log entry per type, and comparison errors are collected on the builder rather than thrown.
 */
package com.albenex.pss.manager.logic.audit;

import static com.albenex.pss.util.StringUtil.areEqual;
import static com.albenex.pss.util.StringUtil.containsAll;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;
import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Hibernate;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AuditLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    /**
     * Message key used when neither a class nor a field annotation supplies one; the JSON and XML
     * sub-diffs also fall back to it.
     */
    private static final UiBundle.Key DEFAULT_AUDIT_KEY = Key.auditDefaultSettings;
    /**
     * Alternative fallback key, chosen only in getAuditDifferenceForNewOrRemovedObject for a field
     * that exists only in the new value and is not redacted, that is a value set where there was
     * none before.
     */
    private static final UiBundle.Key DEFAULT_AUDIT_KEY_SET_FROM_NULL = Key.auditSetFromNull;
    /**
     * Gson instance that serialises compared objects and parses them back; the code casts its
     * parsed objects to LinkedTreeMap, so nested objects are handled as those maps throughout the
     * builder.
     */
    private static final Gson GSON = MetadataGsonBuilder.createAuditGson();
    /**
     * Target type for parsing JSON into a string-keyed map; the anonymous TypeToken subclass keeps
     * the generic argument available at runtime.
     */
    private static final Type GSON_TYPE = new TypeToken<Map<String, Object>>(){}.getType();

    /**
     * Placeholder written in place of redacted values, both in formatted messages and in removed
     * or added list elements; getValue writes the same six asterisks as a literal.
     */
    static final String OBFUSCATE_STRING = "******";

    /**
     * Boxed numeric, character and boolean types plus String; isPrimitive also accepts real
     * primitive classes, and enums are checked separately where it is called.
     */
    private static final Set<Class<?>> PRIMITIVE_TYPES =
            Set.of(Double.class, Integer.class, Float.class, Character.class, Byte.class, Long.class, Short.class, Boolean.class, String.class);

    public AuditLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Shortest overload: no override event type and no leading message, so audit writes only the
     * joined difference strings.
     */
    public <T> void auditDifference(T current, T newValue, AuditSession auditSession) {
        auditDifference(current, newValue, auditSession, null);
    }

    /**
     * Main entry point. Lazy data is loaded first because the builder serialises both objects to
     * JSON; a single add call then collects the differences and audit writes them. A non-null
     * overrideEventType replaces the annotation-derived type of every difference, and message with
     * messageFormats forms an optional prefix.
     */
    public <T> void auditDifference(T current, T newValue, AuditSession auditSession, AuditEntry.EventType overrideEventType, Key message, Object... messageFormats) {
        initialiseObjectIfRequired(current);
        initialiseObjectIfRequired(newValue);

        AuditBuilder builder = new AuditBuilder(auditSession).add(current, newValue, overrideEventType);
        builder.audit(message, messageFormats);
    }

    public <T> void auditDifference(T current, T newValue, AuditSession auditSession, AuditEntry.EventType overrideEventType) {
        // The trailing null binds to the Key parameter and leaves messageFormats empty, so no
        // message prefix is written.
        auditDifference(current, newValue, auditSession, overrideEventType,null);
    }

    /**
     * Only Settings is handled. Its incident auto-export profile is refreshed inside a read-only
     * context, and its access-control list is forced to load while that context is open, so the
     * later JSON serialisation reads loaded data. Any other value, and a Settings without a
     * profile, is left untouched.
     */
    private void initialiseObjectIfRequired(Object value) {
        if (value instanceof Settings){
            ExportProfile exportProfile = ((Settings)value).getIncidentAutoExportProfile();
            if (exportProfile != null) {
                try (PssHibernateThreadContext context = logic.getReadOnlyContext()) {
                    context.db.exportProfiles.refresh(exportProfile);
                    Hibernate.initialize(exportProfile.getAccessControlList());
                }
            }
        }
    }

    /**
     * Builds the template-based entry with its translations and passes both to log, so unlike
     * buildEventWithTranslations this method persists the result.
     */
    public void logAudit(AuditEntryBuilder builder, AuditTemplateType templateKey, Object... args) {
        AuditEntry entry = buildEventWithTranslations(builder, templateKey, args);
        log(entry, entry.getAuditLogTranslations());
    }

    /**
     * Note: This method does not save/log the AuditEntry. This should be handled by the caller
     */
    public AuditEntry buildEventWithTranslations(AuditEntryBuilder builder, AuditTemplateType templateKey, Object... args) {
        // A template without an event type is rejected before the builder is touched. The main
        // text substitutes args into the template's own text with MessageFormat, so {0} takes
        // args[0]; the same args are reused for every translated template.
        AuditEntry.EventType eventType = templateKey.getEventType();
        if (eventType == null) {
            throw new IllegalArgumentException("Invalid AuditTemplate: " + templateKey);
        }
        builder.withEventType(eventType);
        builder.withText(MessageFormat.format(templateKey.getTemplateText(), args));
        AuditEntry entry = builder.build();
        entry.setAuditLogTranslations(translateLog(entry, templateKey, args));

        return entry;
    }

    /**
     * Returns the handler without running it; it receives logic::log as its sink and the server
     * bundle for messages.
     */
    public VdsCertificateChangeAuditHandler createVdsCertificateChangeAuditHandler(VdsCertificate oldCertificate, VdsCertificate newCertificate, AuditSession auditSession) {
        return new VdsCertificateChangeAuditHandler(logic::log, logic.getServerBundle(), oldCertificate, newCertificate, auditSession);
    }

    private List<AuditLogTranslation> translateLog(AuditEntry entry, AuditTemplateType auditTemplateType, Object... args) {
        // Makes one translation attempt per enabled audit locale. Locales with neither an event
        // type nor a template translation yield null and are filtered out, so the result may be
        // shorter than the locale list, or empty. Stream.toList returns an unmodifiable list.
        Collection<String> enabledCustomAuditLocales = AuditUiBundle.getAuditLocaleNames();

        return enabledCustomAuditLocales
                .stream()
                .map(localeCode -> translateAuditLog(entry.getEventType().name(), auditTemplateType.name(), localeCode, args))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Fills one locale's translation. A missing event type translation falls back to the raw enum
     * name. A missing template translation leaves the text unset but still returns the object,
     * provided the event type was translated. Only when both are missing is null returned.
     */
    private AuditLogTranslation translateAuditLog(String eventTypeName, String auditTemplateName, String localeCode, Object[] args) {
        AuditLogTranslation auditLogTranslation = new AuditLogTranslation();
        auditLogTranslation.setLanguageLocaleCode(localeCode);

        String translatedEventType = AuditUiBundle.getEventTypeTranslation(localeCode, eventTypeName);
        if (translatedEventType == null) {
            LOG.warn("No audit event type translation found for " + eventTypeName + " and locale " + localeCode);
            auditLogTranslation.setEventTypeMessage(eventTypeName);
        } else {
            auditLogTranslation.setEventTypeMessage(translatedEventType);
        }

        String translatedMessageTemplate = AuditUiBundle.getAuditTemplateTranslation(localeCode, auditTemplateName);
        if (translatedEventType == null && translatedMessageTemplate == null) {
            LOG.warn("No audit log translations found");
            return null;
        }

        if (translatedMessageTemplate == null) {
            LOG.warn("No audit template translation found for " + auditTemplateName + " and locale " + localeCode);
        } else {
            // The translated template receives the same args as the default one, so its
            // placeholder numbering has to match.
            auditLogTranslation.setText(MessageFormat.format(translatedMessageTemplate, args));
        }

        return auditLogTranslation;
    }

    /**
     * Collects differences from one or more add calls, grouped by event type, and writes them when
     * audit is called. As an inner class it uses the enclosing logic and server bundle.
     * auditDifference creates a fresh builder for each call.
     */
    public class AuditBuilder {
        /**
         * Formatted and redacted message fragments per event type; because this is a HashMap, the
         * order in which event types are logged is not fixed.
         */
        private final HashMap<EventType, List<String>> auditDifferences = new HashMap<>();
        private final AuditSession auditSession;
        /**
         * Failures gathered during difference computation instead of being thrown. The list is
         * never cleared, so each add call logs every error collected so far, including those from
         * earlier calls.
         */
        private final List<AuditException> errors = new ArrayList<>();

        public AuditBuilder(AuditSession auditSession) {
            this.auditSession = auditSession;
        }

        public <T> AuditBuilder add(T currentValue, T newValue) {
            return add(currentValue, newValue, null);
        }

        /**
         * The runtime class of the old value, or of the new one when the old is null, drives all
         * reflection lookups. With both null there is nothing to compare, and an Error is thrown.
         */
        public <T> AuditBuilder add(T currentValue, T newValue, EventType overrideEventType) {
            @SuppressWarnings("unchecked")
            Class<T> tClass;
            if (currentValue != null){
                @SuppressWarnings("unchecked")
                Class<T> t = (Class<T>) currentValue.getClass();
                tClass = t;
            } else if (newValue != null){
                @SuppressWarnings("unchecked")
                Class<T> t = (Class<T>) newValue.getClass();
                tClass = t;
            } else {
                throw new Error("Both current and new value are set to null");
            }

            Map<String, AuditDifference> diffs = getDifferences(currentValue, newValue, tClass, overrideEventType);

            for (AuditException auditError : errors ) {
                String auditErrorMessage = auditError.getMessage();
                if (auditError.getCause() != null) {
                    LOG.error(auditError.getCause(), auditErrorMessage);
                } else {
                    LOG.error(auditErrorMessage);
                }
            }

            // Under JUnit any recorded error, from this or an earlier add call, becomes an Error.
            // Otherwise the partial differences are still used.
            if (OsUtil.RUNNING_IN_JUNIT && !errors.isEmpty()){
                throw new Error("Unit test: failed to audit difference between " + currentValue + " and " + newValue);
            }

            Accessor uiBundle = logic.getServerBundle();

            // Each difference is formatted through its message key, with the path, old value and
            // new value as arguments. Differences without an event type are logged and dropped,
            // for example a field whose class and field carry no AuditField annotation when no
            // override is given.
            for (Map.Entry<String, AuditDifference> diff : diffs.entrySet()) {
                if (diff.getValue().eventType == null) {
                    LOG.error(String.format("No Audit event type set for %s", diff.getValue().key));
                } else {
                    auditDifferences.computeIfAbsent(diff.getValue().eventType, k -> new ArrayList<>());
                    String formatted = uiBundle.formatString(diff.getValue().key, diff.getKey(), diff.getValue().current, diff.getValue().newValue);
                    // Hides any token of 64 characters from 0-9 and a-f wrapped in double
                    // asterisks that formatting left in the text; such a token is shown as ******.
                    String redacted = formatted.replaceAll("\\*\\*[0-9a-f]{64}\\*\\*", OBFUSCATE_STRING);
                    auditDifferences.get(diff.getValue().eventType).add(redacted);
                }
            }
            return this;
        }

        /**
         * Writes one audit log entry per event type, made of the message prefix followed by that
         * type's fragments joined by StringUtil.join. Nothing is written when add found no
         * differences.
         */
        public void audit(Key message, Object... messageFormats) {

            String messageString;
            Accessor uiBundle = getLogic().getServerBundle();

            if (message == null) {
                messageString = "";
            } else if (messageFormats.length == 0) {
                // Without format arguments the bundle string gets a trailing space to separate it
                // from the fragments; the formatted variant gets none.
                messageString = uiBundle.getString(message) + " ";
            } else {
                messageString = uiBundle.formatString(message, messageFormats);
            }

            for (Entry<EventType, List<String>> entry : auditDifferences.entrySet()) {
                List<String> value = entry.getValue();
                // Lists are created only immediately before a fragment is added, so they are not
                // empty in practice. If one were, return would also skip every remaining event
                // type.
                if (value.isEmpty()) {
                    return;
                }
                logic.log(AuditLog.event(auditSession, entry.getKey(), messageString + StringUtil.join(value)));
            }
        }

        /**
         * Returns a map from dotted audit path to difference. Only an old value that is an
         * ArrayList or a HashSet takes the collection path; everything else, including a null old
         * value, is compared field by field. Any exception is stored in errors, and the entries
         * collected before it are returned.
         */
        public <T> Map<String, AuditDifference> getDifferences(T oldValue, T newValue, Class<?> tClass, EventType overrideEventType) {
            Map<String, AuditDifference> auditStrings = new HashMap<>();
            try {
                if (oldValue instanceof ArrayList || (oldValue instanceof HashSet)) {
                    getDifferencesOfList(tClass, oldValue, newValue, overrideEventType, auditStrings);
                } else {
                    AuditClassAnalysis tClassAnalysis = new AuditClassAnalysis(tClass);
                    // Both values become JSON trees keyed by serialised field names. A null value
                    // becomes an empty tree, so every field of the other side appears as added or
                    // removed.
                    MapDifference<String, Object> differences = getMapDifferences(tClassAnalysis, oldValue, newValue);

                    // The identifier comes from the old value, or from the new one when the old is
                    // null, so a removed object is still named by its old id.
                    T notNullValue = oldValue == null ? newValue : oldValue;
                    String identifier = getIdentifier(tClass, notNullValue);
                    processDifferencesToAuditStrings(tClass, differences, overrideEventType, identifier, auditStrings);

                    // fields that are only present on one of the two objects
                    for (Map.Entry<String, Object> rightEntry : differences.entriesOnlyOnRight().entrySet()) {
                        // Keys present only in the new tree are reported as added; an ignored
                        // field yields null and is skipped.
                        AuditDifference difference = getAuditDifferenceForNewOrRemovedObject(tClassAnalysis, rightEntry, overrideEventType, true);
                        if (difference != null) {
                            auditStrings.put(rightEntry.getKey(), difference);
                        }
                    }

                    // Keys present only in the old tree are removed fields. This loop runs last,
                    // so its entries replace earlier ones with the same key.
                    for (Map.Entry<String, Object> leftEntry : differences.entriesOnlyOnLeft().entrySet()) {
                        AuditDifference difference = getAuditDifferenceForNewOrRemovedObject(tClassAnalysis, leftEntry, overrideEventType, false);
                        if (difference != null) {
                            auditStrings.put(leftEntry.getKey(), difference);
                        }
                    }
                }
            } catch (AuditException e) {
                errors.add(e);
            } catch (Exception e) {
                errors.add(new AuditException("Unhandled exception while getting audit differences for " + tClass.getSimpleName(), e));
            }
            return auditStrings;
        }

        private <T> void getDifferencesOfList(Class<?> tClass, T oldValue, T newValue, EventType overrideEventType, Map<String, AuditDifference> auditStrings) throws AuditException {
            // For primitive or enum elements, the whole old and new collections form one
            // difference under the empty key. Callers turn that key into the bare field path, for
            // example tags changing from [a] to [a, b].
            if (isPrimitive(tClass) || Enum.class.isAssignableFrom(tClass)) {
                // if the object to compare is a primitive or Enum, we can just audit the difference without looking deeper
                // this can happen when a List<String> of an object has a difference
                AuditDifference auditDifference = new AuditDifference(oldValue, newValue);
                auditStrings.put("", auditDifference);
            } else {
                // This is only logged, for ArrayLists of types without any AuditIdentifier field.
                // Without such a field, changed elements cannot be paired and appear as one
                // removal plus one addition.
                if (oldValue instanceof ArrayList && Arrays.stream(tClass.getDeclaredFields()).noneMatch(field -> field.getAnnotation(AuditIdentifier.class) != null)) {
                    LOG.info(String.format("List of %s does not have a @AuditField listName set.", tClass.getName()));
                }

                // The new collection is passed first, and getSetDifferenceOfLists subtracts in the
                // matching reversed order. As a result, differences.oldValue holds the elements
                // found only in the old collection and differences.newValue those found only in
                // the new one. The argument order and the subtraction order must be changed
                // together.
                SetDifference differences = getSetDifferenceOfLists(newValue, oldValue, tClass);
                String className = tClass.getSimpleName();
                // Paired elements with the same identifier are compared recursively, and their
                // paths are prefixed with the simple class name, for example Rule.name.
                for (ModifiedDifference diff : differences.differences) {
                    Map<String, AuditDifference> innerDiffs = getDifferences(diff.oldValue, diff.newValue, tClass, overrideEventType);
                    addDiffStrings(innerDiffs, className, auditStrings);
                }

                if (differences.oldValue.size() > 0 || differences.newValue.size() > 0) {
                    int index = 0;
                    // Removed elements: only Gson tree maps produce entries, but every element
                    // advances index. With more than one removed element, the path carries the
                    // element's position in HashSet iteration, which is not its list position. Two
                    // removed Users give User[0].name and User[1].name; one gives User.name.
                    for (Object leftOnly : differences.oldValue) {
                        if (leftOnly instanceof LinkedTreeMap) {
                            String listIndex = differences.oldValue.size() > 1 ? ("[" + index + "]") : "";
                            @SuppressWarnings("unchecked")
                            LinkedTreeMap<String, Object> leftMap = (LinkedTreeMap<String, Object>)leftOnly;
                            for (Map.Entry<String, Object> leftEntry : leftMap.entrySet()) {
                                // Each key must map to a field of tClass, or getField throws and
                                // the whole list comparison stops. Redacted fields are overwritten
                                // in the tree itself before the value is read, null values are
                                // skipped, and nested objects are reported as one whole value.
                                Field innerField = getField(tClass, leftEntry.getKey());

                                if (innerField.getAnnotation(JsonRedact.class) != null){
                                    leftEntry.setValue(OBFUSCATE_STRING);
                                }
                                if (leftEntry.getValue() == null) {
                                    continue;
                                }
                                AuditDifference auditDifference = new AuditDifference(leftEntry.getValue(), null);
                                auditStrings.put(className + listIndex + "." + leftEntry.getKey(), auditDifference);
                            }
                        }
                        index++;
                    }
                    index = 0;
                    // Added elements are handled like removed ones, except that a nested object is
                    // compared against null using its field's declared type, so each of its fields
                    // is reported separately under the element's path.
                    for (Object rightOnly : differences.newValue) {
                        if (rightOnly instanceof LinkedTreeMap) {
                            String listIndex = differences.newValue.size() > 1 ? ("[" + index + "]") : "";
                            @SuppressWarnings("unchecked")
                            LinkedTreeMap<String, Object> rightMap = (LinkedTreeMap<String, Object>)rightOnly;
                            for (Map.Entry<String, Object> rightEntry : rightMap.entrySet()) {
                                if (rightEntry.getValue() instanceof LinkedTreeMap) {
                                    Map<String, AuditDifference> innerDiffs = getDifferences(null, rightEntry.getValue(), getField(tClass, rightEntry.getKey()).getType(), overrideEventType);
                                    addDiffStrings(innerDiffs, className + listIndex + "." + rightEntry.getKey(), auditStrings);
                                } else {
                                    Field innerField = getField(tClass, rightEntry.getKey());

                                    if (innerField.getAnnotation(JsonRedact.class) != null){
                                        rightEntry.setValue(OBFUSCATE_STRING);
                                    }
                                    if (rightEntry.getValue() == null) {
                                        continue;
                                    }
                                    AuditDifference auditDifference = new AuditDifference(null, rightEntry.getValue());
                                    auditStrings.put(className + listIndex + "." + rightEntry.getKey(), auditDifference);
                                }
                            }
                        }
                        index++;
                    }
                }
            }
        }

        private <T> SetDifference getSetDifferenceOfLists(T oldValue, T newValue, Class<?> tClass) throws AuditException {
            // Primitive element types cannot be matched by identifier, so they are refused;
            // getDifferencesOfList already routes them elsewhere.
            if (isPrimitive(tClass)) {
                throw new AuditException("Cannot get difference for a list of primitive type " + tClass.getName());
            }

            // Set.copyOf drops duplicates and throws on null elements, which getDifferences
            // records as an error; a null collection counts as empty. Elements are compared with
            // equals, so two Gson tree elements match only when all their entries are equal.
            Set<Object> newSet = newValue != null ? (Set.copyOf((Collection) newValue)) : new HashSet<>();
            Set<Object> oldSet = oldValue != null ? (Set.copyOf((Collection) oldValue)) : new HashSet<>();

            SetDifference setDifference = new SetDifference();
            Sets.difference(newSet, oldSet).copyInto(setDifference.oldValue);
            Sets.difference(oldSet, newSet).copyInto(setDifference.newValue);

            // set up identifier - field name/inner class field name/inner class name that has identifier
            Map<String, String> ids = new HashMap<>();
            for (Field field : tClass.getDeclaredFields()) {
                AuditIdentifier id = field.getAnnotation(AuditIdentifier.class);
                if (id != null) {
                    if (id.innerId()) {
                        Class<?> innerClass = field.getType();
                        try {
                            for (Field innerClassField : innerClass.getDeclaredFields()) {
                                if (innerClassField.getAnnotation(AuditIdentifier.class) != null){
                                    ids.put(innerClassField.getName(), field.getName());
                                }
                            }
                        } catch (Exception e) {
                            errors.add(new AuditException("Failed to get class " + field.getName() + " from " + innerClass.getName()));
                        }
                    } else {
                        ids.put(field.getName(), null);
                    }
                }
            }

            // see if there are any differences where the differences map contains the same id, meaning that
            // this item was modified.
            if (!ids.isEmpty() && !(setDifference.oldValue.isEmpty() || setDifference.newValue.isEmpty())) {
                oldLoop:
                for (Object oldObj : setDifference.oldValue) {
                    if (!(oldObj instanceof LinkedTreeMap)) {
                        break;
                    }
                    @SuppressWarnings("unchecked")
                    LinkedTreeMap<String, Object> oldMap = (LinkedTreeMap<String, Object>) oldObj;
                    StringBuilder oldSb = createIdentifier(ids, oldMap);

                    String idString = oldSb.toString();

                    for (Object newObj : setDifference.newValue) {
                        if (!(newObj instanceof LinkedTreeMap)) {
                            break oldLoop;
                        }
                        @SuppressWarnings("unchecked")
                        LinkedTreeMap<String, Object> newMap = (LinkedTreeMap<String, Object>) newObj;
                        StringBuilder newSb = createIdentifier(ids, newMap);

                        if (areEqual(idString, newSb.toString())) {
                            setDifference.differences.add(new ModifiedDifference(oldObj, newObj, newSb.toString()));
                        }
                    }
                }

                // Paired elements are taken out of the removed and added sets, so they are
                // reported only as modifications.
                setDifference.oldValue.removeAll(setDifference.getOldDifferences());
                setDifference.newValue.removeAll(setDifference.getNewDifferences());

            }

            return setDifference;
        }

        /**
         * Concatenates the values of tClass's own AuditIdentifier fields without a separator, in
         * getDeclaredFields order, which the platform does not fix. Map values are read by Java
         * field name, and a missing key appends the text null. Object values are read by
         * reflection, and null fields are skipped.
         */
        private <T> String getIdentifier(Class<?> tClass, T value) throws AuditException {
            StringBuilder identifier = new StringBuilder();
            for (Field field : tClass.getDeclaredFields()) {
                if (field.getAnnotation(AuditIdentifier.class) != null) {
                    // For innerId fields, the nested value's identifier fields are read, but only
                    // when that nested value is a map, so a plain Java object here contributes
                    // nothing. Failures are logged, and the identifier built so far is kept.
                    if (field.getAnnotation(AuditIdentifier.class).innerId()) {
                        Class<?> innerClass = field.getType();
                        try {
                            for (Field innerClassField : innerClass.getDeclaredFields()) {
                                if (innerClassField.getAnnotation(AuditIdentifier.class) != null){
                                    Object innerObj = null;
                                    if (value instanceof AbstractMap) {
                                        innerObj = ((AbstractMap<?, ?>)value).get(field.getName());
                                    } else if (value != null) {
                                        field.setAccessible(true);
                                        Object fieldValue = field.get(value);
                                        if (fieldValue != null) {
                                            innerObj = field.get(value);
                                        }
                                    }
                                    if (innerObj != null && innerObj instanceof AbstractMap) {
                                        identifier.append(((AbstractMap<?, ?>)innerObj).get(innerClassField.getName()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOG.error(e, "Exception while finding audit identifier for class %s", tClass.getName());
                        }
                    } else {
                        if (value instanceof AbstractMap) {
                            identifier.append(((AbstractMap<?, ?>)value).get(field.getName()));
                        } else if (value != null) {
                            // Read failures here are recorded in errors rather than only logged,
                            // unlike in the innerId branch.
                            try {
                                field.setAccessible(true);
                                Object fieldValue = field.get(value);
                                if (fieldValue != null) {
                                    identifier.append(field.get(value));
                                }
                            } catch (IllegalAccessException e) {
                                errors.add(new AuditException("Failed trying to read identifier for class " + tClass.getName(), e));
                            }
                        }
                    }
                }
            }

            return identifier.toString();
        }

        /**
         * Copies each inner difference under a key prefixed with className, dropping its event
         * type and key; callers that need them set them later. Example: className User with inner
         * key name gives User.name, while an inner key of User, or an empty one, gives just User.
         */
        private void addDiffStrings(Map<String, AuditDifference> diffs, String className, Map<String, AuditDifference> auditStrings) {
            for (Map.Entry<String, AuditDifference> innerDiff : diffs.entrySet()) {
                AuditDifference auditDifference = new AuditDifference(innerDiff.getValue().current, innerDiff.getValue().newValue);
                StringBuilder auditKey = new StringBuilder(className);
                if (!areEqual(className, innerDiff.getKey()) && !StringUtil.isEmpty(innerDiff.getKey())) {
                    auditKey.append(".").append(innerDiff.getKey());
                }
                auditStrings.put(auditKey.toString(), auditDifference);
            }
        }

        /**
         * Flattens an XML element into a map from element name to text, depth first. Keys are bare
         * element names, so repeated or nested elements with the same name overwrite each other.
         * Whitespace text between child elements is stored too, and an element's last text node
         * wins. Example: <a><b>x</b></a> gives {b: x}. Attributes are not visited, and the passed
         * map is filled and returned.
         */
        public Map<String, Object> fromXml(Node node, Map<String, Object> map) {
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                Node currentNode = node.getChildNodes().item(i);

                if ("#text".equals(currentNode.getNodeName())) {
                    map.put(currentNode.getParentNode().getNodeName(), currentNode.getNodeValue());
                }
                map = fromXml(currentNode, map);
            }
            return map;
        }

        /**
         * Turns the changed fields of one object into difference entries. Each changed field is
         * skipped, expanded from XML or JSON text, recorded directly as a simple value, or
         * expanded by recursing into the nested object or list. Both sides are non-null here,
         * because entriesDiffering only holds keys present in both sanitised trees and sanitising
         * drops nulls.
         */
        private void processDifferencesToAuditStrings(Class<?> tClass,
                MapDifference<String, Object> differences, EventType overrideEventType,
                String identifier, Map<String, AuditDifference> auditStrings) throws AuditException {
            @SuppressWarnings("unchecked")
            Map<String, MapDifference.ValueDifference<Object>> diffs = (Map<String, MapDifference.ValueDifference<Object>>)(Map<?, ?>) differences.entriesDiffering();
            for (Entry<String, ValueDifference<Object>> diff : diffs.entrySet()) {
                Object currentDiff = diff.getValue().leftValue();
                Object newDiff = diff.getValue().rightValue();

                if (diff.getKey().equals("globalVersion")) {
                    continue; // the version field is not audited
                }

                Field field;
                Class<?> fieldType;
                AuditField auditClass = null;
                AuditField auditField = null;
                boolean obfuscate = false;

                // For a real class, the diff key names a field, which may also be found by
                // SerializedName or in superclasses; an unknown key throws and aborts this
                // object's comparison. When the compared type is itself a map, there are no fields
                // or annotations, so only the value's runtime type is used.
                if (!Map.class.isAssignableFrom(tClass)) {
                    field = getField(tClass, diff.getKey());
                    fieldType = field.getType();
                    auditClass = tClass.getAnnotation(AuditField.class);
                    auditField = field.getAnnotation(AuditField.class);
                    JsonRedact jsonRedact = field.getAnnotation(JsonRedact.class);
                    if (auditField != null && auditField.ignore()) {
                        continue;
                    }

                    obfuscate = jsonRedact != null;

                    // asXML fields hold a map whose configuration entry is an XML string. Both
                    // documents are parsed with a hardened factory, flattened by fromXml and
                    // diffed using the field's own event type, even when an override is given.
                    // Paths look like P1.driver.configuration.port for identifier P1 and field
                    // driver. The configuration entries are then removed, so the remaining map
                    // entries go on to the nested comparison below. If parsing fails, the error is
                    // only logged and configuration stays in.
                    if (auditField != null && auditField.asXML() && newDiff != null) {
                        try {
                            DocumentBuilderFactory documentBuilderFactory = JaxbUtil.createSecureDocumentBuilderFactory();
                            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                            @SuppressWarnings("unchecked")
                            Map<String, String> currentDiffMap = (Map<String, String>) currentDiff;
                            @SuppressWarnings("unchecked")
                            Map<String, String> newDiffMap = (Map<String, String>) newDiff;
                            String currentXml = currentDiffMap.get("configuration");
                            String newXml = newDiffMap.get("configuration");

                            Document current = documentBuilder.parse(new ByteArrayInputStream(currentXml.getBytes()));
                            Document newValue = documentBuilder.parse(new ByteArrayInputStream(newXml.getBytes()));

                            Map<String, Object> currentXmlMap = fromXml(current.getDocumentElement(), new HashMap<>());
                            Map<String, Object> newXmlMap = fromXml(newValue.getDocumentElement(), new HashMap<>());

                            jsonDifferencesToAuditStrings( currentXmlMap, newXmlMap, identifier + "." + field.getName() + ".configuration", auditField.eventType(), DEFAULT_AUDIT_KEY, auditStrings);
                            currentDiffMap.remove("configuration");
                            newDiffMap.remove("configuration");
                        } catch (Throwable t) {
                            LOG.error(t, "Failed to convert configuration from XML");
                        }
                    } else if (auditField != null && auditField.asJSON() && newDiff != null &&
                            currentDiff instanceof String && !currentDiff.equals(newDiff)) {
                        EventType auditEventType = null;
                        Key auditKey = null;
                        if (auditClass != null){
                            auditEventType = auditClass.eventType();
                            auditKey = auditClass.key();
                        }
                        if (auditEventType == null || auditEventType == EventType.AUDIT_DEFAULT) {
                            auditEventType = auditField.eventType();
                        }
                        if (auditKey == null || auditKey == Key.auditDefaultSettings) {
                            auditKey = auditField.key();
                        }

                        @SuppressWarnings("unchecked")
                        Map<String, Object> currentJson = GSON.fromJson((String) currentDiff, GSON_TYPE);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> newJson = GSON.fromJson((String) newDiff, GSON_TYPE);

                        jsonDifferencesToAuditStrings( currentJson, newJson, identifier + "." + field.getName(), overrideEventType != null ? overrideEventType : auditEventType, auditKey != null ? auditKey : DEFAULT_AUDIT_KEY, auditStrings);
                        continue;
                    }
                } else {
                    field = null;
                    fieldType = currentDiff.getClass();
                }

                // simple values are audited directly
                if (!(currentDiff instanceof ArrayList) && !(currentDiff instanceof LinkedHashMap)
                        && !(currentDiff instanceof LinkedTreeMap)) {
                    // When a simple old value is replaced by an object tree, the tree is redacted
                    // in place using the field type's redaction rules before it is recorded.
                    if (newDiff instanceof LinkedTreeMap) {
                        AuditClassAnalysis classAnalysis = new AuditClassAnalysis(fieldType);
                        if (classAnalysis.redactionRequired()) {
                            @SuppressWarnings("unchecked")
                            LinkedTreeMap<String, Object> newTree = (LinkedTreeMap<String, Object>) newDiff;
                            classAnalysis.redactObjectTree(newTree);
                        }
                    }
                    // The event type and key come from the class annotation if there is one,
                    // otherwise from the field's. Example: identifier admin and field colour
                    // changing from red to blue give admin.colour; a redacted field shows ******
                    // on both sides. The identifier is not prefixed again when the key already
                    // contains it.
                    AuditInfo auditInfo = getAuditInfoForClass(auditClass, auditField);
                    StringBuilder audKey = new StringBuilder();
                    if (identifier.length() > 0 && !diff.getKey().contains(identifier)) {
                        audKey.append(identifier).append(".");
                    }
                    audKey.append(diff.getKey());
                    auditStrings.put(audKey.toString(), new AuditDifference(getValue(currentDiff, obfuscate), getValue(newDiff, obfuscate), overrideEventType != null ? overrideEventType : auditInfo.eventType, auditInfo.key != null ? auditInfo.key : DEFAULT_AUDIT_KEY));
                    continue;
                }

                Class<?> innerClass = fieldType;
                // Arrays are serialised as JSON lists, so the element type is taken from the
                // declared component type.
                if (fieldType.isArray()) {
                    innerClass = fieldType.getComponentType();
                    // A redacted array is not expanded; the whole field is recorded once, with
                    // both sides replaced by ******. The event type is taken in turn from the
                    // class, the field, the element class, and finally a non-default event type on
                    // the field. The key comes from the field annotation when present, otherwise
                    // from the class one.
                    if (obfuscate) {
                        Field innerField = getField(tClass, diff.getKey());
                        AuditField innerAuditField = innerField == null ? null : innerField.getAnnotation(AuditField.class);
                        AuditField innerAuditClass = innerClass.getAnnotation(AuditField.class);
                        EventType auditEventType = null;
                        Key auditKey = null;
                        if (auditClass != null) {
                            auditEventType = auditClass.eventType();
                            auditKey = auditClass.key();
                        }
                        if (auditField != null) {
                            auditEventType = auditField.eventType();
                            auditKey = auditField.key();
                        }
                        if (innerAuditClass != null) {
                            auditEventType = innerAuditClass.eventType();
                        }
                        if (innerAuditField != null) {
                            auditKey = innerAuditField.key();
                            if (innerAuditField.eventType() != EventType.AUDIT_DEFAULT) {
                                auditEventType = innerAuditField.eventType();
                            }
                        }

                        if (diff.getValue().leftValue() == null && diff.getValue().rightValue() == null) {
                            continue;
                        }
                        addToAuditStrings(auditStrings, identifier, auditEventType, auditKey, diff, obfuscate, overrideEventType);
                        continue;
                    }
                } else if (currentDiff instanceof ArrayList) {
                    if (field != null) {
                        innerClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    } else {
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> arrayListCurrentDiff = (ArrayList<Object>)currentDiff;
                        innerClass = arrayListCurrentDiff.isEmpty() ? null : arrayListCurrentDiff.get(0).getClass();
                    }
                }

                // Nested object on a limited field: if any of its keys is an identifier field of
                // the nested type, both sides are cut down to their identifier fields, so only
                // identifier changes are audited. Example: owner {id, name} with id as the
                // identifier compares only id.
                if (currentDiff instanceof LinkedTreeMap) {
                    @SuppressWarnings("unchecked")
                    LinkedTreeMap<String, Object> currentMap = (LinkedTreeMap<String, Object>)currentDiff;
                    boolean limitedFieldHasIdentifier = false;
                    if (auditField != null && auditField.limited()) {
                        for (String key : currentMap.keySet()) {
                            limitedFieldHasIdentifier |= getField(innerClass, key).getAnnotation(AuditIdentifier.class) != null;
                        }
                    }
                    if (limitedFieldHasIdentifier) {
                        currentDiff = getDiffFromMap(currentMap, innerClass);
                        if (newDiff != null) {
                            @SuppressWarnings("unchecked")
                            LinkedTreeMap<String, Object> newMap = (LinkedTreeMap<String, Object>)newDiff;
                            newDiff =  getDiffFromMap(newMap, innerClass);
                        }
                    }
                }

                // Lists on a limited field get the same reduction. The non-empty side is scanned
                // until an element with an identifier field is found, and then every element of
                // both lists is reduced to its identifier fields, keeping list order.
                if (currentDiff instanceof ArrayList) {
                    ArrayList<Object> list;
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> arrayListCurrentDiff = (ArrayList<Object>)currentDiff;
                    if (!arrayListCurrentDiff.isEmpty()) {
                        list = arrayListCurrentDiff;
                    } else {
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> arrayListNewDiff = (ArrayList<Object>)newDiff;
                        list = arrayListNewDiff;
                    }
                    boolean limitedFieldHasIdentifier = false;
                    if (auditField != null && auditField.limited() && list != null) {
                        outer:
                        for (Object item : list) {
                            if (item instanceof LinkedTreeMap) {
                                @SuppressWarnings("unchecked")
                                LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)item;
                                for (String key : map.keySet()) {
                                    limitedFieldHasIdentifier |= getField(innerClass, key).getAnnotation(AuditIdentifier.class) != null;
                                }
                            }
                            if (limitedFieldHasIdentifier) {
                                break outer;
                            }
                        }
                    }
                    if (limitedFieldHasIdentifier) {
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> currentList = (ArrayList<Object>)currentDiff;
                        currentDiff = getDiffAsMapList(currentList, innerClass);
                        if (newDiff != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<Object> newList = (ArrayList<Object>)newDiff;
                            newDiff =  getDiffAsMapList(newList, innerClass);
                        }
                    }
                }

                // Recursion sends a list to the collection path with its element type and a map to
                // the field-by-field path. Each resulting path then gets its event type and key
                // from layered annotations: the class, then the field, then the element class's
                // event type, then a non-default event type and any key on the field itself. The
                // override still wins, and entries with nothing on either side are dropped.
                Map<String, AuditDifference> innerDiffs = getDifferences(currentDiff, newDiff, innerClass, overrideEventType);
                for (Map.Entry<String, AuditDifference> innerDiff : innerDiffs.entrySet()) {
                    Field innerField;
                    if (currentDiff instanceof ArrayList) {
                        innerField = field;
                    } else {
                        innerField = getField(tClass, diff.getKey());
                    }
                    AuditField innerAuditField = innerField == null ? null : innerField.getAnnotation(AuditField.class);
                    AuditField innerAuditClass = innerClass.getAnnotation(AuditField.class);
                    EventType auditEventType = null;
                    Key auditKey = null;
                    
                    if (auditClass != null) {
                        auditEventType = auditClass.eventType();
                        auditKey = auditClass.key();
                    }
                    if (auditField != null) {
                        auditEventType = auditField.eventType();
                        auditKey = auditField.key();
                    }
                    if (innerAuditClass != null) {
                        auditEventType = innerAuditClass.eventType();
                    }
                    if (innerAuditField != null && innerAuditField.eventType() != EventType.AUDIT_DEFAULT) {
                        auditEventType = innerAuditField.eventType();
                    }
                    if (innerAuditField != null) {
                        auditKey = innerAuditField.key();
                    }
                    if (innerDiff.getValue().current == null && innerDiff.getValue().newValue == null) {
                        continue;
                    }
                    AuditDifference auditDifference = new AuditDifference(innerDiff.getValue().current, innerDiff.getValue().newValue, overrideEventType != null ? overrideEventType : auditEventType, auditKey != null ? auditKey : DEFAULT_AUDIT_KEY);
                    // The path is the identifier, the field name, then the inner path. The
                    // identifier is added when containsAll(inner path, identifier) is false.
                    // Example: identifier R1, field rules and inner path Rule.name give
                    // R1.rules.Rule.name when the inner path does not contain R1. A List<String>
                    // field tags, whose inner key is empty, gives R1.tags.
                    StringBuilder audKey = new StringBuilder();
                    boolean identifierAlreadyUsed = !containsAll(innerDiff.getKey(), identifier);
                    if (identifier.length() > 0 && identifierAlreadyUsed) {
                        audKey.append(identifier).append(".");
                    }
                    audKey.append(diff.getKey());
                    if (!areEqual(diff.getKey(), innerDiff.getKey()) && !StringUtil.isEmpty(innerDiff.getKey())) {
                        audKey.append(".").append(innerDiff.getKey());
                    }
                    auditStrings.put(audKey.toString(), auditDifference);
                }
            }
        }

        /**
         * Records one field as a single difference, using the same path rule as simple values;
         * redacted arrays use it so their contents are never shown.
         */
        public void addToAuditStrings(Map<String, AuditDifference> auditStrings, String identifier, EventType eventType, Key auditKey, Map.Entry<String, ValueDifference<Object>> diff, boolean obfuscate, EventType overrideEventType) {
            StringBuilder audKey = new StringBuilder();
            if (identifier.length() > 0 && !diff.getKey().contains(identifier)) {
                audKey.append(identifier).append(".");
            }
            audKey.append(diff.getKey());
            auditStrings.put(audKey.toString(), new AuditDifference(getValue(diff.getValue().leftValue(), obfuscate), getValue(diff.getValue().rightValue(), obfuscate), overrideEventType != null ? overrideEventType : eventType, auditKey != null ? auditKey : DEFAULT_AUDIT_KEY));
        }

        /**
         * Flattens both maps to path-to-leaf-value form, then records changed, added and removed
         * leaves under name plus the path, all with the same event type and key. Example: name
         * srv.options with {a:{b:1}} becoming {a:{b:2}, c:true} gives srv.options.a.b from 1 to 2
         * and srv.options.c from null to true.
         */
        private void jsonDifferencesToAuditStrings(Map<String, Object> currentJson, Map<String, Object> newJson, String name, EventType auditEventType, Key auditKey, Map<String, AuditDifference> auditStrings) {
            Map<String, Object> currentFlattened = flatten(currentJson);
            Map<String, Object> newFlattened = flatten(newJson);
            MapDifference<String, Object> differences = Maps.difference(currentFlattened, newFlattened);
            differences.entriesDiffering().forEach((key, value) -> {
                AuditDifference auditDifference = new AuditDifference(value.leftValue(), value.rightValue(), auditEventType, auditKey);
                auditStrings.put(name + key, auditDifference);
            });

            differences.entriesOnlyOnRight().forEach((key, value) -> {
                AuditDifference auditDifference = new AuditDifference(null, value, auditEventType, auditKey);
                auditStrings.put(name + key, auditDifference);
            });

            differences.entriesOnlyOnLeft().forEach((key, value) -> {
                AuditDifference auditDifference = new AuditDifference(value, null, auditEventType, auditKey);
                auditStrings.put(name + key, auditDifference);
            });
        }

        /*
         * Flattens nested maps and lists into a single map keyed by dotted paths and list indices.
         */
        private Map<String, Object> flatten(Map<String, Object> map) {
            // Every top-level key gets a leading dot, so jsonDifferencesToAuditStrings can append
            // paths directly to a name. The LinkedHashMap keeps parse order, and HashMap::putAll
            // serves only as the combiner for parallel streams.
            return map.entrySet()
                    .stream()
                    .flatMap(this::flatten)
                    .collect(LinkedHashMap::new, (m, e) -> m.put("." + e.getKey(), e.getValue()), HashMap::putAll);
        }

        /**
         * Recursively extends the key with a dot and the child key for nested maps, and with
         * [index] for lists, so {a:[{b:1}]} yields a[0].b. Empty maps and lists produce no entries
         * at all, and null values are kept as leaves.
         */
        private Stream<Entry<String, Object>> flatten(Entry<String, Object> entry) {

            if (entry == null) {
                return Stream.empty();
            }

            if (entry.getValue() instanceof Map<?,?>) {
                return ((Map<?,?>) entry.getValue())
                        .entrySet().stream()
                        .flatMap(e -> flatten(new AbstractMap.SimpleEntry<>(entry.getKey() + "." + e.getKey(),
                                e.getValue())));
            }

            if (entry.getValue() instanceof List<?>) {
                List<?> list = (List<?>) entry.getValue();
                return IntStream.range(0, list.size())
                        .mapToObj(i -> new AbstractMap.SimpleEntry<String, Object>(entry.getKey() + "[" + i + "]", list.get(i)))
                        .flatMap(this::flatten);
            }

            return Stream.of(entry);
        }
    }

    /**
     * Keeps only the entries whose key is an identifier field of the given class; an unknown key
     * makes getField throw.
     */
    private HashMap<String, Object> getDiffFromMap(LinkedTreeMap<String, Object> map, Class<?> finalInnerClass) throws AuditException {
        HashMap<String, Object> currentDiff = new HashMap<>(map.size());
        for (Entry<String, Object> entry : map.entrySet()) {

            if (getField(finalInnerClass, entry.getKey()).getAnnotation(AuditIdentifier.class) != null) {
                currentDiff.put(entry.getKey(), entry.getValue());
            }
        }
        return currentDiff;
    }

    /**
     * Applies the same reduction to each element of a list, keeping order and size; every element
     * must be a Gson tree map, or the cast fails.
     */
    private List<LinkedTreeMap<String, Object>> getDiffAsMapList(List<Object> list, Class<?> finalInnerClass) throws AuditException {
        List<LinkedTreeMap<String, Object>> currentDiff = new ArrayList<>(list.size());
        for (Object item : list) {
            @SuppressWarnings("unchecked")
            LinkedTreeMap<String, Object> newEntry = new LinkedTreeMap<>();
            @SuppressWarnings("unchecked")
            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>)item;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (getField(finalInnerClass, entry.getKey()).getAnnotation(AuditIdentifier.class) != null) {
                    newEntry.put(entry.getKey(), entry.getValue());
                }
            }
            currentDiff.add(newEntry);
        }
        return currentDiff;
    }

    /**
     * Builds the difference for a field found in only one tree, and returns null for ignored
     * fields. When the field is not redacted, its value goes into a fresh entry whose nested tree
     * is redacted according to the field analysis. When it is redacted, the value is replaced by
     * ******. A null fieldAnalysis means no field annotations apply.
     */
    private AuditDifference getAuditDifferenceForNewOrRemovedObject(AuditClassAnalysis classAnalysis,
            Map.Entry<String, Object> entry, EventType overrideEventType,
            boolean added) throws AuditException {
        AuditFieldAnalysis fieldAnalysis = classAnalysis.getFieldAnalysis(entry.getKey());
        if (fieldAnalysis != null && fieldAnalysis.shouldIgnore()) {
            return null;
        }
        AuditInfo auditInfo = getAuditInfoForClass(
            classAnalysis.getAuditField(),
            (fieldAnalysis != null ? fieldAnalysis.getAuditField() : null));
        boolean obfuscate = fieldAnalysis != null && fieldAnalysis.shouldRedact();
        if (!obfuscate) {
            //Edit the value on another SimpleEntry to avoid modifying the GSON objects
            SimpleEntry<String, Object> modifiableEntry = new SimpleEntry<>(entry.getKey(), entry.getValue());
            if (fieldAnalysis != null && fieldAnalysis.redactionRequired()) {
                fieldAnalysis.redactObjectTree(modifiableEntry);
            }
            entry = modifiableEntry;
        }
        Object left;
        Object right;
        if (added) {
            left = null;
            right = entry.getValue();
        } else {
            left = entry.getValue();
            right = null;
        }

        // Sanitised trees hold no nulls, so this check always passes. The key comes from the
        // annotations if set; otherwise a newly added unredacted field uses the set-from-null key,
        // and everything else uses the default key. Example: an added port of 8080 without
        // annotations gives (null, 8080) under auditSetFromNull but no event type, so add drops it
        // unless an override is given.
        if (left != null || right != null) {
            Key key = auditInfo.key != null
                    ? auditInfo.key
                    : (left == null && !obfuscate ? DEFAULT_AUDIT_KEY_SET_FROM_NULL : DEFAULT_AUDIT_KEY);
            EventType eventType = overrideEventType != null ? overrideEventType : auditInfo.eventType;
            return new AuditDifference(getValue(left, obfuscate), getValue(right, obfuscate), eventType, key);
        }
        return null;
    }

    /**
     * The class annotation wins outright and is used as is, AUDIT_DEFAULT included. Only without
     * it is the field annotation used, where AUDIT_DEFAULT counts as no event type. This differs
     * from the nested-object and list path in processDifferencesToAuditStrings, where the field
     * annotation overrides the class one.
     */
    private static AuditInfo getAuditInfoForClass (AuditField auditClass, AuditField auditField) {
        AuditInfo auditInfo = new AuditInfo();
        if (auditClass != null){
            auditInfo.eventType = auditClass.eventType();
            auditInfo.key = auditClass.key();
        } else if (auditField != null) {
            if (auditField.eventType() != EventType.AUDIT_DEFAULT) {
                auditInfo.eventType = auditField.eventType();
            }
            auditInfo.key = auditField.key();
        }
        return auditInfo;
    }

    /**
     * Event type and key resolved from annotations; either may stay null.
     */
    private static class AuditInfo {
        EventType eventType;
        Key key;
        public AuditInfo() {}
    }

    private static Field getField(Class<?> tClass, String key) throws AuditException {
        Class<?> current = tClass;
        do {
            try {
                return current.getDeclaredField(key);
            } catch (NoSuchFieldException e) {
                for (Field field : current.getDeclaredFields()) {
                    SerializedName annotation = field.getAnnotation(SerializedName.class);
                    if (annotation != null && StringUtil.areEqual(key, annotation.value())) {
                        return field;
                    }
                }
                current = current.getSuperclass();
            }
        } while (current != null);
        throw new AuditException("No field " + key + " in class " + tClass.getName());
    }

    /**
     * Redacted values always show as six asterisks, whatever the original value, null included.
     */
    private Object getValue(Object value, boolean obfuscate) {
        return obfuscate ? "******" : value;
    }

    /**
     * Old and new value of one audited path, plus the event type that groups it and the message
     * key that formats it. The two-argument constructor leaves both null for callers to fill in.
     */
    public static class AuditDifference {
        public Object current;
        public Object newValue;
        public EventType eventType;
        public Key key;

        public AuditDifference(Object current, Object newValue) {
            this.current = current;
            this.newValue = newValue;
        }

        public AuditDifference(Object current, Object newValue, EventType eventType, Key key) {
            this.current = current;
            this.newValue = newValue;
            this.eventType = eventType;
            this.key = key;
        }
    }

    /**
     * Builds the match string for one tree element by appending, in the ids map's iteration order,
     * each direct identifier value or the identifier inside the named nested map. A missing direct
     * value appends the text null, and a nested value that is not a map appends nothing. Old and
     * new elements use the same ids map, so the order is the same for both.
     */
    private StringBuilder createIdentifier(Map<String, String> ids, LinkedTreeMap<String, Object> objMap) {
        StringBuilder sb = new StringBuilder();
        ids.forEach((id, innerField) -> {
            if (innerField == null) {
                sb.append(objMap.get(id));
            } else {
                Object innerObj = objMap.get(innerField);
                if (innerObj instanceof LinkedHashMap) {
                    sb.append(((LinkedHashMap<?, ?>) innerObj).get(id));
                } else if (innerObj instanceof LinkedTreeMap) {
                    sb.append(((LinkedTreeMap<?, ?>) innerObj).get(id));
                }
            }
        });
        return sb;
    }

    /**
     * Result of a collection comparison: elements found only in the old collection, elements found
     * only in the new one, and old/new pairs matched by identifier.
     */
    private static class SetDifference {
        public Set<Object> oldValue = new HashSet<>();
        public Set<Object> newValue = new HashSet<>();
        public Set<ModifiedDifference> differences = new HashSet<>();

        public SetDifference() {

        }

        /**
         * Collect the old and new side of every matched pair, so they can be removed from the
         * unmatched sets.
         */
        public Set<Object> getOldDifferences() {
            Set<Object> oldDiffs = new HashSet<>();
            for (ModifiedDifference diff : differences) {
                oldDiffs.add(diff.oldValue);
            }
            return oldDiffs;
        }

        public Set<Object> getNewDifferences() {
            Set<Object> newDiffs = new HashSet<>();
            for (ModifiedDifference diff : differences) {
                newDiffs.add(diff.newValue);
            }
            return newDiffs;
        }
    }

    /**
     * A matched pair. It has no equals or hashCode, so it is compared by identity and each pair
     * stays a separate set entry.
     */
    public static class ModifiedDifference {
        public Object oldValue;
        public Object newValue;
        public String identifier;

        public ModifiedDifference(Object oldValue, Object newValue,
                String identifier) {
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.identifier = identifier;
        }
    }

    /**
     * Round-trips each value through JSON to get generic trees keyed by serialised names, redacts
     * both according to the class analysis, and diffs them after sanitising. A redaction failure
     * is logged and the comparison still goes ahead; any other failure is logged and rethrown to
     * getDifferences.
     */
    private <T> MapDifference<String, Object> getMapDifferences(AuditClassAnalysis analysis, T oldValue, T newValue) {
        try {
            @SuppressWarnings("unchecked")
            LinkedTreeMap<String, Object> leftGson = oldValue != null
                ? (LinkedTreeMap<String, Object>)GSON.fromJson(GSON.toJson(oldValue), GSON_TYPE)
                : new LinkedTreeMap<>();
            @SuppressWarnings("unchecked")
            LinkedTreeMap<String, Object> rightGson = newValue != null
                ? (LinkedTreeMap<String, Object>)GSON.fromJson(GSON.toJson(newValue), GSON_TYPE)
                : new LinkedTreeMap<>();
            try {
                analysis.redactObjectTree(leftGson);
                analysis.redactObjectTree(rightGson);
            } catch (AuditException e) {
                LOG.error("Failed to redact object");
            }
            return Maps.difference(sanitiseNullOrEmptyValues(leftGson),
                sanitiseNullOrEmptyValues(rightGson));
        } catch(Throwable t) {
            LOG.error(t, "Failed to convert object to JSON");
            throw t;
        }
    }

    /**
     * Drops top-level entries that are null, empty collections or the string [], so a field that
     * is absent, null or empty compares as equal on both sides. Example: tags: [] against a
     * missing tags gives no difference. Nested values are not sanitised.
     */
    private static LinkedTreeMap<String, Object> sanitiseNullOrEmptyValues(LinkedTreeMap<String, Object> gsonMap) {
        LinkedTreeMap<String, Object> sanitisedValues = new LinkedTreeMap<>();
        gsonMap.entrySet().stream()
            .filter(e -> {
                if (e.getValue() == null) {
                    return false;
                }

                if (Collection.class.isAssignableFrom(e.getValue().getClass())) {
                    return !((Collection<?>) e.getValue()).isEmpty();
                }

                // auditing is done with values serialised to JSON, so we need to be able to filter out the string
                // representation of an empty list, "[]"
                return !"[]".equals(e.getValue());
            })
            .forEach(e -> sanitisedValues.put(e.getKey(), e.getValue()));
        return sanitisedValues;
    }

    /**
     * True for boxed types, String and real primitives; enums are not included.
     */
    private static boolean isPrimitive(Class<?> clazz) {
        return PRIMITIVE_TYPES.contains(clazz) || clazz.isPrimitive();
    }
}
