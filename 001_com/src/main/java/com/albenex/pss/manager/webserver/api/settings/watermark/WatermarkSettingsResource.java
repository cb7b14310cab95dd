/*
 * Root resource at /settings that hands /settings/playback-watermark to a
 * PlaybackWatermarkResource.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.util.DependencyResolver;

import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

@Controller
@Path("/settings")
public class WatermarkSettingsResource extends PssRootResource {

    private final DependencyResolver dependencyResolver;
    
    public WatermarkSettingsResource(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    @Path("/playback-watermark")
    public PlaybackWatermarkResource getPlaybackWatermarkResource() {
        // The instance comes from the resolver instead of being constructed here, so it gets its
        // injected collaborators and request scope.
        return dependencyResolver.getInstanceOf(PlaybackWatermarkResource.class);
    }
    
}
