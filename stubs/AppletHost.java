// Stand-in for the browser's applet viewer, which does not run here: it creates Start, hands it
// its stub and context, shows it in a Frame and calls init() and start(). Documents that a browser
// would open are printed, one line each.

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost implements AppletStub, AppletContext {
	public final Applet applet;
	public final URL codeBase;
	public final Hashtable parameters = new Hashtable();

	/** A folder becomes its file: URL ending in '/'; anything else is taken as a URL as it is. */
	public AppletHost(Applet applet, String site, String... params) throws Exception {
		this.applet = applet;
		this.codeBase = new File(site).isDirectory() ? new File(site).getAbsoluteFile().toURI().toURL() : new URL(site);
		for (int i = 0; i < params.length; i++)
			parameters.put(params[i].substring(0, params[i].indexOf('=')), params[i].substring(params[i].indexOf('=') + 1));
		applet.setStub(this);
	}

	/** Records a document request; this host prints it. */
	public void opened(String line) {
		System.out.println(line);
	}

	public static void main(String[] args) throws Exception {
		String[] params = new String[args.length - 1];
		System.arraycopy(args, 1, params, 0, params.length);
		AppletHost host = new AppletHost(new Start(), args[0], params);
		Frame frame = new Frame("Start");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {System.exit(0);}
		});
		frame.add(host.applet);
		frame.setSize(660, 520);
		frame.setVisible(true);
		host.applet.init();
		host.applet.start();
	}

	/**
	 * Always true in this stub, unlike a browser's stub, which reports the applet active only from
	 * just before start() until just before stop().
	 */
	public boolean isActive() {return true;}
	public URL getDocumentBase() {return codeBase;}
	public URL getCodeBase() {return codeBase;}
	public String getParameter(String name) {return (String) parameters.get(name);}
	public AppletContext getAppletContext() {return this;}
	public void appletResize(int width, int height) {applet.setSize(width, height);}

	public AudioClip getAudioClip(URL url) {return null;}
	public Image getImage(URL url) {return Toolkit.getDefaultToolkit().getImage(url);}
	public Applet getApplet(String name) {return null;}
	public Enumeration getApplets() {return new Vector().elements();}
	public void showDocument(URL url) {opened("showDocument " + url);}
	public void showDocument(URL url, String target) {opened("showDocument " + url + " " + target);}
	public void showStatus(String status) {opened("showStatus " + status);}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) {return null;}
	public Iterator getStreamKeys() {return new Vector().iterator();}
}
