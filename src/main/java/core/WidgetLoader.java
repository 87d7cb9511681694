/*
 * Attaches one preloaded element set, found by page id among the engine's element pages, to a
 * single panel on a background daemon thread. The first run for a set builds a panel for each
 * element, attaches it to its target and then marks the set as loaded. Later runs for the same set
 * take a shorter path that re-attaches the panels that already exist. Each panel it handles is
 * also added to the engine's view list, so the page can find it later.
 */
package core;

public final class WidgetLoader extends Thread {
    private int            pageId;
    private SkinnedPanel widget;
	public final WebEngine owner;
    
    public WidgetLoader(WebEngine owner, int pageId, SkinnedPanel widget) {
		this.owner = owner;
        this.pageId = pageId;
        this.widget = widget;
        setDaemon(true);
    }

    public final void run() {
        try {
            // Only the first entry whose page matches is used. If none matches, dataIndex stays
            // -1, the array access throws, and the catch prints the stack trace.
            int dataIndex = -1;
            for(int i = 0; i < WebEngine.getElementPages(this.owner).length; i++) {
                if (WebEngine.getElementPages(this.owner)[i] == this.pageId) {
                    dataIndex = i;
                    break;
                }
            }
            // The panels were built on an earlier pass, so they are only hidden, attached again
            // and refreshed here. The cache and handler steps below are skipped.
            if(WebEngine.getLoaded(this.owner)[dataIndex]) {
                for(int i = 0; i < WebEngine.getElements(this.owner)[dataIndex].length; i++) {
                    if(WebEngine.getElements(this.owner)[dataIndex][i].expanded)
                      WebEngine.getElements(this.owner)[dataIndex][i].setVisible(false);
                    byte ownerKind;
                    // An owner kind of 20 or 16 makes the element a direct child of this loader's
                    // panel.
                    if((ownerKind = WebEngine.getElements(this.owner)[dataIndex][i].getCell(PropertyKeys.attrId2).kind) == 20 || ownerKind == 16)
                        this.widget.addChild(WebEngine.getElements(this.owner)[dataIndex][i].panel);
                  if(WebEngine.getElements(this.owner)[dataIndex][i].getCell(PropertyKeys.attrId1).kind == 7)
                    ((ButtonBar)WebEngine.getElements(this.owner)[dataIndex][i].panel).refreshState();
                  this.owner.views.add(WebEngine.getElements(this.owner)[dataIndex][i].panel);
                }
                this.widget.validate();
                this.widget.repaint();
                return;
            }
            for(int i = 0; i < WebEngine.getElements(this.owner)[dataIndex].length; i++) {
                SkinnedPanel panel;
                // An existing panel is reused. createWidgetFor returns null for kinds it does not
                // handle, and those elements are skipped.
                if((panel = WebEngine.getElements(this.owner)[dataIndex][i].panel) == null)
                  panel = WebEngine.createWidgetFor(this.owner, WebEngine.getElements(this.owner)[dataIndex][i]);
                if(panel != null) {
                    this.owner.views.add(panel);
                    if(WebEngine.getElements(this.owner)[dataIndex][i].expanded)
                      panel.setVisible(false);
                    SkinnedPanel targetPanel;
                    byte ownerKind;
                    // Elements with any other owner kind go to the target that the view list finds
                    // for them.
                    if((ownerKind = WebEngine.getElements(this.owner)[dataIndex][i].getCell(PropertyKeys.attrId2).kind) != 20 && ownerKind != 16) {
                        targetPanel = this.owner.views.findTarget(WebEngine.getElements(this.owner)[dataIndex][i]).panel;
                    } else
                      targetPanel = this.widget;
                    if(targetPanel != null) {
                        byte kind = WebEngine.getElements(this.owner)[dataIndex][i].getCell(PropertyKeys.attrId1).kind;
                        if(WebEngine.getElements(this.owner)[dataIndex][i].expanded)
                          panel.setVisible(false);
                        Thread thread;
                        // Runs handler layer 0 and waits for it before attaching, as WebEngine.run does.
                        if((thread = WebEngine.getElements(this.owner)[dataIndex][i].listener.startHandler(0)) != null)
                          thread.join();
                        // Kinds 15 and 14 are dispatched as in WebEngine.run. The plain path also
                        // calls onActivate, because these elements are not in the page array that
                        // run activates at its end.
                        if(kind == 15)
                          ((ButtonBar)targetPanel).addButton((ImagePanel)panel, WebEngine.getElements(this.owner)[dataIndex][i].getByte(PropertyKeys.attrId64));
                        else if(kind == 14)
                          ((CarouselPanel)targetPanel).addItem((ItemPainter)panel);
                        else {
                            targetPanel.addChild(panel);
                            panel.context.listener.onActivate();
                        }
                        WebEngine.getElements(this.owner)[dataIndex][i].updateBounds();
                        panel.updateCacheFlags();
                        if(panel.cached)
                          panel.repaint();
                    }
                }
            }
            // The flag is set only after every element has been handled, so a later loader for
            // this set takes the re-attach path.
            WebEngine.getLoaded(this.owner)[dataIndex] = true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
