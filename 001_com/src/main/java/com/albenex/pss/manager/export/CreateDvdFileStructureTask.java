/*
 * Builds a DVD-Video directory tree from the segment outputs of earlier producer tasks by writing
 * a dvdauthor XML control file and running the dvdauthor tool. The constructor sums the segments'
 * estimated sizes to size the output directory. It also registers one "Indexing video" progress
 * step per segment plus a final "Creating DVD structure" step, each with an expected duration
 * derived from size and a fixed rate. doRun writes the XML, runs dvdauthor into the target
 * directory under the PAL video format, and then requires the expected VIDEO_TS files to exist.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.process.ProcessCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CreateDvdFileStructureTask extends ExportTask {

    /**
     * Rates used to estimate how long the dvdauthor tool takes.
     */
    private static final double DVD_AUTHOR_INDEXING_RATE = 1e9;
    /**
     * Durations are computed as size × 8 × 1000 / rate. For a 500,000,000 size estimate, indexing
     * gives 4000 and fixing gives 40000, so the final step is weighted ten times slower per byte.
     */
    private static final double DVD_AUTHOR_FIXING_RATE = 1e8;
    
    private ExportTempFile dvdFileStructureArtefact;
    /**
     * List order is the order of the vob entries in the XML, and so the playback order on the
     * disc.
     */
    private List<ExportTempFileLocalReference> segments = new ArrayList<ExportTempFileLocalReference>();

    public CreateDvdFileStructureTask(ExportTaskHelper helper, List<VideoSegmentProducerTask> segments) {
        super(helper);

        // Add all segments, and set up progress monitoring
        long estimatedSize = 0;
        for(VideoSegmentProducerTask segment : segments) {
            estimatedSize += segment.getOutput().getEstimatedSize();
            this.segments.add(getLocalRef(segment.getOutput()));
            // Math.ceil of the size followed by double division gives fractional megabytes.
            // Math.round then rounds them, so 1,572,864 (1.5 MiB) gives a weight of 2 and
            // 3,145,728 gives 3.
            int megaBytes = (int) Math.round(Math.ceil(segment.getOutput().getEstimatedSize()) / (1024 * 1024));
            addProgressStep("Indexing video", megaBytes, 
                Math.round(segment.getOutput().getEstimatedSize() * 8.0 * 1000.0 / DVD_AUTHOR_INDEXING_RATE));
        }
        // The structure's size estimate is the plain sum of all segment estimates; with no
        // segments it is 0.
        dvdFileStructureArtefact = new ExportTempFile(this, true, "dvd-structure", estimatedSize, true);
        
        addProgressStep("Creating DVD structure", 100, 
            Math.round(estimatedSize * 8.0 * 1000.0 / DVD_AUTHOR_FIXING_RATE));
    }

    public ExportTempFile getFileStructure() {
        return dvdFileStructureArtefact;
    }

    @Override
    protected void doRun() throws InterruptedException, IOException {
        File configFile = createDvdMasterXmlFile();
        File dvdFileStructure = dvdFileStructureArtefact.getTargetDirectory("dvd-structure");
        runDvdAuthor(configFile, dvdFileStructure, 1);
    }

    /**
     * Make an xml file for dvdauthor
     * @return the file
     * @throws FileNotFoundException
     */
    private File createDvdMasterXmlFile() throws FileNotFoundException {
        // The XML goes into a scratch temp file of this task rather than into an output artefact.
        File dvdFile = getExportTempFile("dvd-master", ".xml");
        try (PrintWriter writer = new PrintWriter(dvdFile)) {
            writer.println("<dvdauthor>");
            writer.println("  <vmgm />"); // The video manager, left empty
            writer.println("  <titleset>"); 
            writer.println("    <titles>"); // List of DVD titles - we have only 1
            writer.println("      <pgc>"); // This is the PGC for the title
            // Every segment becomes a vob in the single pgc, so the segments play back to back as
            // one title.
            for(ExportTempFileLocalReference ref : segments) {
                writer.println("        <vob file=\"" + ref.getLocalFile().getPath() + "\" />");
            }
            writer.println("      </pgc>");
            writer.println("    </titles>");
            writer.println("  </titleset>");
            writer.println("</dvdauthor>");
        }
        return dvdFile;
    }

    /**
     * Run the dvdauthor tool
     * @param xmlFile the dvdauthor configuration file
     * @param outputDirectory output directory
     * @param numVideoTracks num video tracks in xml
     * @throws InterruptedException
     * @throws IOException
     */
    void runDvdAuthor(
            File xmlFile,
            File outputDirectory, 
            int numVideoTracks) throws InterruptedException, IOException {
        ProcessCommand app = ProcessCommand.withArgs(
            helper.getInitSettings().getDvdauthorTool(), 
            "-o", outputDirectory.getPath(),
            "-x", xmlFile.getPath()).
               setDescription("dvdauthor");
        // dvdauthor reads VIDEO_FORMAT from the environment as its default video format, so the
        // disc is authored as PAL.
        app.setEnv("VIDEO_FORMAT", "PAL");
        // The progress monitor is attached only through the second filter set; the first has no
        // extra filter.
        run(app,
            filterFactories(null),
            filterFactories(DvdAuthorProgressMonitor.createFactory(makeProgressMonitor())),
            null);
        File videoTs = new File(outputDirectory, "VIDEO_TS");
        // doRun passes 1, so only the VTS_01 title set is checked.
        for (int i = 0; i < numVideoTracks; ++i)
        {
            // For i = 0 the names become VTS_01_0.IFO, VTS_01_0.BUP and VTS_01_1.VOB, because %02d
            // pads i+1 to two digits.
            checkOutputFile(new File(videoTs, String.format("VTS_%02d_0.IFO", i+1)));
            checkOutputFile(new File(videoTs, String.format("VTS_%02d_0.BUP", i+1)));
            checkOutputFile(new File(videoTs, String.format("VTS_%02d_1.VOB", i+1)));
            
            // An existing tenth VOB part for a title set aborts the task with an IOException even
            // when all the required files are present.
            File errorFile = new File(videoTs, String.format("VTS_%02d_10.VOB", i+1));
            if (errorFile.exists())
            {
                // this error should never happen!
                throw new IOException("The file " + errorFile + " exists, this should never happen");
            }
        }
        
        // The video manager files are checked once, whatever the number of tracks.
        checkOutputFile(new File(videoTs, "VIDEO_TS.IFO"));
        checkOutputFile(new File(videoTs, "VIDEO_TS.BUP"));
    }
    
}
