import static org.junit.Assert.fail;

import core.AppState;
import core.PropertyKeys;
import core.ScrollBar;
import core.SkinnedPanel;
import core.ViewList;
import core.Widget;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Runs Start as the stand-in host does, on sites written by SiteWriter into a temporary folder. */
public abstract class SiteFixture implements PropertyKeys {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/** The documents the applet asked the browser to open, as the host prints them. */
	protected final Vector<String> docs = new Vector<String>();
	protected Start applet;
	private Frame frame;

	protected File sample() throws Exception {
		File site = tmp.newFolder();
		SiteWriter.main(new String[] {site.getPath()});
		return site;
	}

	/** A site of one page (id 0) with the given widgets after a 640x480 root. */
	protected File site(byte[]... widgets) throws Exception {
		File site = tmp.newFolder();
		byte[][] all = new byte[widgets.length + 1][];
		all[0] = SiteWriter.base(ROOT, SiteWriter.cell(-1, -1, -1, -1), 0, 0, 640, 480);
		System.arraycopy(widgets, 0, all, 1, widgets.length);
		SiteWriter.page(site, "p.dat", all);
		SiteWriter.index(site, 0, new Object[] {0, "p.dat"}, new Object[0], null, new Object[0], new byte[0][]);
		return site;
	}

	protected static final byte[] ROOT = SiteWriter.cell(0, 0, 0, -1);

	/** Starts the applet from a fresh init() and, in full mode, waits for the start page. */
	protected Start open(String site, String... params) throws Exception {
		// AppState is static and outlives each test, so it is reset before a new Start; else the
		// last test's page, engine and menus would carry over.
		AppState.currentPage = -1;
		AppState.loading = false;
		AppState.active = true;
		AppState.externalAllowed = true;
		AppState.engine = null;
		AppState.openDropdown = null;
		AppState.runningPlayers.removeAllElements();
		AppState.menuHistory.removeAllElements();
		applet = new Start();
		// opened is overridden so requests are kept in docs rather than printed.
		new AppletHost(applet, site, params) {
			public void opened(String line) {docs.add(line);}
		};
		frame = new Frame();
		frame.add(applet);
		frame.setSize(660, 520);
		frame.setVisible(true);
		applet.init();
		applet.start();
		// Engine stays null when the start is refused, as for an http code base without a tid, and
		// then no page comes.
		if (AppState.engine != null) waitForPage(AppState.startPage);
		return applet;
	}

	protected Start open(File site, String... params) throws Exception {
		return open(site.getPath(), params);
	}

	@After
	public void closeFrame() {
		if (frame != null) frame.dispose();
	}

	protected void waitForPage(int page) {
		waitFor(() -> {
			// Shown means the applet's last component is the root view, that view's own cell has
			// the page in its column, and loading is over.
			ViewList v = AppState.engine.views;
			return v != null && applet.getComponentCount() > 0 && applet.getComponent(applet.getComponentCount() - 1) == v.views[0]
					&& v.views[0].context.getCell(attrId1).column == page && !AppState.loading;
		});
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Fails after 10 seconds; the 10 ms sleep lets other threads progress between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			try {Thread.sleep(10);} catch (InterruptedException e) {throw new RuntimeException(e);}
		}
	}

	protected void waitForDoc(String doc) {
		waitFor(() -> docs.contains(doc));
	}

	protected String url(String path) {
		return applet.getCodeBase() + path;
	}

	/** The widget on the shown page whose own cell has this kind and value. */
	protected static Widget widget(int kind, int value) {
		for (Widget w : AppState.engine.views.getDistinctOwners())
			if (w.getCell(attrId1).kind == kind && w.getCell(attrId1).value == value) return w;
		return null;
	}

	/** Runs on the event dispatch thread, where AWT delivers input, and waits for it. */
	protected static void onEventThread(Runnable r) {
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static void mouse(Component c, int id, int x, int y, int modifiers) {
		// Dispatched straight to the component on the event thread, so its listeners run without a
		// real mouse.
		onEventThread(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false)));
	}

	/** The panel's scroll bar of this orientation, or null. */
	protected static ScrollBar bar(SkinnedPanel panel, int orientation) {
		for (Component c : panel.getComponents())
			if (c instanceof ScrollBar && ((ScrollBar) c).getOrientation() == orientation) return (ScrollBar) c;
		return null;
	}

	/** The user drags the bar to this value. */
	protected static void scroll(ScrollBar bar, int value) {
		onEventThread(() -> {
			bar.setValue(value);
			bar.dispatchEvent(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}

	protected static void press(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_MASK);
	}

	protected static void click(Component c) {
		mouse(c, MouseEvent.MOUSE_CLICKED, 2, 2, MouseEvent.BUTTON1_MASK);
	}

	/** A key pressed and typed on an input panel, as the focused field gets them. */
	protected static void key(SkinnedPanel field, int code, char c, int modifiers) {
		KeyListener keys = (KeyListener) field;
		onEventThread(() -> {
			keys.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, modifiers, code, c));
			// KEY_TYPED carries VK_UNDEFINED as AWT sends it, and a key with no character gets
			// only KEY_PRESSED.
			if (c != KeyEvent.CHAR_UNDEFINED) keys.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, c));
		});
	}

	protected static void type(SkinnedPanel field, String text) {
		for (char c : text.toCharArray()) key(field, KeyEvent.VK_UNDEFINED, c, 0);
	}

	/** A point of a rich-text widget whose character runs a command of this kind. */
	protected static Point linkAt(Widget w, int kind) {
		// Scans by column, so the leftmost match is returned, topmost within that column; null
		// when none.
		for (int x = 0; x < w.getBounds().width; x++)
			for (int y = 0; y < w.getBounds().height; y++)
				if (w.hitTest(new Point(x, y)) != null && w.hitTest(new Point(x, y)).kind == kind) return new Point(x, y);
		return null;
	}

	/** What the panel paints, on white. */
	protected static BufferedImage paint(SkinnedPanel panel) {
		// At least 1x1, since BufferedImage rejects a zero width or height.
		BufferedImage img = new BufferedImage(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		panel.paint(g);
		return img;
	}

	protected static int rgb(BufferedImage img, int x, int y) {
		// Drops the alpha byte so the value compares with 0xRRGGBB numbers.
		return img.getRGB(x, y) & 0xffffff;
	}
}
