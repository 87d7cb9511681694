package core;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Multi-line text field that soft-wraps the content property into lines. The selection runs from
 * the saved anchor (savedRow, savedCol) to the caret (caretRow, caretCol).
 */
public final class TextEditor extends InputField  {
	private String selectedText = "";
	private ScrollBar scrollBar;
	private int caretCol = 0;
	private int caretRow = 0;
	private int caretX = 0;
	private int caretY = 0;
	private int savedRow = 0;
	private int selStartCol = 0;
	private int selStartRow = 0;
	private int selEndCol = 0;
	private int selEndRow = 0;
	private int savedCol = 0;

	private Vector lines = new Vector();
	/**
	 * One entry per line: 1 when the line ended at a newline in the content, 0 when it was
	 * wrapped. Offsets count that newline as one character, so lines and wrapFlags must always
	 * have the same size.
	 */
	private Vector wrapFlags = new Vector();

	public TextEditor(Widget context) {
		super(context);
		setLayout(null);
		addLine();
		scrollBar = new ScrollBar
			(1,0,0,1.0,1,this);
		add(scrollBar);
		onBoundsChanged(context.getBounds());
	}

	public final void setCursor(Cursor c) {
		super.setCursor(c);
		if (scrollBar!=null) {
			scrollBar.setCursor(Cursor.getDefaultCursor());
		}
	}

	public final void onStateChange(Object key) {
		if (key.equals(PropertyKeys.CARET_COLOR)) { 
			caret.setBackground(context.getColor(PropertyKeys.CARET_COLOR));
		}
	}

	public final void onScroll() {
		updateScrollBar();
	}

	public final void updateCacheFlags() {
		super.updateCacheFlags();
		scrollBar.update();
	}

	// resets the caret and recomputes the text area and scrollbar bounds
	public final void onBoundsChanged(Rectangle r) {
		// The layout changes, so old row/column values may not exist any more; the caret goes back
		// to the start before reflowing.
		caretCol = 0; caretRow = 0;
		int[] pad = context.getPadding();
		FontMetrics metrics = getFontMetrics(context.createFont());
		super.metrics = metrics;
		// Height fits exactly VISIBLE_ROWS text lines plus the vertical padding and a 2-pixel
		// border, e.g. padding 4+4, line height 15 and 5 rows gives 85.
		int maxHeight = pad[0]+pad[2] +
			(metrics.getHeight()*context.getInt(PropertyKeys.VISIBLE_ROWS))+2;
		r.height = maxHeight;
		context.putInt(PropertyKeys.HEIGHT,maxHeight);
		// The text area leaves 16 pixels on the right for the scrollbar and 4 more for borders.
		super.bounds = new Rectangle(pad[1]+2,pad[0]+1,
			r.width-pad[1]-pad[3]-4-16,
			context.getBounds().height-pad[0]-pad[2]-2);
		if (scrollBar!=null) {
			scrollBar.setBounds
			(super.bounds.x+super.bounds.width+2,super.bounds.y-1,
				16,super.bounds.height+2);
		}
		commitEdit();
		reflowText(0);
	}

	public final void paintContent(Graphics g) {
		// draw background
		Dimension d = getSize();
		int[] pad = context.getPadding();
		int widthPaddingLeft = pad[1] + pad[3] + 16;
		paintBackground(g,pad[1],pad[0],d.width-widthPaddingLeft,d.height);
		// draw background image
		paintBackgroundImage(g,pad[1],pad[0],d.width-widthPaddingLeft,d.height);
		// now draw text and selection
		paintSelection(g);
		// draw border
		paintBorder(g,d.width,d.height);
	}

	/**
	 * Places the caret, rebuilds the selected text in selectedText, then draws the visible lines
	 * with selection highlighting.
	 */
	public final void paintSelection(Graphics g) {
		int lineStep = super.metrics.getMaxAscent()
			+ super.metrics.getMaxDescent() + super.metrics.getLeading();
		caretX = super.metrics.stringWidth(getLine(caretRow).substring(0,caretCol)) + super.bounds.x;
		caretY = (caretRow - scrollBar.position) * lineStep + 1 + super.bounds.y;
		caret.setBounds(caretX,caretY,1,lineStep - super.metrics.getLeading() - 1);
		// list start and end variables
		selStartCol = savedCol; selStartRow = savedRow;
		selEndCol = caretCol; selEndRow = caretRow;
		// swap and correct if inversed
		if (selStartRow > selEndRow) {
			int row=selStartRow;int col=selStartCol;
			selStartRow = selEndRow; selEndRow = row; 
			selStartCol = selEndCol; selEndCol = col;
		}
		// swap the orientation if the 'start' caret is further right
		// than the 'end' caret when selStartRow==selEndRow    
		if (selStartRow==selEndRow && selStartCol>selEndCol) {
			int col=selStartCol;
			selStartCol=selEndCol;
			selEndCol=col;
		}
		int drawCol = 0;
		selectedText = "";
		// selectedText is left empty when nothing is selected; the editing methods use its length
		// to decide between replacing a selection and inserting at the caret.
		if (!(selStartCol==selEndCol && selStartRow==selEndRow)) {
			for (int lineIndex=0;lineIndex<lines.size();lineIndex++) {
				for (int charIndex=0;charIndex<getLine(lineIndex).length();charIndex++) {
					if (
						(lineIndex > selStartRow && lineIndex < selEndRow)
						||
						(
							selStartRow!=selEndRow &&
							((lineIndex == selStartRow && charIndex>=selStartCol)
							|| (lineIndex == selEndRow && charIndex<selEndCol))
						)
						||
						(
							selStartRow==selEndRow &&
							lineIndex == selStartRow && charIndex >= selStartCol
							&& charIndex < selEndCol
						)
					) {
						selectedText += getLine(lineIndex).substring(charIndex,charIndex+1);
					}
				}
				// Only real newlines are put back into the copied text; soft wraps add nothing.
				if (lineIndex>=selStartRow && lineIndex<selEndRow &&
					getWrapFlag(lineIndex)==1) {
					selectedText+="\n";
				}
			}
		}
		g.setFont(context.createFont());
		int entries = (context.getInt(PropertyKeys.VISIBLE_ROWS) > lines.size()) ?
			lines.size() : context.getInt(PropertyKeys.VISIBLE_ROWS);
		for (int x=scrollBar.position;x<scrollBar.position+entries;x++) {
			drawCol++;
			int drawRow = drawCol*lineStep - super.metrics.getMaxDescent() -
				super.metrics.getLeading() + super.bounds.y;
			// special case: line == "" && selected 
			if (
				getWrapFlag(x)==1 && getLine(x).length()==0 &&
				x>=selStartRow && x<selEndRow 
			) {
				g.setColor(context.getColor(PropertyKeys.SELECTION_BACKGROUND));
				g.fillRect
				(
					super.bounds.x,
					(drawCol-1)*super.metrics.getHeight() + super.bounds.y,
					3,lineStep
				);
			} else {
				for (int y=0;y<getLine(x).length();y++) {
					// we must paint a char at a time: for highlighting we must
					// use fillRect: drawRect won't work.
					String drawChar = getLine(x).substring(y,y+1);
					int drawX = super.metrics.stringWidth(getLine(x).substring(0,y)) + super.bounds.x;
					if ( // highlight
						(x > selStartRow && x < selEndRow)
						||
							(selStartRow!=selEndRow && ((x == selStartRow && y>=selStartCol)
							||(x == selEndRow && y<selEndCol)))
						||
							(selStartRow==selEndRow && x == selStartRow && y >= selStartCol
							&& y < selEndCol)
					) {
						// The first selected character is drawn one pixel narrower, so the
						// highlight does not cover the caret line.
						int clip = (selStartCol==y && selStartRow==x) ? 1 : 0;
						g.setColor(context.getColor(PropertyKeys.SELECTION_BACKGROUND));
						g.fillRect(drawX+clip,(drawCol-1)*super.metrics.getHeight() +
							super.bounds.y,
							super.metrics.stringWidth(drawChar)-clip, lineStep);
						g.setColor(context.getColor(PropertyKeys.SELECTION_FOREGROUND));
					} else {
							g.setColor(context.getColor(PropertyKeys.FOREGROUND));
					}
					g.drawString(drawChar,drawX,drawRow);
				}
			}
		}
	}

	/**
	 * updates the scrollbar's characteristics,
	 * and the caret position.
	 */
	private void updateScrollBar() {
		// With 10 visible rows and 40 lines the thumb covers a quarter of the track; with fewer
		// lines than rows it is capped at 1.
		double thumbRatio = (double)context.getInt(PropertyKeys.VISIBLE_ROWS)/lines.size();
		if (thumbRatio>1) { thumbRatio = 1; }
		if (scrollBar.thumbRatio != thumbRatio) {
			scrollBar.setThumbRatio(thumbRatio);
		}
		int scrollableLines = lines.size() - context.getInt(PropertyKeys.VISIBLE_ROWS);
		if (scrollableLines<0) { scrollableLines=0; }
		if (scrollBar.maxPosition != scrollableLines) {
			scrollBar.maxPosition = scrollableLines;
		}
		if (scrollBar.position > scrollBar.maxPosition) {
			scrollBar.scrollTo(scrollBar.maxPosition);
		}
		// Each call scrolls or moves the caret by at most one row, which is enough for single-step
		// caret moves.
		if (AppState.active) { // we can move the scrollbar
			if ((caretRow+1>scrollBar.position+context.getInt(PropertyKeys.VISIBLE_ROWS))) { 
				// caretRow is below window: scroll down
				scrollBar.scrollTo(scrollBar.position+1);
			} else if (caretRow<scrollBar.position) {
				// caretRow is above window: scroll up
				scrollBar.scrollTo(scrollBar.position-1);
			}
		} else { // we must move the caret into view
			// 1. keep the caret inside the visible rows
			if (scrollBar.position>caretRow) {
				caretRow+=1;
			} else if (scrollBar.position
			< (caretRow - context.getInt(PropertyKeys.VISIBLE_ROWS) + 1)) {
				caretRow-=1;
			}
			if (getLine(caretRow).length()<caretCol) {
				caretCol = getLine(caretRow).length();
			}
			// 2. commit edit
			commitEdit();
		}
		scrollBar.validate();
		scrollBar.repaint();
		context.refresh();
	}

	/**
	 * Wraps the text inside the editor appropriately.
	 *
	 * @param caretIncrement	number of characters to move the caret.
	 */
	private void reflowText(int caretIncrement) {
		try {
			int row = 0;int letter = 0;
			// The offset has to be taken before lines are rebuilt, because toOffset reads the old
			// lines.
			int offset = toOffset(caretCol,caretRow);
			// check text for \n and where line gets too long
			String text = context.getString(PropertyKeys.TEXT);
			String word = null;String s = null;
			lines.removeAllElements();
			wrapFlags.removeAllElements();
			addLine();
			for (letter=0;letter<text.length();letter++) {
				s = text.substring(letter,letter+1);
				if (s.equals("\n")) {
					wrapFlags.setElementAt(new Integer(1),row);
					addLine();
					row++;
				} else
				if (super.metrics.stringWidth(getLine(row)+s)>super.bounds.width) {
					// Wraps at the last space, carrying the partial word onto a new line; with no
					// space the character just starts a new line.
					int wrapPoint = (getLine(row)+s).lastIndexOf(" ");
					if (wrapPoint>=0 &&
					!(word=(getLine(row)+s).substring
					(wrapPoint+1,getLine(row).length()+1))
					.equals("")) {
						setLine(row,getLine(row).substring(0,wrapPoint+1));
						addLine();
						row++;
						setLine(row,word);
					} else {
						addLine();
						row++;
						setLine(row,s);
					}
				} else {
					setLine(row,getLine(row)+s);
				}
			}
			// adjust caret
			int caretOffset = offset + caretIncrement; // absolute
			offset=0; int newRow = 0;
			for (int lineIndex=0;lineIndex<lines.size();lineIndex++) {
				// A caret at the very end of a line matches that line before the next one is
				// tried, so it stays at the end rather than the start of the following line.
				if (caretOffset>=offset&&caretOffset<=offset+getLine(lineIndex).length()) {
					newRow=lineIndex;break;
				}
				offset+=getLine(lineIndex).length()+getWrapFlag(lineIndex);
			}
			AppState.active=true;
			caretRow = newRow;
			caretCol = caretOffset - offset;
			commitEdit();
			updateScrollBar();
			context.refresh();
		} catch (StringIndexOutOfBoundsException e) { }
	}

	private void addLine() { 
		lines.addElement("");
		wrapFlags.addElement(new Integer(0));
	}
	private String getLine(int x) {
		return lines.elementAt(x).toString();
	}
	private void setLine(int index, String line) { lines.setElementAt(line,index); }
	private int getWrapFlag(int x) {
		return Integer.parseInt(wrapFlags.elementAt(x).toString());
	}
	/**
	 * Absolute offset in the content: the lengths of the earlier lines plus one per hard newline,
	 * plus col. For example lines "ab"+newline and "cd", col 1 on row 1 gives 2+1+1 = 4.
	 */
	private int toOffset(int col,int row) {
		int result = col;
		for (int lineIndex=0;lineIndex<row;lineIndex++) { result+=getLine(lineIndex).length()+getWrapFlag(lineIndex); }
		return result;
	}

	public final void insertText(String s) {
		String temp = context.getString(PropertyKeys.TEXT);
		if ((temp + s).length() > context.getInt(PropertyKeys.MAX_LENGTH)) {
			// Cuts the inserted text so the content does not exceed MAX_LENGTH.
			s = s.substring(0,s.length()-((temp+s).length()-context.getInt(PropertyKeys.MAX_LENGTH)));
		}
		// Replaces the current selection when there is one, otherwise inserts at the caret.
		if (this.selectedText.length()>0) {
			context.putObject(PropertyKeys.TEXT,temp.substring
				(0,toOffset(selStartCol,selStartRow))+s+temp
				.substring(toOffset(selEndCol,selEndRow),temp.length()));
			// cursor "snaps" to saved position if necessary
			if (caretCol>savedCol) { caretCol=savedCol; }
			if (caretRow>savedRow) { caretRow=savedRow; }
		} else {
			int offset = toOffset(caretCol,caretRow);
			// insert text
			context.putObject(PropertyKeys.TEXT,temp.substring(0,offset)+s+temp
				.substring(offset,temp.length()));
		}
		commitEdit();
		reflowText(s.length());
	}

	public final void submit() {
		String temp = context.getString(PropertyKeys.TEXT);
		// A newline that would go over MAX_LENGTH is dropped.
		if (temp.length()+1>context.getInt(PropertyKeys.MAX_LENGTH)) {
			return;
		}
		if (this.selectedText.length()>0) {
			context.putObject(PropertyKeys.TEXT,temp.substring
				(0,toOffset(selStartCol,selStartRow))+"\n"+temp
				.substring(toOffset(selEndCol,selEndRow),temp.length()));
			// cursor "snaps" to saved position if necessary
			if (caretCol>savedCol) { caretCol=savedCol; }
			if (caretRow>savedRow) { caretRow=savedRow; }
		} else {
			int offset = toOffset(caretCol,caretRow);
			// insert text
			context.putObject(PropertyKeys.TEXT,temp.substring(0,offset)+"\n"+temp
				.substring(offset,temp.length()));
		}
		reflowText(1);
	}

	public final void deleteBackward() {
		String txt = context.getString(PropertyKeys.TEXT);
		if (this.selectedText.length()>0) {
			// With a selection, deleting means replacing it with nothing.
			insertText("");
		}
		else if (txt.length()>0 && !(caretRow==0&&caretCol==0) ) {
			int offset = toOffset(caretCol,caretRow);
			context.putObject(PropertyKeys.TEXT,txt.substring(0,offset-1) + txt
				.substring(offset,txt.length()));
			// adjust carets
			reflowText(-1);
		}
	}

	public final void deleteForward() {
		String txt = context.getString(PropertyKeys.TEXT);
		if (this.selectedText.length()>0) { insertText(""); }
		else if (txt.length()>0 &&
			!(caretCol==getLine(caretRow).length()
			&& (caretRow==lines.size()-1))) 
		{
			int offset = toOffset(caretCol,caretRow);
			context.putObject(PropertyKeys.TEXT,txt.substring(0,offset)+txt
				.substring(offset+1,txt.length()));
		}
		reflowText(0);
	}

	/**
	 * Moves the caret to the row and column closest to the given point.
	 */
	public final void extendSelectionTo(int x,int y) {
		int diffX = x - super.bounds.x;
		int diffY = y - super.bounds.y;
		int diffOffset = diffY - super.metrics.getMaxAscent();
		long rowOffset = Math.round(diffOffset/
			((double)super.bounds.height/context.getInt(PropertyKeys.VISIBLE_ROWS)));
		// Row from pixel height: the y position less the ascent, divided by the height of one row
		// and rounded, then shifted by the scroll position.
		caretRow = Integer.parseInt(new Long(rowOffset).toString()) + scrollBar.position;
		if (caretRow<0) caretRow=0;
		if (caretRow>lines.size()-1) {
			caretRow=lines.size()-1;
			caretCol=getLine(caretRow).length();
		} else {
			int before=0; int after=0;
			if (diffX<=super.metrics.stringWidth(getLine(caretRow))) {
				for (int charIndex=0;charIndex<getLine(caretRow).length();charIndex++) {
					before=super.metrics.stringWidth(getLine(caretRow).substring(0,charIndex));
					after=super.metrics.stringWidth(getLine(caretRow).substring(0,charIndex+1));
					if (before<=diffX && after>=diffX) {
						if (diffX-before<after-diffX) {
							caretCol=charIndex;break;
						}else{
							caretCol=charIndex+1;break;
						}
					}
				}
			} else {
				caretCol=getLine(caretRow).length();
			}
		}
		updateScrollBar();
		context.refresh();
	}

	public final void selectAll() {
		savedCol = 0;
		caretCol = getLine(lines.size()-1).length();
		savedRow = 0;
		caretRow = lines.size()-1;
		updateScrollBar();
		context.refresh();
	}

	/**
	 * These "extend selection in X" methods move the caret
	 * and take care of scrollBar updates.
	 */
	public final void extendRight() {
		if (!(caretCol<getLine(caretRow).length())) {
			if (caretRow<lines.size()-1) {
				caretRow += 1;
				// Moving past the end of a line lands at column 0 of the next line when the line
				// ended at a newline, after its first character when it was wrapped.
				caretCol = 1 - getWrapFlag(caretRow - 1);
			}
		} else {
			caretCol += 1;
		}
		updateScrollBar();
		context.refresh();
	}

	public final void extendLeft() {
		String text = context.getString(PropertyKeys.TEXT);
		if (text.length()>0 && !(caretRow<=0&&caretCol<=0)) {
			if (caretCol != 0 &&
				!(caretRow>0&&caretCol==1&&getWrapFlag(caretRow-1)==0)) {
				caretCol -= 1;
			} else {
				caretRow -= 1;
				caretCol = getLine(caretRow).length();
			}
		} else {
			caretCol = 0; caretRow = 0;
		}
		updateScrollBar();
		context.refresh();
	}

	public final void extendUp() {
		if (caretRow>0) { 
			caretRow -= 1;
			if (getLine(caretRow).length()<caretCol) {
				caretCol = getLine(caretRow).length();
			}
			updateScrollBar();
			context.refresh();
		}
	}

	public final void extendDown() {
		if (caretRow<lines.size()-1) {
			caretRow += 1;
			if (getLine(caretRow).length()<caretCol) {
				caretCol = getLine(caretRow).length();
			}
			updateScrollBar();
			context.refresh();
		}
	}

	public final void selectAt(int x,int y) {
		// first place the caret on x,y (at closest possible row/col)
		extendSelectionTo(x,y);
		commitEdit();
	}

	public final void moveRight() { extendRight(); commitEdit(); }
	public final void moveLeft() { extendLeft(); commitEdit(); }
	public final void moveUp() { extendUp(); commitEdit(); }
	public final void moveDown() { extendDown(); commitEdit(); }

	/**
	 * Reports whether a point falls within the current selection, ends included; always false when
	 * nothing is selected.
	 */
	public final boolean hitsSelection(Point point) {
		boolean result = false; // default
		int px = point.x - super.bounds.x;
		int py = point.y - super.bounds.y;
		int row = 0;int col = 0;
		// if necessary, correct row/col from x/y
		if (this.selectedText.length()>0) {
			int diffY = py - super.metrics.getMaxAscent();
			long rowOffset = Math.round(diffY/((double)super.bounds.height/context.getInt(PropertyKeys.VISIBLE_ROWS)));
			row = Integer.parseInt(new Long(rowOffset).toString()) + scrollBar.position;
			if (row<0) { row=0; }
			if (row>lines.size()-1) {
				row=lines.size()-1;
				col=getLine(row).length();
			} else {
				int before=0; int after=0;
				if (px<=super.metrics.stringWidth(getLine(row))) {
					for (int charIndex=0;charIndex<getLine(row).length();charIndex++) {
						before=super.metrics.stringWidth(getLine(row).substring(0,charIndex));
						after=super.metrics.stringWidth(getLine(row).substring(0,charIndex+1));
						if (before<=px && after>=px) {
							if (px-before<after-px) {
								col=charIndex;break;
							} else {
								col=charIndex+1;break;
							}
						}
					}
				} else {
					col=getLine(row).length();
				}
			}
			// compute offset with newly obtained row,col
			int offset = toOffset(col,row);
			if (offset>= toOffset(selStartCol,selStartRow) &&
				offset<= toOffset(selEndCol,selEndRow)) {
				result = true;
			} 
		} 
		return result;
	}

	/**
	 *	Sets the selection anchor to the current caret position.
	 */
	public final void commitEdit() {
		AppState.active=true;
		savedCol=caretCol;
		savedRow=caretRow;
		repaint();
	}

	///// CALLBACKS /////
	/**
	 * Resets caret and selection and reflows the text.
	 */
	public final void onReset() {
		caretCol = 0; caretRow = 0;
		caretX = 0; caretY = 0;
		savedRow = 0;
		selStartCol = 0; selStartRow = 0;
		selEndCol = 0; selEndRow = 0;
		savedCol = 0;
		reflowText(0);
	}
}
