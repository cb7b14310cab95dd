/*
 * Turns several upload response shapes into one form: a path and a list of MappedFile entries,
 * each an id with its own chunk list. Each constructor reads one source type. The chunk lists are
 * new ArrayLists, so later changes to a source list do not affect them, but the Chunk objects
 * themselves are shared with the source.
 */
package com.albenex.pss.manager.logic.ccvault2;

import com.albenex.pss.manager.logic.ccvault.upload.FileUpload;
import com.albenex.pss.manager.logic.ccvault.upload.UploadFile;
import com.albenex.pss.manager.logic.ccvault2.upload.FileUploadResponse;
import com.albenex.pss.manager.model.evidence.FileItemResponseAdto;
import com.albenex.pss.manager.model.evidence.UploadLinksResponseAdto;
import com.albenex.pss.manager.model.evidence.UploadResponseWrapperAdto;

import java.util.ArrayList;
import java.util.List;

public class FileMappedUpload {
    
    public String path;

    public List<MappedFile> files = new ArrayList<>();

    /**
     * The path is the completion URL, and each upload file yields one entry. file, destination and
     * chunks must be non-null, because they are read without checks.
     */
    public FileMappedUpload(final FileUpload fileUpload) {
        this.path = fileUpload.completionUrl;
        
        if (fileUpload.files != null) {
            for (final UploadFile f : fileUpload.files) {
                final MappedFile mFile = new MappedFile();
                mFile.id = f.file.id;

                mFile.chunks = new ArrayList<>(f.destination.chunks);
                this.files.add(mFile);
            }
        }
    }
    
    /**
     * The path and the entry id both come from the response file id. Without a multipart part,
     * only the path is set; without a file, path stays null and files stays empty.
     */
    public FileMappedUpload(final FileUploadResponse fileUploadResponse) {
        
        if (fileUploadResponse.file != null) {
            this.path = fileUploadResponse.file.id;
            
            if (fileUploadResponse.file.multipart != null) {
                final MappedFile mFile = new MappedFile();
                mFile.id = fileUploadResponse.file.id;
                mFile.chunks = new ArrayList<>(fileUploadResponse.file.multipart.chunks);
                this.files.add(mFile);
            }
        }
    }

    /**
     * Same pattern for the single-file response; the chunks come from singleFile.item, which must
     * be present whenever singleFile is.
     */
    public FileMappedUpload(final UploadResponseWrapperAdto fileUploadResponse) {
        
        if (fileUploadResponse.file != null) {
            this.path = fileUploadResponse.file.id;
            
            if (fileUploadResponse.file.singleFile != null) {
                final MappedFile mFile = new MappedFile();
                mFile.id = fileUploadResponse.file.id;
                mFile.chunks = new ArrayList<>(fileUploadResponse.file.singleFile.item.chunks);
                this.files.add(mFile);
            }
        }
    }

    /**
     * The path is the caller's id, while each entry's id is that link's path; uploadLinks must be
     * non-null because it is iterated without a check.
     */
    public FileMappedUpload(final UploadLinksResponseAdto uploadLinksResponseAdto, final String id) {
        this.path = id;

        for (final FileItemResponseAdto r : uploadLinksResponseAdto.uploadLinks) {
            final MappedFile mFile = new MappedFile();
            mFile.id = r.path;

            mFile.chunks = new ArrayList<>(r.chunks);
            this.files.add(mFile);
        }
    }
}
