/*
 * Static fields that the applet, engine and components share as one global runtime state;
 * Start.init fills engine, applet, infoMenu and attributes, and does so only while embedded.
 */
package core;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Diese Klasse enthaelt in ihren statischen Feldern die
 * Ablaufumgebung des Frameworks.
 *
 **/

public final class AppState {

public static boolean active = true;
public static boolean externalAllowed = true;
public static WebEngine engine;
public static Hashtable attributes;
public static int startPage = 0;
public static Vector runningPlayers = new Vector();
public static Applet applet = null;
/**
 * -1 matches no page, so the first request for any page 0 or above is forwarded to the engine.
 */
public static int currentPage = -1;
public static boolean loading = false;
public static Vector menuHistory = new Vector();
public static DropdownList openDropdown = null;
public static SkinnedPanel enteredView = null;
public static InfoMenu infoMenu;
public static int transparentColor = 0xFFD7D7D7, backgroundColor = 0xFFD2D2D2;
public static boolean javaOk = false;

}
