/*
 * Calls provision on a CompanionAppAgentResource whose servlet context hands out a Logic mock with
 * deep stubs. The request carries a DEVICE connector purpose and a visit logged in by API with the
 * caller's own mobile app key. The stubs give another operator a user, an app key, a name hash, an
 * estate BLE key and update and expiry intervals. The test requires the call for that operator to
 * end in a WebApplicationException with status 403.
 */
package com.albenex.pss.manager.webserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppProvisionDeviceRequestAdto;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import java.time.Duration;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * The companion app's configuration update, as a device logged in with its own digest key calls
 * it. Logic is a mock that would hand out any operator's configuration.
 */
class CompanionAppAgentResourceTest {

    @Test
    void anAppKeyGetsNoOtherOperatorsConfiguration() throws Exception {
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        // A user entry with app credentials for "other".
        PssUserOrGroup other = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser("other"), "other");
        when(logic.userAndGroupLogic().getPssUser(2L)).thenReturn(other);
        // The other operator's key differs from the caller's own key; the boolean argument may
        // take any value.
        when(logic.companionAppLogic().getApiKeyForCompanionApp(eq(other), anyBoolean()))
                .thenReturn(new ApiKey("MobileApp: other", ApiKeyRole.MOBILE_APP, null, "other-key", "other-secret", false));
        when(logic.companionAppLogic().getOperatorNameHash(other)).thenReturn(new byte[20]);
        when(logic.certificateLogic().bleKeyLogic().getEstateBleKey()).thenReturn(new byte[16]);
        // The update interval is one day and the config expiry two days.
        when(logic.getSettings().getCompanionAppUpdateInterval()).thenReturn(Duration.ofDays(1));
        when(logic.getSettings().getCompanionAppConfigExpiryInterval()).thenReturn(Duration.ofDays(2));

        ServletContext servletContext = mock(ServletContext.class);
        // The resource reaches Logic only through this servlet context attribute.
        when(servletContext.getAttribute(PssResource.LOGIC_INIT_PARAM)).thenReturn(logic);
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The connector purpose set holds only DEVICE.
        when(request.getAttribute("CONNECTOR_PURPOSE")).thenReturn(EnumSet.of(WebServerConfig.AddressFunction.DEVICE));
        ApiKey own = new ApiKey("MobileApp: op", ApiKeyRole.MOBILE_APP, null, "own-key", "own-secret", false);
        // The visit is logged in by API with the caller's own key, not the other operator's.
        when(request.getAttribute("VISIT")).thenReturn(new PssVisit(logic, null, null, own, null, null, LoginType.API));
        CompanionAppAgentResource resource = new CompanionAppAgentResource();
        // The fields are set by hand, since no container injects them here.
        resource.servletContext = servletContext;
        resource.request = request;

        CompanionAppProvisionDeviceRequestAdto phone = new CompanionAppProvisionDeviceRequestAdto();
        phone.deviceId = "phone1";
        phone.deviceName = "Phone";
        WebApplicationException refused = assertThrows(WebApplicationException.class,
                () -> resource.provision(phone, 2L, 0, 0, 0, 0, true));
        // The status is read from the response carried by the exception.
        assertEquals(403, refused.getResponse().getStatus());
    }
}
