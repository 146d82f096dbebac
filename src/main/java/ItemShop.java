/*
 * Runs a keypad-driven shop and bag screen: handleKey routes each key press by the mode field, and
 * paint draws the view for the same mode. Mode 0 is a six-row main menu whose rows open the list
 * modes 1, 10, 2 and 4 or heal the party for 200 silver. The bag list (5) leads to an action menu
 * (6); from there crafting passes through a material list (8) and its own action menu (9), and
 * partial stack sales pass through a digit picker (11). The list modes share categories,
 * categoryIndex, focus and itemIndex as a tab-and-grid cursor, and descriptionLines caches the
 * selected item's wrapped text until a move clears it. Purchases, sales, heals and crafts first
 * open a prompt and only run on a later call that finds GameScreen.busy2 set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemShop {

	private GameScreen screen;
    private GameCanvas canvas;
    /**
     * Cursor row in the main menu, where it wraps over 0..5, and in the action menus, where it
     * indexes actions. In battle, resetItemList and enterShop seed it from lastChoices.
     */
    private int menuIndex = 0;
    /**
     * Group types shown as tabs, in the order of Equipment.groups. Each list-entry method rebuilds
     * this array through its own flag filter. drawItemList uses every value to index a six-name
     * array, so values are expected to lie in 0..5.
     */
    private int[] categories = null;
    private int categoryIndex;

    // 0 = category tabs focused, 1 = item grid focused
    int focus;
    /**
     * Flat index of the selected grid slot. With six columns the row is itemIndex / columns and
     * the column is itemIndex % columns, so index 14 sits at row 2, column 2.
     */
    int itemIndex;
    
    /**
     * Current screen: 0 main menu, 1 and 10 id lists, 2 shop, 4 sell list, 5 bag, 6 item action
     * menu, 8 crafting material list, 9 crafting action menu, 11 quantity picker. handleKey and
     * paint both switch on it.
     */
    private int mode;
    private int savedCategoryIndex;

    /**
     * Labels of the open action menu. handleKey compares them as strings to choose what to do, so
     * a label must match one of the tested literals exactly to have an effect.
     */
    private String[] actions = null;
    /**
     * Item the action menu works on. In mode 8 it is still the material picked in the bag, which
     * decides the candidate list. After a target is confirmed it becomes that target, while
     * savedItem keeps the material.
     */
    Equipment importantItem = null;
    /**
     * Wrapped description cache for the selected slot. A null value makes drawItemList rebuild and
     * rewrap the text on the next paint, so every cursor move sets it to null.
     */
    String[] descriptionLines = null;

    /**
     * savedMode, savedItemIndex, savedFocus, savedCategoryIndex, savedItem and savedActions form a
     * snapshot that startCrafting takes. Backing out of the material list restores all six of
     * them.
     */
    private int savedMode;
    private int savedItemIndex;
    private int savedFocus;

    private Equipment savedItem = null;

    private String[] savedActions;
    /**
     * Grid width used for the row and column arithmetic and for one-row steps when moving up or
     * down.
     */
    private byte columns = 6;

    // digits of the amount chosen in the quantity picker
    private byte[] digits = new byte[] { 0, 0, 0 };
    /**
     * Selected picker digit, from 0 (hundreds) to 2 (ones). Left and right wrap it in both
     * directions.
     */
    private byte digitIndex = 0; 

    /**
     * Starts on the main menu (mode 0) with its first row selected. Tabs, actions and the
     * selection stay null until a list or menu is opened.
     */
    public ItemShop(GameScreen screen, GameCanvas canvas, int value) {
        this.screen = screen;
        this.canvas = canvas;
        this.mode = 0;
        this.menuIndex = 0;
    }

    /**
     * Backs out of an action menu. From the crafting action menu (9) it returns to the material
     * list (8) and puts back in importantItem the item that started the crafting (savedItem),
     * whose slot type picks the list's candidates. From any other mode it returns to the bag list
     * (5) and forgets the selection.
     */
    final void goBack() {
        // Dropping actions means the next menu rebuilds its labels. A stale list can never be
        // indexed by menuIndex after this.
        this.actions = null;
        if(this.mode == 9){
        	this.mode = 8;
        	importantItem = savedItem;
        } else {
        	this.mode = 5;
        	importantItem = null;
        }
    }

    /**
     * Opens the bag view (mode 5) with a tab for every equipment group, in the order of
     * Equipment.groups. In battle the main cursor starts from the index stored for this unit type
     * in lastChoices[...][2].
     */
    final void resetItemList() {
        if(this.screen.battle != null) {
            // lastChoices is indexed by the current character's type. Column 2 is the slot the bag
            // handler writes when an item is picked in mode 5.
            this.menuIndex = this.screen.lastChoices[this.screen.character.type][2];
        } else {
            this.menuIndex = 0;
        }

        this.categoryIndex = 0;
        this.focus = 0;
        this.itemIndex = 0;
        this.categories = new int[Equipment.groups.length];

        for(int i = 0; i < this.categories.length; ++i) {
            this.categories[i] = Equipment.groups[i].type;
        }

        // A null cache makes drawItemList rewrap the description for whichever slot is selected
        // after the reset.
        this.descriptionLines = null;
        this.mode = 5;
    }

    /**
     * Opens the sell list (mode 4). It has one tab per group whose flagE is set, in the order of
     * Equipment.groups, and every cursor field starts at 0 with focus on the tabs.
     */
    private void enterSellMode() {
        this.menuIndex = 0;
        this.categoryIndex = 0;
        this.focus = 0;
        this.itemIndex = 0;
        Vector list = new Vector();

        for(int i = 0; i < Equipment.groups.length; ++i) {
            if(Equipment.groups[i].flagE) {
                // Each type goes into the Vector as a decimal string. Once the count is known, the
                // strings are parsed back into the int array.
                list.addElement("" + Equipment.groups[i].type);
            }
        }

        int count = list.size();
        this.categories = new int[count];

        for(int i = 0; i < count; ++i) {
            this.categories[i] = Integer.parseInt((String)list.elementAt(i));
        }

        this.descriptionLines = null;
        this.mode = 4;
    }

    /**
     * Enters the crafting material list (mode 8) for importantItem, the item chosen in the bag.
     * The kind of that item's group action picks the candidate source: kind 6 uses itemBags[1],
     * and any other kind uses listItemsForSlot(kind - 4), so kind 5 lists slot 1. If the chosen
     * source is empty, a message is queued and no field changes.
     */
    private void startCrafting() {
        byte slotType;
        // Goes ahead when the kind is not 6, or when bag 1 has items. The else branch below
        // therefore covers only kind 6 with an empty bag 1.
        if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) != 6 || GameScreen.itemBags[1].size() != 0) {
            if(slotType != 6) {
                // For kinds other than 6, the slot list must hold at least one item before the
                // list opens.
                if(GameScreen.listItemsForSlot(slotType - 4).size() == 0) {
                	GameScreen.queueMessage("没有可以锻造的物品", null);
                	return;
                }
            }

            Vector list = new Vector();

            for(int i = 0; i < Equipment.groups.length; ++i) {
                // Tabs in crafting come from groups with flagD set. The grid itself shows the
                // candidate list, not these tabs.
                if(Equipment.groups[i].flagD) {
                    list.addElement("" + Equipment.groups[i].type);
                }
            }

            int count = list.size();
            this.categories = new int[count];

            for(int i = 0; i < count; ++i) {
                this.categories[i] = Integer.parseInt((String)list.elementAt(i));
            }

            // The snapshot must be taken before the cursor fields are reset below. Otherwise the
            // back key in mode 8 would restore the zeroed values instead of the action menu's
            // state.
            this.savedMode = this.mode;
            this.savedItem = this.importantItem;
            this.savedItemIndex = this.itemIndex;
            this.savedFocus = this.focus;
            this.savedCategoryIndex = this.categoryIndex;
            this.savedActions = this.actions;
            this.menuIndex = 0;
            this.categoryIndex = 0;
            // Focus starts on the grid because mode 8 ignores every key while focus is 0. Starting
            // on the tabs would leave the list unusable.
            this.focus = 1;
            this.itemIndex = 0;
            this.descriptionLines = null;
            this.mode = 8;
        } else {
        	GameScreen.queueMessage("没有可以锻造的物品", null);
        }

    }

    /**
     * Exchange list (mode 10) shows groups that have both the bonuses and count flags set. Its
     * entries come from getSpeedIndices instead of getBrokenIndices.
     */
    private void enterExchangeMode() {
        this.menuIndex = 0;
        this.categoryIndex = 0;
        this.focus = 0;
        this.itemIndex = 0;
        Vector list = new Vector();

        for(int i = 0; i < Equipment.groups.length; ++i) {
            // Tabs need both flagE and flagG.
            if(Equipment.groups[i].flagE && Equipment.groups[i].flagG) {
                list.addElement("" + Equipment.groups[i].type);
            }
        }

        int count = list.size();
        this.categories = new int[count];

        for(int i = 0; i < count; ++i) {
            this.categories[i] = Integer.parseInt((String)list.elementAt(i));
        }

        this.descriptionLines = null;
        this.mode = 10;
    }

    /**
     * Shop list (mode 2) shows groups that have both maxCount and count set. In battle the main
     * cursor starts from lastChoices[...][3], the slot that the buy handler writes.
     */
    final void enterShop() {
        if(this.screen.battle != null) {
            this.menuIndex = this.screen.lastChoices[this.screen.character.type][3];
        } else {
            this.menuIndex = 0;
        }

        this.categoryIndex = 0;
        this.focus = 0;
        this.itemIndex = 0;
        Vector list = new Vector();

        for(int i = 0; i < Equipment.groups.length; ++i) {
            // Tabs need both flagC and flagG.
            if(Equipment.groups[i].flagC && Equipment.groups[i].flagG) {
                list.addElement("" + Equipment.groups[i].type);
            }
        }

        int count = list.size();
        this.categories = new int[count];

        for(int i = 0; i < count; ++i) {
            this.categories[i] = Integer.parseInt((String)list.elementAt(i));
        }

        this.descriptionLines = null;
        this.mode = 2;
    }

    /**
     * Opens the shop mode (2) like enterShop, but with every group that has flagG set. The main
     * cursor always starts at 0, even in battle.
     */
    final void enterTradeList() {
        this.menuIndex = 0;
        this.categoryIndex = 0;
        this.focus = 0;
        this.itemIndex = 0;

        Vector list = new Vector();
        for(int i = 0; i < Equipment.groups.length; ++i) {
            if(Equipment.groups[i].flagG) {
                list.addElement("" + Equipment.groups[i].type);
            }
        }

        int count = list.size();
        this.categories = new int[count];

        for(int i = 0; i < count; ++i) {
            this.categories[i] = Integer.parseInt((String)list.elementAt(i));
        }

        this.descriptionLines = null;
        this.mode = 2;
    }

    /**
     * Handles the six-row main menu. The back key (-7) and row 5 both close the shop. Confirm keys
     * (-6, -5 and the 5 key, code 53) act on the selected row. Down (-2 or the 8 key, 56) and up
     * (-1 or the 2 key, 50) move menuIndex and wrap between 0 and 5.
     */
    private void handleMainKey(int key) {
        switch(key) {
            case -7:
                this.closeShop();
                return;
            case -6:
            case -5:
            case 53:
                switch(this.menuIndex) {
                    // Row 0 opens a list in mode 1. It uses the same tab filter as the exchange
                    // list, but its entries come from getBrokenIndices.
                    case 0: {
                        this.menuIndex = 0;
                        this.categoryIndex = 0;
                        this.focus = 0;
                        this.itemIndex = 0;
                        Vector list = new Vector();

                        for(int i = 0; i < Equipment.groups.length; ++i) {
                            if(Equipment.groups[i].flagE && Equipment.groups[i].flagG) {
                                list.addElement("" + Equipment.groups[i].type);
                            }
                        }

                        int count = list.size();
                        this.categories = new int[count];

                        for(int i = 0; i < count; ++i) {
                            this.categories[i] = Integer.parseInt((String)list.elementAt(i));
                        }

                        this.descriptionLines = null;
                        this.mode = 1;
                        return;
                    }
                    case 1:
                    	enterExchangeMode();
                        return;
                    case 2:
                    	enterShop();
                        return;
                    case 3:
                    	enterSellMode();
                        return;
                    case 4: {
                    	// The first press only opens the prompt. The heal runs on a call that
                    	// finds busy2 set, and busy2 is cleared first so the next use prompts
                    	// again.
                    	if(!GameScreen.busy2) {
                    		GameScreen.startMessage("队伍生命全部恢复，收费200银两，是否确定");
                            return;
                        }

                        GameScreen.busy2 = false;
                        long remaining;
                        // The balance is computed before anything changes, so a shortfall leaves
                        // gold untouched. With 150 gold the result is -50 and the shortage branch
                        // runs; with 250 the result is 50, which becomes the new balance.
                        if((remaining = GameScreen.gold - 200L) < 0L) {
                        	// When gold is short, noSilverCheck refuses at once. Otherwise
                        	// trialOver, a positive questIndex, or a stored "true" record under
                        	// gameName + "jqid" + questIndex sends the player to Shop.addSilver.
                        	// No shortage branch heals, and every exit after the confirmation sets
                        	// levelUp.
                        	if(GameCanvas.noSilverCheck) {
                        		GameScreen.queueMessage("金钱不足", null);
                        		GameScreen.levelUp = true;
                        		return;
                        	}

                        	if(this.canvas.trialOver) {
                            	Shop.addSilver(this.screen);
                            	GameScreen.levelUp = true;
                            	return;
                            }

                            int saveIndex = Shop.questIndex;
                            String record = GfxUtil.readRecord(GameCanvas.gameName + "jqid" + saveIndex);
                            // Refuses only when questIndex is 0 or less and the record is missing
                            // or not exactly "true". A positive index reaches addSilver whatever
                            // the record holds.
                            if(saveIndex <= 0 && (record == null || !record.equals("true"))) {
                            	GameScreen.queueMessage("金钱不足", null);
                            	GameScreen.levelUp = true;
                            	return;
                            }

                            Shop.addSilver(this.screen);
                            GameScreen.levelUp = true;
                            return;
                        }

                        // Gold is lowered only once it is known to cover the 200 charge. The party
                        // is healed after the deduction.
                        GameScreen.gold = remaining;
                        this.screen.healParty();
                        GameScreen.queueMessage("队伍已经恢复到最佳状态", null);
                        GameScreen.levelUp = true;
                        return;
                    }
                    case 5:
                        this.closeShop();
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
                // Wraps from the last row back to the first, and up wraps from the first row to
                // the last, so the cursor always stays on one of the six rows.
                ++this.menuIndex;
                if(this.menuIndex >= 6) {
                    this.menuIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                --this.menuIndex;
                if(this.menuIndex < 0) {
                    this.menuIndex = 5;
                    return;
                }
        }

    }

    /**
     * Handles the tab-and-grid lists of modes 1, 2 and 10. Entries are item ids from
     * getSpeedIndices in mode 10 and from getBrokenIndices otherwise, fetched again on every key.
     * With focus 0 the keys change tabs or enter the grid. With focus 1 they move itemIndex, and
     * confirm buys the selected id.
     */
    private void handleListKey(int key) {
    	GameScreen.resetCounters();
        int[] entries;
        switch(key) {
            case -7:
                // Back from the tabs leaves through popState and resets the main cursor. Back from
                // the grid returns focus to the tabs and clears the cached text.
                if(this.focus == 0) {
                    if(this.mode == 8) {
                        this.resetItemList();
                        this.mode = this.savedMode;
                        this.itemIndex = this.savedItemIndex;
                        this.categoryIndex = this.savedCategoryIndex;
                        this.focus = this.savedFocus;
                        this.importantItem = this.savedItem;
                        return;
                    }

                    GameScreen.popState();
                    this.menuIndex = 0;
                    return;
                }

                if(this.focus == 1) {
                    this.focus = 0;
                    this.itemIndex = 0;
                    this.descriptionLines = null;
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                if(this.focus == 0) {
                    // An empty tab keeps focus on the tabs, so the grid is never entered with no
                    // id for itemIndex to point at.
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries.length == 0) {
                        return;
                    }

                    this.focus = 1;
                    this.itemIndex = 0;
                    return;
                }

                if(this.focus == 1) {
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries == null) {
                        return;
                    }

                    if(this.screen.battle != null) {
                        this.screen.lastChoices[this.screen.character.type][3] = (byte)this.itemIndex;
                    }

                    int itemId = entries[this.itemIndex];
                    // The prompt names the item and its price. The purchase itself runs on a call
                    // that finds busy2 set, and the flag is cleared first.
                    if(!GameScreen.busy2) {
                        // A positive getExchangePrice value means the item is priced in hero seals.
                        // Otherwise it costs getPrice silver.
                        if(Equipment.getExchangePrice(itemId, this.screen) > 0) {
                        	GameScreen.startMessage("是否确定兑换 " + Equipment.getDisplayName(null, itemId, this.screen) + " ? 需要 " + Equipment.getExchangePrice(itemId, this.screen) + " 枚英雄之印");
                        	return;
                        }

                        GameScreen.startMessage("是否确定购买 " + Equipment.getDisplayName(null, itemId, this.screen) + " ? 价格 " + Equipment.getPrice(itemId, this.screen) + " 银两");
                        return;
                    }

                    GameScreen.busy2 = false;
                    if(Equipment.getExchangePrice(itemId, this.screen) > 0) {
                    	int cost = Equipment.getExchangePrice(itemId, this.screen);
                        // The seal balance is checked before any deduction. With 3 seals and a
                        // cost of 5 the difference is -2, the purchase is refused and the balance
                        // stays 3.
                        if(this.screen.heroSeal - cost < 0) {
                            GameScreen.queueMessage("英雄之印不足", null);
                            return;
                        }

                        this.screen.heroSeal -= cost;
                    } else {
                        int price = Equipment.getPrice(itemId, this.screen);
                        // A silver shortfall follows the same routing as the heal row: a refusal,
                        // or a detour to Shop.addSilver. Both end without buying.
                        if(GameScreen.gold - price < 0L) {
                            if(GameCanvas.noSilverCheck) {
                            	GameScreen.queueMessage("金钱不足", null);
                                return;
                            }

                            if(this.canvas.trialOver) {
                                Shop.addSilver(this.screen);
                                return;
                            }

                            int saveIndex = Shop.questIndex;
                            String record = GfxUtil.readRecord(GameCanvas.gameName + "jqid" + saveIndex);
                            if(saveIndex <= 0 && (record == null || !record.equals("true"))) {
                            	GameScreen.queueMessage("金钱不足", null);
                                return;
                            }

                            Shop.addSilver(this.screen);
                            return;
                        }

                        GameScreen.gold -= (long)price;
                    }

                    // Reached only after a payment has succeeded, since every failing branch above
                    // returns. The new item is built for the id at the level that
                    // getLevelRequirement gives, then added to the bag.
                    Equipment bought = this.screen.createItem(itemId, Equipment.getLevelRequirement(itemId, this.screen));
                    this.screen.addItem(bought);
                    GameScreen.queueMessage("购买成功！已经放入行囊", null);
                }
                break;
            case -4:
            case 54:
                // Right on the tabs stops at the last tab rather than wrapping.
                if(this.focus == 0) {
                    ++this.categoryIndex;
                    if(this.categoryIndex >= this.categories.length) {
                        this.categoryIndex = this.categories.length - 1;
                        return;
                    }
                    break;
                }

                if(this.focus == 1) {
                    this.descriptionLines = null;
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries == null) {
                        return;
                    }

                    ++this.itemIndex;
                    // Right in the grid wraps from the last entry to the first. Left stops at 0
                    // instead.
                    if(this.itemIndex >= entries.length) {
                        this.itemIndex = 0;
                    }
                    return;
                }
                break;
            case -3:
            case 52:
                if(this.focus == 0) {
                    --this.categoryIndex;
                    if(this.categoryIndex < 0) {
                        this.categoryIndex = 0;
                        return;
                    }
                    break;
                }

                if(this.focus == 1) {
                    this.descriptionLines = null;
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries == null) {
                        return;
                    }

                    --this.itemIndex;
                    if(this.itemIndex < 0) {
                        this.itemIndex = 0;
                    }
                    return;
                }
                break;
            case -2:
            case 56:
                // Down on the tabs enters the grid just as confirm does, provided the tab has
                // entries.
                if(this.focus == 0) {
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries.length == 0) {
                        return;
                    }

                    this.focus = 1;
                    this.itemIndex = 0;
                    return;
                }

                if(this.focus == 1) {
                    this.descriptionLines = null;
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries == null) {
                        return;
                    }

                    // Down moves one row of six and lands on the last entry when it passes the
                    // end. With 14 entries, index 10 + 6 = 16 is clamped to 13.
                    this.itemIndex += this.columns;
                    if(this.itemIndex >= entries.length) {
                        this.itemIndex = entries.length - 1;
                    }
                    return;
                }
                break;
            case -1:
            case 50:
                // Up on the tabs steps to the previous tab and wraps from the first tab to the
                // last. Left stops at the first tab instead.
                if(this.focus == 0) {
                    --this.categoryIndex;
                    if(this.categoryIndex < 0) {
                        this.categoryIndex = this.categories.length - 1;
                        return;
                    }
                    break;
                }

                if(this.focus == 1) {
                    this.descriptionLines = null;
                    entries = this.mode == 10?Equipment.getSpeedIndices(this.categories[this.categoryIndex]):Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
                    if(entries == null) {
                        return;
                    }

                    this.itemIndex -= this.columns;
                    if(this.itemIndex < 0) {
                        this.itemIndex = 0;
                    }
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * The sale price is a fifth of getPrice for the item's group, using integer division, with a
     * floor of 10. A price of 240 sells for 48, while 30 gives 6, which is raised to 10.
     */
    private int sellPrice(Equipment item) {
        int price = Equipment.getPrice(item.group, this.screen) / 5;
        if(price < 10) {
            price = 10;
        }

        return price;
    }

    /**
     * Takes one unit out of the bag list for the item's group index. Items that pass isCombinable,
     * or whose group name contains "任务物品" or "宝石", lose one from level, which serves as the stack
     * count, and stay listed while it is above 0. Other items are removed outright. Returns the
     * bag size afterwards, which the discard branch uses to see if the list emptied.
     */
    private int removeFromBag(Equipment item) {
        int groupIndex = Equipment.getGroupIndex(item.group, this.screen);
        Vector bag = GameScreen.listItems(groupIndex);
        if(Equipment.isCombinable(item.group, this.screen) || Equipment.getGroupName(groupIndex).indexOf("任务物品") != -1 || Equipment.getGroupName(groupIndex).indexOf("宝石") != -1) {
            --item.level;
            if(item.level > 0) {
                return bag.size();
            }
        }

        bag.removeElement(item);
        return bag.size();
    }

    /**
     * Routes each key by mode. Modes 0, 1, 2 and 10 delegate to the handlers above. Modes 4, 5, 6,
     * 9, 8 and 11 are handled inline, and any other mode ignores the key.
     */
    final void handleKey(int key) {
        switch(this.mode) {
            case 0:
                this.handleMainKey(key);
                return;
            case 1:
            case 10: {
            	handleListKey(key);
            	return;
            }
            case 2:
            	handleListKey(key);
            	return;
            // Sell list. Back from the tabs returns to the main menu, back from the grid returns
            // to the tabs, and focus 2 steps back to 1.
            case 4: {
                GameScreen.resetCounters();
                switch(key) {
                    case -7:
                        if(this.focus == 0) {
                            this.mode = 0;
                            this.menuIndex = 0;
                            return;
                        }

                        if(this.focus == 1) {
                            this.focus = 0;
                            this.itemIndex = 0;
                            // Uses break rather than return so that the step after the inner
                            // switch clears descriptionLines.
                            break;
                        }

                        if(this.focus == 2) {
                            this.focus = 1;
                        }
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if(this.focus == 0) {
                            int category = this.categories[this.categoryIndex];
                            Vector bag;
                            if((bag = GameScreen.listItems(category)) != null && bag.size() > 0) {
                                this.focus = 1;
                                this.itemIndex = 0;
                            }
                            return;
                        }

                        if(this.focus == 1) {
                            int category;
                            // Categories 8, 9 and 10 cannot be sold from this list, and the
                            // message below is shown for them.
                            if((category = this.categories[this.categoryIndex]) != 10 && category != 9 && category != 8) {
                                Vector bag;
                                Equipment item = (Equipment)(bag = GameScreen.listItems(category)).elementAt(this.itemIndex);
                                int price = this.sellPrice(item);
                                if(!GameScreen.busy2) {
                                    GameScreen.startMessage("是否确定出售 " + Equipment.getDisplayName(item, item.group, this.screen) + " " + price + "?");
                                    return;
                                }

                                GameScreen.busy2 = false;
                                // Gold and startTime both rise by the price. The unit leaves the
                                // bag only after these additions.
                                GameScreen.gold += (long)price;
                                GameScreen.startTime += (long)price;
                                this.removeFromBag(item);
                                // One unit is sold. When the entry has left the bag, the cursor
                                // steps back one slot. If the list was at its first slot, focus
                                // returns to the tabs.
                                if(!bag.contains(item)) {
                                    --this.itemIndex;
                                    if(this.itemIndex < 0) {
                                        this.focus = 0;
                                        this.itemIndex = 0;
                                    }
                                }
                                GameScreen.queueMessage("银两增加 " + price, null);
                                // Uses break rather than return so that the cached text of the
                                // sold slot is cleared after the switch.
                                break;
                            }

                            GameScreen.queueMessage("此道具不能出售", null);
                        }
                        return;
                    case -4:
                    case 54:
                        if(this.focus == 0) {
                            ++this.categoryIndex;
                            if(this.categoryIndex >= this.categories.length) {
                                this.categoryIndex = this.categories.length - 1;
                            }
                            return;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                // In the sell list, right moves a whole row just like down, and
                                // left shares the branch that moves up a row. Both keys clamp to
                                // the list's ends.
                                this.itemIndex += this.columns;
                                if(this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }
                            }
                        }
                        return;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Left and up on the tabs stop at the first tab.
                        if(this.focus == 0) {
                            --this.categoryIndex;
                            if(this.categoryIndex < 0) {
                                this.categoryIndex = 0;
                            }
                            return;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                this.itemIndex -= this.columns;
                                if(this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }
                            }
                        }
                        return;
                    case -2:
                    case 56:
                        if(this.focus == 0) {
                            int category = this.categories[this.categoryIndex];
                            Vector bag;
                            if((bag = GameScreen.listItems(category)) != null && bag.size() > 0) {
                                this.focus = 1;
                                this.itemIndex = 0;
                            }
                            return;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                this.itemIndex += this.columns;
                                if(this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }

                this.descriptionLines = null;
                return;
            }
            // Bag list. Back from the tabs closes the shop, back from the grid returns to the
            // tabs, and focus 2 steps back to 1.
            case 5:
                switch(key) {
                    case -7:
                        if(this.focus == 0) {
                        	closeShop();
                            this.menuIndex = 0;
                            return;
                        }

                        if(this.focus == 1) {
                            this.focus = 0;
                            this.itemIndex = 0;
                            this.descriptionLines = null;
                            return;
                        }

                        if(this.focus == 2) {
                            this.focus = 1;
                            return;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if(this.focus == 0) {
                            int category = this.categories[this.categoryIndex];
                            Vector bag;
                            if((bag = GameScreen.listItems(category)) != null && bag.size() > 0) {
                                this.focus = 1;
                                this.itemIndex = 0;
                            }
                            return;
                        }

                        // Builds the item's action menu from group tests. It offers "锻造装备" if
                        // isLocked, otherwise "给予使用" if isCombinable, then "卖出" if isSellable, and
                        // "取消" always last. The menu therefore never has fewer than one entry, so
                        // menuIndex 0 is always valid.
                        if(this.focus == 1) {
                            int category = this.categories[this.categoryIndex];
                            Equipment selected = (Equipment)GameScreen.listItems(category).elementAt(this.itemIndex);
                            if(this.screen.battle != null) {
                                this.screen.lastChoices[this.screen.character.type][2] = (byte)this.itemIndex;
                            }

                            actions = null;
                            importantItem = selected;
                            Vector options = new Vector();
                            if(Equipment.isLocked(selected.group, this.screen)) {
                                options.addElement("锻造装备");
                            } else if(Equipment.isCombinable(selected.group, this.screen)) {
                                options.addElement("给予使用");
                            }

                            if(Equipment.isSellable(selected.group, this.screen)) {
                                options.addElement("卖出");
                            }

                            options.addElement("取消");
                            actions = new String[options.size()];
                            options.copyInto(actions);
                            options.removeAllElements();
                            menuIndex = 0;
                            // When the party is not empty, its first member becomes screen.player.
                            // Otherwise player keeps its current value.
                            if(screen.partyMembers.size() > 0){
                            	screen.player = (BattleUnit)screen.partyMembers.elementAt(0);
                            }
                            mode = 6;
                            descriptionLines = null;
                        }
                        break;
                    case -4:
                    case 54:
                        if(this.focus == 0) {
                            // Tab changes with left and right are allowed only outside battle; in
                            // battle the key does nothing. Equipment.clearCache runs after each
                            // change, even when the tab is clamped at an end.
                            if(this.screen.battle == null) {
                                ++this.categoryIndex;
                                if(this.categoryIndex >= this.categories.length) {
                                    this.categoryIndex = this.categories.length - 1;
                                }

                                Equipment.clearCache();
                                return;
                            }
                            break;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                // Left and right wrap around the ends of the bag grid. This
                                // differs from the sell list, where they move a row and clamp.
                                ++this.itemIndex;
                                if(this.itemIndex >= size) {
                                    this.itemIndex = 0;
                                }

                                return;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if(this.focus == 0) {
                            if(this.screen.battle == null) {
                                --this.categoryIndex;
                                if(this.categoryIndex < 0) {
                                    this.categoryIndex = 0;
                                }

                                Equipment.clearCache();
                                return;
                            }
                            break;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                --this.itemIndex;
                                if(this.itemIndex < 0) {
                                    this.itemIndex = size - 1;
                                }

                                return;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if(this.focus == 0) {
                            int category = this.categories[this.categoryIndex];
                            Vector bag;
                            if((bag = GameScreen.listItems(category)) != null && bag.size() > 0) {
                                this.focus = 1;
                                this.itemIndex = 0;
                            }
                            return;
                        }

                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                this.itemIndex += this.columns;
                                if(this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }

                                return;
                            }
                        }
                        break;
                    // Up only works in the grid. With focus on the tabs it does nothing in the
                    // bag.
                    case -1:
                    case 50:
                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            Vector bag;
                            int size;
                            if((bag = GameScreen.listItems(this.categories[this.categoryIndex])) != null && (size = bag.size()) > 0) {
                                this.itemIndex -= this.columns;
                                if(this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }

                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }

                return;
            // Action menus for a bag item (6) and for a crafting target (9). The confirm key
            // dispatches on the label at menuIndex, and back returns through goBack.
            case 6:
            case 9:
                switch(key) {
                    case -7:
                        this.goBack();
                        return;
                    case -6:
                    case -5:
                    case 53: {
                        String action = this.actions[this.menuIndex];
                        // If the target already has as many bonuses as getForgeLimit allows, the
                        // craft is refused after the confirmation and nothing is consumed.
                        // Otherwise the material (savedItem) is appended to the target's bonuses
                        // and one unit of it leaves the bag.
                        if(action.equals("开始锻造")) {
                            if(!GameScreen.busy2) {
                            	GameScreen.startMessage("是否确定用 " + Equipment.getDisplayName(this.savedItem, this.savedItem.group, this.screen) + " 对 " + Equipment.getDisplayName(this.importantItem, this.importantItem.group, this.screen) + " 进行锻造?");
                                return;
                            }

                            GameScreen.busy2 = false;
                            if(this.importantItem.getBonusCount() >= Equipment.getForgeLimit(this.importantItem.group, this.screen)) {
                            	GameScreen.queueMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                                return;
                            }

                            this.importantItem.bonuses.addElement(this.savedItem);
                            this.removeFromBag(this.savedItem);
                            // resetItemList returns to the bag view and rebuilds its tabs. The tab
                            // the craft began from is then restored with focus on the tabs,
                            // because the grid contents have changed.
                            this.resetItemList();
                            this.categoryIndex = this.savedCategoryIndex;
                            this.focus = 0;
                            this.savedItem = null;
                            GameScreen.queueMessage("已经锻造完成！", null);
                            return;
                        }

                        if(action.equals("卖出")) {
                            // An item whose group name contains "任务物品" and that has more than one
                            // unit goes to the quantity picker (mode 11) instead of a single-unit
                            // sale. showText reports how many may be sold.
                            if(Equipment.getGroupName(Equipment.getGroupIndex(this.importantItem.group, this.screen)).indexOf("任务物品") != -1 && this.importantItem.level > 1) {
                                this.mode = 11;
                                GameScreen.destroyIcons();
                                this.digits[0] = 0;
                                this.digits[1] = 0;
                                this.digits[2] = 0;
                                this.digitIndex = 2;
                                this.screen.showText("最多可出售" + this.importantItem.level + "个");
                                return;
                            }

                            int price = this.sellPrice(this.importantItem);
                            if(!GameScreen.busy2) {
                                GameScreen.startMessage("是否确定出售 " + Equipment.getDisplayName(this.importantItem, this.importantItem.group, this.screen) + "，可获得" + price + "银两?");
                                return;
                            }

                            GameScreen.busy2 = false;
                            GameScreen.gold += (long)price;
                            GameScreen.startTime += (long)price;
                            this.removeFromBag(this.importantItem);
                            // The cursor steps back only when the entry has left the bag: a
                            // stackable or quest item whose level reached 0, or any other item. A
                            // stack with units left keeps its slot.
                            if((Equipment.isCombinable(this.importantItem.group, this.screen) || Equipment.getGroupName(Equipment.getGroupIndex(this.importantItem.group, this.screen)).indexOf("任务物品") != -1) && this.importantItem.level <= 0 || !Equipment.isCombinable(this.importantItem.group, this.screen) && Equipment.getGroupName(Equipment.getGroupIndex(this.importantItem.group, this.screen)).indexOf("任务物品") == -1) {
                                --this.itemIndex;
                                if(this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                    this.focus = 0;
                                }
                            }

                            this.goBack();
                            GameScreen.queueMessage("银两增加 " + price, null);
                            this.descriptionLines = null;
                            return;
                        }

                        if(action.equals("丢弃")) {
                            if(!GameScreen.busy2) {
                            	GameScreen.startMessage("是否确定丢弃 " + Equipment.getDisplayName(this.importantItem, this.importantItem.group, this.screen) + " ?");
                                return;
                            }

                            GameScreen.busy2 = false;
                            int remaining = this.removeFromBag(this.importantItem);
                            this.descriptionLines = null;
                            // removeFromBag reports how many entries remain. At 0 the view returns
                            // to the tabs; otherwise the cursor steps back one slot and stops at
                            // 0.
                            if(remaining <= 0) {
                                this.goBack();
                                this.focus = 0;
                                this.itemIndex = 0;
                            } else {
                                --this.itemIndex;
                                if(this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }

                                this.goBack();
                            }

                            GameScreen.queueMessage("已经丢弃", null);
                            return;
                        }

                        if(action.equals("取消")) {
                            this.goBack();
                            return;
                        }

                        if(action.equals("给予装备")) {
                            this.screen.enterTasks();
                            return;
                        }

                        if(action.equals("锻造装备")) {
                            this.startCrafting();
                            return;
                        }

                        // Outside battle, groups above 10 are refused as battle-only, group 10
                        // only gets the chest message, and lower groups go to screen.enterShop. In
                        // battle the state is popped first; group 10 only shows its message, and
                        // every other group starts targeting with beginTargeting(3, false).
                        if(action.equals("给予使用")) {
                            if(this.screen.battle == null) {
                                if(this.importantItem.group > 10) {
                                	GameScreen.queueMessage("只能在战斗中使用", null);
                                    return;
                                }

                                if(this.importantItem.group == 10) {
                                	GameScreen.queueMessage("开启宝箱时会自动使用", null);
                                    return;
                                }

                                this.screen.enterShop();
                                return;
                            }

                            GameScreen.popState();
                            if(this.importantItem.group >= 10 && this.importantItem.group <= 10) {
                                if(this.importantItem.group == 10) {
                                	GameScreen.queueMessage("开启宝箱时会自动使用", null);
                                }
                            } else {
                                this.screen.battle.beginTargeting(3, false);
                            }
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        // Both directions wrap over actions.length, so the cursor always points at
                        // a real label.
                        ++this.menuIndex;
                        if(this.menuIndex >= this.actions.length) {
                            this.menuIndex = 0;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        --this.menuIndex;
                        if(this.menuIndex < 0) {
                            this.menuIndex = this.actions.length - 1;
                            return;
                        }
                        break;
                    default:
                        break;
                }

                return;
            // Material list. Candidates are recomputed from importantItem's group action on every
            // key, just as in startCrafting. Every key is ignored unless focus is 1.
            case 8:
                switch(key) {
                    case -7:
                        if(this.focus == 1) {
                            this.focus = 0;
                            this.itemIndex = 0;
                            this.descriptionLines = null;
                            // resetItemList rebuilds the bag tabs first. The saved mode, cursor,
                            // tab, item and actions then overwrite its defaults, which returns the
                            // view to the menu the craft started from.
                            this.resetItemList();
                            this.mode = this.savedMode;
                            this.itemIndex = this.savedItemIndex;
                            this.categoryIndex = this.savedCategoryIndex;
                            this.focus = this.savedFocus;
                            this.importantItem = this.savedItem;
                            this.actions = this.savedActions;
                            return;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if(this.focus == 1) {
                            byte slotType;
                            Vector candidates;
                            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                                candidates = GameScreen.itemBags[1];
                            } else {
                                candidates = GameScreen.listItemsForSlot(slotType - 4);
                            }

                            if(candidates == null || candidates.size() <= 0) {
                                return;
                            }

                            // importantItem becomes the chosen target while savedItem keeps the
                            // material, so "开始锻造" can attach the material to the target.
                            Equipment target = (Equipment)candidates.elementAt(this.itemIndex);
                            actions = null;
                            importantItem = target;
                            Vector options = new Vector();
                            // Only material groups that pass isHidden get the start option.
                            // Cancel is always offered.
                            if(Equipment.isHidden(target.group, this.screen)) {
                                options.addElement("开始锻造");
                            }

                            options.addElement("取消");
                            actions = new String[options.size()];
                            options.copyInto(actions);
                            options.removeAllElements();
                            menuIndex = 0;
                            mode = 9;
                            descriptionLines = null;
                        }
                        break;
                    case -4:
                    case 54:
                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            byte slotType;
                            Vector candidates;
                            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                                candidates = GameScreen.itemBags[1];
                            } else {
                                candidates = GameScreen.listItemsForSlot(slotType - 4);
                            }

                            int size;
                            if(candidates == null || (size = candidates.size()) <= 0) {
                                return;
                            }

                            // Right wraps to the first candidate and left stops at 0. Down and up
                            // move by 5 and clamp to the ends.
                            ++this.itemIndex;
                            if(this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }

                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            byte slotType;
                            Vector candidates;
                            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                                candidates = GameScreen.itemBags[1];
                            } else {
                                candidates = GameScreen.listItemsForSlot(slotType - 4);
                            }

                            int size;
                            if(candidates == null || (size = candidates.size()) <= 0) {
                                return;
                            }

                            --this.itemIndex;
                            if(this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }

                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            byte slotType;
                            Vector candidates;
                            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                                candidates = GameScreen.itemBags[1];
                            } else {
                                candidates = GameScreen.listItemsForSlot(slotType - 4);
                            }

                            int size;
                            if(candidates == null || (size = candidates.size()) <= 0) {
                                return;
                            }

                            this.itemIndex += 5;
                            if(this.itemIndex >= size) {
                                this.itemIndex = size - 1;
                            }

                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if(this.focus == 1) {
                            this.descriptionLines = null;
                            byte slotType;
                            Vector candidates;
                            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                                candidates = GameScreen.itemBags[1];
                            } else {
                                candidates = GameScreen.listItemsForSlot(slotType - 4);
                            }

                            int size;
                            if(candidates == null || (size = candidates.size()) <= 0) {
                                return;
                            }

                            this.itemIndex -= 5;
                            if(this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }

                            return;
                        }
                        break;
                    default:
                        break;
                }

                return;
            // Quantity picker for selling part of a stack. digits[0], [1] and [2] are hundreds,
            // tens and ones; digitIndex 2 selects the ones digit. highDigitPos counts the digits
            // beyond the first for the stock size. Example: level 57 gives highDigitPos 1, highMax
            // 5 and lowMax 7, so the tens digit cycles 0..5 and the ones digit cycles 0..7. With
            // three digits both lower digits share lowMax, the smaller of the stock's tens and
            // ones digits, so 250 gives 100 or 200 and the amount never passes the stock.
            case 11: {
                // number of digits beyond the first and the maximum for each digit position
                int highDigitPos = 0;
                byte highMax = 0;
                byte lowMax = 0;
                // stock is the unit count that caps the picker. It sets how many digits may be
                // edited and the highest value each digit may take.
                short stock = (short)this.importantItem.level;
                if(this.importantItem.level < 10) {
                    highDigitPos = 0;
                    lowMax = highMax = (byte)stock;
                } else if(this.importantItem.level < 100) {
                    highDigitPos = 1;
                    highMax = (byte)(stock / 10);
                    lowMax = (byte)(stock % 10);
                } else if(this.importantItem.level < 1000) {
                    highDigitPos = 2;
                    highMax = (byte)(stock / 100);
                    lowMax = (byte)Math.min(stock / 10 % 10, stock % 10);
                }

                switch(key) {
                    // Back returns to the item's action menu and clears every digit. The digit
                    // icons are released with destroyIcons.
                    case -7:
                        this.mode = 6;
                        this.digitIndex = 0;
                        this.digits[0] = 0;
                        this.digits[1] = 0;
                        this.digits[2] = 0;
                        GameScreen.destroyIcons();
                        return;
                    case -6:
                    case -5:
                    case 53: {
                        short amount;
                        // The amount is read as a three-digit decimal: digits 0, 4 and 2 give 42.
                        // An amount of zero is refused with a message.
                        if((amount = (short)(this.digits[0] * 100 + this.digits[1] * 10 + this.digits[2])) == 0) {
                            GameScreen.queueMessage("您选择了0个物品", null);
                            return;
                        }

                        // The total is the unit price times the amount. At the floor price of 10,
                        // an amount of 42 pays 420 silver.
                        int total = this.sellPrice(this.importantItem) * amount;
                        if(!GameScreen.busy2) {
                            GameScreen.startMessage("是否确定出售 " + Equipment.getDisplayName(this.importantItem, this.importantItem.group, this.screen) + amount + "个，可获得" + total + "银两?");
                            return;
                        }

                        GameScreen.busy2 = false;
                        GameScreen.gold += (long)total;
                        GameScreen.startTime += (long)total;
                        Equipment sold = this.importantItem;
                        int groupIndex = Equipment.getGroupIndex(sold.group, this.screen);
                        Vector bag = GameScreen.listItems(groupIndex);
                        // This is the stack rule of removeFromBag applied by amount. The chosen
                        // number of units leaves level, and the entry is removed once level is 0
                        // or below.
                        if(Equipment.isCombinable(sold.group, this.screen) || Equipment.getGroupName(groupIndex).indexOf("任务物品") != -1) {
                            sold.level -= amount;
                            if(sold.level > 0) {
                                bag.size();
                            } else {
                                bag.removeElement(sold);
                                bag.size();
                            }
                        } else {
                            bag.removeElement(sold);
                            bag.size();
                        }

                        if((Equipment.isCombinable(this.importantItem.group, this.screen) || Equipment.getGroupName(Equipment.getGroupIndex(this.importantItem.group, this.screen)).indexOf("任务物品") != -1) && this.importantItem.level <= 0 || !Equipment.isCombinable(this.importantItem.group, this.screen) && Equipment.getGroupName(Equipment.getGroupIndex(this.importantItem.group, this.screen)).indexOf("任务物品") == -1) {
                            --this.itemIndex;
                            if(this.itemIndex < 0) {
                                this.itemIndex = 0;
                                this.focus = 0;
                            }
                        }

                        // Clears the picker, releases its icons and returns to the bag (mode 5)
                        // with no selected item and no menu.
                        this.digitIndex = 0;
                        this.digits[0] = 0;
                        this.digits[1] = 0;
                        this.digits[2] = 0;
                        GameScreen.destroyIcons();
                        this.actions = null;
                        this.mode = 5;
                        this.importantItem = null;
                        GameScreen.queueMessage("银两增加 " + total, null);
                        this.descriptionLines = null;
                        break;
                    }
                    case -4:
                    case 54:
                        ++this.digitIndex;
                        if(this.digitIndex > 2) {
                            this.digitIndex = 0;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        --this.digitIndex;
                        if(this.digitIndex < 0) {
                            this.digitIndex = 2;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        // A digit can be edited only when its position from the right (2 -
                        // digitIndex) is within highDigitPos. For a stock of 57, only the tens and
                        // ones can change. The highest editable digit wraps at highMax and the
                        // lower ones at lowMax. Down decreases the digit and wraps from 0 to the
                        // maximum; up increases it and wraps past the maximum to 0.
                        if(2 - this.digitIndex <= highDigitPos) {
                            if(2 - this.digitIndex == highDigitPos) {
                                --this.digits[this.digitIndex];
                                if(this.digits[this.digitIndex] < 0) {
                                    this.digits[this.digitIndex] = highMax;
                                    return;
                                }
                            } else {
                                --this.digits[this.digitIndex];
                                if(this.digits[this.digitIndex] < 0) {
                                    this.digits[this.digitIndex] = lowMax;
                                    return;
                                }
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if(2 - this.digitIndex <= highDigitPos) {
                            if(2 - this.digitIndex == highDigitPos) {
                                ++this.digits[this.digitIndex];
                                if(this.digits[this.digitIndex] > highMax) {
                                    this.digits[this.digitIndex] = 0;
                                    return;
                                }
                            } else {
                                ++this.digits[this.digitIndex];
                                if(this.digits[this.digitIndex] > lowMax) {
                                    this.digits[this.digitIndex] = 0;
                                    return;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
        	default:
        		break;
        }

    }

    /**
     * Leaves the shop. Without a current event the state stack is popped; during an event the
     * event's dialog target is cleared and the screen's queue advances instead. In both cases the
     * Equipment cache and battleView are cleared.
     */
    private void closeShop() {
    	if(GameScreen.currentEvent == null){
    		GameScreen.popState();
    	} else {
    		GameScreen.clearDialogTarget(GameScreen.currentEvent);
    		this.screen.advanceQueue();
    	}
    	Equipment.clearCache();
        this.screen.battleView = null;
    }

    /**
     * Draws the 176 by 208 list dialog centred on the screen: the tab strip, a six-by-four slot
     * grid, and a footer. The footer shows the tab title while focus is on the tabs and the
     * selected item's description while focus is on the grid. Entries come from the same sources
     * the key handlers use, so the drawn slots match what the keys index.
     */
    private void drawItemList(Graphics graphics) {
        int color = graphics.getColor();
        int lineHeight = GameCanvas.font.getHeight();
        int canvasWidth = GameCanvas.screenWidth;
        int canvasHeight = GameCanvas.screenHeight;
        // Shifting the difference right by one halves it to centre the frame. On a 240 by 320
        // screen, left is 32 and top is 56.
        int left = canvasWidth - 176 >> 1;
        int top = canvasHeight - 208 >> 1;
        GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
        GameScreen.drawMenuEntry(graphics, top + 15, this.mode == 2?"随身商店":"道具物品");
        GameScreen.fillPanel(graphics, left + 18, top + 54, 141, 97);
        GameScreen.fillPanel(graphics, left + 18, top + 156, 141, 39);
        // Tab labels are looked up by category value, so a category of 3 shows the fourth name.
        String[] categoryNames = new String[]{"草药", "武器", "防具", "宝石", "任务", "宝物"};
        String[] tabLabels = new String[this.categories.length];

        for(int i = 0; i < this.categories.length; ++i) {
            tabLabels[i] = categoryNames[this.categories[i]];
        }

        this.screen.drawNameList(graphics, left + 18, top + 40, this.categoryIndex, tabLabels);
        int gridX = left + 24;
        int gridY = top + 61;
        int[] entries = null;
        Vector items = null;
        if(this.mode == 10) {
            entries = Equipment.getSpeedIndices(this.categories[this.categoryIndex]);
        } else if(this.mode == 8) {
            byte slotType;
            // In mode 8 the grid shows the candidates for the material in importantItem. In mode 9
            // it uses savedItem, because importantItem is then the chosen target.
            if((slotType = Equipment.groups[Equipment.getGroupIndex(this.importantItem.group, this.screen)].findAction(this.importantItem.group).kind) == 6) {
                items = GameScreen.itemBags[1];
            } else {
                items = GameScreen.listItemsForSlot(slotType - 4);
            }
        } else if(this.mode == 9) {
            byte slotType = Equipment.groups[Equipment.getGroupIndex(this.savedItem.group, this.screen)].findAction(this.savedItem.group).kind;
            items = slotType == 6 ? GameScreen.itemBags[1] : GameScreen.listItemsForSlot(slotType - 4);
        } else if(this.mode == 1 || this.mode == 2) {
            entries = Equipment.getBrokenIndices(this.categories[this.categoryIndex]);
        }

        int count;
        if(entries != null) {
            count = entries.length;
        } else if(items != null) {
            count = items.size();
        } else {
            count = GameScreen.itemBags[this.categories[this.categoryIndex]].size();
        }

        int firstRow;
        // Four rows are visible. Once the selected row passes row 3, the view scrolls so that row
        // is the last one shown. itemIndex 27 is row 4, so firstRow becomes 1 and the cursor is
        // drawn in the fourth visible row.
        if((firstRow = this.itemIndex / this.columns - 3) < 0) {
            firstRow = 0;
        }

        for(int col = 0; col < this.columns; ++col) {
            for(int row = 0; row < 4; ++row) {
                if(col == this.itemIndex % this.columns && row == this.itemIndex / this.columns - firstRow && this.focus == 1) {
                    GameScreen.drawSlotHighlight(graphics, gridX + col * 21, gridY + row * 21, true);
                } else {
                    GameScreen.drawSlotHighlight(graphics, gridX + col * 21, gridY + row * 21, false);
                }

                // Slots at or past the entry count keep only their empty frame.
                if((firstRow + row) * 6 + col < count) {
                    if(entries == null) {
                        if(items != null) {
                            Equipment item = (Equipment)items.elementAt((firstRow + row) * this.columns + col);
                            GfxUtil.drawTileClip(graphics, Equipment.loadWeaponIcon(item.group, this.screen), gridX + col * 21 + 1, gridY + row * 21 + 1, 16, 16, Equipment.getIconIndex(item.group, this.screen));
                            // Counts are drawn only on tabs 0, 3 and 4. A count under 10 is drawn
                            // 5 pixels further right than a two-digit count.
                            if(this.categories[this.categoryIndex] == 0 || this.categories[this.categoryIndex] == 3 || this.categories[this.categoryIndex] == 4) {
                                if(item.level < 10) {
                                    GameScreen.drawScore(graphics, (long)item.level, gridX + col * 21 + 12, gridY + row * 21 + 10, (byte)1);
                                } else {
                                    GameScreen.drawScore(graphics, (long)item.level, gridX + col * 21 + 7, gridY + row * 21 + 10, (byte)1);
                                }
                            }
                        } else {
                            Equipment item = (Equipment)GameScreen.itemBags[this.categories[this.categoryIndex]].elementAt((firstRow + row) * 6 + col);
                            GfxUtil.drawTileClip(graphics, Equipment.loadWeaponIcon(item.group, this.screen), gridX + col * 21 + 1, gridY + row * 21 + 1, 16, 16, Equipment.getIconIndex(item.group, this.screen));
                            if(this.categories[this.categoryIndex] == 0 || this.categories[this.categoryIndex] == 3 || this.categories[this.categoryIndex] == 4) {
                                if(item.level < 10) {
                                    GameScreen.drawScore(graphics, (long)item.level, gridX + col * 21 + 12, gridY + row * 21 + 10, (byte)1);
                                } else {
                                    GameScreen.drawScore(graphics, (long)item.level, gridX + col * 21 + 7, gridY + row * 21 + 10, (byte)1);
                                }
                            }
                        }
                    } else {
                        GfxUtil.drawTileClip(graphics, Equipment.loadWeaponIcon(entries[(firstRow + row) * 6 + col], this.screen), gridX + col * 21 + 1, gridY + row * 21 + 1, 16, 16, Equipment.getIconIndex(entries[(firstRow + row) * 6 + col], this.screen));
                    }
                }
            }
        }

        // The footer title puts a mode-specific prefix before the group name of the current tab.
        // The bag (mode 5) uses no prefix.
        if(this.focus == 0) {
	           String prefix
	             = this.mode == 8?
	              "锻造 ":
	              (this.mode == 10?
	               "兑换":
	               (this.mode == 4?
	                "卖 ":
	                (this.mode == 5?
	                 "":
	                 "买 ")));
	           String title = prefix + Equipment.getGroupName(this.categories[this.categoryIndex]);
	           graphics.setColor(2954581);
	           graphics.drawString(title, left + (176 - GameCanvas.font.stringWidth(title) >> 1), top + 156 + (39 - lineHeight >> 1), 0);
	       } else {
	           // The description is built and wrapped to 131 pixels only when the cache is empty.
	           // Each selection is therefore wrapped once, not on every frame.
	           if(this.descriptionLines == null) {
	               String text;
	               if(entries == null) {
	                   Equipment item;
	                   if(items != null) {
	                       item = (Equipment)items.elementAt(this.itemIndex);
	                   } else {
	                       item = (Equipment)GameScreen.listItems(this.categories[this.categoryIndex]).elementAt(this.itemIndex);
	                   }

	                   // Price lines appear only in the shop (mode 2). Items with a positive
	                   // exchange price show that price; all others show getPrice.
	                   text = "*" + Equipment.getDisplayName(item, item.group, this.screen) + "/&" + (this.mode == 2?(Equipment.getExchangePrice(item.group, this.screen) > 0?"英雄之印:#":"价格:#") + (Equipment.getExchangePrice(item.group, this.screen) > 0?Equipment.getExchangePrice(item.group, this.screen):Equipment.getPrice(item.group, this.screen)) + "/&":"") + Equipment.getDescription(item, item.group, this.screen);
	               } else {
	                   text = "*" + Equipment.getDisplayName(null, entries[this.itemIndex], this.screen) + "/&" + (this.mode == 2?(Equipment.getExchangePrice(entries[this.itemIndex], this.screen) > 0?"灵玉:#":"价格:#") + (Equipment.getExchangePrice(entries[this.itemIndex], this.screen) > 0?Equipment.getExchangePrice(entries[this.itemIndex], this.screen):Equipment.getPrice(entries[this.itemIndex], this.screen)) + "/&":"") + Equipment.getDescription(null, entries[this.itemIndex], this.screen);
	               }

	               this.descriptionLines = GfxUtil.wrapText(text, 131, GameCanvas.font.stringWidth("一"));
	           }
	
	           this.screen.drawTextBox(graphics, this.descriptionLines, left + 18, top + 156, 150, 39);
	       }
	
	       // Pages are the entry count divided by six, rounded up, so 13 entries give 3 pages. The
	       // scroll bar marks the selected row against that total.
	       int pages = count % this.columns == 0?count / this.columns:count / this.columns + 1;
	       GameScreen.drawScrollBar(graphics, left + 152, top + 55, this.itemIndex / this.columns, pages, 95);
	       GameScreen.paintButtons(graphics, true, true);
	       graphics.setColor(color);
    }

    /**
     * Draws the list underneath, then the action box on top of it. The box is as wide as a
     * four-character sample plus 40 and one line per action plus 10 tall, centred on the screen.
     */
    private void drawActionMenu(Graphics graphics) {
        this.drawItemList(graphics);
        String sample = "一二三四";
        int lineHeight = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth(sample) + 40;
        int height = this.actions.length * lineHeight + 10;
        int left = GameCanvas.screenWidth - width >> 1;
        int top = GameCanvas.screenHeight - height >> 1;
        this.screen.drawScrollList(graphics, this.actions, left, top, width, height, this.menuIndex);
    }

    /**
     * Chooses the drawing for each mode, following the same mode numbers as handleKey. Any mode
     * without a case draws nothing.
     */
    final void paint(Graphics graphics) {
        switch(this.mode) {
            case 0: {
            	GameScreen.drawBackground(graphics);
            	int canvasWidth = GameCanvas.screenWidth;
                int canvasHeight = GameCanvas.screenHeight;
                int left = canvasWidth - 176 >> 1;
                int top = canvasHeight - 208 >> 1;
            	GameScreen.drawDialogFrame(graphics, left, top, 176, 208);
            	graphics.drawImage(GameScreen.icons[3], (canvasWidth - 96) / 2, top + 9, 0);
                GfxUtil.drawRegionClipped(graphics, GameScreen.icons[3], 0, 0, 48, 19, 2, canvasWidth / 2, top + 9, 0);
                GfxUtil.drawRegionClipped(graphics, GameScreen.menuIcons[7], 0, 0, 63, 16, 0, (canvasWidth - 63) / 2, top + 10, 0);
                // Draws six rows 25 pixels apart. The selected row uses the strip of icons[4] at y
                // 0 and the others use the one at y 23, each drawn in two halves at left + 27 and
                // left + 88. Row labels come from menuIcons[7] at y 16 * (i + 1).
                for(int i = 0; i < 6; ++i) {
                    int rowY = top + 38 + i * 25;
                    if(i == this.menuIndex) {
                        GfxUtil.drawRegionClipped(graphics, GameScreen.icons[4], 0, 0, 61, 23, 0, left + 27, rowY, 0);
                        GfxUtil.drawRegionClipped(graphics, GameScreen.icons[4], 0, 0, 61, 23, 2, left + 88, rowY, 0);
                    } else {
                        GfxUtil.drawRegionClipped(graphics, GameScreen.icons[4], 0, 23, 61, 23, 0, left + 27, rowY, 0);
                        GfxUtil.drawRegionClipped(graphics, GameScreen.icons[4], 0, 23, 61, 23, 2, left + 88, rowY, 0);
                    }

                    GfxUtil.drawRegionClipped(graphics, GameScreen.menuIcons[7], 0, 16 * (i + 1), 63, 16, 0, canvasWidth - 63 >> 1, rowY + 3, 0);
                }
                GameScreen.paintButtons(graphics, true, true);
                break;
            }
            case 1:
            case 8:
            case 10:
            	drawItemList(graphics);
                break;
            case 2:
            	drawItemList(graphics);
                break;
            case 4:
            case 5:
                drawItemList(graphics);
                break;
            case 6:
            case 9:
                this.drawActionMenu(graphics);
                break;
            case 11: {
            	drawActionMenu(graphics);
            	int canvasWidth = GameCanvas.screenWidth;
                int canvasHeight = GameCanvas.screenHeight;
                int left = canvasWidth - 50 >> 1;
                int top = canvasHeight - 40 >> 1;
                GameScreen.drawPanelFrame(graphics, left, top, 50, 40);
                // The three digits stay within 0..9, so the text is always three characters and
                // each one becomes a tile index into icons[15]. The two markers from icons[21] sit
                // above and below the selected digit, 10 pixels apart per position.
                String digitText = "" + this.digits[0] + this.digits[1] + this.digits[2];
                int length = digitText.length();

                for(int i = 0; i < length; ++i) {
                	String digit = digitText.substring(i, i + 1);
                	GfxUtil.drawTileClip(graphics, GameScreen.icons[15], left + 12 + i * 10, top + 16, 6, 7, Integer.parseInt(digit));
                }

                GfxUtil.drawRegionClipped(graphics, GameScreen.icons[21], 0, 0, 6, 10, 5, left + 10 + this.digitIndex * 10, top + 5, 0);
                GfxUtil.drawRegionClipped(graphics, GameScreen.icons[21], 0, 0, 6, 10, 6, left + 10 + this.digitIndex * 10, top + 29, 0);
                break;
            }
            default:
                break;
        }

    }
}
