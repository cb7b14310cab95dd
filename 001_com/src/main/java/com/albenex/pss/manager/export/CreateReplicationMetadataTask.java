/*
 * Streams replication metadata as a single JSON object. The object holds version markers, an
 * optional version window, and then seven arrays in a fixed order. Each array is filled by a
 * protected iterate hook that passes records to a callback, and the callback serialises each
 * record with the reference Gson straight into the shared JsonWriter. The base hooks do nothing
 * and getVersionWindow returns null, so the base class writes empty arrays and no window.
 * Subclasses override the hooks, and may also override openOutputStream to redirect the output.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class CreateReplicationMetadataTask extends ExportTask {
    
    private static final Log LOG=Log.makeLog();
    private final ExportTempFile output;
    
    public CreateReplicationMetadataTask(ExportTaskHelper helper) {
        
        super(helper);
        addProgressStep("Extract metadata",1000);
        // Size estimate for the metadata temp file.
        output=new ExportTempFile(this,false,"Metadata",1000000,false);
        
    }

    public ExportTempFile getOutput() {
        return output;
        
    }
    
    @Override
    protected void doRun() throws InterruptedException,IOException {
        
        JsonWriter writer;
        // The writer is created before the try block, so the finally block always has an object to
        // close. If openOutputStream throws, nothing has been opened. Closing the JsonWriter
        // flushes the BufferedWriter and closes the stream beneath it.
        writer=new JsonWriter(new BufferedWriter(new OutputStreamWriter(openOutputStream(),StandardCharsets.UTF_8)));
        try {
            writer.setIndent(" ");
            writer.setSerializeNulls(false);
            
            updateProgress(10);
            writeMetaData(writer);
            
        } finally {            
            writer.close();            
        }
        
    }
    
    /**
     * By default this writes "metadata.json" in the output temp file; overriding it sends the same
     * JSON elsewhere.
     */
    protected OutputStream openOutputStream() throws IOException {
    	return new FileOutputStream(output.getNamedTargetFile("metadata.json", false));
    }
    
    private void writeMetaData(JsonWriter writer) throws IOException {
        
        Gson gson=MetadataGsonBuilder.createRefGson();
        final MetadataBuilder metadataBuilder=new MetadataBuilder();
        
        // Each iterate hook runs while its array is open, so every record it processes becomes
        // exactly one array element.
        writer.beginObject();
        
        // Metadata version
        writer.name("version");
        // Both version and requiredVersion are fixed at 1.
        writer.value(1);
        
        writer.name("requiredVersion");
        writer.value(1);
        
        Range<Long> versionWindow=getVersionWindow();
        if (versionWindow!=null) {
            
            writer.name("replicationVersionWindow");
            // The anonymous TypeToken subclass keeps the Range<Long> type argument, so Gson
            // serialises the bounds as Long.
            gson.toJson(versionWindow,new TypeToken<Range<Long>>() {
            }.getType(),writer);
        }
        

        writer.name("videoFiles");
        writer.beginArray();
        writeVideoFileMetaData(gson,writer,metadataBuilder);
        writer.endArray();
        // Progress rises from 10 to 90 as sections finish; no update follows the last section.
        updateProgress(20);
        
        writer.name("incidents");
        writer.beginArray();
        writeIncidentMetaData(gson,writer,metadataBuilder);
        writer.endArray();
        updateProgress(30);
        
        writer.name("logEntries");
        writer.beginArray();
        writeLogEntriesMetaData(gson,writer,metadataBuilder);
        writer.endArray();
        updateProgress(50);
        
        writer.name("geoLocationEntries");
        writer.beginArray();
        writeGeoLocationEntriesMetaData(gson,writer,metadataBuilder);
        writer.endArray();
        updateProgress(70);

        writer.name("chargeEntries");
        writer.beginArray();
        writeChargeEntriesMetaData(gson,writer,metadataBuilder);
        writer.endArray();
        updateProgress(80);

        writer.name("pairingProfiles");
        writer.beginArray();
        writeBlePairingEntriesMetadata(gson,writer,metadataBuilder);
        writer.endArray();

        // The 90 mark is set before the officer preferences are written, not after them.
        updateProgress(90);
        writer.name("officerPreferences");
        writer.beginArray();
        writeOfficerPreferencesEntriesMetadata(gson,writer,metadataBuilder);
        writer.endArray();

        writer.endObject();
    }

    
    /**
     * Default hooks process nothing, which leaves "[]" in the output. An override must call
     * processor.process for each record while the enclosing array is open.
     */
    protected void iterateVideoFiles(MetadataBuilder metadataBuilder,QueryResultProcessor<VideoFileMetadata> processor){
    }
    
    protected void iterateIncidents(MetadataBuilder metadataBuilder,QueryResultProcessor<IncidentMetadata> processor){
    }
     
    protected void iterateAuditEntries(MetadataBuilder metadataBuilder,QueryResultProcessor<AuditEntryMetadata> processor){
    }
    
    protected void iterateGeoLocationEntries(MetadataBuilder metadataBuilder,QueryResultProcessor<GeoFixEntryMetadata> processor){
    }
    
    protected void iterateChargeEntries(MetadataBuilder metadataBuilder,QueryResultProcessor<ChargeEntryMetadata> processor){
    }

    protected void iterateBlePairingEntries(MetadataBuilder metadataBuilder,QueryResultProcessor<UserPairingProfileMetadata> processor){
    }

    protected void iterateOfficerPreferencesEntries(MetadataBuilder metadataBuilder,QueryResultProcessor<OfficerPreferencesMetadata> processor){
    }

    /**
     * Returning null leaves the replicationVersionWindow key out entirely.
     */
    protected Range<Long> getVersionWindow() {
        return null;
    }
    
    
    private void writeVideoFileMetaData(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder){
        
        LOG.info("Exporting video file metadata...");
        
        iterateVideoFiles(metadataBuilder,new QueryResultProcessor<VideoFileMetadata>(){
            @Override
            public void process(final VideoFileMetadata file){                
                // Each call appends one object to the array that is currently open.
                gson.toJson(file,VideoFileMetadata.class,writer);                
            }            
        });
    }
    
    private void writeIncidentMetaData(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder) {

    	LOG.info("Exporting incident metadata...");

        iterateIncidents(metadataBuilder,new QueryResultProcessor<IncidentMetadata>(){
            @Override
            public void process(final IncidentMetadata incident){                
                gson.toJson(incident,IncidentMetadata.class,writer);                
            }            
        });
        
    }
    
    private void writeLogEntriesMetaData(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder) {
        
    	LOG.info("Exporting logentry metadata...");
    	
        iterateAuditEntries(metadataBuilder,new QueryResultProcessor<AuditEntryMetadata>(){
            @Override
            public void process(final AuditEntryMetadata auditEntry){                
                gson.toJson(auditEntry,AuditEntryMetadata.class,writer);                
            }            
        });
    }
    
    private void writeGeoLocationEntriesMetaData(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder) {        
        
        // Unlike the other section writers, this one logs nothing before it starts.
        iterateGeoLocationEntries(metadataBuilder,entry -> {          
            gson.toJson(entry,GeoFixEntryMetadata.class,writer);          
        });
        
    }
    
    private void writeChargeEntriesMetaData(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder){
        
    	LOG.info("Exporting charge entry metadata...");
    	
        iterateChargeEntries(metadataBuilder,
                chargeEntry -> gson.toJson(chargeEntry,ChargeEntryMetadata.class,writer));        
    }

    private void writeBlePairingEntriesMetadata(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder){

         LOG.info("Exporting user pairing entry metadata...");

        iterateBlePairingEntries(metadataBuilder,
                bleEntry -> gson.toJson(bleEntry,UserPairingProfileMetadata.class,writer));
    }

    private void writeOfficerPreferencesEntriesMetadata(final Gson gson,final JsonWriter writer,final MetadataBuilder metadataBuilder){

        LOG.info("Exporting officer preferences entry metadata...");

        iterateOfficerPreferencesEntries(metadataBuilder,
                officerPreferencesEntry -> gson.toJson(officerPreferencesEntry, OfficerPreferencesMetadata.class,writer));
    }

}
