/*
 * Paints an image held in the widget context and loads it lazily. The first paint with no image
 * and no failure starts a low-priority daemon thread that runs run(). That thread loads from
 * getImagePath through AppState.engine, stores the result in context.image, sets failed and
 * refreshes the context. Later paints draw the image scaled to the panel, or a crossed-out marker
 * labelled with the file name or URL. onStop interrupts a loader that is still alive.
 */
package core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;

public class ImagePanel2 extends SkinnedPanel implements Runnable {
	private boolean started = false;
	public boolean loading = false;
	public boolean failed = false;
	private Thread loaderThread;

	public ImagePanel2(Widget context) {
		super(context);
	}

	public final void startLoader() {
		loaderThread = new Thread(this);
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.setDaemon(true);
		loaderThread.start();
	}

	public String getImagePath() {
		return context.getString(PropertyKeys.IMAGE_PATH);
	}

	public final void run() {
		loading = true;
		String path = getImagePath();
		// A null or empty path leaves the image unset and failed false, so later paints keep
		// showing only the alt text.
		if (path != null && path.length() > 0) {
			try {
				int type = context.getCell(PropertyKeys.STYLE).kind;
				context.image = AppState.engine.loadImage(path,this,type==5);
				// getWidth and getHeight return -1 while the size is not yet known, and that
				// counts as a failure here.
				failed =  (context.image==null || context.image.getWidth(null)<0 || context.image.getHeight(null)<0);
				context.refresh();
			} catch (Exception e) { }
		}
		loading = false;
	}

	public final void paintContent(Graphics g) {
		Dimension d = getSize();
		paintBackground(g,0,0,d.width,d.height);
		paintBackgroundImage(g,0,0,d.width,d.height);
		if (failed) {
			g.setColor(Color.white);
			g.fillRect(0,0,d.width,d.height);
			g.setColor(Color.gray);
			g.drawRect(2,3,17,16);
			g.setColor(Color.black);
			g.drawRect(1,2,17,16);
			String label = null;
			int variant = context.getCell(PropertyKeys.STYLE).kind;
			if (variant == 5) { // local
				 label = new File(context.getString(PropertyKeys.IMAGE_PATH)).getName();
			} else {
				label = context.getString(PropertyKeys.IMAGE_URL);
			}
			g.drawString(label,22,15); 
			g.setColor(Color.red.darker());
			g.drawLine(5,5,16,16);
			g.drawLine(16,5,5,16);
			g.setColor(Color.red);
			g.drawLine(4,5,15,16);
			g.drawLine(15,5,4,16);
		} else 
		if (context.image!=null) {
			g.drawImage(context.image,0,0,d.width,d.height,this);
		} else {
			// started makes the lazy load happen once per panel; later paints without an image
			// only draw the alt text.
			if (!started) {
				started = true;
				startLoader();
			}
			if (context.contains(PropertyKeys.ALT_TEXT)) {
				String label = context.getString(PropertyKeys.ALT_TEXT);
				if (label.length()>0) {
					g.setColor(Color.black);
					g.drawString(label,3,15);
				}
			}
		}
		paintBorder(g,d.width,d.height);
	}

	public void onStop() {
		// The page is left: a loader still waiting for its image is interrupted and ends.
		if (loaderThread!=null && loaderThread.isAlive()) {
			loaderThread.interrupt();
		}
	}
}
