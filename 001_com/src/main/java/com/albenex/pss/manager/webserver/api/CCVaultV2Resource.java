/*
 * Serves /ccvaultv2 for users with the view permission. It lists how custom fields map to vault
 * targets, can refresh the vault tags and then return that list again, and hands custom-field
 * management for the CC_VAULT family to a sub-resource. The mapping list comes from the
 * custom-fields logic and may add one more entry for the case-number field.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CCVaultCustomFieldMappingAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@Path("/ccvaultv2")
@PssPermissionRequired(PssPermission.CC_CONFIG_SETTINGS_VIEW)
public class CCVaultV2Resource extends PssRootResource {

    /**
     * Sub-resource locator with no HTTP method; JAX-RS passes the rest of the path to the returned
     * resource, which is bound to the CC_VAULT family.
     */
    @Path("/customFields")
    public CustomFieldsResource getCustomFields() {
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.CC_VAULT);
    }

    @GET
    @Path("/mappings")
    public List<CCVaultCustomFieldMappingAdto> getVaultFieldMappings(@QueryParam("family") String familyName) {
        // Only "media", in any case, selects MEDIA; any other value, or a missing parameter,
        // selects INCIDENT_ALL.
        CustomFieldFamily family = "media".equalsIgnoreCase(familyName) ? CustomFieldFamily.MEDIA : CustomFieldFamily.INCIDENT_ALL;
        final List<CCVaultCustomFieldMappingAdto> mappings = new ArrayList<>();
        // The callback adds one DTO per source and target pair, in the order the logic supplies
        // them.
        getLogic().customFieldsLogic().getVaultFieldMappings(family,
                (source, target) -> mappings.add(new CCVaultCustomFieldMappingAdto(source, target)));

        String mappedCaseNumberField = getLogic().getInitSettings().getCCVaultMappedCaseNumberField();
        // The case-number mapping is added last, and only when a field is configured, found in the
        // family's field set and not deleted, with the fixed target caseNumbers.
        if (mappedCaseNumberField != null) {
            CustomField field = getLogic().customFieldsLogic().getFieldSet(family).findField(mappedCaseNumberField, false);
            if (field != null && !field.isDeleted()) {
                mappings.add(new CCVaultCustomFieldMappingAdto(field, "caseNumbers"));
            }
        }

        return mappings;
    }

    @GET
    @Path("/resyncMappings")
    public void resync(@QueryParam("family") String family, @Suspended final AsyncResponse response) {
        // The response is suspended but resumed before the method returns, with either the fresh
        // mappings or a 400 error.
        if (getLogic().ccVaultLogic().refreshTags(true)) {
            response.resume(getVaultFieldMappings(family));
        } else {
            response.resume(buildErrorResponse("vaultMappingsResyncFailure"));
        }
    }

    private static Response buildErrorResponse(String key, String... args) {
        // A JSON 400 response whose ErrorAdto holds the key and the arguments joined by
        // stringizeArray.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorAdto(null, key, StringUtil.stringizeArray(args)))
                .type(MediaType.APPLICATION_JSON_TYPE).build();
    }

}
