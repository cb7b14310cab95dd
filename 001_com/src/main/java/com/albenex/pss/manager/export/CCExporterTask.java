package com.albenex.pss.manager.export;

/**
 * An exporter task
 */
public abstract class CCExporterTask extends ExportTask {
	/**
	 * Current CC Vault exporter, if any
	 */
	protected CCVaultExporter exporter;

	protected CCExporterTask(ExportTaskHelper helper) {
		super(helper);
	}

	/**
	 * Creates new CCVaultExporter
	 *
	 * @param logger logger
	 * @return CCVaultExporter instance
	 */
	/*package*/ CCVaultExporter createExporter(CCVaultExporter.Logger logger) {
		// Each exporter gets a fresh progress monitor from this task.
		return new CCVaultExporter(helper.getLogic(), makeProgressMonitor(), logger);
	}
}
