/*
 * Exports the server's core database to a local file. It asks for confirmation, lets the user pick
 * an .sql.gz target, then runs a worker behind a wait dialog. The worker asks the server for an
 * export resource and streams it into the chosen file. It always deletes the server-side resource
 * afterwards. The worker reports success as true or false rather than throwing, and a result
 * message is shown from that value.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.ui.components.SimpleWaitDialog;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Dialog;
import java.io.File;
import java.io.OutputStream;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ExportDbDialog {

    private static final Log LOG = Log.makeLog();

    public static void exportDatabase(final JFrame mainFrame, final Ui ui) {
        try {
            if (JOptionPane.showConfirmDialog(mainFrame, StringUtil.wrap("This will export the "
                    + Brand.getManagerName() + " core database.\n\n"
                            + "The database contains information about users, recorders, footage and"
                            + " other collected data. It will not export the video footage,"
                            + " as this is often many gigabytes in size.\n\n"
                            + "Are you sure you want to export the database?", 70),
                    "Confirm export database", JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                // Default file name, placed in the last directory the application's file choosers
                // used.
                String fileName = "vid-manager-export.sql.gz";
                final JFileChooser chooser = new JFileChooser(Ui.fileChooserDir);
                chooser.setFileFilter(new CompressedSqlFileFilter());
                // Only the .sql.gz filter is offered; the "All files" choice is removed.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setDialogTitle("Export Database output file");
                chooser.setSelectedFile(new File(Ui.fileChooserDir, fileName));
                if (chooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
                    // Used exactly as chosen; no suffix is added.
                    final File selectedFile = chooser.getSelectedFile();
                    new UiWorker<Boolean>(ui, new SimpleWaitDialog(mainFrame, "Exporting database",
                            false, null, Dialog.ModalityType.MODELESS)) {
                        @Override
                        public Boolean doRemoteTask() {
                            OutputStream fos = null;
                            ServiceResource serviceResource = null;
                            try {
                                // Compression follows the chosen name. "export.sql.gz" asks the
                                // server for a gzipped export, while a typed "export.sql" gives
                                // gzip false and an uncompressed export.
                                boolean gzip = FileUtil.hasFileSuffix(selectedFile.getName(), "gz");
                                LOG.info("Requesting database export...");
                                serviceResource = ui.getServer().exportDatabase(gzip);
                                // A null resource is turned into an exception so it takes the same
                                // failure path below.
                                if (serviceResource == null) {
                                    throw new Exception("Service could not create the export");
                                }
                                fos = new FileOutputStream(selectedFile);
                                serviceResource.transfer(ui.getServer(), fos);
                                LOG.info("Database export complete.");
                                return true;
                            } catch (Throwable t) {
                                // Every failure here, including the null resource, is logged and
                                // reported as false. The user sees only the generic failure
                                // message.
                                LOG.error(t, "Error exporting database to file: %s", selectedFile);
                                return false;
                            } finally {
                                // Runs on success and failure alike: the local stream is closed
                                // and any created server resource is deleted. A failed delete is
                                // only logged and does not change the result.
                                IoUtil.close(fos);
                                if (serviceResource != null) {
                                    try {
                                        ui.getServer().deleteServiceResource(serviceResource);
                                    } catch (Throwable e) {
                                        LOG.error(e, "Error deleting service resource: %s", serviceResource);
                                    }
                                }
                            }
                        }

                        @Override
                        public void remoteTaskDone(Boolean ok) {
                            if (ok) {
                                JOptionPane.showMessageDialog(mainFrame, "The database was exported successfully.",
                                        "Export database", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(mainFrame,
                                        "Sorry - there was a problem exporting the database.\n\n"
                                                + "Please contact your support operator for more assistance.",
                                        "Export database Failed",
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }.execute();
                }
                // The directory is remembered whether the save dialog was approved or cancelled.
                Ui.fileChooserDir = chooser.getCurrentDirectory();
            }
        } catch (Exception x) {
            // Exceptions from the confirm dialog, the file chooser or starting the worker are
            // reported here.
            ui.error(x);
        }
    }

    public static class CompressedSqlFileFilter extends FileFilter {
        @Override
        public boolean accept(File f) {
    		// Directories are accepted so the user can browse into them.
    		if (f.isDirectory()) {
    			return true;
    		}
    		// Lower-casing with Locale.ROOT makes "DUMP.SQL.GZ" match no matter what the default
    		// locale is.
    		String name = f.getName().toLowerCase(Locale.ROOT);
            return name.endsWith(".sql.gz");
    	}

    	@Override
        public String getDescription() {
    		return "Compressed database export files (*.sql.gz)";
    	}
    }
}
