/*
 * A single-line editable text field that keeps its text in the context's TEXT property and tracks
 * the caret, selection anchor and horizontal scroll itself. Edits (insertText, deleteBackward,
 * deleteForward) rewrite TEXT and then call commitEdit, which drops the selection and moves the
 * anchor to the caret. The extend methods move only the caret and let updateSelection rebuild the
 * ordered range from caret and anchor. paintSelection turns the caret index into a pixel position,
 * scrolls so the caret stays inside the inner bounds, and draws the text. onBoundsChanged must run
 * before painting or hit-testing, because it sets the metrics, inner bounds and baseline they use.
 */
package core;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A single-line text field. caretIndex is the caret's index into the text and anchor is the fixed
 * end of a selection. selStart..selEnd is always ordered, with selStart < selEnd when selectedText
 * is non-empty.
 */
public final class EditField extends InputField {
   /**
    * Acts as the selection flag: when empty, every method treats the field as having no selection,
    * whatever selStart and selEnd still hold.
    */
   private String selectedText = "";
   /**
    * Read from getPadding and used by onBoundsChanged as top, left, bottom, right (indices 0 to
    * 3).
    */
   private int[] insets;
   private int baseline = 0;
   /**
    * Pixels of text scrolled off the left edge; subtracted from every x position the field draws
    * or hit-tests.
    */
   private int scrollOffset = 0;
   private int caretX = 0;
   /**
    * Scratch value used only inside paintSelection for the edge checks.
    */
   private int tempX = 0;
   private int caretIndex = 0;
   private int selStart = 0;
   private int selEnd = 0;
   /**
    * commitEdit sets this to the caret, so a plain caret move collapses the selection and a later
    * extend starts from there.
    */
   private int anchor = 0;

   public EditField(Widget widget) {
      super(widget);
      // Run once here so metrics, bounds and baseline exist before the first paint or click.
      this.onBoundsChanged(widget.getBounds());
   }

   public final void onStateChange(Object key) {
      if (key.equals(PropertyKeys.CARET_COLOR)) {
         super.caret.setBackground(this.context.getColor(PropertyKeys.CARET_COLOR));
      }

   }

   public final String getDisplayText() {
      String text = this.context.getString(PropertyKeys.TEXT);
      // Each character becomes one '*', so the display text has the same length as TEXT and caret
      // indices stay valid in both.
      if (this.context.getBoolean(PropertyKeys.PASSWORD)) {
         int length = text.length();
         text = "";

         for(int i = 0; i < length; ++i) {
            text = text + "*";
         }

         return text;
      } else {
         return text;
      }
   }

   public final void onBoundsChanged(Rectangle area) {
      this.insets = this.context.getPadding();
      super.metrics = this.getFontMetrics(this.context.createFont());
      // Example: padding top 3 and bottom 3 with a 16-pixel font gives a height of 3 + 3 + 16 + 2
      // = 24.
      this.context.putInt(PropertyKeys.HEIGHT, this.insets[0] + this.insets[2] + super.metrics.getHeight() + 2);
      // The inner text area sits 2 pixels inside the left and right padding and 1 pixel inside the
      // top and bottom padding; width 200 with side padding 4 and 4 leaves 188.
      super.bounds = new Rectangle(this.insets[1] + 2, this.insets[0] + 1, area.width - this.insets[1] - this.insets[3] - 4, this.context.getBounds().height - this.insets[0] - this.insets[2] - 2);
      this.baseline = super.metrics.getHeight() - super.metrics.getMaxDescent() - 1;
      // Once the whole text fits, stale scrolling is dropped so the text starts at the left edge
      // again.
      if (super.metrics.stringWidth(this.getDisplayText()) < super.bounds.width && this.scrollOffset != 0) {
         this.scrollOffset = 0;
      }

   }

   public final void paintSelection(Graphics g) {
      // Caret x is the width of the text before the caret, shifted by the scroll and the left
      // edge.
      this.caretX = super.metrics.stringWidth(this.getDisplayText().substring(0, this.caretIndex)) - this.scrollOffset + super.bounds.x;
      // A negative distance to the right edge means the caret is past it. Example: bounds x 5,
      // width 100, caret text width 130, scroll 0 gives caretX 135 and tempX -30, so scroll
      // becomes 30 and caretX 105.
      this.tempX = super.bounds.x + super.bounds.width - this.caretX;
      if (this.tempX < 0) {
         this.scrollOffset -= this.tempX;
         this.caretX += this.tempX;
      }

      // Same correction at the left edge: a caret left of bounds.x lowers the scroll by the gap
      // and puts the caret back on the edge.
      this.tempX = this.caretX - super.bounds.x;
      if (this.tempX < 0) {
         this.scrollOffset += this.tempX;
         this.caretX -= this.tempX;
      }

      if (this.getDisplayText().length() > 0) {
         g.setFont(this.context.createFont());
         if (this.selectedText.length() != 0) {
            // Drawn one character at a time so that selected characters get their own background
            // and color. Each x comes from the width of the prefix, which keeps it matched to the
            // caret position.
            for(int i = 0; i < this.getDisplayText().length(); ++i) {
               String ch = this.getDisplayText().substring(i, i + 1);
               int x = super.metrics.stringWidth(this.getDisplayText().substring(0, i)) + super.bounds.x - this.scrollOffset;
               if (i >= this.selStart && i < this.selEnd) {
                  // At the caret's own character the highlight starts 1 pixel later, so the
                  // 1-pixel caret stays visible over the selection.
                  int inset = this.caretIndex == i ? 1 : 0;
                  g.setColor(this.context.getColor(PropertyKeys.SELECTION_BACKGROUND));
                  g.fillRect(x + inset, super.bounds.y + 1, super.metrics.stringWidth(ch) - inset, super.bounds.height - 2);
                  g.setColor(this.context.getColor(PropertyKeys.SELECTION_FOREGROUND));
               } else {
                  g.setColor(this.context.getColor(PropertyKeys.FOREGROUND));
               }

               g.drawString(ch, x, super.bounds.y + this.baseline);
            }
         } else {
            g.setColor(this.context.getColor(PropertyKeys.FOREGROUND));
            g.drawString(this.getDisplayText(), super.bounds.x - this.scrollOffset, super.bounds.y + this.baseline);
         }
      }

      // The caret is a separate component, moved here to the x computed above.
      super.caret.setBounds(this.caretX, super.bounds.y + 1, 1, super.bounds.height - 2);
   }

   public final void insertText(String insert) {
      String text = this.context.getString(PropertyKeys.TEXT);
      int newCaret;
      // Replacing a selection skips the MAX_LENGTH check. The caret is always selStart or selEnd
      // here, so it ends just after the inserted text. Example: "hello" with 1..3 selected and "X"
      // inserted gives "hXlo" and caret 2.
      if (this.selectedText.length() > 0) {
         newCaret = this.caretIndex;
         if (this.caretIndex == this.selEnd) {
            newCaret = this.selStart;
         }

         this.context.putObject(PropertyKeys.TEXT, text.substring(0, this.selStart) + insert + text.substring(this.selEnd, text.length()));
         this.caretIndex = newCaret + insert.length();
         this.context.refresh();
      } else if (text.length() < this.context.getInt(PropertyKeys.MAX_LENGTH)) {
         this.context.putObject(PropertyKeys.TEXT, text.substring(0, this.caretIndex) + insert + text.substring(this.caretIndex, text.length()));
         this.caretIndex += insert.length();
         this.context.refresh();
      }

      // Runs even when nothing was inserted, so the selection is always cleared and the anchor
      // follows the caret.
      this.commitEdit();
   }

   public final void submit() {
   }

   public final void deleteBackward() {
      if (this.selectedText.length() > 0) {
         // With a selection, backspace removes it through insertText with an empty string.
         this.insertText("");
      } else if (this.caretIndex > 0) {
         String text = this.context.getString(PropertyKeys.TEXT);
         this.context.putObject(PropertyKeys.TEXT, text.substring(0, this.caretIndex - 1) + text.substring(this.caretIndex, text.length()));
         --this.caretIndex;
         this.commitEdit();
         this.context.refresh();
      }
   }

   public final void deleteForward() {
      String text = this.context.getString(PropertyKeys.TEXT);
      if (this.selectedText.length() > 0) {
         this.insertText("");
      } else if (this.caretIndex < text.length()) {
         // Removes the character at the caret; the caret index stays put.
         this.context.putObject(PropertyKeys.TEXT, text.substring(0, this.caretIndex) + text.substring(this.caretIndex + 1, text.length()));
         this.commitEdit();
         this.context.refresh();
      }
   }

   public final void extendSelectionTo(int x, int y) {
      // Dragging keeps the anchor where the press set it and moves only the caret, then re-derives
      // the range.
      this.caretIndex = this.indexAt(x);
      this.updateSelection();
      this.context.refresh();
   }

   private void updateSelection() {
      // The caret and anchor are swapped into order when needed; caret 5 and anchor 2 give
      // selStart 2 and selEnd 5. The text is cut from TEXT, not from the masked display text.
      this.selStart = this.caretIndex;
      this.selEnd = this.anchor;
      if (this.selStart == this.selEnd) {
         this.selectedText = "";
      } else {
         if (this.selStart > this.selEnd) {
            int start = this.selStart;
            this.selStart = this.selEnd;
            this.selEnd = start;
         }

         this.selectedText = this.context.getString(PropertyKeys.TEXT).substring(this.selStart, this.selEnd);
      }

      this.context.refresh();
   }

   public final void selectAll() {
      // Anchor 0 and caret at the end leave the caret after the last character once the range is
      // ordered.
      this.anchor = 0;
      this.caretIndex = this.context.getString(PropertyKeys.TEXT).length();
      this.updateSelection();
      this.context.refresh();
   }

   public final void extendRight() {
      String text = this.context.getString(PropertyKeys.TEXT);
      if (this.caretIndex < text.length()) {
         ++this.caretIndex;
      }

      this.updateSelection();
      this.context.refresh();
   }

   public final void extendLeft() {
      if (this.caretIndex > 0) {
         --this.caretIndex;
      }

      this.updateSelection();
      this.context.refresh();
   }

   public final void extendUp() {
   }

   public final void extendDown() {
   }

   // Returns the character index nearest to the given x coordinate.
   private int indexAt(int x) {
      int index = 0;
      int offset = 0;
      // Converts x into a pixel offset within the text; any point past the text's full width maps
      // to its length.
      if ((offset = x + this.scrollOffset - super.bounds.x) > super.metrics.stringWidth(this.getDisplayText())) {
         index = this.getDisplayText().length();
         return index;
      } else {
         for(int i = 0; i < this.getDisplayText().length(); ++i) {
            int before = super.metrics.stringWidth(this.getDisplayText().substring(0, i));
            int after = super.metrics.stringWidth(this.getDisplayText().substring(0, i + 1));
            if (before <= offset && after >= offset) {
               // Returns the nearer character boundary, with ties going left. Example: a character
               // spanning 40..50 gives i for offset 44 and i + 1 for offset 46.
               if (offset - before <= after - offset) {
                  return i;
               }

               return i + 1;
            }
         }

         // Reached for an offset left of the text start or for empty text, giving index 0.
         return index;
      }
   }

   public final void selectAt(int x, int y) {
      // A click collapses any selection to the new caret through commitEdit.
      this.caretIndex = this.indexAt(x);
      this.commitEdit();
      this.context.refresh();
   }

   public final void moveRight() {
      String text = this.context.getString(PropertyKeys.TEXT);
      if (this.caretIndex < text.length()) {
         ++this.caretIndex;
      }

      this.commitEdit();
      this.context.refresh();
   }

   public final void moveLeft() {
      if (this.caretIndex > 0) {
         --this.caretIndex;
      }

      this.commitEdit();
      this.context.refresh();
   }

   public final void moveUp() {
   }

   public final void moveDown() {
   }

   public final boolean hitsSelection(Point point) {
      if (this.selectedText.length() == 0) {
         return false;
      } else {
         int index;
         // The range is half-open, so a click on the boundary at selEnd counts as outside.
         if ((index = this.indexAt(point.x)) >= this.selStart && index < this.selEnd) {
            return true;
         } else {
            return false;
         }
      }
   }

   public final void commitEdit() {
      this.anchor = this.caretIndex;
      this.selectedText = "";
      this.repaint();
   }

   public final void onReset() {
      // Returns scroll, caret and range indices to the start of the text.
      this.scrollOffset = 0;
      this.caretX = 0;
      this.tempX = 0;
      this.caretIndex = 0;
      this.selStart = 0;
      this.selEnd = 0;
      this.anchor = 0;
   }
}
