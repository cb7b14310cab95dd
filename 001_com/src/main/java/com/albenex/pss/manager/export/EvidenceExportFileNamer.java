package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps track of the file names to use during export.
 */
public class EvidenceExportFileNamer {
    protected Incident incident;
    protected List<IncidentVideoClip> incidentClips;
    /**
     * Names recorded through the add methods; the has methods only test this set, so a name is
     * taken only after an add call.
     */
    private HashSet<String> files = new HashSet<>();
    protected HashMap<IncidentVideoClip, String> clipExtensions = new HashMap<>();
    protected Map<Incident, EvidenceExportFileNamer> namerMap = new HashMap<>();
    
    public EvidenceExportFileNamer(Incident incident) {
        // The default constructor names clips from the incident's own clip list.
        this(incident, Incident::getClips);
    }
    
    public EvidenceExportFileNamer(Incident incident, Function<Incident, List<IncidentVideoClip>> clipSupplier) {
        this.incident = incident;
        this.incidentClips = clipSupplier.apply(incident);
    }
    
    public void setIncidentClipExtension(IncidentVideoClip clip, String extension) {
        clipExtensions.put(clip, extension);
    }
    
    /** Has the base file already been added */
    public boolean hasOriginal(VideoFile vf, OriginalFile of) throws IOException {
        return files.contains(getExportOriginalFileName(vf, of));
    }
    
    /** Has the file already been added */
    public boolean hasConvertedFile(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
        // A null clip counts as not added instead of failing.
        return jobSeg != null && files.contains(getExportConvertedFileName(jobSeg, vf));
    }

    /** Has the file already been added */
    public boolean hasConvertedFile(IncidentVideoClip jobSeg) throws IOException {
        return files.contains(getExportConvertedClipName(jobSeg));
    }
    
    /**
     * Get a file name for this file. This does NOT add it to the list so you
     * still need to make a subsequent call to the appropriate add* method.
     */
    public String getExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException  {
        // Index is -1 if vf is not one of the clip's video files, giving a name like clip-0--1.
        int vidIndex = jobSeg.getVideoFiles().indexOf( vf );
        return getSegmentClipBaseFileName(jobSeg) + 
                "-" + vidIndex + clipExtensions.get(jobSeg);
    }
    
    /**
     * Records the converted file name for the given segment and video file.
     * @param jobSeg Segment to add file for.
     * @param vf Video file to add file for.
     * @return File name to be used.
     */
    public String addExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) 
        throws IOException 
    {
        return addFile(getExportConvertedFileName(jobSeg, vf));
    }
    
    /**
     * Get a name for a segment that the original selected videos were concatenated together into.
     * @return Converted transcode file name.
     */
    public String addExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException {
        return addFile(getExportConvertedClipName(jobSeg));
    }
    
    public String getExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException {
        return getExportConvertedClipName(jobSeg , null);
    }
    
    public String getExportConvertedClipName(IncidentVideoClip jobSeg, String withExtension) throws IOException {
        return getSegmentClipBaseFileName(jobSeg) + 
                        ( withExtension != null ? withExtension : clipExtensions.get(jobSeg) );
    }
    
    protected String getSegmentClipBaseFileName(IncidentVideoClip jobSegment) {
        // Clip numbering is the position in incidentClips, 0-based; a clip not in the list becomes
        // clip--1.
        int segmentIndex = incidentClips.indexOf(jobSegment);
        return getSegmentClipBaseFileName(segmentIndex, null);
    }
    
    protected String getSegmentClipBaseFileName(int segmentIndex, Integer vidIndex) {
        String name = "clip-" + segmentIndex;
        if ( vidIndex != null ) {
            name += "-" + vidIndex;
        }
        return name;
    }
    
    /**
     * Records the original file name for the given video file.
     * @param vf Video to add file for.
     * @param of File to add file for.
     * @return File name to be used.
     */
    protected String addExportOriginalFileName(VideoFile vf, OriginalFile of)
            throws IOException
    {
        return addFile(getExportOriginalFileName(vf, of));
    }

    /**
     * Get a file name for this original file. This does NOT add it to the list so you
     * still need to make a subsequent call to the appropriate add* method.
     */
    public String getExportOriginalFileName(VideoFile vf, OriginalFile of)
        throws IOException 
    {
        return getExportOriginalFileName(vf, of, null);
    }
    
    /**
     * If withExtension is null then the default extension is used else the
     * provided one is applied.
     */
    public String getExportOriginalFileName(VideoFile vf, OriginalFile of, String withExtension)
            throws IOException 
    {
        return getExportedOriginalBaseName(vf) + 
            ( withExtension != null ? withExtension : 
                ( "." + FileUtil.getSuffix(vf.getOriginalName(), '.') ) );
    }
    
    /**
     * @param vf Video to get file base name for.
     * @return File basename to used for deriving file names from. 
        Appended to externally.
     */
    protected String getExportedOriginalBaseName(VideoFile vf) {
        return vf.getUrn() + "-original";
    }
    
    public String getChildIncidentFolderName(Incident child) throws IOException {
        int index = incident.getChildIncidents().indexOf( child );
        // Child folders are numbered from 1, so the first child is incident1.
        return "incident" + (index+1);
    }
    
    private String addFile(String file) {
        files.add(file);
        return file;
    }
    
    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg) throws IOException {
        // Metadata names reuse the media file names, so the caller must add any distinguishing
        // suffix.
        return getExportConvertedClipName(jobSeg);
    }
    
    public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
        return getExportConvertedFileName(jobSeg, vf);
    }

    public String getExportOriginalMetadataFileName(VideoFile vf, OriginalFile of)
        throws IOException 
    {
        return getExportOriginalFileName(vf, of);
    }
    
    public String getExportMetadataFilename() throws IOException {
        return "metadata.json";
    }
    
    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg) throws IOException {
        return getSegmentClipBaseFileName(jobSeg) + ".pdf";
    }
    
    public String getExportTranscriptionFilename(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
        int vidIndex = jobSeg.getVideoFiles().indexOf( vf );
        return getSegmentClipBaseFileName(jobSeg) + 
                "-" + vidIndex + ".pdf";
    }
    
    public String getRelativePathToExportMetadata(String path) throws IOException {
        return path;
    }
    
    /**
     * Get the name of the folder for this incident, relative to this incident 
        if it's the root
     *  incident, and relative to the root incident if it's a child.
     * @return Folder name.
     */
    public String getIncidentFolderName() throws IOException {
        // Only child incidents get a folder with a trailing slash; the root incident returns an
        // empty prefix.
        if (incident.getParentIncident() != null) {
            int index = incident.getParentIncident().getChildIncidents().indexOf(incident);
            return "incident" + (index + 1) + "/";
        }
        else {
            return "";
        }
    }
}
