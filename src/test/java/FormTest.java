/*
 * Checks links, form sending and reset, and the button widget by firing events at the panels of an
 * opened site and then reading back widget attributes and docs. docs holds each document the
 * engine was asked to show, as a string. Every test calls open first, so the widgets it looks up
 * belong to the site it just opened. Sending and handlers may finish later, so those checks wait
 * with waitFor or waitForDoc instead of asserting at once.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.ButtonPanel;
import core.SkinnedPanel;
import core.Widget;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import org.junit.Test;

/** Links, form submission and reset, and the AWT button. */
public class FormTest extends SiteFixture {

	/**
	 * A button widget's panel is a ButtonPanel whose paint target is an AWT Button; the casts
	 * throw for a widget of any other kind.
	 */
	private static Button button(Widget w) {
		return (Button) ((ButtonPanel) w.panel).getPaintTarget();
	}

	@Test
	public void richTextLinksShowHandAndRunTheirCommands() throws Exception {
		open(sample());
		Widget links = widget(3, 1);
		// Points over four spans of the rich text; index 0 has no link, as the default cursor and
		// the lack of a document for it show.
		Point mail = linkAt(links, 3), web = linkAt(links, 2), terms = linkAt(links, 7), plain = linkAt(links, 0);
		mouse(links.panel, MouseEvent.MOUSE_MOVED, web.x, web.y, 0);
		assertEquals(Cursor.HAND_CURSOR, links.panel.getCursor().getType());
		mouse(links.panel, MouseEvent.MOUSE_MOVED, plain.x, plain.y, 0);
		assertEquals(Cursor.DEFAULT_CURSOR, links.panel.getCursor().getType());
		// docs is cleared so only the four presses below count; the plain point adds nothing, so
		// three entries are expected, in press order.
		docs.clear();
		press(links.panel, mail.x, mail.y);
		press(links.panel, web.x, web.y);
		press(links.panel, terms.x, terms.y);
		press(links.panel, plain.x, plain.y);
		assertEquals("[showDocument mailto:info@example.org?cc=cc@example.org&bcc=bcc@example.org&subject=Hello&body=Hi, "
				+ "showDocument http://www.example.org/ _blank, showDocument http://www.example.org/terms.html _blank]", docs.toString());
	}

	@Test
	public void sendSubmitsFieldsStopsOnInvalidInputAndResetRestores() throws Exception {
		open(sample());
		// Sending while the fields are still empty shows the error widget and submits nothing,
		// which is why only one .php document is counted later.
		Widget error = widget(1, 4), name = widget(8, 3), news = widget(13, 9);
		click(button(widget(24, 12)));
		waitFor(() -> error.visible && error.panel.isVisible());
		// The name holds &, = and #; the query below has them percent-encoded and the spaces as +.
		type(name.panel, "Bob & Co=1#");
		widget(8, 5).putObject(attrId85, "pw");
		press(widget(10, 8).panel, 10, 5);
		// A plain press picks the first list item and a Ctrl press adds the second, giving sizes=s
		// m.
		mouse(widget(10, 8).panel, MouseEvent.MOUSE_PRESSED, 10, 22, MouseEvent.BUTTON1_MASK | MouseEvent.CTRL_MASK);
		press(news.panel, 5, 5);
		press(widget(12, 11).panel, 5, 5);
		click(button(widget(24, 12)));
		waitForDoc("showDocument " + url("scripts/1_2_0_-1.php?name=Bob+%26+Co%3D1%23&pass=pw&message=&color=red&sizes=s m&news=yes&plan=pro&form=contact") + " _blank");
		assertFalse(error.visible);
		assertEquals(1, docs.stream().filter(d -> d.contains(".php")).count());

		// Reset puts back the starting values: empty name, box off, the first radio on, the second
		// off and no list selection.
		click(button(widget(24, 13)));
		waitFor(() -> name.getString(attrId85).isEmpty() && !news.getBoolean(attrId80) && widget(12, 10).getBoolean(attrId80)
				&& !widget(12, 11).getBoolean(attrId80) && !widget(10, 8).getGroup(attrId79).hasSelection());
	}

	@Test
	public void awtButtonLabelFollowsAttributeAndClickRunsHandler() throws Exception {
		open(site(SiteWriter.base(SiteWriter.cell(24, 1, 0, -1), ROOT, 0, 0, 80, 26, 100, "Go", 87, SiteWriter.handlers(
			2, new byte[][] {SiteWriter.step(4, SiteWriter.record(2, 0, 0, "http://www.example.org/go", "main"))}))));
		Widget w = widget(24, 1);
		assertEquals("Go", button(w).getLabel());
		// The new label reaches the Button at once, with no wait.
		w.putObject(attrId100, "Went");
		assertEquals("Went", button(w).getLabel());
		click(button(w));
		waitForDoc("showDocument http://www.example.org/go main");
	}
}
