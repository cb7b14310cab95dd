package com.albenex.pss.manager.ui;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A JLabel that animates its icon.  Optionally, it pauses while the mouse hovers over it.
 */
public class AnimatedJLabel extends JLabel {
	private static final long serialVersionUID = -3204581024321199429L;
	/** The period between iterations, in milliseconds. */
	private static final long period = 500;
	/** The images for animation. */
	private List<Image> images;
	/** null if not running */
	private ScheduledFuture<?> task;
	/**
	 * Starts at -1 so the first call to getNextIcon() shows image 0.
	 */
	private int currentIndex = -1;
	private Runnable changeIconCommand = new Runnable() {
		
		@Override
		public void run() {
			// Runs on the animation scheduler's thread; each tick advances one frame and re-lays
			// out the label in case the new icon has a different size.
			setIcon(getNextIcon());
			invalidate();
			validate();
		}
	};

	/**
	 * Create a label that animates its icon.
	 * 
	 * @param ui The UI, for scheduling the animation task.
	 * @param images The images for the animation.
	 * @param stopIfMouseover Whether to stop the animation if the mouse cursor hovers over
	 * it.
	 */
	public AnimatedJLabel(Ui ui, List<Image> images, boolean stopIfMouseover) {
		assert images != null && images.size() > 0;
		setOpaque(true);
		if (stopIfMouseover) {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					if (task != null) {
						task.cancel(true);
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					// Schedules a fresh task on every exit, replacing the reference; the cancelled
					// task is not reused.
					task = ui.scheduleAnimationTask(changeIconCommand, 0, period,
							TimeUnit.MILLISECONDS);
				}
			});
		}
		this.images = images;
		// Shows the first frame at once; the task then runs with no initial delay, so it advances
		// to the second frame almost immediately.
		setIcon(getNextIcon());
		task = ui.scheduleAnimationTask(changeIconCommand, 0, period, TimeUnit.MILLISECONDS);
	}

	private Icon getNextIcon() {
		currentIndex++;
		// Wraps to 0 after the last image, so with three images the index cycles 0, 1, 2, 0.
		if (currentIndex == images.size()) {
			currentIndex = 0;
		}
		return new ImageIcon(images.get(currentIndex));
	}

	/**
	 * Cancel the scheduled animation task.
	 */
	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
	}
}
