/*
 * Holds the opaque metadata, assignment, shareable key, certificates and board options of a device
 * configuration and folds partial updates into them. from copies the field references of a full
 * configuration, and merge applies a later configuration on top, where a null field means no
 * change.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.util.Log;

public class DeviceConfigurationSummary {

    private static final Log LOG = Log.makeLog();
    public DeviceConfigurationMetadata opaque;
    public DeviceAssignmentConfigurationAdto assignment;
    public KeyAdto shareableKey;
    public CertificatesAdto certificates;
    public BoardOptions boardOptions;

    public static DeviceConfigurationSummary from( DeviceConfigurationAdto src ){
        if( src == null ){ return null; }
        DeviceConfigurationSummary result = new DeviceConfigurationSummary();
        result.opaque = src.opaque;
        result.assignment = src.assignment;
        result.shareableKey = src.shareableKey;
        result.certificates = src.certificates;
        result.boardOptions = src.boardOptions;
        return result;
    }

    /**
     * opaque, assignment and shareableKey are replaced whole, while board options and certificates
     * are combined with what is held.
     */
    public void merge(DeviceConfigurationAdto cfg) {
        if( cfg == null ){ return; }
        if( cfg.opaque != null ){ this.opaque = cfg.opaque; }
        if( cfg.assignment != null ){ this.assignment = cfg.assignment; }
        if( cfg.shareableKey != null ){ this.shareableKey = cfg.shareableKey; }
        if( cfg.boardOptions != null) {
            if(this.boardOptions == null) {
                this.boardOptions = cfg.boardOptions;
            }
            else if(this.boardOptions.getChassisOptions() != null){
                // Keeps the held chassis options and takes only the chassis type from the update.
                this.boardOptions = new BoardOptions(this.boardOptions.getChassisOptions(), cfg.boardOptions.getChassisType());
            }
            else {
                // Without held chassis options the update is logged and dropped, leaving the old
                // board options.
                LOG.error("Cannot merge into board options without chassis options: old=%s new=%s ",this.boardOptions, cfg.boardOptions);
            }
        }
        if( cfg.certificates != null ){
            if( this.certificates == null ){
                this.certificates = cfg.certificates;
            }
            else {
                // Combining is delegated to the held certificates object, which changes in place
                // and may be the same object taken from the source passed to from.
                this.certificates.merge(cfg.certificates);
            }
        }
    }
}
