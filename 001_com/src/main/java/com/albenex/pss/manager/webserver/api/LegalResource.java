package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.AboutAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.IoUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Controller;

@Controller
@Path("/legal")
public class LegalResource extends PssRootResource {

    @GET
    @Path("/about")
    @PssPermissionRequired(PssPermission.ABOUT_LEGAL_VIEW)
    public AboutAdto getAbout() throws IOException {
        AboutAdto adto = new AboutAdto();
        // try-with-resources closes the licence stream even when reading fails, and any
        // IOException propagates out of the endpoint.
        try (InputStream licenseInputStream = Brand.getLicense()) {
            adto.softwareLicense = IoUtil.readUtf8InputStream(licenseInputStream);
        }
        adto.productName = Brand.getProductName();
        adto.productVersion = Version.desc(null);
        adto.copyrightNotice = Version.getCopyrightNotice(getClientBundle());
        return adto;
    }
}
