/*
 * Maps one imported media file to its API view. It copies name, size, state, error and antivirus
 * result directly. It reads stream dispositions and the conversion failure flag from the
 * conversion info, when there is any. It also reports whether an original and a converted video
 * file exist, the latter through videoId.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ImportMediaFile")
public class ImportMediaFileAdto {

    @Schema(description = "The video file id")
    public Long videoId;
    
    @Schema(description = "Name of the media file")
    public String name;
    
    @Schema(description = "Size of the media file, in bytes")
    public long size;
    
    @Schema(description = "State of import of the media file")
    public ImportMediaFile.ImportMediaFileState state;
    
    @Schema(description = "Error message")
    public String errorMessage;
    
    @Schema(description = "The video disposition of the media file, if known")
    public MediaFileConversionInfo.StreamDisposition videoDisposition;

    @Schema(description = "The audio disposition of the media file, if known")
    public MediaFileConversionInfo.StreamDisposition audioDisposition;
    
    @Schema(description = "Whether conversion failed")    
    public boolean conversionFailed;
    
    @Schema(description = "Whether there is an associated original media file. Some media formats require conversion to a compatible format on import. Both the original and the converted file are retained")
    public boolean hasOriginal;

    @Schema(description = "Result of antivirus scan, if applicable")
    public ImportMediaFile.AntivirusResult antivirusResult;

    /**
     * Leaves every field at its default, with no file data.
     */
    protected ImportMediaFileAdto() {}
    
    public ImportMediaFileAdto(ImportMediaFile mediaFile) {
        this.name = mediaFile.getName();
        this.size = mediaFile.getSize();
        this.state = mediaFile.getState();
        this.errorMessage = mediaFile.getErrorMessage();

        // Without conversion info, both dispositions stay null and conversionFailed stays false. A
        // file that was never probed therefore looks the same as one that converted without
        // failure.
        if (mediaFile.getConversionInfo() != null) {
            this.videoDisposition = mediaFile.getConversionInfo().videoDisposition;
            this.audioDisposition = mediaFile.getConversionInfo().audioDisposition;
            this.conversionFailed = mediaFile.getConversionInfo().conversionFailed;
        }

        this.antivirusResult = mediaFile.getAntivirusResult();
        // Only the presence of the original file is exposed, not its id.
        this.hasOriginal = mediaFile.getOriginalFile() != null;
        
        // videoId stays null until the media file has a linked video file.
        if (mediaFile.getVideoFile() != null) {
            this.videoId = mediaFile.getVideoFile().getId();
        }
    }
}
