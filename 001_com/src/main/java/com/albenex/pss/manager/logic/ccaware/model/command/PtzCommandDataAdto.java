/*
 * PTZ command for one camera: an operation and nine integer values over the x, y and z axes.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class PtzCommandDataAdto {
	public String cameraId;
	public PtzOperation operation;
	public int x;
	public int y;
	public int z;
	public int vx;
	public int vy;
	public int vz;
	public int fovX;
	public int fovY;
	public int fovZ;
}
