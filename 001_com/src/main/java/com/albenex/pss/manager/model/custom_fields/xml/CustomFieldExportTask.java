/*
 * Builds the XML export of custom-field metadata for one field family, shaped to a client
 * compatibility version. execute first copies every validator. It then walks the family's fields,
 * dropping whole fields or nulling properties that a client below a given threshold cannot read,
 * and de-duplicates by identifier. Finally it marshals everything into formatted XML text. A lower
 * version trips more gates, since each test is "below N"; at version 18 or above, none of the
 * version checks change anything.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CustomFieldExportTask
{
    private static final Log LOG = Log.makeLog();

    private Logic logic;

    /**
     * Passed straight to getCustomFields to decide whether deleted fields are included in the list
     * being exported.
     */
    private final boolean includeDeleted;

    private final CustomFieldFamily fieldFamily;

    /**
     * Every gate in execute compares this value against a fixed threshold with a strict less-than.
     */
    private final int compatVersion;

    public CustomFieldExportTask(Logic proxy, AuditSession auditSession, boolean includeDeleted,
            CustomFieldFamily fieldFamily, int version)
    {
        this.logic = proxy;
        this.includeDeleted = includeDeleted;
        this.fieldFamily = fieldFamily;
        this.compatVersion = version;
    }

    /**
     * Returns the whole XML document as a String; a JAXB failure is logged and surfaces as an
     * Error.
     */
    public String execute() {
        LOG.info("Generating %s Custom Field metadata. Compat version : %d",
                this.fieldFamily, compatVersion);

        final CustomFieldListXml fieldListXml = new CustomFieldListXml();

        fieldListXml.customFieldValidators = new ArrayList<CustomFieldValidatorXml>();
        List<CustomFieldValidator> validators = logic.customFieldsLogic().getCustomFieldValidators();
        for (CustomFieldValidator validator : validators) {
            CustomFieldValidatorXml validatorXml;
            validatorXml = new CustomFieldValidatorXml(validator);
            // Clients below version 16 get no validator type, and JAXB leaves a null field out of
            // the marshalled element.
            if (compatVersion < 16) {
                validatorXml.type = null;
            }
            fieldListXml.customFieldValidators.add(validatorXml);
        }

        // Keyed by identifier and insertion-ordered, so the output follows the order of
        // getCustomFields; an entry replaced by a later put keeps its first position.
        Map<String, CustomFieldXml> fieldsMap = new LinkedHashMap<>();
        List<CustomField> fields = this.logic.customFieldsLogic().getCustomFields(fieldFamily, includeDeleted);
        for (CustomField field : fields) {
            CustomFieldXml fieldXml = new CustomFieldXml(field);
            CustomField.CustomFieldValueType type = field.getValueType();

            if (compatVersion < 18) {
                fieldXml.alwaysShow = null;
            }
            // Because && binds tighter than ||, this is three separate version/kind pairs. For
            // example, at version 16 an ACCESS_REASON field is dropped, while a SHARE_REASON
            // field, gated below 15, is kept.
            if (compatVersion < 17
                    && (field.getPurpose() == CustomField.CustomFieldPurpose.ACCESS_REASON)
                    || compatVersion < 16
                    && (field.getFieldType() == CustomField.CustomFieldFieldType.MEDIA_TRUSTED_TIMESTAMP)
                    || compatVersion < 15
                    && (field.getPurpose() == CustomField.CustomFieldPurpose.SHARE_REASON)) {
                continue;
            }

            if (compatVersion < 13) {
                fieldXml.localisedDisplayName = null;
                fieldXml.localisedItemDisplayNames = null;
            }

            if (compatVersion < 12) {
                fieldXml.maxTextLength = null;
                fieldXml.maxTextItems = null;
            }

            if (compatVersion < 10) {
                fieldXml.timeout = null;
            }

            // Below version 11, TEXT_LIST fields are left out of the export altogether.
            if (compatVersion < 11 && type.equals(CustomField.CustomFieldValueType.TEXT_LIST)) {
                continue;
            }

            if (compatVersion < 9) {
                fieldXml.validValueLabels = null;
                fieldXml.validValueCriticalities = null;
                fieldXml.isEventTag = null;
                fieldXml.isEventCategory = null;
                fieldXml.inputType = null;

                // Pre-9 clients get -1 in all three order indexes for fields whose purpose is
                // MEDIA.
                if (fieldXml.purpose == CustomField.CustomFieldPurpose.MEDIA) {
                    fieldXml.orderIndexSmall = -1;
                    fieldXml.orderIndexMedium = -1;
                    fieldXml.orderIndexWide = -1;
                }

                // A continue inside this switch applies to the enclosing for loop, so the first
                // five media kinds are dropped entirely. The other listed kinds get a fixed
                // English display name; OWNER gets one only when its purpose is MEDIA.
                switch (field.getFieldType()) {
                    case MEDIA_TYPE:
                    case MEDIA_STATUS:
                    case MEDIA_VERIFICATION:
                    case MEDIA_TRUSTED_TIMESTAMP:
                    case MEDIA_SCHEDULED_DELETION:
                        continue;

                    case MEDIA_START_TIME:
                        fieldXml.displayName = "Start Time";
                        break;

                    case MEDIA_DURATION:
                        fieldXml.displayName = "Duration";
                        break;

                    case MEDIA_OPERATOR:
                        fieldXml.displayName = "Operator";
                        break;

                    case MEDIA_ORIGIN:
                        fieldXml.displayName = "Origin";
                        break;

                    case MEDIA_NAME:
                        fieldXml.displayName = "Name";
                        break;

                    case MEDIA_VIDEO_ID:
                        fieldXml.displayName = "Video ID";
                        break;

                    case MEDIA_RECORDING_ID:
                        fieldXml.displayName = "Recording ID";
                        break;

                    case MEDIA_TIME_ADDED:
                        fieldXml.displayName = "Time Added";
                        break;

                    case MEDIA_ENCODING:
                        fieldXml.displayName = "Encoding";
                        break;

                    case OWNER:
                        if (fieldXml.purpose == CustomField.CustomFieldPurpose.MEDIA) {
                            fieldXml.displayName = "Owner";
                        }
                        break;

                    case MEDIA_SIGNATURE:
                        fieldXml.displayName = "Signature";
                        break;

                    default:
                        break;
                }
            }

            if (compatVersion < 8) {
                fieldXml.showInTranscriptEditor = null;
            }

            // Each nested gate runs only when every outer threshold is also met. At version 3, for
            // example, the below-4 block drops TAG_LIST fields and nulls the companion-app index,
            // but the below-3 test does not fire.
            if (compatVersion < 7) {
                if (field.getPurpose() == CustomField.CustomFieldPurpose.MEDIA && field.isDerived()) {
                    continue;
                }

                if (compatVersion < 6) {
                    if (field.getPurpose() == CustomField.CustomFieldPurpose.INCIDENT_CLIP) {
                        continue;
                    }

                    if (compatVersion < 5) {
                        fieldXml.showInIncidentEditor = null;

                        if (compatVersion < 4) {
                            if (type == CustomField.CustomFieldValueType.TAG_LIST) {
                                continue;
                            }

                            fieldXml.orderIndexCompanionApp = null;

                            // Below 3, COMPUTED_AUTO_DELETE fields are dropped; below 2, URL
                            // fields and ComputedExpressionField instances are dropped as well.
                            if (compatVersion < 3 &&
                                    (type == CustomField.CustomFieldValueType.COMPUTED_AUTO_DELETE ||
                                    compatVersion < 2 &&
                                        (type == CustomField.CustomFieldValueType.URL ||
                                         field instanceof CustomField.ComputedExpressionField))) {
                                continue;
                            }
                        }
                    }
                }
            }

            // Only add deleted custom fields once, and if we're adding a deleted field, then
            // only add it if we haven't seen one with the same identifier before.
            if (fieldXml.isDeleted() && (!fieldXml.isDeleted() || fieldsMap.containsKey(fieldXml.identifier))) {
                continue;
            }

            // A non-deleted field is always stored here, replacing any earlier entry with the same
            // identifier. A deleted field reaches this line only when its identifier has not been
            // seen yet.
            fieldsMap.put(fieldXml.identifier, fieldXml);
        }

        // The surviving fields are copied into the marshalled list in the map's insertion order.
        fieldListXml.customFields = fieldsMap.values().stream().collect(Collectors.toList());

        // Now marshall out XML
        try {
            // A fresh JAXBContext is created on every call to execute.
            JAXBContext context = JAXBContext.newInstance(CustomFieldListXml.class);
            Marshaller marshaller = context.createMarshaller();
            // Formatted output adds line breaks and indentation to the XML text.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            StringWriter sw = new StringWriter();
            marshaller.marshal(fieldListXml, sw);

            return sw.toString();

        } catch (JAXBException t) {
            throw fail(t, "There was a problem exporting the custom fields.");
        }
    }

    /**
     * Returns the Error instead of throwing it, so callers write throw fail(...) and the compiler
     * sees that branch end. The throwable is logged only when it is not null.
     */
    private Error fail(Throwable t, String message, Object ... args)
    {
        message = StringUtil.f(message, args);
        if (t != null)
            LOG.error(t, message);
        return new Error(message);
    }
}
