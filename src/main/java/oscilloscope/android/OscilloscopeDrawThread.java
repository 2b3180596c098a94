/*
 * Redraws the view onto its surface on a separate thread, about every 100 ms while the volatile
 * running flag is set. It first polls every 30 ms until the surface is valid. Each pass then locks
 * the canvas, draws the view under the holder's lock and posts the frame. setRunning(true) must
 * come before start, or the thread ends at once; setRunning(false) stops it after the current
 * pass.
 */
package oscilloscope.android;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Thread that periodically redraws the view onto its surface
 *
 */
final class OscilloscopeDrawThread extends Thread {
	private volatile boolean running = false;
	
	private SurfaceHolder surfaceHolder;
	private OscilloscopeView2 drawView;
	private OscilloscopeView2 parentView;
	
	public OscilloscopeDrawThread(OscilloscopeView2 parentView, SurfaceHolder surfaceHolder, OscilloscopeView2 drawView) {
		this.parentView = parentView;
		this.surfaceHolder = surfaceHolder;
		this.drawView = drawView;
	}
	
	public final void setRunning(boolean value) {
		this.running = value;
	}
	
	@SuppressLint("WrongCall")
	@Override
	public final void run() {
		Canvas c;
		
		// Wait until the surface becomes valid
		while (!surfaceHolder.getSurface().isValid()) {
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) { }

			if (!running) {
				break;
			}
		}
		
		while (running) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				continue;
			}
			
			if (!running) {
				break;
			}
			
			c = null;
			try {
				c = surfaceHolder.lockCanvas();
				synchronized (surfaceHolder) {
					if (c != null) {
						drawView.onDraw(c);
					}
				}
			} catch (Exception e) {

			} finally {
				// Only a canvas that was actually locked is posted back, and errors there do not
				// end the loop.
				if (c != null) {
					try {
						surfaceHolder.unlockCanvasAndPost(c);
					} catch (Exception e) {

					}
				}
			}
		}
	}
}
