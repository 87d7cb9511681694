/*
 * Reloads a panel's image on a fixed period. A background thread sleeps for REFRESH_INTERVAL, then
 * starts a fresh load from IMAGE_URL unless one is still running. It loops until onStop clears
 * running.
 */
package core;

/**
 * Image panel that reloads its image from IMAGE_URL every REFRESH_INTERVAL milliseconds until
 * onStop stops it.
 */
public final class AutoRefreshImagePanel extends ImagePanel2 {
	private boolean running = true;

	public AutoRefreshImagePanel(Widget context) {
		super(context);
		new Thread() {
			public final void run() {
				while (running) {
					try {
						Thread.sleep
							(context.getInt(PropertyKeys.REFRESH_INTERVAL));
						// Skips a tick if the previous load has not finished.
						if (!loading) {
							reload();
						}
					} catch (InterruptedException e) { }
				}
			}
		}.start();
	}

	public final String getImagePath() {
		return context.getString(PropertyKeys.IMAGE_URL);
	}

	public final void reload() {
		if (context.image!=null) { context.image.flush(); }
		startLoader();
	}

	public final void onStop() {
		super.onStop();
		running = false;
	}
}
