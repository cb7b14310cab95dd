/*
 * Exposes the ONVIF PTZ web service as a JAX-WS endpoint over the SOAP 1.2 HTTP binding. Every
 * operation logs its name and arguments, and none moves a camera or keeps any state. Operations
 * that have a result answer with null or an empty string rather than building one.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.util.Log;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;

import java.util.List;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZConfigurationOptions;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPreset;
import org.onvif.ver10.schema.PTZPresetTourOperation;
import org.onvif.ver10.schema.PTZPresetTourOptions;
import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZStatus;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.PresetTour;
import org.onvif.ver20.ptz.wsdl.Capabilities;
import org.onvif.ver20.ptz.wsdl.PTZ;

@WebService(serviceName = "PtzService", portName = "PtzPort", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", wsdlLocation = "wsdl/ver20/ptz/wsdl/ptz.wsdl", endpointInterface = "org.onvif.ver20.ptz.wsdl.PTZ")

@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class PtzPortImpl implements PTZ {
	/**
	 * One logger is shared by all operations, and each call writes one info line to it.
	 */
	private static final Log LOG = Log.makeLog();

	@Override
	public void setPreset(String profileToken, String presetName, Holder<String> presetToken) {
		// presetToken is read for the log but never assigned, so the token goes back to the caller
		// exactly as it arrived.
		LOG.info("Executing operation setPreset(%s, %s, %s)", profileToken, presetName, presetToken.value);
    }

    @Override
    public void continuousMove(java.lang.String profileToken, PTZSpeed velocity,Duration timeout) {
        // No motion is started here; velocity and timeout are only logged.
        LOG.info("Executing operation continuousMove(%s, %s, %s)", profileToken, velocity, timeout);
    }

    @Override
    public PTZStatus getStatus(java.lang.String profileToken) {
        LOG.info("Executing operation getStatus(%s)", profileToken);
        return null;
    }

    @Override
    public void operatePresetTour(java.lang.String profileToken, java.lang.String presetTourToken,PTZPresetTourOperation operation) {
        // The requested tour operation is only logged, and no tour runs.
        LOG.info("Executing operation operatePresetTour(%s, %s, %s)", profileToken, presetTourToken, operation);
    }

    @Override
    public void setHomePosition(java.lang.String profileToken) {
        LOG.info("Executing operation setHomePosition(%s)", profileToken);
        // The profile token goes to standard output as well as the log, so it appears twice.
        System.out.println(profileToken);
    }

    @Override
    public java.lang.String createPresetTour(java.lang.String profileToken) {
        LOG.info("Executing operation createPresetTour(%s)", profileToken);
        // No tour is stored, so getPresetTours and getPresetTour answer null whatever was created
        // here.
        return "";
    }

    @Override
    public void modifyPresetTour(java.lang.String profileToken, PresetTour presetTour) {
        // presetTour is logged through its toString and then discarded.
        LOG.info("Executing operation modifyPresetTour(%s, %s)", profileToken, presetTour);
    }

    @Override
    public void stop(java.lang.String profileToken, java.lang.Boolean panTilt, java.lang.Boolean zoom) {
        // The move operations start no motion, so there is nothing to stop; panTilt and zoom are
        // only logged.
        LOG.info("Executing operation stop(%s, %s, %s)", profileToken, panTilt, zoom);
    }

    @Override
    public List<PTZConfiguration> getConfigurations() {
        // Configuration, node and option lookups, here and below, build no results and answer
        // null.
        LOG.info("Executing operation getConfigurations");
        return null;
    }

    @Override
    public List<PresetTour> getPresetTours(java.lang.String profileToken) {
        LOG.info("Executing operation getPresetTours(%s)", profileToken);
        return null;
    }

    @Override
    public void removePreset(java.lang.String profileToken, java.lang.String presetToken) {
        // setPreset stores nothing, so there is no preset to remove; the call is logged and
        // returns normally.
        LOG.info("Executing operation removePreset(%s, %s)", profileToken, presetToken);
    }

    @Override
    public PresetTour getPresetTour(java.lang.String profileToken, java.lang.String presetTourToken) {
        LOG.info("Executing operation getPresetTour(%s, %s)", profileToken, presetTourToken);
        return null;
    }

    @Override
    public void relativeMove(java.lang.String profileToken, PTZVector translation, PTZSpeed speed) {
        // translation and speed are logged, and nothing else reads them.
        LOG.info("Executing operation relativeMove(%s, %s, %s)", profileToken, translation, speed);
    }

    @Override
    public void gotoHomePosition(java.lang.String profileToken, PTZSpeed speed) {
        LOG.info("Executing operation gotoHomePosition(%s, %s)", profileToken, speed);
    }

    @Override
    public Capabilities getServiceCapabilities() {
        LOG.info("Executing operation getServiceCapabilities");
        return null;
    }

    @Override
    public PTZConfiguration getConfiguration(java.lang.String ptzConfigurationToken) {
        LOG.info("Executing operation getConfiguration(%s)", ptzConfigurationToken);
        return null;
    }

    @Override
    public java.lang.String sendAuxiliaryCommand(java.lang.String profileToken, java.lang.String auxiliaryData) {
        LOG.info("Executing operation sendAuxiliaryCommand(%s, %s)", profileToken, auxiliaryData);
        // auxiliaryData is logged and passed on nowhere.
        return "";
    }

    @Override
    public void setConfiguration(PTZConfiguration ptzConfiguration, boolean forcePersistence) {
        // forcePersistence has no effect, and nothing is saved.
        LOG.info("Executing operation setConfiguration(%s, %s)", ptzConfiguration, forcePersistence);
    }

    @Override
    public List<PTZPreset> getPresets(java.lang.String profileToken) {
        LOG.info("Executing operation getPresets(%s)", profileToken);
        return null;
    }

    @Override
    public PTZNode getNode(java.lang.String nodeToken) {
        LOG.info("Executing operation getNode(%s)", nodeToken);
        return null;
    }

    @Override
    public void gotoPreset(java.lang.String profileToken, java.lang.String presetToken, PTZSpeed speed) {
        // gotoPreset and gotoHomePosition log their target and speed and do nothing more.
        LOG.info("Executing operation gotoPreset(%s, %s, %s)", profileToken, presetToken, speed);
    }

    @Override
    public void removePresetTour(java.lang.String profileToken, java.lang.String presetTourToken) {
        LOG.info("Executing operation removePresetTour(%s, %s)", profileToken, presetTourToken);
    }

    @Override
    public List<PTZNode> getNodes() {
        // No PTZ nodes are reported, so a client that lists nodes first receives null.
        LOG.info("Executing operation getNodes");
        return null;
    }

    @Override
    public PTZPresetTourOptions getPresetTourOptions(java.lang.String profileToken, java.lang.String presetTourToken) {
        LOG.info("Executing operation getPresetTourOptions(%s, %s)", profileToken, presetTourToken);
        return null;
    }

    @Override
    public void absoluteMove(java.lang.String profileToken, PTZVector position, PTZSpeed speed) {
        // position and speed are logged only, and no absolute move is sent.
        LOG.info("Executing operation absoluteMove(%s, %s, %s)", profileToken, position, speed);
    }

    @Override
    public List<PTZConfiguration> getCompatibleConfigurations(java.lang.String profileToken) {
        LOG.info("Executing operation getCompatibleConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public PTZConfigurationOptions getConfigurationOptions(java.lang.String configurationToken) {
        LOG.info("Executing operation getConfigurationOptions(%s)", configurationToken);
        return null;
    }

}
