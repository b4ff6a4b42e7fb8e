/*
 * Base MIDlet that runs a game loop on the display thread. Each run() call is one frame and queues
 * the next through callSerially, so frames never overlap. Lifecycle calls only set flags that the
 * loop reads. The subclass hears of them through onSystemEvent: 2 on the first frame, 0 on pause,
 * 1 on the first frame after a resume, and 3 on quit. measureFrame smooths the frame time passed
 * to update over eight frames.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
	private long lastTime;
	private int frameIndex;
	private int[] frameTimes;
	private int frameAccumulator;
	private boolean started;
	private boolean initialized;
	public boolean quitRequested;
	private boolean destroyRequested;
	boolean paused;
	private boolean resumeRequested;
	private boolean running;
	/**
	 * Set by the constructor; getInstance, setCurrent and openUrl rely on a MIDlet having been
	 * built.
	 */
	private static GameMidlet instance;
	private static Thread gameThread;
	private static boolean skipMenuTick;

	public GameMidlet() {
		instance = this;
		Assets.attach(this);
		Assets.setVisible(true);
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	public void run() {
		try {
			int dt;
			// frameTimes is allocated here, so resetFrames must not be called before the first
			// frame.
			if (!this.initialized) {
				this.frameTimes = new int[8];
				this.resetFrames();
				Assets.initialize();
				this.onSystemEvent(2);
				this.initialized = true;
			}

			if (this.resumeRequested) {
				this.onSystemEvent(1);
				Assets.setRunState(1);
				this.paused = false;
				this.resumeRequested = false;
				Assets.repaintNow();
			}

			if (!this.paused && !this.quitRequested) {
				dt = this.measureFrame();
				// Set by setSkipMenuTick, this skips the menu tick for one frame only.
				if (!skipMenuTick) {
					Assets.getMenu().tick(
							this.lastFrameTime());
				}

				skipMenuTick = false;
				this.update(dt);
				Assets.setRunState(2);
				Assets.repaintNow();
			}

			Thread.sleep(1L);
		} catch (Exception e) {
		} finally {
			// schedule the next frame unless the game is paused or quitting; a resume that came
			// while this frame ran found the loop still running, so the loop goes on for it
			synchronized (this) {
				if (!this.quitRequested && (!this.paused || this.resumeRequested)) {
					Display.getDisplay(this).callSerially(this);
				} else {
					this.running = false;
				}
			}

		}

		// A quit without an unconditional destroy ends the MIDlet here, after the loop has stopped
		// rescheduling.
		if (this.quitRequested && !this.destroyRequested) {
			Assets.stopSound();
			Assets.releaseResources();
			this.onSystemEvent(3);
			this.notifyDestroyed();
		}

	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		Assets.stopSound();
		Assets.releaseResources();
		// An unconditional destroy does its own cleanup and sends event 3 itself, so the loop's
		// exit branch is skipped.
		this.destroyRequested = unconditional;
		this.quitRequested = true;
		if (unconditional) {
			this.onSystemEvent(3);

			try {
				if (gameThread != null) {
					gameThread.join();
					gameThread = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Repeated pause calls do nothing until a resume clears paused on the loop's next frame.
	 */
	public void pauseApp() {
		if (!this.paused) {
			Assets.stopAll();
			Assets.stopSound();
			this.onSystemEvent(0);
			Assets.setRunState(0);
			this.paused = true;
		}

	}

	public void startApp() throws MIDletStateChangeException {
		boolean restart = false;
		// On resume, the loop is restarted only if it had stopped; a loop still running picks up
		// resumeRequested on its next frame. running is tested and set under the same lock the
		// loop uses to stop, which prevents starting two loops or none.
		if (this.started) {
			// Resetting lastTime keeps the pause from being measured as one long frame.
			this.lastTime = System.currentTimeMillis();
			this.resumeRequested = true;
			synchronized (this) {
				if (this.paused && !this.running) {
					this.running = true;
					restart = true;
				}
			}

			if (restart) {
				Display.getDisplay(this).callSerially(this);
			}
		} else {
			synchronized (this) {
				if (!this.running) {
					this.running = true;
					restart = true;
				}
			}

			if (restart) {
				Display.getDisplay(this).callSerially(this);
			}

			this.started = true;
		}

	}

	public abstract void paint(Graphics g);

	public abstract void update(int delta);

	public abstract void handleKey(int code, int action);

	public abstract void onSystemEvent(int event);

	public abstract String[][] getMenuItems();

	public abstract String formatNumber(int value);

	public Layout createLayout() {
		return new Layout();
	}

	public final void resetFrames() {
		this.lastTime = System.currentTimeMillis();
		this.frameIndex = 0;

		for (int i = 0; i < 8; ++i) {
			this.frameTimes[i] = 40;
		}

		// 320 is eight frames of 40 ms, which keeps the accumulator equal to the sum of the capped
		// entries.
		this.frameAccumulator = 320;
	}

	// average frame time over the last 8 frames, each capped at 500 ms
	public final int measureFrame() {
		long current = System.currentTimeMillis();
		int dt = (int) (current - this.lastTime);
		this.lastTime = current;
		// The outgoing entry is capped the same way it was when added, so the sum stays exact
		// while frameTimes keeps the raw value. From the reset state, a 100 ms frame gives (320 -
		// 40 + 100) >> 3 = 47.
		this.frameAccumulator -= Math.min(this.frameTimes[this.frameIndex],
				500);
		this.frameAccumulator += Math.min(dt, 500);
		this.frameTimes[this.frameIndex] = dt;
		this.frameIndex = this.frameIndex + 1 & 7;
		return this.frameAccumulator >> 3;
	}

	/**
	 * Raw, uncapped duration of the most recent frame; index 0 wraps back to slot 7.
	 */
	public final int lastFrameTime() {
		int idx;
		return this.frameTimes[(idx = this.frameIndex - 1) < 0 ? 7 : idx];
	}

	public static void setCurrent(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	/**
	 * On success the MIDlet asks to quit, and the loop ends it at the end of the current frame.
	 */
	public static boolean openUrl(String url) {
		try {
			instance.platformRequest(url);
			instance.destroyApp(false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void setSkipMenuTick() {
		skipMenuTick = true;
	}
}
