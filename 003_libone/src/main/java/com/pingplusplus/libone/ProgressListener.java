/*
 * Callback interface that receives progress as a float percent value.
 */
package com.pingplusplus.libone;

public interface ProgressListener {

	public void onProgress(float percent);

}
