/*
 * Holds menu elements loaded from a binary resource and draws them. loadStringTable fills the
 * shared texts table first. loadMenus then reads the shared header, footer and hint lists and
 * builds one array of elements per menu, each of kind 1, 2 or 3. Kind 2 is a row that steps
 * through options; drawItem draws each kind, and drawQuestion draws the question box that kind 3
 * carries. An element keeps its value either in itself or in the shared stats array, so several
 * elements, and later reloads, can see the same setting.
 */
import javax.microedition.lcdui.Graphics;

public class GameData {
    public static int[] stats = new int[90];
    public static String[] headers;
    public static String[] footers;
    public static String[] hints;
    public static String[] texts;
    /**
     * Added to every x coordinate in drawTextItem and drawItemRow, shifting a whole menu sideways;
     * drawQuestion ignores it.
     */
    public static int offsetX;
    /**
     * Holds 1, 2 or 3 as read by loadMenus; canStep, isDraggable, isLocked and drawItem all branch
     * on it.
     */
    private int kind;
    public String label;
    public int labelX, labelY, align, action;
    public int flags;
    public int style;
    public String[] options;
    private int value;
    public int optionX, rowY, optionAlign;
    public int slot;
    public int rightX;
    public int leftX;
    public int boxX, boxY, boxWidth, boxHeight;
    public String question;
    public String[] answers;
    public int releaseAction, dropAction;

    public GameData() {
    }

    public boolean canStep() {
        return this.kind == 2;
    }

    public boolean isDraggable() {
        return this.kind == 3;
    }

    /**
     * Only text items (1) and held items (3) with flag bit 0 take selection; toggles never do.
     */
    public boolean isLocked() {
        return (this.flags & 1) == 1 && (this.kind == 1 || this.kind == 3);
    }

    /**
     * Held items are drawn like text items.
     */
    public void drawItem(Graphics g, int selected) {
        switch (this.kind) {
            case 1: {
                this.drawTextItem(g, selected);
                return;
            }
            case 2: {
                this.drawItemRow(g, selected);
                return;
            }
            case 3: {
                this.drawTextItem(g, selected);
            }
        }
        return;
    }

    /**
     * Coordinates are stored as thousandths of the 240 by 320 area: a stored 500 gives
     * 240*500/1000 = 120 here and 160 in scaledHeight, with integer division truncating.
     */
    private static final int scaledWidth() {
        return 240 * Renderer.readShort() / 1000;
    }

    private static final int scaledHeight() {
        return 320 * Renderer.readShort() / 1000;
    }

    /**
     * Box sizes use the same thousandths scaling as positions, so a stored 1000 spans the full
     * width or height.
     */
    private static final int scaledBoxWidth() {
        return 240 * Renderer.readShort() / 1000;
    }

    private static final int scaledBoxHeight() {
        return 320 * Renderer.readShort() / 1000;
    }

    private static final String readLabel() {
        // Strings are stored as an unsigned 16-bit index into texts, so loadStringTable must
        // already have filled the table.
        int idx = Renderer.readUnsignedShort();
        return texts[idx];
    }

    private static final String[] readStringList() {
        // The stored offset is doubled before the jump, e.g. 10 becomes position 20; a count and
        // that many text indices are read there, and restorePosition is called before returning.
        int offset = Renderer.readUnsignedShort();
        Renderer.jumpTo(offset * 2);
        int count = Renderer.readUnsignedShort();
        String[] arr = new String[count];
        for (int i = 0; i < count; ++i) {
            arr[i] = GameData.readLabel();
        }
        Renderer.restorePosition();
        return arr;
    }

    /**
     * The first int is skipped. Must run before loadMenus, whose labels index into texts.
     */
    public static final void loadStringTable(String resPath) {
        Renderer.openResource(resPath);
        Renderer.readInt();
        int count = Renderer.readInt();
        texts = new String[count];
        for (int i = 0; i < count; ++i) {
            texts[i] = Renderer.readString();
        }
        Renderer.closeResource();
    }

    /**
     * Fields are read in one fixed order: three string lists, a menu count, then for each menu an
     * element count and its elements, each kind with its own field sequence; reading any field out
     * of order shifts every later read. With restoreState true each row's stored default goes
     * through setValue; with false, slotted values in stats stay as they were and unslotted ones
     * stay 0.
     */
    public static final GameData[][] loadMenus(String resPath, boolean restoreState) {
        GameData[][] menus = null;
        Renderer.openResource(resPath);
        headers = GameData.readStringList();
        footers = GameData.readStringList();
        hints = GameData.readStringList();
        int menuCount = Renderer.readUnsignedShort();
        menus = new GameData[menuCount][];
        parse: for (int m = 0; m < menuCount; ++m) {
            int eleCount = Renderer.readUnsignedShort();
            menus[m] = new GameData[eleCount];
            for (int e = 0; e < eleCount; ++e) {
                GameData ele = new GameData();
                // The kind is stored negated as a 16-bit value: a raw 65535 casts to short -1 and
                // becomes kind 1.
                ele.kind = -(short) Renderer.readUnsignedShort();
                switch (ele.kind) {
                    // Any other kind ends parsing of all menus at once; elements not yet read stay
                    // null, later menus stay null, and the resource is still closed.
                    default: {
                        break parse;
                    }
                    case 1: {
                        ele.label = GameData.readLabel();
                        ele.labelX = GameData.scaledWidth();
                        ele.labelY = GameData.scaledHeight();
                        ele.align = Renderer.readShort();
                        ele.action = Renderer.readShort();
                        ele.flags = Renderer.readShort();
                        break;
                    }
                    case 2: {
                        ele.label = GameData.readLabel();
                        ele.labelX = GameData.scaledWidth();
                        ele.labelY = GameData.scaledHeight();
                        ele.align = Renderer.readShort();
                        ele.action = Renderer.readShort();
                        ele.optionX = GameData.scaledWidth();
                        ele.rowY = GameData.scaledHeight();
                        ele.options = GameData.readStringList();
                        // Applied only after slot is read further down, because setValue uses slot
                        // to decide where the value goes.
                        short defaultVal = Renderer.readShort();
                        ele.optionAlign = Renderer.readShort();
                        ele.slot = Renderer.readShort();
                        ele.leftX = GameData.scaledWidth();
                        ele.rightX = GameData.scaledWidth();
                        ele.style = Renderer.readShort();
                        ele.flags = Renderer.readShort();
                        if (restoreState) {
                            ele.setValue(defaultVal);
                        }
                        break;
                    }
                    case 3: {
                        ele.label = GameData.readLabel();
                        ele.labelX = GameData.scaledWidth();
                        ele.labelY = GameData.scaledHeight();
                        ele.align = Renderer.readShort();
                        ele.action = Renderer.readShort();
                        ele.boxX = GameData.scaledWidth();
                        ele.boxY = GameData.scaledHeight();
                        ele.boxWidth = GameData.scaledBoxWidth();
                        ele.boxHeight = GameData.scaledBoxHeight();
                        ele.question = GameData.readLabel();
                        ele.answers = GameData.readStringList();
                        ele.releaseAction = Renderer.readShort();
                        ele.dropAction = Renderer.readShort();
                        ele.flags = Renderer.readShort();
                    }
                }
                menus[m][e] = ele;
            }
            // One progress tick per menu; it repaints the loading screen only while Sprite
            // progress recording is on.
            Sprite.tickProgress();
        }
        Renderer.closeResource();
        return menus;
    }

    /**
     * Only flags equal to exactly 1 draws a bottom button; any other value draws a full-width bar.
     * With a frame half-width of 20, align 8 puts the button centre at offsetX + 196, otherwise at
     * offsetX + 44, both at y 288. selected picks the icon frame, so it must be a valid frame
     * index.
     */
    private void drawTextItem(Graphics g, int selected) {
        if (this.flags == 1) {
            int btnHalfW = GameScreen.iconSheetA.frameWidth(0) >> 1;
            int btnX = GameData.offsetX + (this.align == 8 ? 216 - btnHalfW : 24 + btnHalfW);
            int btnY = 288;
            GameScreen.iconSheetA.drawCenteredFrame(g, selected, btnX, btnY);
            GameScreen.headingFont.drawString(g, this.label, btnX, btnY, 3);
        } else {
            g.setColor(0);
            // The outline at labelY - 2 surrounds the fill at labelY - 1; adding bit 2 to align
            // centres the label vertically on labelY + 8.
            g.drawRect(GameData.offsetX + 32, this.labelY - 2, 173, 20);
            g.setColor(selected == 1 ? 16756736 : 16711680);
            g.fillRect(GameData.offsetX + 33, this.labelY - 1, 172, 19);
            GameScreen.headingFont.drawString(g, this.label, GameData.offsetX + this.labelX, this.labelY - 1 + 9, this.align | 2);
        }
    }

    /**
     * A non-negative slot, below 90, stores the value in stats, so it outlives the element
     * and is shared by every element with that slot.
     */
    public void setValue(int val) {
        if (this.slot >= 0) {
            GameData.stats[this.slot] = val;
            return;
        }
        this.value = val;
    }

    public void step(int dir) {
        // Adding options.length before the modulo keeps the result non-negative when stepping
        // back: with 3 options, value 0 and dir -1 give (0 - 1 + 3) % 3 = 2. dir must not be below
        // -options.length.
        int newVal = this.getValue() + dir + this.options.length;
        this.setValue(newVal % this.options.length);
    }

    public int getValue() {
        return this.slot >= 0 ? GameData.stats[this.slot] : this.value;
    }

    /**
     * When selected, frames 0 and 1 of iconSheetB go at leftX and at rightX minus the width of
     * frame 0, flanking the option; flags equal to 1 adds a black frame and a coloured bar. The
     * option text is options[getValue()], so the value must stay within 0 to options.length - 1.
     */
    private void drawItemRow(Graphics g, int selected) {
        g.setColor(0);
        if (selected == 1) {
            int selY = this.rowY - 1;
            if (this.flags == 1) {
                g.fillRect(GameData.offsetX + this.leftX, selY, 174, 21);
                g.setColor(16756736);
                g.fillRect(GameData.offsetX + 33, this.labelY - 1, 172, 19);
            }
            GameScreen.iconSheetB.drawFrame(g, 0, GameData.offsetX + this.leftX, selY);
            GameScreen.iconSheetB.drawFrame(g, 1, GameData.offsetX + this.rightX - GameScreen.iconSheetB.frameWidth(0), selY);
        } else {
            if (this.flags == 1) {
                g.fillRect(GameData.offsetX + 33 - 1, this.labelY - 2, 174, 21);
                g.setColor(16711680);
                g.fillRect(GameData.offsetX + 33, this.labelY - 1, 172, 19);
            }
        }
        // style 1 draws both label and option in the heading font; any other style uses the menu
        // font.
        TextFormatter font = this.style == 1 ? GameScreen.headingFont : GameScreen.menuFont;
        font.drawString(g, this.label, GameData.offsetX + this.labelX, this.labelY, this.align);
        font.drawString(g, this.options[this.getValue()], GameData.offsetX + this.optionX, this.rowY, this.optionAlign);
    }

    /**
     * answers needs at least two entries; anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT
     * for the two bottom corners.
     */
    public void drawQuestion(Graphics g) {
        if (GameScreen.backdropB != null) {
            GameScreen.backdropB.draw(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        g.setColor(16777215);
        g.fillRect(15, 45, 210, 229);
        g.setColor(0);
        g.fillRect(17, 47, 206, 225);
        // The bottom bar is as tall as tileImage when one exists, otherwise one heading line plus
        // 2 pixels.
        int barH = GameScreen.tileImage == null ? GameScreen.headingFont.lineHeight + 2 : GameScreen.tileImage.getHeight();
        g.setColor(0);
        g.fillRect(0, 320 - barH, 240, barH);
        GameScreen.headingFont.drawString(g, this.question, 48, 64, 0);
        GameScreen.headingFont.drawString(g, this.answers[0], 0, 320, 36);
        GameScreen.headingFont.drawString(g, this.answers[1], 240, 320, 40);
    }

}
