/*
 * Drawing loop for the oscilloscope surface. It first polls every 100 ms until the holder's
 * surface is valid, and gives up if setRunning(false) was called meanwhile. Then, while running,
 * it draws a frame through the host view whenever the activity state's isReady flag is set and the
 * view is not paused. It clears the flag before each draw, so one request yields one frame, and
 * when not drawing it sleeps 40 ms between checks.
 */
package oscilloscope.android;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class RenderThread extends Thread {
    /**
     * Volatile so that a write made through setRunning on another thread is seen by both loops.
     */
    private volatile boolean running = false;
    private OscilloscopeView host;
    private OscilloscopeView view;

    public RenderThread(OscilloscopeView oscilloscopeView, SurfaceHolder surfaceHolder, OscilloscopeView vv) {
        this.view = oscilloscopeView;
        this.view.holder = surfaceHolder;
        this.host = vv;
    }

    public final void setRunning(boolean z) {
        this.running = z;
    }

    @SuppressLint("WrongCall")
    public final void run() {
        while (!this.view.holder.getSurface().isValid()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (!this.running) {
                return;
            }
        }
        while (this.running) {
            if (this.view.holder.getSurface().isValid()) {
                boolean z = this.view.activity.state.isReady && !this.view.paused;
                Canvas lockCanvas;
                while (true) {
                    if (z) {
                        if (!this.view.activity.state.isReady || !this.running || this.view.paused) {
                            break;
                        }
                        // Cleared before drawing, so a request made while this frame is drawn sets
                        // the flag again and is not lost.
                        this.view.activity.state.isReady = false;
                        this.view.activity.state.drawing = true;
                        lockCanvas = null;
                        try {
                            lockCanvas = this.view.holder.lockCanvas();
                            synchronized (this.view.holder) {
                                if (lockCanvas != null) {
                                    this.host.drawFrame(this.view.bufferCanvas, lockCanvas);
                                }
                            }
                        } catch (Exception e2) {
                            // Any failure while locking or drawing ends the inner loop; the
                            // finally block still posts a canvas that was locked.
                            break;
                        } finally {
                            if (lockCanvas != null) {
                                try {
                                    this.view.holder.unlockCanvasAndPost(lockCanvas);
                                } catch (Exception e3) {
                                }
                            }
                        }
                        // still dirty: wait one frame before drawing again
                        z = !this.view.activity.state.isReady;
                    } else {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e5) {
                        }
                        z = true;
                    }
                }
            }
        }
    }
}
