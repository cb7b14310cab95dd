package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.ui.components.SimpleWaitDialog;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class UiWorker<T> extends SwingWorker<T,Object>{
	
	protected Ui ui;
	protected SimpleWaitDialog waitDialog = null;
	
	/**
	 * Swing worker without a waitDialog.
	 * @param ui
	 */
	public UiWorker(Ui ui) {
		this(ui, null);
	}
	
	/**
	 * Swing worker that displays a waitDialog when running it.
	 * @param ui
	 * @param waitDialog
	 */
	public UiWorker(Ui ui, SimpleWaitDialog waitDialog) {
		this.ui = ui;
		this.waitDialog = waitDialog;
	}
	
	/**
	 * Method to be implemented.
	 * Does the remote task in the background.
	 * @return an object with some value to return by get(). 
	 * @throws Exception
	 */
	public abstract T doRemoteTask() throws Exception;
	
	/**
	 * (To be overridden).
	 * Code for the done() Swing method, on the EDT thread.
	 * @param result is the value returned by doRemoteTask()
	 * @throws Exception
	 */
	protected void remoteTaskDone(T result) throws Exception{
		
	}
	
	@Override
	protected T doInBackground() throws Exception {
		try {
			if(waitDialog!= null) {
				// Shown on the EDT, so a modal dialog does not block this worker thread.
				final SimpleWaitDialog dialog = waitDialog;
				SwingUtilities.invokeLater(() -> dialog.setVisible(true));
			}
			// Runs on the worker thread, so doRemoteTask must not touch Swing components.
			return doRemoteTask();
		} catch (Exception x) {
			// A failure is reported here and turned into a null result, so remoteTaskDone sees
			// null rather than an exception.
			ui.error(x);
			return null;
		}
	}
	
	@Override
	protected void done() {
		try {
			if (waitDialog!= null) {
				// The dialog is disposed before remoteTaskDone runs, even when get() or the
				// override throws.
				waitDialog.dispose();
				waitDialog=null;
			}
			// get() does not block here because done() runs only after doInBackground has
			// finished.
			remoteTaskDone(get());
		} catch (Exception x) {
			ui.error(x);
		}
	}

}
