package core;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public final class WebEngine implements Runnable, PropertyKeys {
    private int pageId = 0;                              /** Page identifier for loading */
    public ViewList                   views;             /** List of view components */
    private int[]                     ids;               /** Page IDs of the script entries */
    private String[]                  names;             /** Array of script file names */
    private String[]                  oleNames;          /** Array of OLE object names */
    private boolean[]                 manualScripts;     /** Flags for manual script control */
    private boolean[]                 scriptOpen;        /** Flags tracking script open state */
    private short[]                   elementPages;      /** Page identifiers of the preloaded element sets */
    private Widget[][]                elements;          /** Array of element arrays */
    private boolean[]                 elementsLoaded;    /** Flags tracking loaded elements */
    private boolean[]                 ready;             /** Flags marking element sets that have been fully read */
    private Rectangle[]               bounds;            /** Array of element bounding boxes */
    private int[]                     pageIdTable;       /** Page ID table from index file */
    private String[]                  pageFiles;         /** File names for pages from index */
    private Hashtable                 attributeDefaults; /** Default attribute values by type */
    private Hashtable                 linkTargets;       /** Hyperlink target mappings */
    private ImageLoader               loader;            /** Background loader for element sets */
    public int                        basketPage = -1;   /** Page of the shop basket, -1 if not given */
    public int                        orderPage = -1;    /** Page of the shop order, -1 if not given */
    private int previousPage;                            /** Previous page identifier */

    /**
     * Loads the page index from pub.dat and initializes structures.
     */
    public final void loadIndex() {
        try {
            DataInputStream stream;
            // The index starts with the start page id, and every later value is read in a fixed
            // order. A read added, dropped or moved here shifts all the values after it.
            AppState.startPage = (stream = openStream(new URL(AppState.applet.getCodeBase(), "pub.dat"))).readInt(); /** initial page id */
            int numPages = stream.readInt();
            this.pageIdTable = new int[numPages];
            this.pageFiles = new String[numPages];
            for (int i = 0; i < numPages; i++) { /** Read each page entry: id and file name */
                this.pageIdTable[i] = stream.readInt();
                this.pageFiles[i] = stream.readUTF();
            }

            /** Read script entry count (optionally preceded by the basket and order pages) */
            int numElements;
            // A leading -1 is a marker meaning the basket and order pages come before the real
            // script count. Without the marker, basketPage and orderPage stay -1.
            if ((numElements = stream.readInt()) == -1) {
                this.basketPage = stream.readInt();
                this.orderPage = stream.readInt();
                numElements = stream.readInt();
            }
            
            /** Initialize arrays for script entries */
            this.ids = new int[numElements];
            this.names = new String[numElements];
            this.oleNames = new String[numElements];
            this.manualScripts = new boolean[numElements];
            this.scriptOpen = new boolean[numElements];
            for (int i = 0; i < numElements; i++) { /** Read script entry data */
                /** Read page ID and column ID */
                this.ids[i] = stream.readInt();
                int columnId = stream.readInt();

                /** skip an unused string */
                stream.readUTF();
                this.manualScripts[i] = stream.readBoolean();

                /** Build script and OLE names */
                this.names[i] = this.ids[i] + "_" + columnId;
                this.oleNames[i] = "OLE_" + this.names[i];
                this.scriptOpen[i] = false;
            }

            /** Load link targets */
            int numLinks = stream.readInt();
            // A zero or negative count still gives a table of capacity 1, and the loop below then
            // reads no pairs.
            this.linkTargets = new Hashtable(Math.max(numLinks, 1));
            for (int i = 0; i < numLinks; i++)
                this.linkTargets.put(new Long(stream.readLong()), stream.readUTF());

            /** Load default attribute map by type */
            numElements = stream.readInt();
            this.attributeDefaults = new Hashtable(Math.max(1, numElements));
            for (int i = 0; i < numElements; i++) {
                int typeId = stream.readInt();

                /** skip an unused string */
                stream.readUTF();

                int numAttrs = stream.readInt();
                /** Read key-value pairs for defaults */
                Hashtable attrMap = new Hashtable();
                for (int j = 0; j < numAttrs; j++) {
                    Integer keyId = new Integer(stream.readInt());
                    // Each default value is decoded with the key read just before it, so the key
                    // decides how its value is read.
                    attrMap.put(keyId, Widget.readValue(stream, false, keyId, null, null));
                }
                this.attributeDefaults.put(new Integer(typeId), attrMap);
            }

            /** Initialize element buffers for caching */
            numElements = stream.readInt();
            this.elementPages = new short[numElements];
            // Each set starts as an empty array until the loader thread fills it in.
            this.elements = new Widget[numElements][0];
            this.elementsLoaded = new boolean[numElements];
            this.ready = new boolean[numElements];
            this.bounds = new Rectangle[numElements];

            /** Start background element loader */
            (this.loader = new ImageLoader(this, stream, numElements)).start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads an array of Widgets from the data input.
     * @param input DataInput with serialized elements.
     * @param keepRows When false, owner rows of kinds other than 16 are reset to -1.
     * @return Array of constructed Widgets.
     */
    private Widget[] readElements(DataInput input, boolean keepRows) throws IOException {
        int numItems;
        Widget[] widgets = new Widget[numItems = input.readInt()];
        for (int i = 0; i < numItems; i++) {
            widgets[i] = new Widget(input);

            /** Optionally assign bounds from element metadata */
            Cell ownCell = widgets[i].getCell(attrId1);
            Cell ownerCell;
            // A page file is read with keepRows false, which sets the row of an attrId2 cell to -1
            // unless its kind is 16. Sets read by the loader use keepRows true and keep the row.
            if (!keepRows && (ownerCell = widgets[i].getCell(attrId2)).kind != 16)
                ownerCell.row = -1;

            // A kind-16 widget takes the bounds of the first preloaded set whose page id equals
            // its row and whose bounds were given. Sets the loader has not reached yet have null
            // bounds and are skipped.
            if (ownCell.kind == 16) {
                for (int j = 0; j < this.elementPages.length; j++) {
                    if (this.elementPages[j] == ownCell.row && this.bounds[j] != null) {
                        widgets[i].setBounds(this.bounds[j]);
                        break;
                    }
                }
            }
        }
        return widgets;
    }

    /**
     * Displays a page asynchronously and updates view.
     * @param pageId Identifier of the page to show.
     */
    public final void showPage(int pageId) {
        try {
            /** Stop players whose owner has a negative row */
            Enumeration enumeration = AppState.runningPlayers.elements();
            while (enumeration.hasMoreElements()) {
                ScriptPlayer scriptPlayer;
                // Only players whose own attrId1 cell has a negative row are stopped, and the
                // others keep running across the page change. Any exception during this sweep is
                // ignored, so the switch still goes ahead.
                if ((scriptPlayer = (ScriptPlayer)enumeration.nextElement()).owner.getCell(attrId1).row < 0)
                    scriptPlayer.stop();
            }
        }
        catch (Exception ex) {}

        /** Update page identifiers */
        this.previousPage = AppState.currentPage;
        AppState.currentPage = pageId;
        this.pageId = pageId;

        /** Start thread to load the page */
        // Set here as well as in run(), so a request that follows before the thread runs is
        // dropped.
        AppState.loading = true;
        Thread thread;
        (thread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Loads and renders a page.
     */
    public final void run() {
        // openHistory ignores requests while this is true. It is cleared once the new view list is
        // in place, and again at the end.
        AppState.loading = true;
        AppState.menuHistory.removeAllElements();
        DataInputStream pageStream = null;
        try {
            /** Find page file name */
            String fileName = "";
            // A page id missing from the index leaves fileName empty. Nothing is loaded then, and
            // currentPage goes back to the previous page.
            for (int i = 0; i < this.pageIdTable.length; i++) {
                if (this.pageIdTable[i] == this.pageId) {
                    fileName = this.pageFiles[i];
                    break;
                }
            }

            if (fileName.length() > 0) {
                Widget[] widgets = readElements(pageStream = openStream(new URL(AppState.applet.getCodeBase(), "pages/" + fileName)), false);
                pageStream.close();
                if (widgets != null && widgets.length > 0) {
                    /** Setup popups */
                    for (int i = 0; i < widgets.length; i++) {
                        Cell cell;
                        Widget popup;
                        // A widget whose attrId67 cell names another widget makes that widget a
                        // hidden, expanded popup and its parent, and copies its attrId65 string
                        // onto it. This happens before any panel is created.
                        if (widgets[i].contains(attrId67) && !(cell = widgets[i].getCell(attrId67)).isUnset() && (popup = findElement(widgets, cell)) != null) {
                            popup.expanded = true;
                            popup.putObject(attrId65, widgets[i].getString(attrId65));
                            popup.setVisible(false);
                            widgets[i].parent = popup;
                        }

                        /** Setup alternate views */
                        Cell alternateCell;
                        Widget alternate;
                        if (widgets[i].contains(attrId73) && !(alternateCell = widgets[i].getCell(attrId73)).isUnset() && (alternate = findElement(widgets, alternateCell)) != null) {
                            alternate.expanded = true;
                            alternate.setVisible(false);
                            widgets[i].parent = alternate;
                        }
                    }

                    /** Build root panel */
                    ItemPainter rootPainter = (ItemPainter)createWidget(widgets[0]);
                    // The previous view list is run once more on its own low-priority daemon
                    // thread before it is replaced.
                    if (this.views != null) {
                        Thread thread;
                        (thread = new Thread(this.views)).setPriority(Thread.MIN_PRIORITY);
                        thread.setDaemon(true);
                        thread.start();
                    }

                    /** Setup view list with root */
                    this.views = new ViewList();
                    this.views.add(rootPainter);

                    /** Reset the open dropdown and the menu history */
                    AppState.menuHistory.removeAllElements();
                    AppState.openDropdown = null;
                    AppState.loading = false;

                    /** Build child components */
                    for (int i = 1; i < widgets.length; i++) {
                        SkinnedPanel skinnedPanel = createWidget(widgets[i]);
                        Widget targetView = this.views.findTarget(widgets[i]);
                        if (skinnedPanel != null && targetView != null) {
                            this.views.add(skinnedPanel);
                            SkinnedPanel targetPanel = targetView.panel;
                            byte kind = widgets[i].getCell(attrId1).kind;

                            /** Wait for preload thread */
                            Thread thread;
                            // Starts the widget's handler layer 0 and waits for it to finish before the panel
                            // is attached.
                            if ((thread = widgets[i].listener.startHandler(0)) != null)
                                thread.join();

                            // Kind 15 goes into a ButtonBar with its attrId64 byte, and kind 14
                            // into a CarouselPanel. Every other kind is added as a plain child.
                            // Kind 16 is also queued with the loader, which attaches the preloaded
                            // set for its row once that set is ready.
                            if (kind == 15)
                                ((ButtonBar)targetPanel).addButton((ImagePanel)skinnedPanel, widgets[i].getByte(attrId64));
                            else if (kind == 14)
                                ((CarouselPanel)targetPanel).addItem((ItemPainter)skinnedPanel);
                            else {
                                if (kind == 16)
                                    this.loader.addPending(widgets[i].getCell(attrId1).row, skinnedPanel);
                                targetPanel.addChild(skinnedPanel);
                            }

                            /** Update bounds and caching */
                            widgets[i].updateBounds();
                            skinnedPanel.updateCacheFlags();
                            if (skinnedPanel.cached) skinnedPanel.repaint();
                        }
                    }

                    /** Open scripts of entries on this page, close those of other pages */
                    for (int i = 0; i < this.names.length; i++) {
                        if (!this.manualScripts[i]) {
                            if (this.ids[i] == this.pageId && !this.scriptOpen[i]) {
                                showUrl("scripts/open_" + this.names[i] + ".htm", this.oleNames[i]);
                                this.scriptOpen[i] = true;
                            }
                            else if (this.ids[i] != this.pageId && this.scriptOpen[i]) {
                                showUrl("scripts/close_" + this.names[i] + ".htm", this.oleNames[i]);
                                this.scriptOpen[i] = false;
                            }
                        }
                    }
                    /** Add components and start scripts */
                    widgets[0].updateBounds();
                    AppState.applet.removeAll();
                    AppState.applet.add(rootPainter);
                    widgets[0].refresh();
                    AppState.applet.validate();
                    AppState.applet.repaint();
                    for (int i = 0; i < widgets.length; i++)
                        widgets[i].listener.onActivate();
                }
            }
            else
                AppState.currentPage = this.previousPage;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (pageStream != null)
                    pageStream.close();
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
            // On failure, currentPage goes back to the page still on screen.
            AppState.currentPage = this.previousPage;
        }
        // The cursor is reset on success and on failure.
        if (AppState.enteredView != null)
            AppState.enteredView.setCursor(AppState.enteredView.cursor);
        AppState.loading = false;
    }

    /**
     * Finds a widget by its cell key.
     * @param widgets Array of widgets.
     * @param cell Cell to find.
     * @return Matching Widget or null.
     */
    private Widget findElement(Widget[] widgets, Cell cell) {
        // Matches on the attrId1 cell and returns the first equal widget, or null if there is
        // none.
        for (int i = 0; i < widgets.length; i++)
            if (widgets[i].getCell(attrId1).equals(cell))
                return widgets[i];
        return null;
    }

    /**
     * Opens a GZIP-encoded input stream from URL.
     * @param url URL to open.
     * @return DataInputStream wrapping a GZIPInputStream.
     * @throws IOException if connection fails.
     */
    public final DataInputStream openStream(URL url) throws IOException {
        // Every data file is gzip-compressed and read through a 4096-byte buffer. Caching is
        // allowed, so a page visited again can reuse its download.
        URLConnection connection;
        (connection = url.openConnection()).setUseCaches(true);
        GZIPInputStream gzipIn = new GZIPInputStream(connection.getInputStream(), 4096);
        return new DataInputStream(gzipIn);
    }

    /**
     * Creates a SkinnedPanel for a widget based on its type.
     * @param widget Widget to build.
     * @return Constructed SkinnedPanel or null.
     */
    private SkinnedPanel createWidget(Widget widget) {
        Object defaults;
        // When attrId96 names a defaults type, every key of that type the widget already has is
        // replaced by Widget.passThrough of the global attribute, the type default and the widget.
        // Keys the widget lacks are not added.
        if (widget.contains(attrId96) && (defaults = this.attributeDefaults.get(new Integer(widget.getInt(attrId96)))) != null) {
            Hashtable attributeMap;
            Enumeration keys = (attributeMap = (Hashtable)defaults).keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (widget.contains(key))
                    widget.putObject(key, Widget.passThrough(AppState.attributes.get(key), attributeMap.get(key), widget));
            }
        }
        SkinnedPanel widgetPanel = null;
        // Kinds 18 to 21, and any kind not listed, give null, and callers skip such widgets.
        switch (widget.getCell(attrId1).kind) {
            case 0:
            case 1:
            case 14:
            case 16:
            case 17:
            case 22:
                widgetPanel = new ItemPainter(widget);
                break;
            case 2:
                widgetPanel = new ScrollPane(widget);
                break;

            case 3:
            case 15:
            case 23:
                widgetPanel = new ImagePanel(widget);
                break;
            case 4:
                widgetPanel = new CarouselPanel(widget);
                break;
            case 5:
                widgetPanel = new ImagePanel2(widget);
                break;
            case 6:
                widgetPanel = new AutoRefreshImagePanel(widget);
                break;
            case 7:
                widgetPanel = new ButtonBar(widget);
                break;
            case 8:
                widgetPanel = new EditField(widget);
                break;
            case 9:
                widgetPanel = new TextEditor(widget);
                break;
            case 10:
            case 11:
                widgetPanel = new DropdownList(widget);
                break;
            case 12:
                widgetPanel = new RadioButtonIcon(widget);
                break;
            case 13:
                widgetPanel = new CheckBox(widget);
                break;

            case 24:
                widgetPanel = new ButtonPanel(widget);
                break;
        }

        if (widgetPanel != null) {
            // The listener is registered as soon as the panel exists. A true attrId105 hides the widget at
            // creation.
            widgetPanel.context.listener.registerListeners();
            if (widget.contains(attrId105) && widget.getBoolean(attrId105))
                widget.setVisible(false);
        }
        return widgetPanel;
    }

    /**
     * Loads an image either from media folder or relative path.
     * @param path Path or resource name.
     * @param component SkinnedPanel to tie to image.
     * @param isResource Whether to load from media directory.
     * @return Loaded Image or null on error.
     */
    public final Image loadImage(String path, SkinnedPanel component, boolean isResource) {
        Image image = null;
        try {
            if (isResource) {
                /** Build media URL */
                String baseUrl = AppState.applet.getCodeBase().toExternalForm();
                // A media image ignores any directory in path. Only the part after the last '/' or
                // '\' goes after codebase plus "media/", so "a\b/c.png" becomes ".../media/c.png".
                String mediaPrefix = baseUrl + (baseUrl.endsWith("/") ? "media/" : "/media/");

                /** Extract plain file name */
                int slash;
                String fileName;
                if ((slash = (fileName = path).lastIndexOf("/")) >= 0)
                    fileName = fileName.substring(slash + 1);
                int backslash;
                if ((backslash = fileName.lastIndexOf("\\")) >= 0)
                    fileName = fileName.substring(backslash + 1);

                /** Full media URL */
                String mediaUrl = mediaPrefix + fileName;

                URL url = new URL(mediaUrl);
                image = AppState.applet.getImage(url);
            }
            else {
                /** Load image relative to codebase or absolute URL */
                URL url;
                if (path.startsWith("http://"))
                    url = new URL(path);
                else
                    url = new URL(AppState.applet.getCodeBase(), path);
                image = component.getToolkit().getImage(url);
            }

            /** Wait for full load */
            MediaTracker tracker;
            (tracker = new MediaTracker(component)).addImage(image, 0);
            tracker.waitForID(0);
            tracker.removeImage(image);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Shows a URL in specified applet frame.
     * @param url URL string.
     * @param frame Target frame name.
     */
    public final void showUrl(String url, String frame) {
        try {
            /** Create URL object */
            URL targetUrl;
            if (url.startsWith("http://"))
                targetUrl = new URL(url);
            else
                targetUrl = new URL(AppState.applet.getCodeBase(), url);

            /** Display in frame or default */
            if (frame != null && frame.length() > 0)
                AppState.applet.getAppletContext().showDocument(targetUrl, frame);
            else
                AppState.applet.getAppletContext().showDocument(targetUrl);
        }
        catch (Exception ex) {
            /** Ignore errors */
        }
    }

    /**
     * Handles command actions like history, email, form submissions.
     * @param record Command to handle.
     */
    public final void handleCommand(SaveRecord record) {
        switch (record.kind) {
            case 1: /** History navigation */
                openHistory(record.page.value);
                return;
            case 2: /** Direct URL link */
                showUrl(record.url, record.target);
                return;
            case 3: /** Email command */
                // Each non-blank field adds "name=value&", with the value added unencoded.
                // Dropping the last character then removes the trailing '&', or the lone '?' when
                // no field is set. For example, only subject "Hi" gives "?subject=Hi".
                StringBuffer queryBuffer = new StringBuffer("?");
                if (record.cc.trim().length() > 0)
                    queryBuffer.append("cc=" + record.cc + "&");
                if (record.bcc.trim().length() > 0)
                    queryBuffer.append("bcc=" + record.bcc + "&");
                if (record.subject.trim().length() > 0)
                    queryBuffer.append("subject=" + record.subject + "&");
                if (record.body.trim().length() > 0)
                    queryBuffer.append("body=" + record.body + "&");
                queryBuffer.setLength(queryBuffer.length() - 1);

                StringBuffer mailto = new StringBuffer("mailto:" + record.mailTo);
                // queryBuffer is empty only when no field was set, and then the bare address is
                // used.
                if (queryBuffer.length() > 0) mailto.append(queryBuffer.toString());

                try {
                    URL url = new URL(mailto.toString());
                    AppState.applet.getAppletContext().showDocument(url);
                }
                catch (MalformedURLException malformedEx) {}
                return;

            case 4: /** Form submission to a given URL */
            case 6: /** Form submission to the form's PHP script */
                try {
                    StringBuffer paramBuffer = new StringBuffer("?");
                    Widget[] widgets;
                    // A widget belongs to the form when its attrId2 cell equals the command
                    // owner's. The first invalid field stops the whole submission.
                    int widgetCount = (widgets = AppState.engine.views.getDistinctOwners()).length;
                    Cell targetKey = record.owner.getCell(attrId2);
                    Vector processedGroups = new Vector();
                    for (int i = 0; i < widgetCount; i++) {
                        Cell widgetKey;
                        if ((widgetKey = widgets[i].getCell(attrId2)) != null && widgetKey.equals(targetKey)) {
                            if (!validateInput(widgets[i])) return;
                            switch (widgets[i].getCell(attrId1).kind) {
                                case 8:
                                case 9: /** Text edit fields */
                                    // The typed text is URL-encoded, so '&', '=', '#' and
                                    // spaces stay inside the value.
                                    paramBuffer.append(getCaption(widgets[i]) + "=" + URLEncoder.encode(widgets[i].getString(attrId85), "UTF-8") + "&");
                                    break;

                                case 10:
                                case 11:
                                    /** Dropdown list selections */
                                    ItemModel groupModel = widgets[i].getGroup(attrId79);
                                    StringBuffer selectedValues = new StringBuffer();
                                    for (int j = 0; j < groupModel.values.length; j++) {
                                        if (groupModel.selected[j]) {
                                            selectedValues.append(groupModel.values[j]);
                                            selectedValues.append(" ");
                                        }
                                    }
                                    if (selectedValues.length() > 0) {
                                        // Selected list values are joined by spaces, and a list
                                        // with no selection sends no field.
                                        selectedValues.setLength(selectedValues.length() - 1);
                                        paramBuffer.append(getCaption(widgets[i]) + "=" + selectedValues.toString() + "&");
                                    }
                                    break;
                                case 12: /** Radio button groups */
                                    String groupId = widgets[i].getString(attrId75);
                                    // Each radio group is sent once, under its attrId75 id, with
                                    // the attrId74 value of its first checked member, or empty
                                    // when none is checked.
                                    if (!processedGroups.contains(groupId)) {
                                        String selectedValue = "";
                                        processedGroups.addElement(groupId);
                                        for (int j = 0; j < widgetCount; j++) {
                                            if (widgets[j].getCell(attrId1).kind == 12 && widgets[j].getString(attrId75).equals(groupId) && widgets[j].getBoolean(attrId80)) {
                                                selectedValue = widgets[j].getString(attrId74);
                                                break;
                                            }
                                        }
                                        paramBuffer.append(groupId + "=" + selectedValue + "&");
                                    }
                                    break;

                                case 13: /** Checkbox */
                                    if (widgets[i].getBoolean(attrId80)) {
                                        // A checked box without attrId74 sends "On". An unchecked
                                        // box sends nothing.
                                        String checkValue = widgets[i].contains(attrId74) ? widgets[i].getString(attrId74) : "On";
                                        paramBuffer.append(getCaption(widgets[i]) + "=" + checkValue + "&");
                                    }
                                    break;
                            }
                        }
                    }

                    /** Clear processed groups list */
                    processedGroups.removeAllElements();

                    /** Append child model parameters if present */
                    Widget targetWidget;
                    // Fixed pairs from the attrId102 model of the first widget with the form key
                    // are added after the field pairs.
                    if ((targetWidget = AppState.engine.views.findFirstByKey(targetKey)) != null && targetWidget.contains(attrId102)) {
                        StringPairList paramList = targetWidget.getPairs(attrId102);
                        for (int i = 0; i < paramList.keys.size(); i++)
                            paramBuffer.append(paramList.keys.elementAt(i) + "=" + paramList.values.elementAt(i) + "&");
                    }
                    // Removes the trailing '&', or the '?' when no pair was added.
                    if (paramBuffer.length() > 0)
                        paramBuffer.setLength(paramBuffer.length() - 1);

                    URL requestUrl;
                    String windowTarget;
                    // Kind 4 adds the query to record.formUrl and opens it in record.formTarget, or
                    // in the default window when that is empty. Kind 6 opens "scripts/<form
                    // key>.php" in a new window.
                    if (record.kind == 4) {
                        if (record.formUrl.startsWith("http://"))
                            requestUrl = new URL(record.formUrl + paramBuffer.toString());
                        else
                            requestUrl = new URL(AppState.applet.getCodeBase(), record.formUrl + paramBuffer.toString());
                        windowTarget = record.formTarget;
                    }
                    else {
                        requestUrl = new URL(AppState.applet.getCodeBase(), "scripts/" + targetKey.toString() + ".php" + paramBuffer.toString());
                        windowTarget = "_blank";
                    }

                    /** Open URL in target window */
                    if (windowTarget.length() > 0)
                        AppState.applet.getAppletContext().showDocument(requestUrl, windowTarget);
                    else
                        AppState.applet.getAppletContext().showDocument(requestUrl);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            // Commits every widget that shares the owner's form key, without validation.
            case 5: /** Commit widgets of the same form */
                Widget[] widgets = AppState.engine.views.getDistinctOwners();
                for (int i = 0; i < widgets.length; i++)
                    if (widgets[i].getCell(attrId2).equals(record.owner.getCell(attrId2)))
                        widgets[i].commit();
                return;
            case 7: /** Link navigation */
                // Looks up the link key in the link table read from the index. An unknown key
                // does nothing.
                Long linkKey = new Long(record.linkKey);
                if (this.linkTargets.containsKey(linkKey))
                    showUrl(this.linkTargets.get(linkKey).toString(), "_blank");
                return;
        }
    }

    /**
     * Shows a page and, if enabled, loads its size script into the "his" frame.
     * @param pageId Requested page.
     */
    public final void openHistory(int pageId) {
        // Requests made during a page load are dropped. The "his" frame is loaded only when
        // external access is allowed.
        if (!AppState.loading) {
            showPage(pageId);
            if (AppState.externalAllowed)
                try {
                    /** Load history view resource */
                    URL historyUrl = new URL(AppState.applet.getCodeBase(), "scripts/" + pageId + "_size.html");
                    AppState.applet.getAppletContext().showDocument(historyUrl, "his");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Gets caption string for widget, respecting label/caption.
     * @param widget Widget to get caption from.
     * @return Caption string.
     */
    private String getCaption(Widget widget) {
        String caption;
        // An empty attrId101 string falls back to attrId3.
        if (widget.contains(attrId101) && (caption = widget.getString(attrId101)).length() > 0)
            return caption;
        return widget.getString(attrId3);
    }

    /**
     * Validates input for certain widgets (edit fields, lists, radios, checkboxes).
     * @param widget Widget to validate.
     * @return True if valid, false otherwise.
     */
    private boolean validateInput(Widget widget) {
        boolean isValid = true;
        if (widget.contains(attrId72)) {
            ColumnSpec spec = widget.getDescriptor(attrId72);
            switch (widget.getCell(attrId1).kind) {
                case 8:
                case 9:
                    // Empty text fails only when spec.required is set. Otherwise an empty value
                    // skips all further checks and passes.
                    if (widget.getString(attrId85).length() == 0) {
                        if (spec.required) isValid = false;
                        break;
                    }
                    // Kind 1 is an integer range. useMin turns on the minimum and useMax the
                    // maximum, both inclusive, and text that is not an integer fails. With min 1
                    // and max 10, "0" fails and "10" passes.
                    if (spec.kind == 1) {
                        try {
                            int num = Integer.parseInt(widget.getString(attrId85));
                            if (spec.useMin && spec.useMax) {
                                if (num < spec.min || num > spec.max) isValid = false;
                            }
                            else if (spec.useMin) {
                                if (num < spec.min) isValid = false;
                            }
                            else if (spec.useMax) {
                                if (num > spec.max) isValid = false;
                            }
                        }
                        catch (NumberFormatException numEx) {
                            isValid = false;
                        }
                    }
                    else if (spec.kind == 2) {
                        // Kind 2 checks the length. useMinLength turns on the minimum minLength
                        // and useMaxLength the maximum maxLength, both inclusive.
                        int len = widget.getString(attrId85).length();
                        if (spec.useMinLength && spec.useMaxLength) {
                            if (len < spec.minLength || len > spec.maxLength) isValid = false;
                        }
                        else if (spec.useMinLength) {
                            if (len < spec.minLength) isValid = false;
                        }
                        else if (spec.useMaxLength) {
                            if (len > spec.maxLength) isValid = false;
                        }
                    }
                    else if (spec.kind == 3) {
                        String email;
                        int atIdx;
                        boolean hasDot;
                        int dotIdx;
                        boolean hasAt = (atIdx = (email = widget.getString(attrId85)).indexOf("@")) != -1;
                        hasDot = (dotIdx = email.indexOf(".")) != -1;
                        if (!hasAt || atIdx == 0 || atIdx == email.length() - 1 || email.charAt(atIdx - 1) == '.' || email.charAt(atIdx + 1) == '.' || email.charAt(email.length() - 1) == '.' || email.charAt(0) == '.' || email.indexOf(" ", 0) != -1)
                            hasDot = hasAt = false;
                        if (!hasAt || !hasDot) isValid = false;
                    }
                    break;
                case 10:
                case 11:
                    // Lists and radio groups fail only when spec.required is set and nothing is
                    // selected.
                    if (spec.required && !widget.getGroup(attrId79).hasSelection())
                        isValid = false;
                    break;
                case 12:
                    if (spec.required) {
                        boolean selected = false;
                        String groupId = widget.getString(attrId75);
                        Widget[] widgets;
                        int count = (widgets = AppState.engine.views.getDistinctOwners()).length;
                        for (int i = 0; i < count; i++) {
                            if (widgets[i].getCell(attrId1).kind == 12 && widgets[i].getString(attrId75).equals(groupId) && widgets[i].getBoolean(attrId80)) {
                                selected = true;
                                break;
                            }
                        }
                        if (!selected) isValid = false;
                    }
                    break;
            }
        }
        Cell hiddenCell;
        Widget hiddenWidget;
        // The attrId73 widget is shown exactly when the input fails and is hidden when it passes.
        if (widget.contains(attrId73) && !(hiddenCell = widget.getCell(attrId73)).isUnset() && (hiddenWidget = AppState.engine.views.findFirstByKey(hiddenCell)) != null)
            hiddenWidget.setVisible(!isValid);
        return isValid;
    }

    /**
     * Sets the open/close state of a script entry.
     * @param owner Cell representing the script owner.
     * @param open True to open, false to close.
     */
    public final void setScriptState(Cell owner, boolean open) {
        // Builds the "column_value" name, so column 12 and value 3 give "12_3". Only the first
        // match changes, and an unknown name does nothing. Unlike run(), this ignores
        // manualScripts and the current open state.
        String target = owner.column + "_" + owner.value;
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i].equals(target)) {
                this.scriptOpen[i] = open;
                showUrl("scripts/" + (open ? "open" : "close") + "_" + this.names[i] + ".htm", this.oleNames[i]);
                return;
            }
        }
    }

    /**
     * Gets the stored element pages array.
     * @param engine Owning WebEngine instance.
     * @return Array of page identifiers for each element.
     */
    public static final short[] getElementPages(WebEngine engine) {
        // These accessors return the arrays themselves, so writes made by the loader threads show
        // up in the engine.
        return engine.elementPages;
    }

    /**
     * Gets the stored bounds rectangles array.
     * @param engine Owning WebEngine instance.
     * @return Array of Rectangles for each page element.
     */
    public static final Rectangle[] getBounds(WebEngine engine) {
        return engine.bounds;
    }

    /**
     * Gets the stored array of element arrays.
     * @param engine Owning WebEngine instance.
     * @return 2D array of Widgets for page elements.
     */
    public static final Widget[][] getElements(WebEngine engine) {
        return engine.elements;
    }

    /**
     * Reads an array of Widgets from data input stream.
     * @param engine Owning WebEngine instance.
     * @param reader DataInput source.
     * @param keepRows When false, owner rows of kinds other than 16 are reset to -1.
     * @return Array of Widget definitions.
     * @throws IOException on read error.
     */
    public static final Widget[] readElementsFor(WebEngine engine, DataInput reader, boolean keepRows) throws IOException {
        return engine.readElements(reader, keepRows);
    }

    /**
     * Gets the loaded flags array.
     * @param engine Owning WebEngine instance.
     * @return Boolean array marking loaded elements.
     */
    public static final boolean[] getLoaded(WebEngine engine) {
        return engine.elementsLoaded;
    }

    /**
     * Finds an element for the given key.
     * @param engine Owning WebEngine instance.
     * @param elems Array of Widgets to search.
     * @param key Cell key.
     * @return Matching Widget or null.
     */
    public static final Widget findElementFor(WebEngine engine, Widget[] elems, Cell key) {
        return engine.findElement(elems, key);
    }

    /**
     * Gets the flags marking element sets that have been fully read.
     * @param engine Owning WebEngine instance.
     * @return Boolean array of ready states.
     */
    public static final boolean[] getReady(WebEngine engine) {
        return engine.ready;
    }

    /**
     * Creates a SkinnedPanel for the given widget.
     * @param engine Owning WebEngine instance.
     * @param widget Widget definition to instantiate.
     * @return The created SkinnedPanel or null.
     */
    public static final SkinnedPanel createWidgetFor(WebEngine engine, Widget widget) {
        return engine.createWidget(widget);
    }

    /**
     * Background thread that reads the preloaded element sets and attaches pending panels.
     */
    private final class ImageLoader extends Thread {
        /**
         * Reads the element sets that follow the index on the same stream, one after another.
         */
        private DataInputStream stream; /** Data input stream */
        private int             count;  /** Number of elements to load */
        private Vector          pending;   /** Pending panels */
        public final WebEngine engine;

        /**
         * Constructs an ImageLoader for preloading element sets.
         * @param engine Owning WebEngine instance.
         * @param stream DataInputStream source.
         * @param count Number of element sets to read.
         */
        ImageLoader(WebEngine engine, DataInputStream stream, int count) {
            this.engine = engine;
            this.stream = stream;
            this.count = count;
            /** Thread is daemon to exit with JVM */
            setDaemon(true);
            this.pending = new Vector();
        }

        /**
         * Reads serialized element data and attaches pending panels.
         */
        public final void run() {
            try {
                for (int i = 0; i < this.count; i++) {
                    /** Read page id and optional bounds */
                    WebEngine.getElementPages(this.engine)[i] = stream.readShort();
                    if (stream.readBoolean())
                        WebEngine.getBounds(this.engine)[i] = new Rectangle(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());

                    /** Deserialize page elements as Widgets */
                    WebEngine.getElements(this.engine)[i] = readElementsFor(this.engine, stream, true);
                    // false means the set's panels still have to be built by a WidgetLoader.
                    WebEngine.getLoaded(this.engine)[i] = false;
                    int widgetCount = WebEngine.getElements(this.engine)[i].length;

                    /** Process popups and alternate views for each widget */
                    for (int j = 0; j < widgetCount; j++) {
                        /** Handle popup relationships */
                        Cell popupCell;
                        Widget popup;
                        // Same popup and alternate-view wiring as run(), applied within this set.
                        if (WebEngine.getElements(this.engine)[i][j].contains(attrId67) && !(popupCell = WebEngine.getElements(this.engine)[i][j].getCell(attrId67)).isUnset() && (popup = WebEngine.findElementFor(this.engine, WebEngine.getElements(this.engine)[i], popupCell)) != null) {
                            popup.expanded = true;
                            popup.putObject(attrId65, WebEngine.getElements(this.engine)[i][j].getString(attrId65));
                            popup.setVisible(false);
                            WebEngine.getElements(this.engine)[i][j].parent = popup;
                        }

                        /** Handle alternate view relationships */
                        Cell viewCell;
                        Widget view;
                        if (WebEngine.getElements(this.engine)[i][j].contains(attrId73) && !(viewCell = WebEngine.getElements(this.engine)[i][j].getCell(attrId73)).isUnset() && (view = WebEngine.findElementFor(this.engine, WebEngine.getElements(this.engine)[i], viewCell)) != null) {
                            view.expanded = true;
                            view.setVisible(false);
                            WebEngine.getElements(this.engine)[i][j].parent = view;
                        }
                    }

                    /** Mark page elements ready and start pending loaders */
                    WebEngine.getReady(this.engine)[i] = true;
                    startReadyLoaders();
                }
                /** Close stream after loading */
                stream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                try {
                    stream.close();
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        /**
         * Starts loading widgets for pending elements that are ready.
         */
        private synchronized void startReadyLoaders() {
            // The page thread and the loader thread both call this, so one at a time scans the queue.
            // A pending panel is dropped when it has no context or its column is no longer the
            // current page. A panel whose set is not ready yet stays queued. After a removal i is
            // not advanced, because the next element has moved into slot i.
            int i = 0;
            while (i < this.pending.size()) {
                SkinnedPanel panel;
                if ((panel = (SkinnedPanel)this.pending.elementAt(i)).context != null) {
                    Cell key;
                    if ((key = panel.context.getCell(attrId1)).column == AppState.currentPage) {
                        if (isPageReady(key.row)) {
                            new WidgetLoader(this.engine, key.row, panel).start();
                            this.pending.removeElementAt(i);
                        }
                        else
                            i++;
                    }
                    else
                        this.pending.removeElementAt(i);
                }
                else
                    this.pending.removeElementAt(i);
            }
        }

        /**
         * Adds a widget panel for deferred loading by page.
         * @param pageId Page identifier for the widget.
         * @param panel Panel to defer loading.
         */
        public final void addPending(int pageId, SkinnedPanel panel) {
            // Called from run() for kind-16 panels. The set may already be ready, so the queue is
            // checked at once instead of waiting for the next set to finish.
            this.pending.addElement(panel);
            startReadyLoaders();
        }

        /**
         * Checks if a page's preloaded data is marked ready.
         * @param pageId Page identifier to check.
         * @return True if page data is ready.
         */
        private boolean isPageReady(int pageId) {
            // True when any set with this page id is ready.
            for (int i = 0; i < WebEngine.getElementPages(this.engine).length; i++)
                if (WebEngine.getElementPages(this.engine)[i] == pageId && WebEngine.getReady(this.engine)[i])
                    return true;
            return false;
        }
    }
}
