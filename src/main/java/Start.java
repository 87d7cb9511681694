/*
 * Applet entry point that decides in init whether the framework runs or only a notice is shown,
 * and keeps that decision in embedded. When it runs, init fills the shared AppState with the
 * applet, a WebEngine, an InfoMenu and the table that maps attribute ids to type codes. start then
 * has the engine load its index and show the start page. paint and update follow the same flag:
 * update draws through an offscreen buffer into the clip area, and paint either lets the container
 * draw its children or draws the notice. Page changes from outside come in through showPage.
 */
import core.AppState;
import core.InfoMenu;
import core.WebEngine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Diese Applet-Klasse ist das Einstiegs-Modul des Frameworks.
 *
 **/

public class Start extends java.applet.Applet implements core.PropertyKeys {
	
/**
 * Drawn in the applet area by paint and printed to the console whenever init does not set
 * embedded.
 */
private String demoMessage = "Demoversion bwz. unregistrierte Version nur offline lauffähig";

/**
 * Set only in init; while it is false, start does nothing and paint draws the notice instead of
 * the child components.
 */
private boolean embedded = false;
/**
 * Offscreen buffer kept across update calls and created again whenever the applet size differs
 * from the buffer size; offscreenGraphics draws into it.
 */
private Image offscreenImage = null;
private Graphics offscreenGraphics = null;
/**
 * Screen region that update copies from the buffer; it is the full applet area when the Graphics
 * has no clip.
 */
private Rectangle clipBounds;

/**
 * Forwards to the engine only when the requested page differs from AppState.currentPage, so asking
 * for the page already shown does nothing.
 */
public void showPage(int pageId) {
	if (pageId != AppState.currentPage) AppState.engine.showPage(pageId);
	}

/**
 * Runs before start; everything that start and showPage use from AppState is created here, and
 * only when embedded is set.
 */
public final void init() {
	String javaVersion;
	// A SecurityException or any other failure while reading the property falls back to "1.1",
	// which the check below treats as too old.
	try {javaVersion = System.getProperty("java.version");} catch (Exception e) {javaVersion = "1.1";}
	try {
		// The first two dot-separated numbers decide: "1.8.0" gives 1 and 8, so minor > 1 sets
		// javaOk; "11.0.2" passes through major > 1; "1.1" leaves javaOk false, and so does any
		// parse failure.
		java.util.StringTokenizer st = new java.util.StringTokenizer(javaVersion, ".");
		int major = Integer.parseInt(st.nextToken());
		int minor = Integer.parseInt(st.nextToken());
		if (major > 1 || minor > 1) AppState.javaOk = true;
	} catch (Exception e) {}
	System.out.println("ACME SOFTWARE - Webforge Designer 6");
	System.out.println("Java-Version: " + javaVersion); 
	// Absolute positioning: child components keep the bounds they are given.
	setLayout(null); 
	String tid = getParameter("TID");
	// && binds tighter than ||, so the applet runs either when its code base is not an HTTP(S)
	// URL, such as a local file, or when the TID parameter is 14 characters long and starts with
	// "CXP-".
	if (!getCodeBase().toExternalForm().toUpperCase().startsWith("HTTP") || tid != null && tid.length() == 14 && tid.startsWith("CXP-"))
		embedded = true;
	if (embedded) {
		String external = getParameter("EXTERNAL");
		// Only the exact value OFF turns off external documents; a missing parameter keeps the
		// default true, which start checks before it opens the size page.
		if (external != null && external.equals("OFF")) AppState.externalAllowed = false;
		AppState.applet = this;
		// The engine must exist before start calls loadIndex and showPage on it.
		AppState.engine = new WebEngine();
		AppState.infoMenu = new InfoMenu();
		// Maps each attribute id constant to its type code; the Hashtable grows past its initial
		// capacity as entries are added.
		AppState.attributes = new Hashtable(100);
		AppState.attributes.put(attrId1, typeCode0);
		AppState.attributes.put(attrId2, typeCode0);
		AppState.attributes.put(attrId3, typeCode1);
		AppState.attributes.put(attrId4, typeCode2);
		AppState.attributes.put(attrId5, typeCode2);
		AppState.attributes.put(attrId6, typeCode2);
		AppState.attributes.put(attrId7, typeCode2);
		AppState.attributes.put(attrId8, typeCode2);
		AppState.attributes.put(attrId9, typeCode2);
		AppState.attributes.put(attrId10, typeCode2);
		AppState.attributes.put(attrId11, typeCode3);
		AppState.attributes.put(attrId12, typeCode8);
		AppState.attributes.put(attrId13, typeCode8);
		AppState.attributes.put(attrId14, typeCode8);
		AppState.attributes.put(attrId15, typeCode3);
		AppState.attributes.put(attrId16, typeCode1);
		AppState.attributes.put(attrId17, typeCode3);
		AppState.attributes.put(attrId18, typeCode9);
		AppState.attributes.put(attrId19, typeCode2);
		AppState.attributes.put(attrId20, typeCode3);
		AppState.attributes.put(attrId21, typeCode2);
		AppState.attributes.put(attrId22, typeCode5);
		AppState.attributes.put(attrId23, typeCode7);
		AppState.attributes.put(attrId24, typeCode2);
		AppState.attributes.put(attrId25, typeCode2);
		AppState.attributes.put(attrId26, typeCode2);
		AppState.attributes.put(attrId27, typeCode2);
		AppState.attributes.put(attrId28, typeCode3);
		AppState.attributes.put(attrId29, typeCode2);
		AppState.attributes.put(attrId30, typeCode2);
		AppState.attributes.put(attrId31, typeCode1);
		AppState.attributes.put(attrId32, typeCode2);
		AppState.attributes.put(attrId33, typeCode7);
		AppState.attributes.put(attrId34, typeCode7);
		AppState.attributes.put(attrId35, typeCode7);
		AppState.attributes.put(attrId36, typeCode8);
		AppState.attributes.put(attrId37, typeCode3);
		AppState.attributes.put(attrId38, typeCode10);
		AppState.attributes.put(attrId39, typeCode2);
		AppState.attributes.put(attrId40, typeCode2);
		AppState.attributes.put(attrId41, typeCode2);
		AppState.attributes.put(attrId42, typeCode2);
		AppState.attributes.put(attrId43, typeCode2);
		AppState.attributes.put(attrId44, typeCode8);
		AppState.attributes.put(attrId45, typeCode8);
		AppState.attributes.put(attrId46, typeCode8);
		AppState.attributes.put(attrId47, typeCode8);
		AppState.attributes.put(attrId48, typeCode8);
		AppState.attributes.put(attrId49, typeCode8);
		AppState.attributes.put(attrId50, typeCode8);
		AppState.attributes.put(attrId51, typeCode2);
		AppState.attributes.put(attrId52, typeCode2);
		AppState.attributes.put(attrId53, typeCode2);
		AppState.attributes.put(attrId54, typeCode2);
		AppState.attributes.put(attrId55, typeCode7);
		AppState.attributes.put(attrId56, typeCode2);
		AppState.attributes.put(attrId57, typeCode1);
		AppState.attributes.put(attrId58, typeCode2);
		AppState.attributes.put(attrId59, typeCode7);
		AppState.attributes.put(attrId60, typeCode7);
		AppState.attributes.put(attrId61, typeCode7);
		AppState.attributes.put(attrId62, typeCode7);
		AppState.attributes.put(attrId63, typeCode3);
		AppState.attributes.put(attrId64, typeCode3);
		AppState.attributes.put(attrId65, typeCode1);
		AppState.attributes.put(attrId66, typeCode7);
		AppState.attributes.put(attrId67, typeCode0);
		AppState.attributes.put(attrId68, typeCode6);
		AppState.attributes.put(attrId69, typeCode8);
		AppState.attributes.put(attrId70, typeCode8);
		AppState.attributes.put(attrId71, typeCode8);
		AppState.attributes.put(attrId72, typeCode11);
		AppState.attributes.put(attrId73, typeCode0);
		AppState.attributes.put(attrId74, typeCode1);
		AppState.attributes.put(attrId75, typeCode1);
		AppState.attributes.put(attrId76, typeCode2);
		AppState.attributes.put(attrId77, typeCode7);
		AppState.attributes.put(attrId78, typeCode2);
		AppState.attributes.put(attrId79, typeCode4);
		AppState.attributes.put(attrId80, typeCode7);
		AppState.attributes.put(attrId81, typeCode1);
		AppState.attributes.put(attrId82, typeCode7);
		AppState.attributes.put(attrId83, typeCode12);
		AppState.attributes.put(attrId84, typeCode1);
		AppState.attributes.put(attrId85, typeCode1);
		AppState.attributes.put(attrId86, typeCode13);
		AppState.attributes.put(attrId87, typeCode14);
		AppState.attributes.put(attrId88, typeCode2);
		AppState.attributes.put(attrId89, typeCode2);
		AppState.attributes.put(attrId90, typeCode15);
		AppState.attributes.put(attrId92, typeCode15);
		AppState.attributes.put(attrId93, typeCode15);
		AppState.attributes.put(attrId94, typeCode2);
		AppState.attributes.put(attrId95, typeCode3);
		AppState.attributes.put(attrId96, typeCode2);
		AppState.attributes.put(attrId97, typeCode16);
		AppState.attributes.put(attrId98, typeCode17);
		AppState.attributes.put(attrId99, typeCode18);
		AppState.attributes.put(attrId100, typeCode1);
		AppState.attributes.put(attrId101, typeCode1);
		AppState.attributes.put(attrId102, typeCode19);
		AppState.attributes.put(attrId103, typeCode1);
		AppState.attributes.put(attrId104, typeCode1);
		AppState.attributes.put(attrId105, typeCode7);

		System.out.println("web engine initialized ...");
		}
	else {
		// Nothing in AppState is set up on this path, so the notice is the only output.
		System.out.println(demoMessage);
		}
	}

public final void start() {
	// This guard is needed because AppState.engine stays null unless init ran the embedded branch.
	if (!embedded) return;
	// The index is loaded before the first page is shown.
	AppState.engine.loadIndex();
	AppState.engine.showPage(AppState.startPage);
	if (AppState.externalAllowed) {
		try {
			// The URL is relative to the code base and named after the start page; start page 0,
			// for example, gives scripts/0_size.html, which the browser opens in the frame or
			// window named his. A malformed URL or a failing showDocument is printed, and start
			// still completes.
			java.net.URL theURL = new java.net.URL(getCodeBase(), "scripts/"+AppState.startPage+"_size.html");
			getAppletContext().showDocument(theURL, "his");
			}
		catch (Exception e) {e.printStackTrace();}
		}
	}

public final void paint(Graphics g) {
	// Container painting draws the child components that the engine added.
	if (embedded) super.paint(g);
	else {
		g.setColor(Color.white);
		// Fills the whole current size white, then draws the notice in black at x 5 with its
		// baseline at 20.
		g.fillRect(0, 0, getSize().width, getSize().height);
		g.setColor(Color.black);
		g.drawString(demoMessage, 5, 20);
		}
	}

/**
 * Replaces the default update, which clears the background first, so repaints do not flicker: the
 * full applet is painted into the buffer and only the clip rectangle is copied to the screen.
 */
public final void update(Graphics g) {
	Dimension d = getSize();
	clipBounds = g.getClipBounds();
	// A null clip means the whole area is visible, so the copy covers the full applet size.
	if (clipBounds == null) clipBounds = new Rectangle(0, 0, d.width, d.height);
	if (offscreenImage == null || offscreenImage.getWidth(this) != d.width || offscreenImage.getHeight(this) != d.height) {
		// Math.max keeps each side at least 1 pixel, so an applet that has no size yet still gets
		// a usable buffer.
		offscreenImage = createImage(Math.max(1, d.width), Math.max(1, d.height));
		offscreenGraphics = offscreenImage.getGraphics();
		}
	// The whole applet is painted into the buffer, but for a 300x200 applet with clip
	// (10,10,50,20) only the 50x20 block at (10,10) is copied, because the source and destination
	// corners are the same.
	paint(offscreenGraphics);
	g.drawImage(offscreenImage, clipBounds.x, clipBounds.y, clipBounds.x+clipBounds.width, clipBounds.y+clipBounds.height,
		clipBounds.x, clipBounds.y, clipBounds.x+clipBounds.width, clipBounds.y+clipBounds.height, this);
	}

}
