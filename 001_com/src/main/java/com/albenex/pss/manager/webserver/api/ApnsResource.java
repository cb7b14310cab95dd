package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.webserver.api.dto.ApnAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Provides CRUD over APNs, each keyed by a unique MCC/MNC pair. The class-level permission covers
 * the reads and an edit permission covers the writes. The list keeps the order returned by the APN
 * logic's prioritised list. Create and update both go through validateApn, which checks required
 * fields and lengths and rejects a pair already owned by another APN. Update passes the password
 * on only when PssResource.isPasswordUpdated accepts it, and sends null otherwise. Update and
 * delete turn a missing id into 404, update from a null result and delete from the NOT_FOUND
 * result.
 */
@PssPermissionRequired(PssPermission.APN_VIEW)
public class ApnsResource extends PssSubResource {

    protected ApnsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<ApnAdto> getApns() {
        // Order from getPrioritisedList is preserved in the response.
        return getLogic().apnLogic().getPrioritisedList().stream()
                .map(ApnAdto::new)
                .toList();
    }

    @POST
    @PssPermissionRequired(PssPermission.APN_EDIT)
    public void create(ApnAdto adto) {
        // A null id tells the validator this is a new APN, so any existing use of the pair
        // conflicts.
        validateApn(null, adto);
        getLogic().apnLogic().create(adto.mcc, adto.mnc, adto.apn, adto.user, adto.password, getAuditSession());
    }

    @Path("/{id:\\d+}")
    @GET
    public ApnAdto getApn(@PathParam("id") long id) {
        Apn apn = getApnIfExists(id);
        return new ApnAdto(apn);
    }

    /**
     * Turns a missing APN into a 404 before any DTO is built.
     */
    private Apn getApnIfExists(long id) {
        Apn apn = getLogic().apnLogic().findById(id);
        if (apn == null) throw notFound();
        return apn;
    }

    @PUT
    @PssPermissionRequired(PssPermission.APN_EDIT)
    @Path("/{id:\\d+}")
    public ApnAdto update(@PathParam("id") long id, ApnAdto adto) {
        // Validation uses the path id, so an APN may keep its own MCC/MNC pair.
        validateApn(id, adto);
        final Apn updatedApn = getLogic().apnLogic().update(
                id,
                adto.mcc,
                adto.mnc,
                adto.apn,
                adto.user,
                PssResource.isPasswordUpdated(adto.password) ? adto.password : null,
                getAuditSession());
        // A null from the update logic means the id was not found.
        if (updatedApn == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return new ApnAdto(updatedApn);
    }

    @DELETE
    @PssPermissionRequired(PssPermission.APN_EDIT)
    @Path("/{id:\\d+}")
    public void delete(@PathParam("id") long id) {
        final ApnLogic.ApnDeleteResult result = getLogic().apnLogic().delete(id, getAuditSession());
        if (result == ApnLogic.ApnDeleteResult.NOT_FOUND) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    /**
     * MCC and MNC must be present and at most three characters, so "2620" is rejected. User and
     * password must not be null but may be empty, while the APN name must be non-empty.
     */
    private void validateApn(Long incomingId, ApnAdto adto) {
        if (adto == null) throw noData();
        if (adto.mcc == null) throw badRequest("Mobile country code is missing");
        if (adto.mcc.length() > 3) throw badRequest("Mobile country code is too long");
        if (adto.mnc == null) throw badRequest("Mobile network code is missing");
        if (adto.mnc.length() > 3) throw badRequest("Mobile network code is too long");
        if (StringUtil.isEmpty(adto.apn)) throw badRequest("APN is missing or empty");
        if (adto.user == null) throw badRequest("User is missing");
        if (adto.password == null) throw badRequest("Password is missing");

        // Another APN may not use the same MCC/MNC pair
        Apn existing = getLogic().apnLogic().findByMccAndMnc(adto.mcc, adto.mnc);
        // For example, updating id 5 with a pair stored on id 5 passes, while the same pair stored
        // on id 7 fails; on create, any existing match fails.
        if ((existing != null) && ( (incomingId == null) || !ObjectUtil.areEqual(incomingId, existing.getId()) ) ) {
            throw badRequest("Mobile country code and mobile network code combination already in use");
        }
    }


}
