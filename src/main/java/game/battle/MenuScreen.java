/*
 * Runs a three-slot save and load menu and keeps game state in record stores: one options store,
 * one warehouse store and one store per slot. update turns a key code or a packed touch point into
 * a cursor move, a back-out or a confirm. On confirm it calls saveSlot then saveGame, or loadSlot
 * then loadWarehouse. Each writer and its reader must handle the same fields in the same order and
 * with the same widths. saveSlot also records a per-slot summary (level, chapter, portrait), which
 * saveGame persists and drawSlot shows. slotNames is static and starts as nulls, so init or
 * loadOptions must fill it before update or drawSlot compares against it.
 */
package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.RecordStoreWrapper;

public final class MenuScreen
{
    /**
     * Copied from game.screen in the constructor. If game.screen is replaced later, this field
     * still points at the old screen.
     */
    private GameScreen view;
    private GameContext game;
    /**
     * Names the options store as it stands. With a slot number appended, it names a slot store:
     * slot 2 gives "game2".
     */
    private String storePrefix;
    /**
     * Name of the store that holds the single record written by saveWarehouse.
     */
    private String warehouseStore;
    /**
     * Shared by every instance. A slot counts as empty while its entry equals game.strings[81],
     * and as occupied once update sets it to strings[82 + index] after a successful save.
     */
    protected static String[] slotNames = new String[3];
    /**
     * Cursor in the range 0..2 and an index into slotNames. The slot store number is selectedSlot
     * + 1, and every exit path of update resets it to 0.
     */
    private int selectedSlot;
    protected byte mode;
    /**
     * Set while a save is being confirmed or written. drawSlot shows its busy caption instead of
     * the slot caption while this is true.
     */
    private boolean busy;
    /**
     * Read through getResult(). 0 means backed out, 1 means a slot was loaded and 2 means the save
     * or load step finished.
     */
    private byte result;

    /**
     * Leaves slotNames untouched, so it still needs init or loadOptions before use.
     */
    public MenuScreen(final GameContext game) {
        this.storePrefix = "game";
        this.warehouseStore = "Warehouse";
        this.busy = false;
        this.result = 0;
        this.game = game;
        this.view = game.screen;
        this.mode = 0;
        this.selectedSlot = 0;
    }

    /**
     * Marks all three slots empty. A later loadOptions overwrites these with the names stored by
     * saveGame.
     */
    protected final void init() {
        MenuScreen.slotNames[0] = this.game.strings[81];
        MenuScreen.slotNames[1] = this.game.strings[81];
        MenuScreen.slotNames[2] = this.game.strings[81];
    }

    /**
     * Writes effects2 as a short count followed by each short[] entry. loadWarehouse must read the
     * same layout in the same order.
     */
    private boolean saveWarehouse() {
        boolean ok = false;
        RecordStoreWrapper rs = null;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(buff);
        try {
            try {
                // The count goes out as a short, so the layout holds at most 32767 entries. A
                // larger count would read back as a different number.
                os.writeShort(this.game.combat.effects2.size());
                for (int i = 0; i < this.game.combat.effects2.size(); ++i) {
                    // The width 2 here must match the width 2 that loadWarehouse passes to
                    // readArray.
                    GameScreen.writeArray(os, this.game.combat.effects2.elementAt(i), 2);
                }
                // On the first save the store does not exist yet. The delete then throws, the
                // inner catch swallows it and the save goes on.
                RecordStoreWrapper.deleteRecordStore(this.warehouseStore);
            }
            catch (Exception ex) {}
            // Closing flushes the data stream into buff, so toByteArray sees every byte written.
            os.close();
            final byte[] data = buff.toByteArray();
            // Recreates the store that was just deleted, so addRecord leaves it with one record.
            rs = RecordStoreWrapper.openRecordStore(this.warehouseStore, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            // Set only after the record is added and the store closed. Any throw before this
            // returns false.
            ok = true;
        }
        catch (Exception ex2) {
            // A failed add (a full storage) leaves the store open: closed, the next save can delete it.
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        return ok;
    }

    final void loadWarehouse() {
        RecordStoreWrapper rs = null;
        try {
            // Created empty if it is missing. The loop then runs zero times and effects2 keeps its
            // current contents.
            rs = RecordStoreWrapper.openRecordStore(this.warehouseStore, true);
            // Record IDs start at 1. Every non-empty record is parsed and replaces effects2, so if
            // several exist the last one read wins.
            for (int i = 1; i < rs.getNextRecordID(); ++i) {
                if (rs.getRecordSize(i) > 0) {
                    final byte[] data = rs.getRecord(i);
                    if (data == null) {
                        continue;
                    }
                    final ByteArrayInputStream buff = new ByteArrayInputStream(data, 0, data.length);
                    final DataInputStream is = new DataInputStream(buff);
                    try {
                        final short size = is.readShort();
                        // effects2 is replaced before its entries are read. A truncated record
                        // leaves it holding only the entries read before the failure.
                        this.game.combat.effects2 = new Vector(size);
                        for (int k = 0; k < size; ++k) {
                            final short[] buff3 = (short[])GameScreen.readArray(is, 0, 2);
                            this.game.combat.effects2.addElement(buff3);
                        }
                    }
                    catch (Exception ex) {}
                    is.close();
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex2) {}
    }

    final boolean saveGame() {
        boolean ok = false;
        RecordStoreWrapper rs = null;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(buff);
        try {
            try {
                // The field order from here on is the exact order loadOptions reads. A field added
                // or moved here must change there too.
                os.writeBoolean(this.view.musicOn);
                os.writeByte(this.view.musicVolume);
                os.writeUTF(MenuScreen.slotNames[0]);
                os.writeUTF(MenuScreen.slotNames[1]);
                os.writeUTF(MenuScreen.slotNames[2]);
                // Lengths are written as one byte and read back through the signed readByte. Each
                // of these arrays must therefore hold at most 127 entries, or the reader gets a
                // negative size.
                os.writeByte(this.view.saveSlotsB.length);
                os.write(this.view.saveSlotsB);
                os.writeByte(this.view.ownedTitles.length);
                os.write(this.view.ownedTitles);
                os.writeShort(this.game.stepCount);
                // levels holds the per-slot levels that saveSlot sets, so this record also carries
                // the summaries drawSlot shows. Width 2 matches readArray(is, 0, 2) in
                // loadOptions.
                GameScreen.writeArray(os, this.game.levels, 2);
                os.writeByte(this.game.slotMaps.length);
                os.write(this.game.slotMaps);
                os.writeByte(this.game.portraitIds.length);
                os.write(this.game.portraitIds);
                os.writeByte(this.game.bonusTable.length);
                os.write(this.game.bonusTable);
                os.writeBoolean(Preferences.configured);
                os.writeByte(this.view.warehouseExpansions);
                os.writeShort(this.game.timeLimit);
                os.writeByte(this.game.roundNumber);
                // The option settings: auto health and auto mana percent, then the minimap.
                os.write(this.game.autoUsePercents);
                os.writeByte(this.game.minimapSetting);
                // Same delete-then-create pattern as saveWarehouse, so the store keeps one record.
                RecordStoreWrapper.deleteRecordStore(this.storePrefix);
            }
            catch (Exception ex) {}
            // Same close, collect and add steps as saveWarehouse. The store name is storePrefix
            // without a slot number.
            os.close();
            final byte[] data = buff.toByteArray();
            rs = RecordStoreWrapper.openRecordStore(this.storePrefix, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            ok = true;
            // Runs only after the options record is stored. Its own result is ignored, so the
            // returned ok reflects only the options store.
            this.saveWarehouse();
        }
        catch (Exception ex2) {
            // A failed add (a full storage) leaves the store open: closed, the next save can delete it.
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        return ok;
    }

    /**
     * Reads the options record back into view, game and Preferences in the order saveGame writes
     * it. On a fresh install the store is created empty, and every field, slotNames included,
     * keeps its current value.
     */
    final void loadOptions() {
        RecordStoreWrapper rs = null;
        try {
            rs = RecordStoreWrapper.openRecordStore(this.storePrefix, true);
            for (int i = 1; i < rs.getNextRecordID(); ++i) {
                if (rs.getRecordSize(i) > 0) {
                    final byte[] data = rs.getRecord(i);
                    if (data == null) {
                        continue;
                    }
                    final ByteArrayInputStream buff = new ByteArrayInputStream(data, 0, data.length);
                    final DataInputStream is = new DataInputStream(buff);
                    try {
                        this.view.musicOn = is.readBoolean();
                        this.view.musicVolume = is.readByte();
                        MenuScreen.slotNames[0] = is.readUTF();
                        MenuScreen.slotNames[1] = is.readUTF();
                        MenuScreen.slotNames[2] = is.readUTF();
                        // A signed byte length, matching the single-byte length that saveGame
                        // writes before saveSlotsB.
                        final byte len = is.readByte();
                        this.view.saveSlotsB = new byte[len];
                        is.read(this.view.saveSlotsB);
                        final byte len2 = is.readByte();
                        this.view.ownedTitles = new byte[len2];
                        is.read(this.view.ownedTitles);
                        this.game.stepCount = is.readShort();
                        // Replaces the whole levels array with the stored one. drawSlot then
                        // indexes it 0..2 for the slot summaries.
                        this.game.levels = (short[])GameScreen.readArray(is, 0, 2);
                        final byte len3 = is.readByte();
                        this.game.slotMaps = new byte[len3];
                        is.read(this.game.slotMaps);
                        final byte len4 = is.readByte();
                        this.game.portraitIds = new byte[len4];
                        is.read(this.game.portraitIds);
                        final byte len5 = is.readByte();
                        this.game.bonusTable = new byte[len5];
                        is.read(this.game.bonusTable);
                        // A static flag, so restoring it affects every user of Preferences, not
                        // just this menu.
                        Preferences.configured = is.readBoolean();
                        this.view.warehouseExpansions = is.readByte();
                        this.game.timeLimit = is.readShort();
                        this.game.roundNumber = is.readByte();
                        // Reads into the existing autoUsePercents array with no length prefix. Its
                        // size must equal the size saveGame wrote.
                        is.read(this.game.autoUsePercents);
                        this.game.minimapSetting = is.readByte();
                    }
                    catch (Exception ex) {}
                    is.close();
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex2) {}
    }

    /**
     * saving selects the save path (true) or the load path (false). key is a key code, and a
     * nonzero pointer overrides it with the touched button.
     */
    final void update(final boolean saving, int key, final int pointer) {
        // A pointer of 0 means no touch, and key is used as given.
        if (pointer != 0) {
            // pointer packs x in the high 16 bits and y in the low 16 bits
            final int px = pointer >> 16;
            // Example: pointer (100 << 16) | 200 gives px 100 and py 200.
            final int py = pointer & 0xFFFF;
            // A touch on a registered button replaces key with that button's code. The buttons set
            // below carry -6 and -7, the codes the switch treats as confirm and back.
            key = this.view.findButton(px, py);
            int index;
            // The origin and the 140 by 50 cell size match the three panels drawSlot draws at
            // screenHeight/2 - 75, -25 and +25. A result of -1 means the touch missed every cell,
            // and the selection is kept.
            if ((index = GameScreen.findCell(px, py, 3, 1, GameScreen.screenWidth / 2 - 70, GameScreen.screenHeight / 2 - 75, 140, 50, 0, 0)) != -1) {
                this.selectedSlot = (short)index;
            }
            this.view.setButton(0, 0, GameScreen.screenHeight - 34, 30, 22, -6);
            this.view.setButton(1, GameScreen.screenWidth - 34, GameScreen.screenHeight - 34, 30, 22, -7);
        }
        this.view.clearButtons();
        this.view.resetPointer();
        switch (key) {
            // Backs out with result 0. It shares the exit steps used by the other paths: input and
            // pointer reset, pendingNext set and fadeLevel set.
            case -7: {
                this.selectedSlot = 0;
                this.view.resetInput();
                this.view.resetPointer();
                this.view.pendingNext = true;
                this.game.fadeLevel = 127;
                this.result = 0;
                return;
            }
            // These four codes only move the cursor. The new index comes from wrapCursor with the
            // slot count 3, and the menu stays open.
            case -2:
            case -1:
            case 50:
            case 56: {
                this.selectedSlot = GameScreen.wrapCursor(this.selectedSlot, 3, key, 2);
                this.view.resetInput();
                this.view.resetPointer();
                break;
            }
            // The three confirm codes. The effect depends on saving and on whether the chosen slot
            // is occupied.
            case -6:
            case -5:
            case 53: {
                if (saving) {
                    boolean doSave = false;
                    // An occupied slot is overwritten only if the confirm dialog returns true.
                    // Declining clears busy again and writes nothing.
                    if (!MenuScreen.slotNames[this.selectedSlot].equals(this.game.strings[81])) {
                        this.busy = true;
                        if (MessageBox.getInstance(this.game).confirm(this.view.getText(4, 6), 3)) {
                            doSave = true;
                        }
                        else {
                            this.busy = false;
                        }
                    }
                    else {
                        // An empty slot is saved without asking.
                        doSave = true;
                        this.busy = true;
                    }
                    if (doSave) {
                        // Slot stores are numbered from 1: selectedSlot 0 writes "game1".
                        if (!this.saveSlot(this.selectedSlot + 1)) {
                            this.busy = false;
                            // A failed write shows a message and still reaches the common exit
                            // below, so result is 2 whether the save succeeded or not.
                            MessageBox.getInstance(this.game).show(this.view.getText(4, 5), null, 3);
                        }
                        else {
                            this.busy = false;
                            // The new name no longer equals strings[81], so the slot now counts as
                            // occupied. The same string is the caption drawSlot shows for that
                            // index.
                            MenuScreen.slotNames[this.selectedSlot] = this.game.strings[82 + this.selectedSlot];
                            // Must follow saveSlot, which has just updated levels, slotMaps and
                            // portraitIds for this slot. saveGame is what makes those summaries
                            // and the new name persistent.
                            this.saveGame();
                            MessageBox.getInstance(this.game).show(GameScreen.getLine(this.view.labels[4], 4), null, 3);
                        }
                        this.view.resetInput();
                        this.view.resetPointer();
                        this.view.pendingNext = true;
                        this.game.fadeLevel = 127;
                        this.selectedSlot = 0;
                        this.result = 2;
                        return;
                    }
                    // Declining the overwrite leaves the menu open with result and selection
                    // unchanged.
                    break;
                }
                else {
                    // Only an occupied slot can be loaded. An empty one jumps to the message
                    // further below.
                    if (!MenuScreen.slotNames[this.selectedSlot].equals(this.game.strings[81])) {
                        if (MessageBox.getInstance(this.game).confirm(this.view.getText(4, 8), 3)) {
                            // loadDone stays true for the whole load and is cleared afterwards
                            // on both outcomes.
                            this.view.loadDone = true;
                            if (!this.loadSlot(this.selectedSlot + 1)) {
                                // When a load fails, a returnState of 100 shows a message and
                                // anything else sets pendingMenu. Both outcomes give result 2.
                                if (this.view.returnState == 100) {
                                    MessageBox.getInstance(this.game).show(GameScreen.getLine(this.view.labels[4], 2), null, 3);
                                }
                                else {
                                    this.game.pendingMenu = true;
                                }
                                this.result = 2;
                            }
                            else {
                                this.result = 1;
                                // The warehouse is read only after a successful slot load.
                                // saveIndex records which slot the game came from.
                                this.loadWarehouse();
                                this.game.saveIndex = this.selectedSlot;
                            }
                            this.view.loadDone = false;
                            this.view.resetInput();
                            this.view.resetPointer();
                            this.view.pendingNext = true;
                            this.game.fadeLevel = 127;
                            this.selectedSlot = 0;
                            return;
                        }
                        // Declining the load keeps the menu open without changing result.
                        break;
                    }
                    else {
                        // Returns without the usual exit steps, so selectedSlot and result keep
                        // their values.
                        MessageBox.getInstance(this.game).show(GameScreen.getLine(this.view.labels[4], 10), null, 3);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Read by the caller after update to see which exit was taken. The codes are listed on the
     * result field.
     */
    final byte getResult() {
        return this.result;
    }

    /**
     * index is the highlighted slot; paint passes selectedSlot. The three panels are 50 pixels
     * apart: with a 240 by 320 screen, mx is 50 and my, my2 and my3 are 85, 135 and 185.
     */
    protected final void drawSlot(final Graphics g, final int index) {
        final short screenW = GameScreen.screenWidth;
        final short screenH = GameScreen.screenHeight;
        final short mx = (short)((GameScreen.screenWidth - 140) / 2);
        final short my = (short)(GameScreen.screenHeight / 2 - 75);
        final short mx2 = (short)((GameScreen.screenWidth - 140) / 2);
        final short my2 = (short)(GameScreen.screenHeight / 2 - 25);
        final short mx3 = (short)((GameScreen.screenWidth - 140) / 2);
        final short my3 = (short)(GameScreen.screenHeight / 2 + 25);
        if (index == 0) {
            this.view.drawPanel(g, mx, my, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx2, my2, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx3, my3, 140, 50, 1248525, 16, 16, 1, 5, 0);
            // The inner panel is inset 3 pixels on each side of the selected slot: 140 - 6 = 134
            // and 50 - 6 = 44.
            this.view.drawPanel(g, mx + 3, my + 3, 134, 44, 1248525, 16, 16, 1, 8, -1);
            g.setColor(16776960);
            // off cycles 0, 1, 2 every four frames: frames 0-3 give 0, 4-7 give 1, 8-11 give 2,
            // and 12 gives 0 again. At off 2 the rectangle starts at mx - 2 and is 143 wide, so
            // the outline pulses outward.
            final int off = this.view.frameCounter / 4 % 3;
            g.drawRect(mx - off, my - off, 139 + (off << 1), 49 + (off << 1));
        }
        else if (index == 1) {
            this.view.drawPanel(g, mx, my, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx2, my2, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx3, my3, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx2 + 3, my2 + 3, 134, 44, 1248525, 16, 16, 1, 8, -1);
            g.setColor(16776960);
            final int off = this.view.frameCounter / 4 % 3;
            g.drawRect(mx2 - off, my2 - off, 139 + (off << 1), 49 + (off << 1));
        }
        else if (index == 2) {
            this.view.drawPanel(g, mx, my, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx2, my2, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx3, my3, 140, 50, 1248525, 16, 16, 1, 5, 0);
            this.view.drawPanel(g, mx3 + 3, my3 + 3, 134, 44, 1248525, 16, 16, 1, 8, -1);
            g.setColor(16776960);
            final int off = this.view.frameCounter / 4 % 3;
            g.drawRect(mx3 - off, my3 - off, 139 + (off << 1), 49 + (off << 1));
        }
        // An occupied slot shows its portrait (portraitIds), level (levels) and chapter line
        // (labels[7] at slotMaps). saveSlot set all three. The text uses 16776960 for the selected
        // slot and 16777215 for the others.
        if (!MenuScreen.slotNames[0].equals(this.game.strings[81])) {
            final String nameStr = new StringBuilder().append(this.game.levels[0]).toString();
            final String rankStr = GameScreen.getLine(this.view.labels[7], this.game.slotMaps[0]);
            final byte portraitId = this.game.portraitIds[0];
            // dy splits the panel's spare height into three gaps around two text lines. A 12-pixel
            // font gives (50 - 24) / 3 = 8, so line one sits at +8 and line two at +28.
            final int dy = (50 - (GameScreen.font.getHeight() << 1)) / 3;
            if (index == 0) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my + dy, 18, portraitId, null);
                g.setColor(16776960);
                String text = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString();
                // The level text is centred on mx + 90, right of the portrait at mx + 50. The
                // chapter line below is centred on the panel middle at mx + 70.
                g.drawString(text, mx + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString()) / 2, my + dy, 0);
                g.drawString(rankStr, mx + 70 - GameScreen.font.stringWidth(rankStr) / 2, my + (dy << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 1) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my + dy, 18, portraitId, null);
                g.setColor(16777215);
                String text = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString();
                g.drawString(text, mx + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString()) / 2, my + dy, 0);
                g.drawString(rankStr, mx + 70 - GameScreen.font.stringWidth(rankStr) / 2, my + (dy << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 2) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my + dy, 18, portraitId, null);
                g.setColor(16777215);
                String text = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString();
                g.drawString(text, mx + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr).toString()) / 2, my + dy, 0);
                g.drawString(rankStr, mx + 70 - GameScreen.font.stringWidth(rankStr) / 2, my + (dy << 1) + GameScreen.font.getHeight(), 0);
            }
        }
        else if (index == 0) {
            g.setColor(16776960);
            // The empty-slot label is centred in both axes: mx + 70 horizontally and my + 25 -
            // half the font height vertically.
            g.drawString(this.game.strings[81], mx + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 1) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 2) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        // Same layout for the second slot at my2. Its text takes the highlight colour only when
        // index is 1.
        if (!MenuScreen.slotNames[1].equals(this.game.strings[81])) {
            final String nameStr2 = new StringBuilder().append(this.game.levels[1]).toString();
            final String rankStr2 = GameScreen.getLine(this.view.labels[7], this.game.slotMaps[1]);
            final byte portraitId2 = this.game.portraitIds[1];
            final int dy2 = (50 - (GameScreen.font.getHeight() << 1)) / 3;
            if (index == 0) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my2 + dy2, 18, portraitId2, null);
                g.setColor(16777215);
                String text2 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString();
                g.drawString(text2, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString()) / 2, my2 + dy2, 0);
                g.drawString(rankStr2, mx2 + 70 - GameScreen.font.stringWidth(rankStr2) / 2, my2 + (dy2 << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 1) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my2 + dy2, 18, portraitId2, null);
                g.setColor(16776960);
                String text2 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString();
                g.drawString(text2, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString()) / 2, my2 + dy2, 0);
                g.drawString(rankStr2, mx2 + 70 - GameScreen.font.stringWidth(rankStr2) / 2, my2 + (dy2 << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 2) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my2 + dy2, 18, portraitId2, null);
                g.setColor(16777215);
                String text2 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString();
                g.drawString(text2, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr2).toString()) / 2, my2 + dy2, 0);
                g.drawString(rankStr2, mx2 + 70 - GameScreen.font.stringWidth(rankStr2) / 2, my2 + (dy2 << 1) + GameScreen.font.getHeight(), 0);
            }
        }
        else if (index == 0) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx2 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my2 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 1) {
            g.setColor(16776960);
            g.drawString(this.game.strings[81], mx2 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my2 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 2) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx2 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my2 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        // Same layout for the third slot at my3. Its text takes the highlight colour only when
        // index is 2.
        if (!MenuScreen.slotNames[2].equals(this.game.strings[81])) {
            final String nameStr3 = new StringBuilder().append(this.game.levels[2]).toString();
            final String rankStr3 = GameScreen.getLine(this.view.labels[7], this.game.slotMaps[2]);
            final byte portraitId3 = this.game.portraitIds[2];
            final int dy3 = (50 - (GameScreen.font.getHeight() << 1)) / 3;
            if (index == 0) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my3 + dy3, 18, portraitId3, null);
                g.setColor(16777215);
                String text3 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString();
                g.drawString(text3, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString()) / 2, my3 + dy3, 0);
                g.drawString(rankStr3, mx2 + 70 - GameScreen.font.stringWidth(rankStr3) / 2, my3 + (dy3 << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 1) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my3 + dy3, 18, portraitId3, null);
                g.setColor(16777215);
                String text3 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString();
                g.drawString(text3, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString()) / 2, my3 + dy3, 0);
                g.drawString(rankStr3, mx2 + 70 - GameScreen.font.stringWidth(rankStr3) / 2, my3 + (dy3 << 1) + GameScreen.font.getHeight(), 0);
            }
            else if (index == 2) {
                this.view.drawSpriteSequence(g, this.view.effectSprites, mx + 50, my3 + dy3, 18, portraitId3, null);
                g.setColor(16776960);
                String text3 = new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString();
                g.drawString(text3, mx2 + 90 - GameScreen.font.stringWidth(new StringBuilder("\u0110\u1eb3ng c\u1ea5p").append(nameStr3).toString()) / 2, my3 + dy3, 0);
                g.drawString(rankStr3, mx2 + 70 - GameScreen.font.stringWidth(rankStr3) / 2, my3 + (dy3 << 1) + GameScreen.font.getHeight(), 0);
            }
        }
        else if (index == 0) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx3 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my3 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 1) {
            g.setColor(16777215);
            g.drawString(this.game.strings[81], mx3 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my3 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        else if (index == 2) {
            g.setColor(16776960);
            g.drawString(this.game.strings[81], mx3 + 70 - GameScreen.font.stringWidth(this.game.strings[81]) / 2, my3 + 25 - GameScreen.font.getHeight() / 2, 0);
        }
        // The caption line is skipped while a MessageBox is open. Otherwise it sits three quarters
        // down the screen: 240 on a 320-pixel screen.
        if (MessageBox.active == null) {
            g.setColor(16777215);
            if (!this.busy) {
                // strings[82 + index] is the same string a slot receives as its name once saved.
                g.drawString(this.game.strings[index + 82], screenW / 2 - GameScreen.font.stringWidth(this.game.strings[index + 82]) / 2, screenH - screenH / 4, 0);
            }
            else {
                g.drawString("\u0110ang l\u01b0u...", screenW / 2 - GameScreen.font.stringWidth("\u0110ang l\u01b0u...") / 2, screenH - screenH / 4, 0);
            }
        }
    }

    protected final void paint(final Graphics g) {
        final short screenW = GameScreen.screenWidth;
        final short screenH = GameScreen.screenHeight;
        // Clears the whole screen first, because drawSlot only draws panels and text over what is
        // already there.
        g.setColor(2296324);
        g.fillRect(0, 0, screenW, screenH);
        this.drawSlot(g, this.selectedSlot);
        // Draws the two hint labels along the bottom edge using the screen height.
        InventoryMenu.drawHints(g, "X\u00e1c nh\u1eadn", "Quay l\u1ea1i", 5, GameScreen.screenHeight, 16777215);
    }

    final boolean saveSlot(final int slot) {
        // Asks for garbage collection before the whole slot is built in memory as one buffer.
        System.gc();
        boolean ok = false;
        RecordStoreWrapper rs = null;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(buff);
        try {
            try {
                // The field order from here on is the exact order loadSlot reads. Every length,
                // width and fixed size below must stay in step with it.
                os.writeInt(this.game.heroClass);
                os.writeInt(this.game.randomSeed);
                // Width 1 matches readArray(is, 0, 1) in loadSlot.
                GameScreen.writeArray(os, this.game.flagValues, 1);
                for (int i = 0; i < this.game.stateBlobs.length; ++i) {
                    // A null blob is written as length 0, and loadSlot turns 0 back into null. An
                    // empty non-null blob therefore also comes back as null. Lengths above 127
                    // read back negative.
                    if (this.game.stateBlobs[i] == null) {
                        os.writeByte(0);
                    }
                    else {
                        os.writeByte(this.game.stateBlobs[i].length);
                        os.write(this.game.stateBlobs[i]);
                    }
                }
                os.writeByte(this.game.slots.length);
                for (int i = 0; i < this.game.slots.length; ++i) {
                    // Rows carry no length of their own, and loadSlot reads them into 5-byte rows.
                    // Each row must therefore be exactly 5 bytes.
                    os.write(this.game.slots[i]);
                }
                // combat writes its own block here. loadSlot calls combat.load at the same point
                // in the stream.
                this.game.combat.save(os);
                // Each unit writes its own block after a short count. The enemies list below uses
                // the same layout.
                os.writeShort(this.game.units.size());
                for (int i = 0; i < this.game.units.size(); ++i) {
                    ((Unit)this.game.units.elementAt(i)).save(os);
                }
                os.writeShort(this.game.enemies.size());
                for (int i = 0; i < this.game.enemies.size(); ++i) {
                    ((Unit)this.game.enemies.elementAt(i)).save(os);
                }
                // No length is written here. loadSlot reads exactly 6 bytes, so skillIndices must keep
                // that size.
                os.write(this.game.combat.skillIndices);
                // A one-byte row count. loadSlot pre-sizes rows to 12 but replaces each with the
                // array read, so the row width comes from the data.
                os.writeByte(this.game.combat.grid.length);
                for (int i = 0; i < this.game.combat.grid.length; ++i) {
                    GameScreen.writeArray(os, this.game.combat.grid[i], 2);
                }
                os.writeShort(this.game.combat.buffs.size());
                for (int i = 0; i < this.game.combat.buffs.size(); ++i) {
                    GameScreen.writeArray(os, this.game.combat.buffs.elementAt(i), 2);
                }
                // inventory, storeItems and dataTable each use a short row count followed by
                // width-2 arrays. loadSlot reads them back the same way.
                os.writeShort(this.game.combat.inventory.length);
                for (int i = 0; i < this.game.combat.inventory.length; ++i) {
                    GameScreen.writeArray(os, this.game.combat.inventory[i], 2);
                }
                os.writeShort(this.game.combat.storeItems.length);
                for (int i = 0; i < this.game.combat.storeItems.length; ++i) {
                    GameScreen.writeArray(os, this.game.combat.storeItems[i], 2);
                }
                os.writeShort(this.game.combat.dataTable.length);
                for (int i = 0; i < this.game.combat.dataTable.length; ++i) {
                    GameScreen.writeArray(os, this.game.combat.dataTable[i], 2);
                }
                os.writeShort(this.game.combat.partyOffset);
                os.writeShort(this.game.combat.goldBonus);
                GameScreen.writeArray(os, this.game.combat.expBar, 1);
                os.writeShort(this.game.combat.skillPoints);
                os.writeShort(this.game.combat.points);
                GameScreen.writeArray(os, this.game.combat.levelList, 2);
                os.writeShort(this.game.combat.pendingCount);
                GameScreen.writeArray(os, this.game.combat.rewards, 2);
                os.writeByte(this.game.partyIds.length);
                os.write(this.game.partyIds);
                os.writeByte(this.game.partyLevels.length);
                os.write(this.game.partyLevels);
                os.writeByte(this.game.partyFlags.length);
                os.write(this.game.partyFlags);
                os.writeShort(this.game.playerX);
                os.writeShort(this.game.playerY);
                os.writeShort(this.game.pendingItem);
                os.writeShort(this.game.pendingAmount);
                os.writeShort(this.game.combat.timer);
                os.writeByte(this.game.combat.hitCounter);
                os.writeInt(this.game.combat.gold);
                os.writeInt(this.game.combat.souls);
                os.writeByte(this.game.combat.warningLevel);
                os.writeByte(this.game.chapter);
                os.writeByte(this.game.combat.skillTable2.length);
                for (int i = 0; i < this.game.combat.skillTable2.length; ++i) {
                    // No per-row length is written, and loadSlot reads into 4-byte rows. Each row
                    // must therefore be 4 bytes.
                    os.write(this.game.combat.skillTable2[i]);
                }
                os.writeByte(this.game.combat.selectedIndex);
                // Stored with +1 so that no-music (-1) fits as 0. loadSlot plays currentMusic - 1.
                os.writeByte(this.view.currentMusic + 1);
                os.writeByte(this.view.currentLoops);
                os.writeByte(this.view.saveSlotsA.length);
                os.write(this.view.saveSlotsA);
                // The value returned by setFlag(0, 0, false) is stored here. loadSlot reads it
                // back as mapId and applies it with setFlag(0, mapId, true).
                os.writeInt(this.game.setFlag(0, 0, false));
                os.writeByte(this.view.transitionState);
                os.writeBoolean(AutoBattler.autoMode);
                os.writeShort(this.game.combat.foodLimit);
                os.writeShort(this.game.combat.trialsLeft);
                os.writeByte(this.game.spiritPoints.length);
                os.write(this.game.spiritPoints);
                os.writeInt(this.game.playTime);
                os.writeByte(this.game.tutorialDone);
                os.writeInt(this.game.counterA);
                os.writeInt(this.game.counterB);
                os.writeInt(this.game.counterC);
                // Records the slot summary that drawSlot shows: level from stats[25], the chapter
                // and the hero as a portrait byte. slot must be 1..3 to index these arrays.
                this.game.levels[slot - 1] = this.game.combat.stats[25];
                this.game.slotMaps[slot - 1] = this.game.chapter;
                this.game.portraitIds[slot - 1] = (byte)this.game.heroClass;
                // Removing the old store means the record added below is its only one.
                RecordStoreWrapper.deleteRecordStore(String.valueOf(this.storePrefix) + slot);
            }
            catch (Exception ex) {}
            os.close();
            final byte[] data = buff.toByteArray();
            // Example: slot 3 opens "game3".
            rs = RecordStoreWrapper.openRecordStore(String.valueOf(this.storePrefix) + slot, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            ok = true;
        }
        catch (Exception ex2) {
            // A failed add (a full storage) leaves the store open: closed, the next save can delete it.
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        return ok;
    }

    private boolean loadSlot(final int slot) {
        System.gc();
        // Resets the game before reading, so fields missing from the record keep their reset
        // values, not the state of the previous game.
        this.game.resetAll();
        boolean ok = false;
        RecordStoreWrapper rs = null;
        try {
            this.game.loadingSave = true;
            rs = RecordStoreWrapper.openRecordStore(String.valueOf(this.storePrefix) + slot, true);
            // Unlike loadOptions, this parses only the first non-empty record and then breaks out.
            for (int i = 1; i < rs.getNextRecordID(); ++i) {
                if (rs.getRecordSize(i) > 0) {
                    final byte[] data = rs.getRecord(i);
                    if (data == null) {
                        continue;
                    }
                    final ByteArrayInputStream buff = new ByteArrayInputStream(data, 0, data.length);
                    final DataInputStream is = new DataInputStream(buff);
                    try {
                        // Applied once the saved hero is read, so its variant images are the
                        // ones loaded.
                        this.game.heroClass = is.readInt();
                        this.view.applyHeroVariants();
                        // Unknown hero values leave selectedVariants as applyHeroVariants set
                        // them.
                        switch (this.game.heroClass) {
                            case 0: {
                                this.view.selectedVariants[0] = 0;
                                this.view.selectedVariants[1] = 0;
                                this.view.selectedVariants[2] = 0;
                                this.view.selectedVariants[3] = 0;
                                break;
                            }
                            case 1: {
                                this.view.selectedVariants[0] = 8;
                                this.view.selectedVariants[1] = 12;
                                this.view.selectedVariants[2] = 12;
                                this.view.selectedVariants[3] = 12;
                                break;
                            }
                            case 2: {
                                this.view.selectedVariants[0] = 16;
                                this.view.selectedVariants[1] = 24;
                                this.view.selectedVariants[2] = 24;
                                this.view.selectedVariants[3] = 24;
                                break;
                            }
                        }
                        this.game.randomSeed = is.readInt();
                        this.game.flagValues = (int[])GameScreen.readArray(is, 0, 1);
                        // Reads back the length-or-zero layout written by saveSlot. A length of 0
                        // yields a null blob.
                        for (int j = 0; j < this.game.stateBlobs.length; ++j) {
                            final byte size = is.readByte();
                            if (size == 0) {
                                this.game.stateBlobs[j] = null;
                            }
                            else {
                                this.game.stateBlobs[j] = new byte[size];
                                is.read(this.game.stateBlobs[j]);
                            }
                        }
                        final byte count = is.readByte();
                        this.game.slots = new byte[count][5];
                        for (int j = 0; j < count; ++j) {
                            is.read(this.game.slots[j]);
                        }
                        this.game.pendingMenu = false;
                        // A fresh CombatScreen is built and then fills itself from the stream at
                        // the same point where saveSlot called combat.save.
                        this.game.combat = new CombatScreen(this.game);
                        this.game.combat.load(is);
                        // Units and everything after them are read only if enterMap returns true.
                        // A false return leaves ok false and ignores the rest of the record.
                        if (this.game.enterMap(this.game.setFlag(2, 0, false), -1, -1, 0, true)) {
                            final short size2 = is.readShort();
                            for (int j = 0; j < size2; ++j) {
                                final Unit u = new Unit(this.game);
                                // Each unit is added to the list before load reads its fields. A
                                // negative unitRow keeps the frames the new Unit already had.
                                this.game.units.addElement(u);
                                ((Unit)this.game.units.elementAt(j)).load(is);
                                if (((Unit)this.game.units.elementAt(j)).unitRow >= 0) {
                                    ((Unit)this.game.units.elementAt(j)).frames = this.view.unitTables[((Unit)this.game.units.elementAt(j)).unitRow];
                                }
                            }
                            final short size3 = is.readShort();
                            for (int j = 0; j < size3; ++j) {
                                final Unit e = new Unit(this.game);
                                this.game.enemies.addElement(e);
                                ((Unit)this.game.enemies.elementAt(j)).load(is);
                                if (((Unit)this.game.enemies.elementAt(j)).unitRow >= 0) {
                                    ((Unit)this.game.enemies.elementAt(j)).frames = this.view.unitTables[((Unit)this.game.enemies.elementAt(j)).unitRow];
                                }
                            }
                            // Fixed size, matching the unprefixed skillIndices write in saveSlot.
                            this.game.combat.skillIndices = new byte[6];
                            is.read(this.game.combat.skillIndices);
                            final byte rows = is.readByte();
                            final CombatScreen combat = this.game.combat;
                            combat.grid = new short[rows][12];
                            for (int k = 0; k < this.game.combat.grid.length; ++k) {
                                this.game.combat.grid[k] = (short[])GameScreen.readArray(is, 0, 2);
                            }
                            // Rows 0, 1, 2 and 4 of grid each pick a variant when their first
                            // value is nonzero, and that value minus 1 is the lookup index. grid
                            // needs at least five rows here; fewer throws, and the load counts as
                            // failed.
                            if (this.game.combat.grid[0][0] != 0) {
                                this.view.setVariant(0, GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.combat.grid[0][0] - 1, 15, 0, null, false));
                            }
                            if (this.game.combat.grid[1][0] != 0) {
                                this.view.setVariant(1, GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.combat.grid[1][0] - 1, 15, 0, null, false));
                            }
                            if (this.game.combat.grid[2][0] != 0) {
                                this.view.setVariant(2, GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.combat.grid[2][0] - 1, 15, 0, null, false));
                            }
                            if (this.game.combat.grid[4][0] != 0) {
                                this.view.setVariant(3, GameScreen.readVectorValue(this.game.screen.uiFrame, this.game.combat.grid[4][0] - 1, 15, 0, null, false));
                            }
                            final short size4 = is.readShort();
                            this.game.combat.buffs = new Vector(size4);
                            for (int k = 0; k < size4; ++k) {
                                final short[] buff4 = (short[])GameScreen.readArray(is, 0, 2);
                                this.game.combat.buffs.addElement(buff4);
                            }
                            final short size5 = is.readShort();
                            // Rows pre-sized to 5 are replaced by the arrays read. The same holds
                            // for storeItems (5) and dataTable (6) below.
                            this.game.combat.inventory = new short[size5][5];
                            for (int k = 0; k < this.game.combat.inventory.length; ++k) {
                                this.game.combat.inventory[k] = (short[])GameScreen.readArray(is, 0, 2);
                            }
                            final short size6 = is.readShort();
                            this.game.combat.storeItems = new short[size6][5];
                            for (int k = 0; k < this.game.combat.storeItems.length; ++k) {
                                this.game.combat.storeItems[k] = (short[])GameScreen.readArray(is, 0, 2);
                            }
                            final short size7 = is.readShort();
                            this.game.combat.dataTable = new short[size7][6];
                            for (int k = 0; k < this.game.combat.dataTable.length; ++k) {
                                this.game.combat.dataTable[k] = (short[])GameScreen.readArray(is, 0, 2);
                            }
                            this.game.combat.partyOffset = is.readShort();
                            this.game.combat.goldBonus = is.readShort();
                            this.game.combat.expBar = (int[])GameScreen.readArray(is, 0, 1);
                            this.game.combat.skillPoints = is.readShort();
                            this.game.combat.points = is.readShort();
                            this.game.combat.levelList = (short[])GameScreen.readArray(is, 0, 2);
                            this.game.combat.pendingCount = is.readShort();
                            this.game.combat.rewards = (short[])GameScreen.readArray(is, 0, 2);
                            final byte count3 = is.readByte();
                            this.game.partyIds = new byte[count3];
                            is.read(this.game.partyIds);
                            final byte count4 = is.readByte();
                            this.game.partyLevels = new byte[count4];
                            is.read(this.game.partyLevels);
                            final byte count5 = is.readByte();
                            this.game.partyFlags = new byte[count5];
                            is.read(this.game.partyFlags);
                            this.game.playerX = is.readShort();
                            this.game.playerY = is.readShort();
                            this.game.pendingItem = is.readShort();
                            this.game.pendingAmount = is.readShort();
                            this.game.combat.timer = is.readShort();
                            this.game.combat.hitCounter = is.readByte();
                            this.game.combat.gold = is.readInt();
                            this.game.combat.souls = is.readInt();
                            this.game.combat.warningLevel = is.readByte();
                            this.game.chapter = is.readByte();
                            final byte count6 = is.readByte();
                            this.game.combat.skillTable2 = new byte[count6][4];
                            for (int k = 0; k < this.game.combat.skillTable2.length; ++k) {
                                is.read(this.game.combat.skillTable2[k]);
                            }
                            this.game.combat.selectedIndex = is.readByte();
                            // currentMusic keeps the stored +1 form, which playMusic undoes. A
                            // stored 0 calls playMusic(-1, loops).
                            this.view.currentMusic = is.readByte();
                            this.view.currentLoops = is.readByte();
                            this.view.playMusic(this.view.currentMusic - 1, this.view.currentLoops);
                            final byte count7 = is.readByte();
                            this.view.saveSlotsA = new byte[count7];
                            is.read(this.view.saveSlotsA);
                            // Read now but applied only after the camera, hero and units are
                            // placed.
                            final int mapId = is.readInt();
                            final short[] buff8 = new short[2];
                            // The camera target is the hero's cell, at position[0] and
                            // position[1], shifted by the DIRECTION_OFFSETS row chosen by
                            // position[9]. cellCentre writes that cell's centre into buff8.
                            this.game.cellCentre((short) (this.game.combat.position[0] + GameContext.DIRECTION_OFFSETS[this.game.combat.position[9]][0]), (short) (this.game.combat.position[1] + GameContext.DIRECTION_OFFSETS[this.game.combat.position[9]][1]), buff8);
                            this.game.mapX = buff8[0];
                            this.game.mapY = buff8[1];
                            this.game.setCamera(this.game.mapX, this.game.mapY, false, true);
                            // Pending events are dropped before the hero and units are placed, so
                            // none left from before the load run against the loaded map.
                            this.game.eventQueue.removeAllElements();
                            this.game.setHero(this.game.combat);
                            for (int k = 0; k < this.game.units.size(); ++k) {
                                this.game.placeUnit((Unit)this.game.units.elementAt(k));
                            }
                            this.game.setFlag(0, mapId, true);
                            this.view.transitionState = is.readByte();
                            AutoBattler.autoMode = is.readBoolean();
                            this.game.combat.foodLimit = is.readShort();
                            this.game.combat.trialsLeft = is.readShort();
                            final byte count8 = is.readByte();
                            this.game.spiritPoints = new byte[count8];
                            is.read(this.game.spiritPoints);
                            this.game.playTime = is.readInt();
                            this.game.tutorialDone = is.readByte();
                            this.game.counterA = is.readInt();
                            this.game.counterB = is.readInt();
                            this.game.counterC = is.readInt();
                            // Set only after the last field is read. An exception earlier leaves
                            // ok false, but the fields already read stay applied.
                            ok = true;
                        }
                    }
                    catch (Exception ex) {}
                    is.close();
                    // Stops after the first non-empty record, whether or not it parsed.
                    break;
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex2) {}
        return ok;
    }
}
