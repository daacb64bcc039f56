/*
 * A scrollable menu screen that holds MenuItem rows in a Vector and lets the user move between
 * them. The constructor reserves vertical space for an optional icon and title. addText and
 * addEntry append rows, word-wrapping type-2 text into non-interactive type-1 rows. layout must
 * run before painting or key handling, because it sets the window of visible rows and the
 * selectedItem that both of them read. handleKey scrolls, cycles option values or maps soft keys
 * to leftItem or rightItem, then switches screens itself or forwards the item to the listener. The
 * static canvas, cursorActor and repaintThread are shared by every dialog.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/*
 * Shared menu screen: a list of MenuItems.
 */
public final class Dialog implements Runnable {
  /**
   * Shared sentinel compared by identity in handleKey: when it is performed and a parent exists,
   * the parent screen is shown instead of notifying the listener.
   */
  public static final MenuItem closeItem = new MenuItem(0, 13, null);
  
  public static MainCanvas canvas;
  
  /**
   * Only the thread stored here keeps looping in run; paint starts one while animating and clears
   * the field otherwise, which ends the loop.
   */
  public static Thread repaintThread;
  
  public static Actor cursorActor;
  
  public MainCanvas listener;
  
  // Style
  public int rowGap = 20;
  public int anchorX = -20, offsetY = 5;
  
  // Content
  public final Vector items = new Vector();
  public MenuItem selectedItem;
  public int selectedIndex = -1;
  /**
   * visibleCount stays -1 until computeVisibleCount first runs from layout or scroll.
   */
  private int firstVisible, visibleCount = -1;
  public final int width;
  public int height;
  public MenuItem leftItem, rightItem;
  private String leftLabel, rightLabel;
  /**
   * While set, the up, down and back keys are ignored.
   */
  public boolean busy;
  public boolean animating;
  public int iconIndex = -1, titleIndex = -1;
  public Dialog parent;

  /**
   * Height shrinks by the icon size, the title font height and a 4 pixel gap, matching the
   * translations paint applies before drawing rows. For example, with a 20 pixel icon and a title
   * in a 200 pixel dialog, height becomes 200 - 20 - fontHeight(1) - 4.
   */
  public Dialog(int w, int h, int icon, int title) {
    this.width = w;
    this.height = h;
    if (icon >= 0) {
      iconIndex = icon;
      this.height -= GMIDlet.getSize(icon);
    }
    if (title >= 0) {
      titleIndex = title;
      this.height -= GMIDlet.getFontHeight(1);
    }
    if (title >= 0 || icon >= 0) { height -= 4; }
    anchorX = 18;
  }
  
  public final void addItem(MenuItem d) {
    items.addElement(d);
    d.host = this;
  }

  /**
   * Type 2 text is split on newlines, and each paragraph is wrapped to width in font 2 as
   * zero-padding type-1 rows with no host; such calls return null. A String[] is handled one
   * element at a time; any other type becomes a single hosted item.
   */
  public final MenuItem addText(int type, Object content) {
    if (type == 2 && content != null) {
      if (content instanceof String) {
        String c = (String) content;
        int c1, c2; c1 = c2 = 0;
        // c1 marks the end of the current paragraph and c2 its start. For "ab\ncd", c1=2 gives
        // "ab", then c2=3 and c1=5 gives "cd", and c2=6 ends the loop; a trailing newline adds no
        // empty row.
        if ((c1 = c.indexOf("\n")) < 0) { c1 = c.length(); }
        while (c2 < c.length()) {
          String[] msg = wrapText(c.substring(c2, c1), width, 2);
          for (int j = 0; j < msg.length; j++) {
            MenuItem d2 = new MenuItem(1, null, msg[j]);
            d2.padding = 0;
            items.addElement(d2);
          }
          c2 = c1 + 1;
          if ((c1 = c.indexOf("\n", c2)) < 0) { c1 = c.length(); }
        }
      
      } else {
        int length_0 = ((String[]) content).length;
        for (int i = 0; i < length_0; i++) {
          addText(2, ((String[]) content)[i]);
        }
      }
      return null;
      
    } else {      
      MenuItem d = new MenuItem(type, null, content);
      items.addElement(d);
      d.host = this;
      return d;
    }
  }
  
  /**
   * Works like addText, except wrapped rows keep their default padding and textStrings[frameIndex]
   * is also wrapped in after content. When type 2 has neither content nor a frame index, the row
   * "Error!" is added.
   */
  public final MenuItem addEntry(int type, int frameIndex, Object content) {
    if (type == 2) {
      if (content != null) {
        if (content instanceof String) {
          String c = (String) content;
          int c1, c2; c1 = c2 = 0;
          if ((c1 = c.indexOf("\n")) < 0) { c1 = c.length(); }
          while (c2 < c.length()) {
            String[] msg = wrapText(c.substring(c2, c1), width, 2);
            for (int j = 0; j < msg.length; j++) {
              items.addElement(new MenuItem(1, null, msg[j]));
            }
            c2 = c1 + 1;
            if ((c1 = c.indexOf("\n", c2)) < 0) { c1 = c.length(); }
          }
        
        } else {
          int length_0 = ((String[]) content).length;
          for (int i = 0; i < length_0; i++) {
            addEntry(2, -1, ((String[]) content)[i]);
          }
        }
      }
  
      if (frameIndex >= 0) { 
        String c = MainCanvas.textStrings[frameIndex];
        int c1, c2; c1 = c2 = 0;
        if ((c1 = c.indexOf("\n")) < 0) { c1 = c.length(); }
        while (c2 < c.length()) {
          String[] msg = wrapText(c.substring(c2, c1), width, 2);
          for (int j = 0; j < msg.length; j++) {
            items.addElement(new MenuItem(1, null, msg[j]));
          }
          c2 = c1 + 1;
          if ((c1 = c.indexOf("\n", c2)) < 0) { c1 = c.length(); }
        }
      
      } else if (content == null) {
        addEntry(2, -1, "Error!");
      }
      return null;

    } else {
      MenuItem d;
      if (frameIndex != -1) {
        d = new MenuItem(type, frameIndex, content);
      } else {
        d = new MenuItem(type, null, content);
      }
      items.addElement(d);
      d.host = this;
      return d;
    } 
  }

  /**
   * The window is reset to the top, and the first interactive row among the visible ones is
   * selected. If none is interactive, the last visible row is chosen. With no items, i is 0,
   * selectedIndex ends at -1 and selectedItem is left unchanged.
   */
  public final void layout() {
    computeVisibleCount();
    firstVisible = 0;
    selectedIndex = -1;
    int i = Math.min(visibleCount, items.size());
    for (; ++selectedIndex < i
        && !((MenuItem) items.elementAt(selectedIndex)).isInteractive();) { }
    if (selectedIndex == i) { selectedIndex = i - 1; }
    if (selectedIndex >= 0) { selectedItem = (MenuItem) items.elementAt(selectedIndex); }
    updateSoftKeyLabels();
  }
  
  /**
   * Row heights plus padding are summed from offsetY, starting at firstVisible. The row that
   * pushes the total past limit is excluded, which leaves one font-2 line at the bottom free for
   * the soft-key labels.
   */
  private void computeVisibleCount() {
    int h = offsetY;
    int spacing = items.size();
    int limit = height - offsetY - (GMIDlet.getFontHeight(2) - 1);
    int i;
    for (i = firstVisible; i < spacing; i++) {
      MenuItem item = (MenuItem) items.elementAt(i);
      h += item.getContentHeight() + item.padding;
      if (h > limit) { break; }
    }
    visibleCount = i - firstVisible;
  }
  
  /**
   * The selection moves to the next interactive row, but no further than one row past the visible
   * window, so it can land on a non-interactive boundary row. The window then shifts a row at a
   * time, recounting visible rows on each step because row heights differ.
   */
  private void scroll(boolean up) {
    int i;
    MenuItem old = selectedItem;
    if (up) {
      i = Math.max(0, firstVisible - 1);
      while (selectedIndex > i) {
        selectedIndex--;
        if (((MenuItem) items.elementAt(selectedIndex)).isInteractive()) { break; }
      }
      while (selectedIndex < firstVisible) {
        firstVisible--;
        computeVisibleCount();
      }

    } else {
      i = Math.min(items.size() - 1, firstVisible + visibleCount);
      while (selectedIndex < i) {
        selectedIndex++;
        if (((MenuItem) items.elementAt(selectedIndex)).isInteractive()) { break; }
      }
      while (selectedIndex >= firstVisible + visibleCount) {
        firstVisible++;
        computeVisibleCount();
      }
    }
    selectedItem = (MenuItem) items.elementAt(selectedIndex);
    updateSoftKeyLabels();
    // Sound 2 plays only when moving between two different interactive rows.
    if (old != null && old.isInteractive() && selectedItem != old && selectedItem.isInteractive()) { GMIDlet.playSound(2); }
  }
  
  /**
   * Type 0 rows with String, MenuItem or frame-index content and no frameIndex get
   * textStrings[15], other type 0 rows get textStrings[16], and type 8 rows get textStrings[15].
   * Anything else falls back to leftItem's label. The right label is shown only while the selected
   * item is not selected.
   */
  public final void updateSoftKeyLabels() {
    leftLabel = rightLabel = null;
    if (selectedItem != null) {
      if (selectedItem.type == 0) {
        if (((selectedItem.content instanceof String)
                || (selectedItem.content instanceof MenuItem)
                || (selectedItem.frameIndices != null))
            && selectedItem.frameIndex == -1) {
          leftLabel = MainCanvas.textStrings[15];
        } else { leftLabel = MainCanvas.textStrings[16]; }
  
      } else if (selectedItem.type == 8) {
        leftLabel = MainCanvas.textStrings[15];
      }
    }

    if (leftLabel == null) {
      leftLabel = getItemLabel(leftItem);
    }
    if (rightLabel == null && selectedItem != null && !selectedItem.selected) {
      rightLabel = getItemLabel(rightItem);
    }
  }
  
  /**
   * Type 0 items use their String content or the text of their first frame index, type 3 items use
   * that text, and every other type yields null.
   */
  private static String getItemLabel(MenuItem d) {
    if (d != null) {
      if (d.type == 0) {
        if (d.content instanceof String) {
          return (String) d.content;
        } else { return MainCanvas.textStrings[d.frameIndices[0]]; }
      } else if (d.type == 3) {
        return MainCanvas.textStrings[d.frameIndices[0]];
      }
    }
    return null;
  }
  
  public final void handleKey(int keyCode) {
    MenuItem performed = null;

    // 56 and 50 are the MIDP key codes for the digits 8 and 2, which serve as down and up here.
    if ((keyCode == GMIDlet.keyCodes[8] || keyCode == 56) && !busy) { // down
      scroll(false);
      ((Canvas) canvas).repaint();
    } else if ((keyCode == GMIDlet.keyCodes[7] || keyCode == 50) && !busy) { // up
      scroll(true);
      ((Canvas) canvas).repaint();
    } else {
      if (selectedItem.type == 0
          || selectedItem.type == 8) {
        if (keyCode == GMIDlet.keyCodes[9] // left
            || keyCode == GMIDlet.keyCodes[10] // right
            || keyCode == GMIDlet.keyCodes[4]
            || keyCode == GMIDlet.keyCodes[11] // left sk
            || keyCode == GMIDlet.keyCodes[3]) {
          performed = selectedItem; 

          // Option lists wrap around: keyCodes[9] steps back and the other action keys step
          // forward, so with three options, index 0 becomes 2.
          if ((selectedItem.content instanceof Object[])
              && (selectedItem.type == 0)) {
            if (keyCode == GMIDlet.keyCodes[9]) {
              if (--selectedItem.index < 0) {
                selectedItem.index = ((Object[]) selectedItem.content).length - 1;
              }
            } else {
              if (++selectedItem.index == ((Object[]) selectedItem.content).length) {
                selectedItem.index = 0;
              }
            }
          } else if (selectedItem.frameIndices != null
              && (selectedItem.frameIndices.length > 1)
              && (selectedItem.type == 0)) {
            if (keyCode == GMIDlet.keyCodes[9]) {
              if (--selectedItem.index < 0) {
                selectedItem.index = selectedItem.frameIndices.length - 1;
              }
            } else if (++selectedItem.index >= selectedItem.frameIndices.length) {
              selectedItem.index = 0;
            }
          } else if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10]) { 
            performed = null;
          }
        }
        
        ((Canvas) canvas).repaint();
      }
    }

    // When the selected row did not take the key, the left soft key performs leftItem, and the
    // back key performs rightItem.
    if (performed == null && keyCode == GMIDlet.keyCodes[11]
        && leftItem != null) { // behave as select if mapped
      performed = leftItem;
    }
    if (performed == null && keyCode == GMIDlet.keyCodes[12]
        && rightItem != null // backkey
        && !busy && !selectedItem.selected) {
      performed = rightItem;
    }
    
    // Returning to the parent and opening a type-3 item's Dialog are handled here, so neither
    // reaches the listener.
    if (performed != null) { 
      if (performed == closeItem && parent != null) {
        canvas.setScreen(parent);
        performed = null;
      
      } else if (performed.type == 3) {
        canvas.setScreen((Dialog) performed.content);
        if (performed == canvas.mainMenuItem) {
          GMIDlet.playSound(0);
        }
        performed = null;
      }
    }

    if (performed != null) {
      if (listener != null) { listener.handleCommand(performed, this); }
      GMIDlet.playSound(3);
    }
  }

  /**
   * Header drawing translates g downward, so the soft keys, scroll arrows and rows below are all
   * positioned relative to the space left under the header.
   */
  public final void paint(Graphics g) {
    if (animating) {
      if (repaintThread == null) {
        repaintThread = new Thread(this);
        repaintThread.start();
      }
    } else { repaintThread = null; }
  
    if (iconIndex >= 0) {
      GMIDlet.drawImage(iconIndex, width >> 1, 4, 17);
      g.translate(0, GMIDlet.getSize(iconIndex));
    }
    if (titleIndex >= 0) {
      g.setColor(0xffffff);
      GMIDlet.drawString(1,
          MainCanvas.textStrings[titleIndex],
          width >> 1, 4, 17);
      g.translate(0, GMIDlet.getFontHeight(1));
    }
    if (iconIndex >= 0 || titleIndex >= 0) {
      g.translate(0, 4);
    }
    
    // Paint softkeys.
    if (leftLabel != null || rightLabel != null) {
      // The anchors 36 and 40 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT. When the left soft key
      // code equals keyCodes[1], the two labels swap sides.
      int x1 = -g.getTranslateX() + 1, a1 = 36;
      int x2 = g.getTranslateX() + width - 1, a2 = 40;
      if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
        x1 = x2;
        x2 = -g.getTranslateX() + 1;
        a1 = 40;
        a2 = 36;
      }
      if (leftLabel != null) {
        GMIDlet.drawString(2, 
            leftLabel, x1, height - 1,
            a1);
      }
      if (rightLabel != null) {
        GMIDlet.drawString(2, 
            rightLabel, x2, height - 1,
            a2);
      }
    }
    
    // Paint scroll indicators
    int x = width >> 1;
    boolean canScrollDown = canScrollDown();
    boolean canScrollUp = canScrollUp();
    if (canScrollDown || canScrollUp) {
      int d = GMIDlet.getWidth(2);
      // Each arrow is centered alone, and when both show they sit side by side around x.
      int y = height - (GMIDlet.getSize(2) >> 1) - 2;
      if (canScrollDown) {
        GMIDlet.draw(2,
            x + (canScrollUp() ? -d : -(d >> 1)), y,
            1, 2, 0, 1);
      }
      if (canScrollUp) {
        GMIDlet.draw(2,
            x + (canScrollDown() ? 0 : -(d >> 1)), y,
            1, 2, 0, 0);
      }
    }
    
    // Paint items.
    int spacing = rowGap;
    g.translate(anchorX, offsetY);
    int i = visibleCount;
    for (int j = firstVisible; j < items.size(); j++) {
      MenuItem displayitem = (MenuItem) items.elementAt(j);

      boolean spin = false;
      boolean paintScrollThumb = false;
      // is selectable
      if (displayitem == this.selectedItem
          && ((selectedItem.type == 0)
          || (selectedItem.type == 8))) {
        spin = true;
        paintScrollThumb = true;
      }
      
      // Translating by -(translateX + 6) puts the origin at absolute x = -6, so the cursor is
      // drawn at absolute x 12 + leftExtent, vertically centered on the row's content.
      if (cursorActor != null && paintScrollThumb) {
        int ai4 = g.getTranslateX() + 6;
        g.translate(-ai4, 0);
        int y = selectedItem.padding + (selectedItem.getContentHeight() >> 1);
        if ((selectedItem.frameIndex) != -1) { y += (GMIDlet.getFontHeight(displayitem.font) >> 1) - 1; }
        
        cursorActor.draw(18 + cursorActor.getLeftExtent(), y);
        g.translate(ai4, 0);
      }

      // Type 0 rows are drawn in font 1 when selected and in font 0 otherwise.
      if (displayitem.type == 0) {
        if (j == selectedIndex) {
          displayitem.font = 1;
        } else { displayitem.font = 0; }
      }
      
      // The selected interactive row is shifted 10 pixels left, and the clip is reset to the whole
      // canvas before each row paints.
      if (spin) { g.translate(-10, 0); }
      g.setClip(-g.getTranslateX(), -g.getTranslateY(),
          ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
      displayitem.paint(g, spacing);
      if (spin) { g.translate(10, 0); }

      // i counts down from visibleCount, so only the rows of the current window are drawn.
      if (--i == 0) { break; }
    }
  }
  
  /**
   * Lines break at spaces: idx is the line start, idx2 the next candidate break and b the last
   * break that fit. For "aa bb cc" where only "aa bb" fits, the lines are "aa bb " (keeping the
   * space at b) and "cc". When even the candidate before the last break is too wide, b steps back
   * one character at a time.
   */
  public static final String[] wrapText(String text, int width, int font) {
    if (GMIDlet.getStringWidth(font, text) > width) {
      Vector lines = new Vector();
      int idx, idx2, b; idx = idx2 = b = 0;
      idx2 = b = 1;
      while (idx < idx2) {
        if (GMIDlet.getStringWidth(font, text.substring(idx, idx2)) >= width) {
          // Scan backwards if line is too long.
          while (GMIDlet.getStringWidth(font, text.substring(idx, b)) >= width) { b--; }
          lines.addElement(text.substring(idx, b + 1));
          idx = b + 1;
        
        } else if (idx2 == text.length()) {
          lines.addElement(text.substring(idx, idx2));
          break;
        }
        b = idx2;
        if ((idx2 = text.indexOf(' ', idx2 + 1)) == -1) { idx2 = text.length(); }
      }
      
      String[] wrapped = new String[lines.size()];
      lines.copyInto(wrapped);
      return wrapped;
    
    } else { return new String[] { text }; }
  }
  
  public final boolean canScrollUp() {
    if (firstVisible > 0) { return true; }
    return false;
  }
  
  public final boolean canScrollDown() {
    if (firstVisible + visibleCount < items.size()) { return true; } 
    return false;
  }

  /**
   * Every 150 ms the cursor animation advances and the canvas repaints, for as long as this thread
   * is still the one stored in repaintThread.
   */
  public final void run() {
    while (repaintThread == Thread.currentThread()) {
      try { Thread.sleep(150); } catch (InterruptedException _ex) { }
      // Checked again after sleeping, so a thread cleared or replaced during the 150 ms wait does
      // not repaint once more.
      if (repaintThread != Thread.currentThread()) { break; }
      if (cursorActor != null) { cursorActor.update(); }
      ((Canvas) canvas).repaint();
    }
  }
}
