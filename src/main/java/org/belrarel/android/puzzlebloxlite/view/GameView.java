/*
 * Drives a SurfaceView from its own render thread, which paces frames to a target rate and hands
 * each frame's canvas to a GameView2 controller. The view's surface, size, focus and lifecycle
 * callbacks only set flags on that thread under its monitor and notify it. The loop reads those
 * flags once per frame. Runnables queued through queueEvent also run on that thread, before
 * drawing. Every other method uses the thread that startRendering creates, so that call has to
 * come first.
 */
package org.belrarel.android.puzzlebloxlite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder;
	
	private RenderThread thread;
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		holder = getHolder();
		holder.addCallback(this);
	}
	
	public final void pause() {
		thread.pause();
	}
	
	public final void queueEvent(Runnable task) {
		thread.post(task);
	}
	
	/**
	 * Builds and starts the render thread at 25 frames per second, so frames aim to be 40 ms
	 * apart.
	 */
	public final void startRendering(GameView2 gameController) {
		thread = new RenderThread(gameController, 25);
		
		thread.start();
	}
	
	public final void resume() {
		thread.resumeThread();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Blocks the caller until the render loop has seen the stop flag and exited.
		thread.stopThread();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		thread.setFocused(hasWindowFocus);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSize(width, height);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.setSurfaceReady();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setSurfaceLost();
	}
	
	final class RenderThread extends Thread {
		private GameView2 gameController;
		
		/**
		 * FIFO of runnables posted from other threads. It is guarded by this thread's monitor and
		 * drained at the start of each frame.
		 */
		private ArrayList pendingTasks;
		
		private boolean paused;
		private boolean focused;
		private boolean surfaceReady;
		private boolean surfaceLost;
		private boolean sizeChanged;
		private boolean stopped;
		
		private int height = 0;
		private int width = 0;
		
		private int fps;
		
		{
			pendingTasks = new ArrayList();
		}
		
		public RenderThread(GameView2 gameController, int fps) {
			super();
			
			setName("Game Thread");
			
			this.gameController = gameController;
			this.fps = fps;
			width = 0;
			height = 0;
			stopped = false;
		}
		
		/**
		 * The stopped check lets stopThread break any wait, even while paused or without a
		 * surface.
		 */
		private boolean shouldWait() {
			return (paused || !focused || !surfaceReady || surfaceLost) && !stopped;
		}
		
		private Runnable pollTask() {
			synchronized (this) {
				Runnable task = null;
				
				if (pendingTasks.size() > 0) {
					task = (Runnable)pendingTasks.remove(0);
				}
				
				return task;
			}
		}
		
		public final void setSurfaceReady() {
			synchronized (this) {
				surfaceReady = true;
				surfaceLost = false;
				
				notify();
			}
		}
		
		public final void setSize(int width, int height) {
			synchronized (this) {
				this.width = width;
				this.height = height;
				
				sizeChanged = true;
			}
		}
		
		/**
		 * The task is not run here; it waits for the next frame on the render thread.
		 */
		public final void post(Runnable task) {
			synchronized (this) {
				pendingTasks.add(task);
			}
		}
		
		public final void setFocused(boolean focused) {
			synchronized (this) {
				this.focused = focused;
				
				if (this.focused) {
					notify();
				}
			}
		}
		
		public final void setSurfaceLost() {
			synchronized (this) {
				surfaceReady = false;
				
				notify();
			}
		}
		
		public final void pause() {
			synchronized (this) {
				paused = true;
			}
		}
		
		public final void resumeThread() {
			synchronized (this) {
				paused = false;
			
				notify();
			}
		}
		
		public final void stopThread() {
			synchronized (this) {
				stopped = true;
				notify();
			}
			
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		@Override
		public final void run() {
			boolean changeSize = false;
			boolean changeSurface = false;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			try {
				long lastUpdate = System.currentTimeMillis();
				// At 25 fps this gives 1000 / 25 = 40 ms. A zero or negative rate means no
				// sleeping.
				long desiredDelay = fps > 0 ? 1000 / fps : 0;

				// Forces the surface and size to be handed to the game controller on the first frame.
				changeSize = true;
				changeSurface = true;
				
				while (true) {
					if (stopped) {
						break;
					}

					final long timeNow = System.currentTimeMillis();
	
					// Example: with 40 ms wanted and 15 ms elapsed, it sleeps 25 ms and sets
					// lastUpdate to now plus 25, which is when the sleep should end.
					final long sleepDelay = desiredDelay - (timeNow - lastUpdate);
					if (sleepDelay > 0) {
						SystemClock.sleep(sleepDelay);
						lastUpdate = sleepDelay + timeNow;
					} else {
						lastUpdate = timeNow;
					}
	
					int dispWidth = 0, dispHeight = 0;
					
					// Run queued tasks, then block while paused, unfocused or without a surface
					synchronized (this) {						
						while (true) {
							Runnable task = pollTask();
							
							if (task == null) {
								break;
							}
							
							// Tasks run while the lock is held and the monitor is reentrant. A
							// task posted from inside another task is therefore picked up in this
							// same drain.
							task.run();
						}
						
						// Read before waiting, so a pause that ends during the wait still triggers
						// the resend below.
						boolean pausing = paused;
						
						if (shouldWait()) {
							while (shouldWait()) {
								wait();
							}
						}
	
						if (stopped) {
							break;
						}
	
						// OR-ing keeps an earlier size change pending. The width and height are
						// copied so the controller gets a matching pair outside the lock.
						changeSize |= sizeChanged;
						dispWidth = width;
						dispHeight = height;
						
						sizeChanged = false;
						
						// After a pause the surface and size are sent to the game controller again.
						if (pausing) {
							changeSize = true;
							changeSurface = true;						
						}
					}
	
					if (changeSurface) {
						changeSurface = false;

						// Called outside the lock, so setters on other threads are not held up by
						// controller work.
						gameController.attachSurface(holder);
					}
	
					if (changeSize) {
						changeSize = false;
		
						gameController.setViewSize(dispWidth, dispHeight);
					}
	
					// Nothing is drawn until surfaceChanged has supplied a non-zero size. The frame
					// holds this lock, so setSurfaceLost returns only once it is done, and none is
					// drawn on a surface that is gone.
					synchronized (this) {
						if (surfaceReady && dispWidth > 0 && dispHeight > 0) {
							Canvas canvas = null;
						
							try {
								canvas = holder.lockCanvas(null);
							
								if (canvas != null) {
									// lockCanvas can return null when the surface is not
									// available, and the frame is then skipped.
									gameController.updateAndDraw(canvas);
								}
							} finally {
								if (canvas != null) {
									// Posting in finally releases the canvas even if drawing
									// throws.
									holder.unlockCanvasAndPost(canvas);
								}
							}
						}
					}
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
}
