/*
 * Growable array of panels. Its lookups compare the attribute cells of each panel's widget, and it
 * can reorder itself in place by two position attributes. sortAndGroup orders the views by
 * attrId5, then by attrId4 within each run of equal attrId5; run clears the slots after stopping
 * views.
 */
package core;

import java.util.Vector;

/**
 * Liste von Ansichten mit Suche nach Objekt-Schluesseln und Sortierung
 * nach den Positionsattributen.
 *
 **/

public final class ViewList implements PropertyKeys, Runnable {
public SkinnedPanel[] views = new SkinnedPanel[50];
/**
 * Number of used slots; entries at or beyond this index are unused.
 */
public int count = 0;
public final void add(SkinnedPanel item) {
	int newsize;
	if ((newsize = count + 1) > views.length) {
		SkinnedPanel[] old = views;
		// Grows by half plus one, so 50 slots become 76, and always to at least count + 1.
		newsize = (newsize = (3 * views.length / 2 + 1)) < (count + 1) ? (count + 1) : newsize;
		views = new SkinnedPanel[newsize];
		System.arraycopy(old, 0, views, 0, count);
		}
	views[count++] = item;
	}
public final int indexOf(SkinnedPanel item) {
	for (int i = 0; i < count; i++) if (views[i] == item) return i;
	return -1;
	}
public final Widget[] getDistinctOwners() {
	Vector owners = new Vector();
	// Keeps the first occurrence of each widget, compared with equals, in view order.
	for (int i = 0; i < count; i++) if (!owners.contains(views[i].context)) owners.addElement(views[i].context);
	Widget[] result = new Widget[owners.size()];
	for (int i = 0; i < result.length; i++) result[i] = (Widget) owners.elementAt(i);
	return result;
	}
public final Vector findAllByKey(Cell key, boolean addFirst) {
	Vector owners = new Vector();
	for (int i = 0; i < count; i++)
		if (views[i].context.getCell(attrId2).equals(key)) {
			// With addFirst the matches come out in reverse view order.
			if (addFirst) owners.insertElementAt(views[i].context, 0); else owners.addElement(views[i].context);
			}
	return owners;
	}
public final Widget findFirstByKey(Cell key) {
	for (int i = 0; i < count; i++) if (views[i].context.getCell(attrId1).equals(key)) return views[i].context;
	return null;
	}
public final Widget findTarget(Widget item) {
	// The target is found through the item's attrId2 cell. Kind 18 means its value selects the
	// view whose attrId1 cell has kind 16 and that row; any other kind means the view whose
	// attrId1 cell equals it. An item whose attrId1 cell has kind 0 has no target.
	if (item.getCell(attrId1).kind == 0) return null;
	else if (item.getCell(attrId2).kind == 18) {
		int grid = item.getCell(attrId2).value;
		for (int i=0; i<count; i++) {
			if (
				views[i].context.getCell(attrId1).kind == 16 && 
				views[i].context.getCell(attrId1).row == grid
				) return views[i].context;
			}
		return null;
		} else {
			for (int i = 0; i < count; i++)
				if (views[i].context.getCell(attrId1).equals(item.getCell(attrId2))) return views[i].context;
			return null;
			}
	}
public final void run() {
	try {
		for (int i=0; i<count; i++) {
			// onStop runs only for views with a negative row, but every slot is cleared while
			// count is left unchanged. An exception silently ends the pass.
			if (views[i].context.getCell(attrId1).row < 0) views[i].onStop();
			views[i] = null;
			}
		} catch (Exception e) {}
	}
public final void sortAndGroup() {
	if (count == 0) return;
	// Bubble sort, ascending by attrId5; the strict comparison keeps equal values in their
	// existing order.
	for (int i = 0; i < count - 1; i++)
		for (int j = 0; j < count - 1 - i; j++)
			if (views[j+1].context.getInt(attrId5) < views[j].context.getInt(attrId5)) {
				SkinnedPanel d = views[j]; views[j] = views[j+1]; views[j+1] = d;
				}
	Vector<ViewList> groups = new Vector<ViewList>(); ViewList group;
	group = new ViewList();
	// Starts below the first value so that the first view opens a group.
	int last = views[0].context.getInt(attrId5) - 10;
	for (int i=0; i<count; i++) {
		int next = views[i].context.getInt(attrId5);
		if (last != next) {
			if (group.count > 0) {
				groups.addElement(group);
				group = new ViewList();
				}
			group.add(views[i]);
			last = next;
			} else group.add(views[i]);
		}
	if (group.count > 0) groups.addElement(group);
	// Each group is contiguous after the sort, so its first and last views bound the range to sort
	// by attrId4. For example, attrId5 2,1,2 with attrId4 9,0,3 ends as 1/0, 2/3, 2/9.
	for (int i=0; i<groups.size(); i++) {group = groups.elementAt(i); sortRange(indexOf(group.views[0]), indexOf(group.views[group.count-1]));}
	}
private void sortRange(int start, int stop) {
	// Bubble sort by attrId4 over positions start to stop inclusive; each pass shortens the inner
	// range by one.
	for (int i = start; i <= stop; i++)
		for (int j = start; j < stop - i + start; j++)
			if (views[j+1].context.getInt(attrId4) < views[j].context.getInt(attrId4)) {
				SkinnedPanel d = views[j]; views[j] = views[j+1]; views[j+1] = d;
				}
	}
}
