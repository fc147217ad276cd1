/*
 * Equipment piece that can hold other pieces. typeId fixes its category, slot count, cost and
 * icon, and slots holds attached items up to slotCount. computeActions builds the menu for the
 * unit on board.equipmentScreen, and execute carries out a chosen entry, either equipping on the
 * script's unit or opening the item list to add or remove attachments. save and load write and
 * read a fixed 47-byte record in which attachments are stored as indexes into board.slotItems.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Item implements GameTables{
  public int typeId;
  /**
   * Usable slots: 1 to 3 for categories 0 and 1, and 0 otherwise. The slots array is always 10
   * long, so records keep a fixed size.
   */
  public byte slotCount;
  public byte[] actions;
  /**
   * 0 for typeId below 12, 1 below 36, 2 below 41 and 3 from 41. computeActions treats 1 as a
   * weapon and 0 as armour.
   */
  public byte category;
  /**
   * Set by attach and cleared by detach; true while the item sits in some container's slot.
   */
  public boolean placed;
  public Item[] slots;
  
  public Item(int typeId) {
    this.typeId = typeId;
    slots = new Item[10];
    category = (byte) (this.typeId < 12 ? 0 : this.typeId < 36 ? 1 : this.typeId < 41 ? 2 : 3);
    placed = false;
    switch(category) {
      case 0:
      case 1:
        // For example, typeId 14 gives category 1 and 14 % 3 + 1 = 3 slots.
        slotCount = (byte) (this.typeId % 3 + 1);
        break;
      case 2:
      case 3:
        slotCount = 0;
        break;
    }
    for(int i = 0; i < slotCount; i++) {
      slots[i] = null;
    }
  }
  
  /**
   * Leaves typeId, category and slotCount at 0 until load fills them.
   */
  public Item() {
    slots = new Item[10];
    placed = false;
  }
  
  /**
   * Own cost plus the cost of every attached item.
   */
  public final int totalCost() {
    int cost = 0;
    for(int i = 0; i < slots.length; i++) {
      if(slots[i] != null) {
        cost += costs[slots[i].typeId];
      }
    }
    return costs[typeId] + cost;
  }

  public final int level() {
    // Types 0 to 11 step up a level every 3 ids and the rest every 6. For example, typeId 20 gives
    // (20 - 12) / 6 = 1.
    if(typeId < 12) {
      return typeId / 3;
    }
    return (typeId - 12) / 6;
  }
  
  public final void draw(Graphics g, int x, int y, Board board) {
    // Category 0 and 1 items get a 50 by 50 framed icon. typeIds 0 to 17 use tileImages[194 +
    // typeId], and the higher ranges share one picture per band.
    if(typeId < 36) {
      g.setClip(x, y, 50, 50);
      g.setColor(99, 63, 0);
      g.drawRect(x, y, 49, 49);
      if(typeId >= 18 && typeId < 24) {
        g.drawImage(board.tileImages[212], x + 1, y + 1, 0);
      } else if(typeId >= 24 && typeId < 27) {
        g.drawImage(board.tileImages[213], x + 1, y + 1, 0);
      } else if(typeId >= 27 && typeId < 30) {
        g.drawImage(board.tileImages[214], x + 1, y + 1, 0);
      } else if(typeId >= 30 && typeId < 36) {
        g.drawImage(board.tileImages[215], x + 1, y + 1, 0);
      } else if(typeId >= 36 && typeId < 41) {
        g.drawImage(board.tileImages[194 + (typeId - 14)], x + 1, y + 1, 0);
      } else {
        g.drawImage(board.tileImages[194 + typeId], x + 1, y + 1, 0);
      }
      // Slot markers are 5 by 5 cells down the right edge, cut from the strip in tileImages[216].
      // An empty slot shows cell 0 and a filled one shows cell typeId - 35; for example, typeId 38
      // shifts the strip 15 pixels left to show cell 3.
      for(int i = 0; i < slotCount; i++) {
        g.setClip(x + 43, y + 1 + i * 5, 5, 5);
        if(slots[i] == null) {
          g.drawImage(board.tileImages[216], x + 43, y + 1 + i * 5, 0);
        } else {
          g.drawImage(board.tileImages[216], x + 43 - (slots[i].typeId - 36) * 5 - 5, y + 1 + i * 5, 0);
        }
      }
    } else if(typeId < 41) {
      // Category 2 items show the 16 by 16 cell typeId - 36 of tileImages[217]; category 3 draws
      // nothing.
      g.setClip(x + 17, y + 17, 16, 16);
      g.drawImage(board.tileImages[217], x + 17 - 16 * (typeId - 36), y + 17, 0);
    }
  }

  public static final int getSize() {
    // 1 byte category, 4 bytes typeId, 1 byte slotCount, 1 byte placed and 10 slot indexes of 4
    // bytes each, giving 47 bytes in the order save writes them.
    return (4 * 11 + 3);
  }
  
  public final void save(byte[] data, int offset, Board board) {
    int pos = offset;
    data[pos] = category;
    pos++;
    board.writeInt(typeId, data, pos);
    pos += 4;
    data[pos] = slotCount;
    pos++;
    data[pos] = (byte) (placed ? 1 : 0);
    pos++;
    for(int i = 0; i < 10; i++) {
      // Slots are stored as indexes into board.slotItems, so load must run after that list is
      // rebuilt. An index that fails to resolve becomes null.
      board.writeInt(board.slotItems.indexOf(slots[i]), data, pos);
      pos += 4;
    }
  }

  public final void load(byte[] data, int offset, Board board) {
    int pos = offset;
    category = data[pos];
    pos++;
    typeId = board.readInt(data, pos);
    pos += 4;
    slotCount = data[pos];
    pos++;
    placed = data[pos] != 0;
    pos++;
    for(int i = 0; i < 10; i++) {
      try {
        slots[i] = (Item) board.slotItems.elementAt(board.readInt(data, pos));
      } catch(Exception e) {
        slots[i] = null;
      }
      pos += 4;
    }
  }
  
  /**
   * Attaches this item to the first free one of container's slotCount slots. If container is full
   * nothing changes and placed stays false.
   */
  public final void attach(Item container) {
    for(int i = 0; i < container.slotCount; i++) {
      if(container.slots[i] == null) {
        container.slots[i] = this;
        placed = true;
        return;
      }
    }
  }
  
  public final void detach(Item container) {
    // Searches all 10 slots rather than only slotCount, and clears only the first match.
    for(int i = 0; i < container.slots.length; i++) {
      if(container.slots[i] == this) {
        container.slots[i] = null;
        placed = false;
        return;
      }
    }
  }
  
  /**
   * actions holds indexes from computeActions: 0 to 2 set the weapon, 3 to 5 the armour,
   * and 6 and 7 open the slot menu to add or remove.
   */
  public final void execute(int actionIndex, Script script) {
    // ready is cleared for every action, including those that open another screen.
    script.ready = false;
    // Entries 0 and 1 both equip the weapon and 2 removes it; 3 to 5 do the same for armour. 6
    // lists items to add (filterMode 0) and 7 items to remove (filterMode 1).
    switch(actions[actionIndex]) {
      case 0:
      case 1:
        script.unit.weapon = this;
        return;
      case 2:
        script.unit.weapon = null;
        return;
      case 3:
      case 4:
        script.unit.armour = this;
        return;
      case 5:
        script.unit.armour = null;
        return;
      case 6:
        Script.game.itemListScreen.filterMode = 0;
        Script.game.itemListScreen.container = this;
        Script.game.itemListScreen.enter();
        return;
      case 7:
        Script.game.itemListScreen.filterMode = 1;
        Script.game.itemListScreen.container = this;
        Script.game.itemListScreen.enter();
        break;
    }
  }
  
  /**
   * Builds the menu for the selected unit. Action 6 needs both a free slot and an unplaced item,
   * and action 7 needs an occupied slot.
   */
  public final void computeActions(Board board) {
    // One flag per menu entry in textTable.list19, which needs at least 8 entries for indexes 6
    // and 7.
    byte[] tempActions = new byte[board.textTable.list19.length];
    boolean hasFreeSlot = false;
    boolean hasUnplacedItem = false;
    byte actionCount;
    for(int i = 0; i < tempActions.length; i++) {
      tempActions[i] = 0;
    }
    actionCount = 0;
    Unit selectedUnit = board.equipmentScreen.unit;
    if(selectedUnit != null) {
      // At most one of entries 0 to 5 is set: equip when nothing is worn, swap when another item
      // is worn, and remove when this one is worn.
      if(category == 1) {
        if(selectedUnit.weapon == null) {
          tempActions[0] = 1;
          actionCount = 1;
        } else if(selectedUnit.weapon != this) {
          tempActions[1] = 1;
          actionCount = 1;
        } else {
          tempActions[2] = 1;
          actionCount = 1;
        }
      } else if(category == 0) {
        if(selectedUnit.armour == null) {
          tempActions[3] = 1;
          actionCount = 1;
        } else if(selectedUnit.armour != this) {
          tempActions[4] = 1;
          actionCount = 1;
        } else {
          tempActions[5] = 1;
          actionCount = 1;
        }
      }
    }
    for(int i = 0; i < slotCount; i++) {
      if(slots[i] == null) {
        hasFreeSlot = true;
        break;
      }
    }
    if(hasFreeSlot) {
      // Any single unplaced item in board.slotItems is enough to offer entry 6.
      for(int i = 0; i < board.slotItems.size(); i++) {
        Item t = (Item) board.slotItems.elementAt(i);
        if(!t.placed) {
          hasUnplacedItem = true;
          break;
        }
      }
      if(hasUnplacedItem) {
        tempActions[6] = 1;
        actionCount++;
      }
    }
    if(slots != null) {
      for(int i = 0; i < slotCount; i++) {
        if(slots[i] != null) {
          tempActions[7] = 1;
          actionCount++;
          break;
        }
      }
    }
    // Flags are compacted into actions in ascending order. For example, an unworn weapon with a
    // free slot, a loose item and no attachments gives actions {0, 6}.
    actions = new byte[actionCount];
    byte realActionCount = 0;
    for(int i = 0; i < tempActions.length; i++) {
      if(tempActions[i] != 0) {
        actions[realActionCount] = (byte) i;
        realActionCount++;
      }
    }
  }

}
