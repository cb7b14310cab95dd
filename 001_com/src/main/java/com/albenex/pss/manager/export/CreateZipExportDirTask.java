package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip an export dir.
 */
public class CreateZipExportDirTask extends ExportTask {
    private static final Log LOG = Log.makeLog();
    
    private Path zipOutputFile;
    private Path outputDir;
    
    /**
     * @param helper The Helper
     * @param outputDir The source for this dir
     * @param zipOutputFile The target file for the zip file
     */
    public CreateZipExportDirTask(
        ExportTaskHelper helper, Path outputDir, Path zipOutputFile ) 
    {
        super(helper);
        this.zipOutputFile = zipOutputFile;
        this.outputDir = outputDir;
        addProgressStep("Creating zip file", 1000);
        // Removes the files as a secondary step
        addProgressStep("Removing files", 1000);
    }

    @Override
    protected void doRun() throws Throwable {
        List<ExportJobExportFile> exportFiles = helper.getJob().getExportFiles();
        // In a simulated run nothing is zipped or deleted, but progress still advances so the step
        // list completes.
        if ( !helper.shouldRunTaskEvenForSimulatedRun() ) {
            advanceProgress();
            return;
        }
        
        LOG.info("Zipping the following files : %s", exportFiles);
        
        // Convert the export file relative paths into actual file references.
        // We may need to skip some files here.
        List<Path> files = new ArrayList<>();
        for ( ExportJobExportFile exportFile : exportFiles ) {
            // Export file paths are relative to outputDir; missing files are logged and skipped
            // rather than failing the export.
            Path file = outputDir.resolve( exportFile.getRelativePath() );
            if ( Files.exists(file) )
                files.add( file );
            else
                LOG.warn("File %s does not exist", file);
        }
        
        // With no existing files no zip file is created at all, and nothing is deleted.
        if ( files.isEmpty() ) {
            LOG.warn("No files to zip");
            advanceProgress();
            return;
        }
        
        // Create the zip file
        createAndPopulateZipFile(files, zipOutputFile);
        
        // Progress advances between zipping and deleting, matching the two progress steps added in
        // the constructor.
        advanceProgress();
        // Delete the files that we added to the zip
        for ( Path file : files ) {
            LOG.info("Deleting zipped file : %s", file);
            // Files are deleted only after the zip stream has closed successfully; any exception
            // while zipping leaves every source file in place. A failed delete stops the loop,
            // leaving later files undeleted.
            Files.delete(file);
        }
    }
    
    /**
     * Entry names are taken relative to outputDir, so every file passed in must lie under
     * outputDir.
     */
    void createAndPopulateZipFile(List<Path> files, Path zipFilePath) throws IOException {
        // Create the zip file, and open a zip output stream.
        try ( ZipOutputStream zos = new ZipOutputStream( Files.newOutputStream(zipFilePath) ) ) {
            // For each file we want to write to the ZIP
            for ( Path file : files ) {
                // Get the name of the zip entry, and normalise the separators to "/" as that's what
                // the zip file format expects.
                String zipEntryName = outputDir.relativize( file ).toString().replace('\\', '/');
                ZipEntry entry = new ZipEntry(zipEntryName);
                // Create the zip entry
                zos.putNextEntry(entry);
                // Copy the file into the ZIP
                Files.copy(file, zos);
                // Each entry must be closed before the next putNextEntry; the outer try then
                // writes the zip central directory on close.
                zos.closeEntry();
            }
        }
    }
    
}
