/*
 * Opens the sample site that SiteWriter.main writes, or a bare http code base, and checks
 * start-up, the EXTERNAL parameter, page switching with its page scripts, reuse of the preloaded
 * element set and the right-click info menu. Each test starts from open(), which resets AppState,
 * and reads the browser requests from docs.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.ItemPainter;
import core.Widget;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.Test;

/** Start-up, licence, page navigation, the include set and the info menu. */
public class StartTest extends SiteFixture {

	@Test
	public void fullModeBuildsStartPageAndAsksForItsSizeScript() throws Exception {
		open(sample());
		Widget[] widgets = AppState.engine.views.getDistinctOwners();
		// a.dat alone holds 15 widgets.
		assertTrue(widgets.length >= 15);
		for (Widget w : widgets) waitFor(() -> w.panel.getParent() != null);
		assertTrue(docs.contains("showDocument " + url("scripts/0_size.html") + " his"));
		docs.clear();
		// docs was cleared first, so the check below sees only this second start.
		open(sample(), "EXTERNAL=OFF");
		assertFalse(AppState.externalAllowed);
		assertTrue(docs.toString(), docs.stream().noneMatch(d -> d.contains("_size.html")));
	}

	@Test
	public void httpCodeBaseWithoutTidShowsOnlyTheDemoMessage() throws Exception {
		open("http://localhost/site/");
		assertNull(AppState.engine);
		assertEquals(0, applet.getComponentCount());
		BufferedImage img = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
		applet.setSize(400, 40);
		applet.paint(img.getGraphics());
		boolean text = false;
		// Looks along row 15 for any black pixel, taken as the drawn message.
		for (int x = 0; x < 400; x++) text |= rgb(img, x, 15) == 0;
		assertTrue(text);
		assertTrue(docs.isEmpty());
	}

	@Test
	public void historyLinkAndShowPageSwitchPagesAndPageScripts() throws Exception {
		open(sample());
		assertTrue(docs.contains("showDocument " + url("scripts/open_0_7.htm") + " OLE_0_7"));
		Widget links = widget(3, 1);
		// The first part, "Page B", runs record(1, 1, 0), a kind-1 link to page 1.
		Point p = linkAt(links, 1);
		press(links.panel, p.x, p.y);
		waitForPage(1);
		assertEquals(1, AppState.currentPage);
		waitForDoc("showDocument " + url("scripts/close_0_7.htm") + " OLE_0_7");
		assertTrue(docs.contains("showDocument " + url("scripts/1_size.html") + " his"));
		docs.clear();
		applet.showPage(0);
		waitForPage(0);
		waitForDoc("showDocument " + url("scripts/open_0_7.htm") + " OLE_0_7");
		Object root = AppState.engine.views.views[0];
		// pub.dat lists only pages 0 and 1, so page 9 leaves page 0 and its root view in place.
		applet.showPage(9);
		waitFor(() -> AppState.currentPage == 0 && !AppState.loading);
		assertSame(root, AppState.engine.views.views[0]);
	}

	@Test
	public void includeSetIsAttachedAndReattachedWithoutRebuild() throws Exception {
		open(sample());
		ItemPainter strip = (ItemPainter) widget(16, 14).panel;
		waitFor(() -> setPanel() != null && setPanel().getParent() == strip);
		Object built = setPanel();
		applet.showPage(1);
		waitForPage(1);
		ItemPainter stripB = (ItemPainter) widget(16, 19).panel;
		waitFor(() -> setPanel() != null && setPanel().getParent() == stripB);
		// The same panel object has moved from page A's strip (16, 14) to page B's strip (16, 19).
		assertSame(built, setPanel());
	}

	/**
	 * In the sample only the set's widget, cell (3, 1, 100, 100), has column 100; the strips use
	 * row 100.
	 */
	private static java.awt.Component setPanel() {
		for (Widget w : AppState.engine.views.getDistinctOwners())
			if (w.getCell(attrId1).column == 100) return w.panel;
		return null;
	}

	@Test
	public void rightClickShowsInfoMenuWhoseItemOpensANewWindow() throws Exception {
		open(sample());
		Widget form = widget(1, 2);
		mouse(form.panel, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3_MASK);
		assertSame(form.panel, AppState.infoMenu.getParent());
		int before = docs.size();
		AppState.infoMenu.infoItem.dispatchEvent(new ActionEvent(AppState.infoMenu.infoItem, ActionEvent.ACTION_PERFORMED, ""));
		// The info item opens exactly one document, an http URL in a new window (_blank).
		assertEquals(docs.toString(), before + 1, docs.size());
		assertTrue(docs.lastElement(), docs.lastElement().matches("showDocument http://\\S+ _blank"));
	}
}
