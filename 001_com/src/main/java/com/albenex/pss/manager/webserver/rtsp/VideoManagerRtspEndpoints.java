/*
 * Maps an RTSP URL's type and identifier to an endpoint: recorded video files, live device or
 * operator streams, numbered CCTV outputs, and stored or replayed footage of configured outputs.
 * resolveEndpoint splits the type on dots, picks a builder from the first part, and turns the
 * remaining parts into stream constraints. Live sources go through createSecuredEndpoint, which
 * builds a data source per identity and audits live viewing. Stored footage is wrapped in a
 * transcoding source using the configured RTSP codecs. Any failure yields null.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.logic.device.stream.AvStreamWithDeviceAndOperator;
import com.albenex.pss.manager.logic.device.stream.StreamAllowedActions;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAvStreamDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSourceEndpoint;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspSecuredDataSourceEndpoint;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTranscodeDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoFileDataSource;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.URLDecoder;
import java.util.List;
import java.util.function.Function;

public class VideoManagerRtspEndpoints implements RtspEndpointResolver {

    private static final Log LOG=Log.makeLog();
    
    public static final String RTSP_UNASSIGNED_ID="unassigned";
    public static final String RTSP_OUTPUT_PATH="/output/";
    private static final String RTSP_GENETEC_STORAGE_PATH="/genetec-storage/";
    private static final String RTSP_ONVIF_REPLAY_PATH="/onvif-replay/";
    public static final int RTSP_GENETEC_REPLAY=1;
    public static final int RTSP_ONVIF_REPLAY=2;
    
    private RtspGlobals rtsp;
    
    public VideoManagerRtspEndpoints(RtspGlobals rtsp) {
        this.rtsp=rtsp;
    }
    
    @Override public RtspEndpoint resolveEndpoint(String type,String identifier) {
        try {
            // The path keeps the type exactly as given, including its constraint suffixes; only
            // the switch key is lower-cased.
            String path="/"+type+"/"+identifier;
            // For "output.v-h264.a-aac", bits[0] is "output" and the other two parts become
            // constraints.
            String[] bits=type.toLowerCase().split("\\.");
            switch (bits[0]) {
                case "dummy":
                    return new RtspDummyEndpoint(rtsp,path);
                case "video": {
                    if (!rtsp.logic.getInitSettings().getEnableRtspVideoEndpoints()) {
                        return null;
                    }
                    long videoId=Long.parseLong(identifier);
                    return createVideoEndpoint(videoId,path);
                }
                case "devices": {
                    // The identifier is a device serial here and is resolved to a device id first;
                    // deviced and operator take a URL-decoded id or username instead.
                    String did=didFromSerial(identifier);
                    if (did!=null) {
                        return createDeviceLvsEndpoint(did,path,parseConstraints(bits));
                    }
                    return null;
                }
                case "deviced":
                    return createDeviceLvsEndpoint(URLDecoder.decode(identifier,"UTF-8"),path,parseConstraints(bits));
                case "operator":
                    return createOperatorLvsEndpoint(URLDecoder.decode(identifier,"UTF-8"),path,parseConstraints(bits));
                case "output":
                    return createOutputEndpoint(identifier,path,parseConstraints(bits));
                case "output-h264":
                    // Extra elements are parsed after the URL's own, so they win. For example,
                    // "output-mpeg4.v-h264" still ends with v-any, leaving videoCodec null.
                    return createOutputEndpoint(identifier,path,parseConstraints(bits,"v-h264"));
                case "output-mpeg4":
                    return createOutputEndpoint(identifier,path,parseConstraints(bits,"v-any"));
                case "genetec-storage":
                    if (!rtsp.logic.getSettings().isRtspHistoricFootageEnabled()) {
                        return null;
                    }
                    return createStorageEndpoint(identifier);
                case "onvif-replay":
                    if (!rtsp.logic.getSettings().isRtspHistoricFootageEnabled()) {
                        return null;
                    }
                    return createReplayEndpoint(identifier);
            }
        } catch (NumberFormatException t) {
            LOG.info("Invalid RTSP URL /%s/%s",type,identifier);
        } catch (Throwable t) {
            LOG.error(t,"Error creating RTSP endpoint /%s/%s",type,identifier);
        }
        // Reached also when the first part matches no case.
        return null;
    }
    
    /**
     * With a null codec and identifier "3", this gives "/output/3"; otherwise the codec's endpoint
     * name is inserted as ".v-<name>".
     */
    public static String getOutputPath(Settings.RtspVideoCodec codec,String identifier,boolean leadingSlash) {
        return (leadingSlash?"/":"")+"output"+
            (codec==null?"/":".v-"+codec.getRtspEndpointCodecName()+"/")+
            identifier;
    }
    
    /**
     * Always has a leading slash, and the codec must be non-null because its name is read.
     */
    public static String getOutputPath(Settings.RtspAudioCodec codec,String identifier) {
        return "/output"+".a-"+codec.getRtspEndpointCodecName()+"/"+			
            identifier;
    }
    
    public static String getStoragePath(String identifier) {
            return RTSP_GENETEC_STORAGE_PATH+identifier;
    }
    
    /**
     * A non-numeric identifier becomes -1 and is still passed to the stream lookup. The copy into
     * findex exists because the lambda needs an effectively final value.
     */
    private RtspEndpoint createOutputEndpoint(String identifier,String path,AvStreamConstraints constraints) {
        int index;
        try {
            index=Integer.parseInt(identifier);
        } catch (NumberFormatException e) {
            index=-1;
        }
        final int findex=index;
        return createSecuredEndpoint(path,constraints,(ident)->{
            return rtsp.logic.deviceLogic().getLiveStreamManager().getCctvOutputStream(findex,ident,StreamAllowedActions.StreamType.RTSP);
        }, stream->{
            if (stream!=null && stream.getDevice()!=null) {
                String did=stream.getDevice().getDid();
                return rtsp.logic.deviceLogic().getLiveStreamManager().getDeviceBackChannelStreamGroup(did);
            }
            return null;
        });
    }

    /**
     * Identifiers are 1-based: "1" selects the first configured output. "0", negatives,
     * out-of-range numbers and non-numbers are logged and give null.
     */
    private RtspOutput findOutput(String identifier) {
        RtspOutput output=null;
        try {
            int id=Integer.parseInt(identifier);
            List<RtspOutput> outputs=rtsp.logic.getSettings().getRtspOutputs();
            output=outputs.get(id-1);
        } catch (NumberFormatException|IndexOutOfBoundsException e) {
            LOG.warn("Unknown RTSP output identifier %s",identifier);
        }
        return output;
    }
    
    /**
     * Writes the codecs into the passed constraints object itself, so a caller's shared object is
     * changed on every call. A false flag clears that codec, while a true flag uses the RTSP codec
     * from settings.
     */
    private RtspDataSource createTranscodingDataSource(RtspDataSource dataSource,boolean video,boolean audio,AvStreamConstraints constraints) {
        SettingsController settings=rtsp.logic.getSettings();
        if (constraints==null) {
            constraints=new AvStreamConstraints();
        }
        if (video) {
            constraints.videoCodec=settings.getRtspVideoCodec().toCodec();
        } else {
            constraints.videoCodec=null;
        }
        if (audio) {
            constraints.audioCodec=settings.getRtspAudioCodec().toCodec();
        } else {
            constraints.audioCodec=null;
        }
        ClientCodecParams clientCodecParams=new ClientCodecParams.Builder().setQuality(PlayQuality.HIGHEST).setAgentString("live").setShortGop(true).build();
        return new RtspTranscodeDataSource(rtsp,dataSource,clientCodecParams,constraints);
    }
    
    private RtspEndpoint createStorageEndpoint(String identifier) {
        RtspOutput output=findOutput(identifier);
        if (output==null) {
            return null;
        }
        // No constraints are passed, so a fresh object is built; the source is served through the
        // plain endpoint, which receives no per-client identity.
        RtspDataSource dataSource=createTranscodingDataSource(new RtspOutputHistoricalDataSource(rtsp,output,identifier),true,true,null);
        return new RtspDataSourceEndpoint(rtsp,"/genetec-storage/"+identifier,dataSource);
    }
    
    private RtspEndpoint createReplayEndpoint(String identifier) {
        RtspOutput output=findOutput(identifier);
        if (output==null) {
            return null;
        }
        // This one constraints object is shared by every identity's data source. The sample rate
        // is 44100 when the configured audio codec is AAC and 8000 otherwise.
        AvStreamConstraints constraints=new AvStreamConstraints();
        constraints.audioSampleRate=rtsp.logic.getSettings().getRtspAudioCodec().toCodec()==Codec.AAC?44100:8000;
        return new RtspSecuredDataSourceEndpoint(rtsp,"/onvif-replay/"+identifier,true,false,(identity)->{
            return createTranscodingDataSource(new RtspOutputReplayDataSource(rtsp,output,identity,identifier),true,true,constraints);
        });
    }
    
    /**
     * Checks run in order, and the first that fails logs why and returns null. The read-only
     * context is closed when the method returns.
     */
    private RtspEndpoint createVideoEndpoint(long videoId,String path) {
        try (PssHibernateThreadContext ctxt=rtsp.logic.getReadOnlyContext()) {
            VideoFile vf=ctxt.db.videoFiles.get(videoId);
            if (vf==null) {
                LOG.info("Cannot create video RTSP endpoint: no such video %s",videoId);
            } else if (vf.getDeletionTimeStamp()!=null) {
                LOG.info("Cannot create video RTSP endpoint: video %s is deleted",vf);
            } else if (!vf.isContentOkay()) {
                LOG.info("Cannot create video RTSP endpoint: video %s has not been downloaded",vf);
            } else if (!vf.isContentLocal()) {
                LOG.info("Cannot create video RTSP endpoint: video %s has not been uploaded",vf);
            } else if (vf.getFileSpace()==null) {
                LOG.info("Cannot create video RTSP endpoint: video %s not present on disk",vf);
            } else if (vf.getFileSpace().isDeleted()) {
                LOG.info("Cannot create video RTSP endpoint: video %s filespace has been deleted",vf);
            } else if (!vf.getFileSpace().isActive()) {
                LOG.info("Cannot create video RTSP endpoint: video %s filespace is inactive",vf);
            } else {
                try {
                    return new RtspDataSourceEndpoint(rtsp,path,createTranscodingDataSource(new RtspVideoFileDataSource(rtsp,vf),true,true,null));
                } catch (FileStoreLockException e) {
                    LOG.info("Cannot create video RTSP endpoint: cannot lock video %s",vf);
                }
            }
            return null;
        }
    }
    
    /**
     * When several controllers share a serial, the first in the returned list wins; null when none
     * matches.
     */
    private String didFromSerial(String serial) {
        List<DeviceController> dcs=rtsp.logic.deviceLogic().findControllersForSerial(serial);
        if (dcs.size()>0) {
            return dcs.get(0).getDid();
        }
        return null;
    }
    
    private RtspEndpoint createDeviceLvsEndpoint(String did,String path,AvStreamConstraints constraints) {
        return createSecuredEndpoint(path,constraints,(ident)->{
            return rtsp.logic.deviceLogic().getLiveStreamManager().getDeviceStream(did,ident,StreamAllowedActions.StreamType.RTSP);
        }, stream->rtsp.logic.deviceLogic().getLiveStreamManager().getDeviceBackChannelStreamGroup(did));
    }
    
    /**
     * The user is looked up once when the endpoint is built; an unknown username means no
     * endpoint.
     */
    private RtspEndpoint createOperatorLvsEndpoint(String username,String path,AvStreamConstraints constraints) {
        PssUserOrGroup user=rtsp.logic.userAndGroupLogic().findPssUser(username);
        if (user==null) {
            return null;
        }
        return createSecuredEndpoint(path,constraints,(ident)->{
            return rtsp.logic.deviceLogic().getLiveStreamManager().getOperatorStream(user.getId(),ident,StreamAllowedActions.StreamType.RTSP);
        }, stream->{
            if (stream!=null && stream.getDevice()!=null) {
                String did=stream.getDevice().getDid();
                return rtsp.logic.deviceLogic().getLiveStreamManager().getDeviceBackChannelStreamGroup(did);
            }
            return null;
        });
    }
    
    /**
     * Defaults are H264 video, mu-law mono audio and rotation correction. bits[0] is skipped
     * because it is the endpoint type. For example, "deviced.a-aac.bs-no" gives H264, AAC and
     * bluescreen off.
     */
    private AvStreamConstraints parseConstraints(String[] bits,String...moreBits) {
        AvStreamConstraints c=new AvStreamConstraints();
        c.videoCodec=Codec.H264;
        c.audioCodec=Codec.ULAW;
        c.audioChannels=1;
        c.correctRotation=true;
        for (int i=1;i<bits.length;++i) {
            parseConstraintElement(c,bits[i]);
        }
        for (String b:moreBits) {
            parseConstraintElement(c,b);
        }
        return c;
    }
    
    /**
     * Unknown elements are ignored, and a later element overrides an earlier one for the same
     * setting.
     */
    private void parseConstraintElement(AvStreamConstraints c,String b) {
        if (StringUtil.areEqual(b,"v-any")) {
            c.videoCodec=null;
        } else if (StringUtil.areEqual(b,"v-mpeg4")) {
            c.videoCodec=Codec.MPEG4;
        } else if (StringUtil.areEqual(b,"v-h264")) {
            c.videoCodec=Codec.H264;
        } else if (StringUtil.areEqual(b,"v-transcode")) {
            c.vtranscode=AvStreamConstraints.Transcode.ALWAYS;
        } else if (StringUtil.areEqual(b,"a-any")) {
            c.audioCodec=null;
        } else if (StringUtil.areEqual(b,"a-ulaw")) {
            c.audioCodec=Codec.ULAW;
        } else if (StringUtil.areEqual(b,"a-alaw")) {
            c.audioCodec=Codec.ALAW;
        } else if (StringUtil.areEqual(b,"a-aac")) {
            c.audioCodec=Codec.AAC;
        } else if (StringUtil.areEqual(b,"a-transcode")) {
            c.atranscode=AvStreamConstraints.Transcode.ALWAYS;
        } else if (StringUtil.areEqual(b,"bs-no")) {
            c.bluescreen=false;
        } else if (StringUtil.areEqual(b,"bs-yes")) {
            c.bluescreen=true;
        }        
    }
    
    private RtspEndpoint createSecuredEndpoint(String path,
            AvStreamConstraints constraints,
            Function<RtspIdentity,AvStreamWithDeviceAndOperator> streamFactory,
            Function<AvStreamWithDeviceAndOperator,AvStreamBackChannelGroup> backChannelGroupFactory) {
        // The factory runs per client identity, so each identity gets its own data source.
        return new RtspSecuredDataSourceEndpoint(rtsp,path,false,true,(ident)->{
            // The identity reaches the stream factory only when its permissions are restricted;
            // otherwise the stream is requested with null.
            final AvStreamWithDeviceAndOperator lvis=streamFactory.apply(ident.hasRestrictedPermissions()?ident:null);
            // The back-channel group is resolved before the null check, so the group factories
            // must accept a null stream.
            final AvStreamBackChannelGroup backChannelGroup=backChannelGroupFactory.apply(lvis);
            if (lvis==null) {
                return null;
            }
            // The data source name joins the path and the identity, for example
            // "/deviced/x-<identity>".
            return new RtspAvStreamDataSource(path+"-"+ident,rtsp.executor,lvis,false,constraints,()->{
                // Only a real live stream writes a live-RTSP view audit entry, naming the
                // operator's audit user when there is an operator.
                if (lvis.isRealLiveStream()) {
                    PssUserOrGroup operator=lvis.getOperator();
                    AuditUser auditOperator=operator==null?null:rtsp.logic.getAuditEntryUser(operator,null);
                    DeviceController device=lvis.getDevice();
                    rtsp.logic.auditLogic().logAudit(AuditEntryBuilder.create(ident.getAuditSession()).withAffectedUserOrGroup(auditOperator).withSafeAffectedDevice(device.getDevice()).withLocation(device.getAuditLocation()),AuditTemplateType.DEVICE_VIEW_LIVE_RTSP);
                }
            },backChannelGroup);
        });
    }
    
}
