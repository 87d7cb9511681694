/*
 * Fires AWT input at the widgets of a generated one-page site and checks what each event-script
 * step does to the target widget T. change and set build attribute-change steps (kind 0),
 * scripts() puts them with other steps on handler layers, and the tests poll with waitFor because
 * script effects arrive after dispatch returns.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.Widget;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.Test;

/** The steps of the widgets' event scripts. */
public class ScriptTest extends SiteFixture {
	/**
	 * T's own cell; steps name T by it, and widget(1, 1) finds it.
	 */
	private static final byte[] T = SiteWriter.cell(1, 1, 0, -1);

	/** A change of an attribute of T: key, 0 set / 1 add / 2 subtract, flags (5 red, 6 green, 7 blue, 3 raw), value. */
	private static Object[] change(int key, int type, int flags, Object value) {
		// The casts make data() write key, type and flags as single bytes; value keeps its own
		// type.
		return new Object[] {(byte) key, (byte) type, (byte) flags, value};
	}

	private static byte[] set(Object[]... changes) {
		return set(T, changes);
	}

	private static byte[] set(byte[] target, Object[]... changes) {
		// Fields of a kind-0 step: the target cell, the change count as an int, then each change's
		// bytes.
		Object[] fields = new Object[2 + changes.length];
		fields[0] = target;
		fields[1] = changes.length;
		for (int i = 0; i < changes.length; i++) fields[2 + i] = SiteWriter.data(changes[i]);
		return SiteWriter.step(0, fields);
	}

	/**
	 * Lets a layer's steps be passed as the byte[][] that SiteWriter.handlers casts them to.
	 */
	private static byte[][] steps(byte[]... steps) {
		return steps;
	}

	private File scripts() throws Exception {
		// Layers pair with events as the tests show: 1 shown, 2 click, 3 button-3 click, 4 press,
		// 5 release, 6 move, 7 enter, 8 exit, 9 focus gained, 10 focus lost. T starts at (0, 100,
		// 50, 50) with colour 0x102030 and attribute 19 at 200.
		File site = site(
			SiteWriter.base(SiteWriter.cell(1, 2, 0, -1), ROOT, 300, 0, 50, 50, 87, SiteWriter.handlers(
				2, steps(set(change(12, 0, 5, 0x80), change(12, 1, 6, 0xf0), change(12, 2, 7, 0x50), change(19, 1, 0, 100),
					change(3, 0, 3, "renamed"), change(93, 0, 0, new byte[0]))),
				4, steps(set(change(19, 2, 0, 300), change(92, 0, 0, new byte[0]))),
				5, steps(SiteWriter.step(5, T, (byte) 1), SiteWriter.step(2, 300), SiteWriter.step(5, T, (byte) 2)),
				6, steps(set(change(9, 1, 0, 1)), SiteWriter.step(3, 1, 2, (byte) 0), set(change(9, 1, 0, 10)), SiteWriter.step(3, -1, 1, (byte) 1)),
				7, steps(SiteWriter.step(1, T, SiteWriter.data(0, 100, 50, 50), false, 2, SiteWriter.data(100, 100, 50, 50), (short) 4, (short) 10,
					SiteWriter.data(100, 200, 60, 60), (short) 1, (short) 10)),
				8, steps(SiteWriter.step(6, T)),
				9, steps(SiteWriter.step(1, T, SiteWriter.data(0, 100, 50, 50), false, 1, SiteWriter.data(30, 100, 50, 50), (short) 3, (short) 10)),
				// moves a widget that is not on the page, then changes T
				10, steps(SiteWriter.step(6, SiteWriter.cell(1, 99, 0, -1)), set(change(9, 1, 0, 1))))),
			SiteWriter.base(SiteWriter.cell(1, 4, 0, -1), ROOT, 500, 0, 50, 50, 10, 0,
				87, SiteWriter.handlers(1, steps(set(SiteWriter.cell(-2, -2, -2, -2), change(10, 1, 0, 1))))),
			SiteWriter.base(SiteWriter.cell(1, 3, 0, 5), ROOT, 400, 0, 50, 50, 87, SiteWriter.handlers(
				3, steps(SiteWriter.step(5, SiteWriter.cell(19, 7, 0, 0), (byte) 0), SiteWriter.step(5, SiteWriter.cell(19, 7, 0, 0), (byte) 1),
					SiteWriter.step(8, (byte) 0, ""), SiteWriter.step(8, (byte) 1, "basket"), SiteWriter.step(8, (byte) 2, ""),
					SiteWriter.step(2, 500), SiteWriter.step(8, (byte) 3, "")))),
			// added last, so it starts in front of the others
			SiteWriter.base(T, ROOT, 0, 100, 50, 50, 11, (byte) 1, 12, 0x102030, 19, 200, 9, 0, 3, "t"));
		// Rewrites the pub.dat that site() wrote: pages 0 and 1 share p.dat, page 0 gets a manual
		// script entry for column 7, and the basket and order pages are 1 and 0.
		SiteWriter.index(site, 0, new Object[] {0, "p.dat", 1, "p.dat"}, new Object[] {0, 7, true}, new int[] {1, 0}, new Object[0], new byte[0][]);
		return site;
	}

	@Test
	public void activateHandlerRunsWhenPageAndHiddenWidgetAreShown() throws Exception {
		open(scripts());
		Widget a = widget(1, 4);
		// Shown with the page, widget (1, 4) runs layer 1 once, adding 1 to attribute 10; hiding
		// and showing it runs the layer again.
		waitFor(() -> a.getInt(attrId10) == 1);
		a.setVisible(false);
		a.setVisible(true);
		waitFor(() -> a.getInt(attrId10) == 2);
	}

	@Test
	public void stepsChangeMoveShowJumpAndOpenDocuments() throws Exception {
		open(scripts());
		Widget t = widget(1, 1), s = widget(1, 2);
		java.awt.Container root = widget(0, 0).panel;
		assertSame(t.panel, root.getComponent(0));
		mouse(s.panel, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON1_MASK);
		waitFor(() -> t.getString(attrId3).equals("renamed"));
		// Red is set to 0x80, green 0x20 + 0xf0 = 0x110 is held at 0xff, and blue 0x30 - 0x50 is
		// held at 0.
		assertEquals(new Color(0x80, 0xff, 0x00), t.getColor(attrId12));
		// 200 + 100 = 300, held at 255.
		assertEquals(255, t.getInt(attrId19));
		// After the click's last change, key 93, T's panel is expected last in root, behind the
		// others.
		waitFor(() -> root.getComponent(root.getComponentCount() - 1) == t.panel);
		mouse(s.panel, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1_MASK);
		// 255 - 300 is held at 0; key 92 then brings the panel back to index 0.
		waitFor(() -> t.getInt(attrId19) == 0);
		waitFor(() -> root.getComponent(0) == t.panel);

		mouse(s.panel, MouseEvent.MOUSE_ENTERED, 5, 5, 0);
		waitFor(() -> t.activeLayer == null && t.getBounds().equals(new Rectangle(100, 200, 60, 60)));
		assertEquals(new Rectangle(100, 200, 60, 60), t.panel.getBounds());
		mouse(s.panel, MouseEvent.MOUSE_EXITED, 5, 5, 0);
		waitFor(() -> t.getBounds().equals(new Rectangle(0, 100, 50, 50)) && t.panel.getBounds().equals(t.getBounds()));

		onEventThread(() -> s.panel.dispatchEvent(new FocusEvent(s.panel, FocusEvent.FOCUS_GAINED)));
		waitFor(() -> t.activeLayer == null && t.getBounds().equals(new Rectangle(30, 100, 50, 50)));

		long start = System.currentTimeMillis();
		mouse(s.panel, MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1_MASK);
		waitFor(() -> !t.visible);
		waitFor(() -> t.visible && t.panel.isVisible());
		// The hide and the show are split by layer 5's 300 ms wait step.
		assertTrue(System.currentTimeMillis() - start >= 300);

		mouse(s.panel, MouseEvent.MOUSE_MOVED, 5, 5, 0);
		waitFor(() -> t.getInt(attrId9) == 23);
		// One move adds 23 through the jump steps, and the 100 ms sleep shows the loop has
		// stopped; the next move adds another 23, so repeat counts start afresh for each run.
		Thread.sleep(100);
		assertEquals(23, t.getInt(attrId9));
		mouse(s.panel, MouseEvent.MOUSE_MOVED, 6, 5, 0);
		waitFor(() -> t.getInt(attrId9) == 46);
		java.lang.reflect.Field seen = core.InputListener.class.getDeclaredField("handledEvents");
		seen.setAccessible(true);
		assertEquals("only the last event is kept", 1, ((java.util.Vector<?>) seen.get(s.listener)).size());

		onEventThread(() -> s.panel.dispatchEvent(new FocusEvent(s.panel, FocusEvent.FOCUS_LOST)));
		// The step 6 on cell (1, 99) finds no widget on the page, yet the +1 after it still runs.
		waitFor(() -> t.getInt(attrId9) == 47);

		docs.clear();
		mouse(widget(1, 3).panel, MouseEvent.MOUSE_CLICKED, 5, 5, MouseEvent.BUTTON3_MASK);
		// Waiting for the last expected document also waits out layer 3's 500 ms pause.
		waitForDoc("showDocument " + url("scripts/0_size.html") + " his");
		assertEquals("[showDocument " + url("scripts/open_0_7.htm") + " OLE_0_7, showDocument " + url("scripts/close_0_7.htm") + " OLE_0_7, "
				+ "showDocument " + url("scripts/shop/add.php") + " shop_control, showDocument " + url("scripts/shop/basket.php") + " basket, "
				+ "showDocument " + url("scripts/1_size.html") + " his, showDocument " + url("scripts/shop/order.php") + " shop_control, "
				+ "showDocument " + url("scripts/0_size.html") + " his]", docs.toString());
	}
}
