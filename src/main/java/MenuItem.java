/*
 * One line of a dialog that can show a caption, a text, an image, a nested item or an animated
 * Actor. The constructor fixes the kind and sets the font through applyType: kind 0 uses font 0
 * and the others font 2, and kind 6 also starts its Actor. paint draws an optional caption from
 * frameIndex, then the content chosen by type, then texts looked up through frameIndices in
 * MainCanvas.textStrings, and finally moves the Graphics origin down. getContentHeight follows the
 * same cases, so both must change together.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Item of a dialog: text, image or actor, drawn one below the other
 */
public final class MenuItem {
    /**
     * Gap in pixels above the content, added both to the draw offset and to the downward
     * translation after paint.
     */
    public int padding = 5;
    public final Object content;
    public final int type;
    /**
     * Picks the current option when content or frameIndices holds several choices.
     */
    public int index;
    public final int[] frameIndices;
    /**
     * Text index of a caption drawn above the content; -1 means none.
     */
    public int frameIndex;
    public int font;
    public boolean selected;
    public Dialog host;

    public MenuItem(int kind, int[] frameIndices, Object content) {
        this.type = kind;
        this.frameIndices = frameIndices;
        this.content = content;
        this.frameIndex = -1;
        this.applyType(kind);
    }

    public MenuItem(int kind, int frame, Object content) {
        this.type = kind;
        this.frameIndices = new int[1];
        this.frameIndices[0] = frame;
        this.content = content;
        this.frameIndex = -1;
        this.applyType(kind);
    }

    public MenuItem(int kind, int frame) {
        this.type = kind;
        this.frameIndices = new int[1];
        this.frameIndices[0] = frame;
        this.content = null;
        this.frameIndex = -1;
        this.applyType(kind);
    }

    private final void applyType(int kind) {
        switch (kind) {
            case 0:
                this.font = 0;
                return;
            // Kind 6 content must be an Actor; it is set running and active so paint can animate
            // it.
            case 6:
                ((Actor)this.content).activate();
                ((Actor)this.content).active = true;
                break;
        }

        this.font = 2;
    }

    public final void paint(Graphics graphics, int y) {
        int translateY = 0;
        // The caption moves the origin down one line before the content; the final translate
        // subtracts this again because getContentHeight already counts the caption.
        if (this.frameIndex != -1) {
            translateY = GMIDlet.getFontHeight(2) - 1;
            GMIDlet.drawString(2, MainCanvas.textStrings[this.frameIndex], 0, this.padding, y);
            graphics.translate(0, translateY);
        }

        if (this.content != null) {
            switch (this.type) {
                case 0:
                    if (this.content instanceof String) {
                        GMIDlet.drawString(this.font, (String)this.content, 0, this.padding, y);
                    } else if (this.content instanceof String[]) {
                        GMIDlet.drawString(this.font, ((String[])this.content)[this.index], 0, this.padding, y);
                    } else if (this.content instanceof MenuItem) {
                        ((MenuItem)this.content).paint(graphics, y);
                    } else {
                        ((MenuItem[])this.content)[this.index].paint(graphics, y);
                    }
                    break;
                case 1:
                    GMIDlet.drawString(this.font, (String)this.content, 0, this.padding, y);
                    break;
                case 4:
                    if (this.content instanceof byte[]) {
                        if (((byte[])this.content).length == 2) {
                            GMIDlet.drawImage(((byte[])this.content)[0], 0, this.padding, ((byte[])this.content)[1]);
                        } else {
                            GMIDlet.draw(((byte[])this.content)[0], 0, this.padding, ((byte[])this.content)[1], ((byte[])this.content)[2], ((byte[])this.content)[3], ((byte[])this.content)[4]);
                        }
                    }
                    break;
                case 6:
                    // The actor advances only while its dialog animates, one update per paint.
                    if (this.host.animating) {
                        ((Actor)this.content).update();
                    }

                    ((Actor)this.content).draw(0, this.padding);
                    break;
                case 8:
                    int interlineSpace = this.padding;
                    int lineHeight = GMIDlet.getFontHeight(this.font) - 1;

                    for (int line = 0; line < ((String[])this.content).length; ++line) {
                        GMIDlet.drawString(this.font, ((String[])this.content)[line], 0, interlineSpace, y);
                        interlineSpace += lineHeight;
                    }
            }

            // A nested item has already moved the origin itself, so returning here avoids a second
            // translation.
            if (this.type == 0 && (this.content instanceof MenuItem || this.content instanceof MenuItem[])) {
                return;
            }
        }

        if (this.frameIndices != null) {
            switch (this.type) {
                case 0:
                    // Falls back to the first text when there is only one choice or index is past
                    // the end.
                    if (this.frameIndices.length > 1 && this.index < this.frameIndices.length) {
                        GMIDlet.drawString(this.font, MainCanvas.textStrings[this.frameIndices[this.index]], 0, this.padding, y);
                    } else {
                        GMIDlet.drawString(this.font, MainCanvas.textStrings[this.frameIndices[0]], 0, this.padding, y);
                    }
                    break;
                case 1:
                    GMIDlet.drawString(this.font, MainCanvas.textStrings[this.frameIndices[0]], 0, this.padding, y);
                    break;
                case 8:
                    int offsetY = 0;
                    int lineHeight = GMIDlet.getFontHeight(this.font) - 1;

                    for (int line = 0; line < this.frameIndices.length; ++line) {
                        GMIDlet.drawString(this.font, MainCanvas.textStrings[this.frameIndices[line]], 0, this.padding + offsetY, y);
                        offsetY += lineHeight;
                    }
            }
        }

        // The net move is padding plus the full content height: a caption line of 11, a text
        // height of 14 and padding 5 move 30 pixels in all.
        graphics.translate(0, this.padding + this.getContentHeight() - translateY);
    }

    public final boolean isInteractive() {
        return this.type == 3 || this.type == 0 || this.type == 8;
    }

    /**
     * Type 8 lines use the font height minus one, the same step paint uses; other text uses the
     * full font height.
     */
    public final int getContentHeight() {
        int height = 0;
        if (this.frameIndex != -1) {
            height = GMIDlet.getFontHeight(2) - 1;
        }

        if (this.content != null) {
            switch (this.type) {
                case 0:
                case 1:
                    if (this.content instanceof MenuItem) {
                        return height + ((MenuItem)this.content).getContentHeight();
                    }

                    if (this.content instanceof MenuItem[]) {
                        return height + ((MenuItem[])this.content)[this.index].getContentHeight();
                    }

                    return height + GMIDlet.getFontHeight(this.font);
                case 4:
                    if (this.content instanceof byte[]) {
                        if (((byte[])this.content).length == 2) {
                            return height + GMIDlet.getSize(((byte[])this.content)[0]);
                        }

                        return height + GMIDlet.getSize(((byte[])this.content)[0]) / ((byte[])this.content)[2];
                    }

                    return height + ((Actor)this.content).getTopExtent() + ((Actor)this.content).getBottomExtent();
                case 6:
                    return height + ((Actor)this.content).getTopExtent() + ((Actor)this.content).getBottomExtent();
                case 8:
                    return height + ((String[])this.content).length * (GMIDlet.getFontHeight(this.font) - 1);
            }
        }

        // Non-null content takes precedence; frameIndices sizes only items whose content is null
        // or whose type has no content case.
        if (this.frameIndices != null) {
            switch (this.type) {
                case 0:
                case 1:
                    return height + GMIDlet.getFontHeight(this.font);
                case 8:
                    return height + this.frameIndices.length * (GMIDlet.getFontHeight(this.font) - 1);
            }
        }

        return height;
    }
}
