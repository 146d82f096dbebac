/*
 * Draws an animation at each active slot position and offers static helpers that read magic
 * entries from ItemData.items, scaling some values by a stack count. drawSlots paints only in
 * state 1, using the sheet child chosen by currentIndex. clearSlots releases every child animation
 * and then resets the sheet and the index.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemPanel {
      GameScreen context;
      int x;
      int y;
      int currentIndex;
      TreeNode sheet;
      Bounds[] slots;
      int frame;
      int state;
      BattleUnit[] items;

   public ItemPanel(GameScreen context, int x) {
      this.context = null;
      this.currentIndex = 0;
      this.y = 0;
      this.slots = null;
      this.items = null;
      this.context = context;
      this.x = x;
   }

   final void drawSlots(Graphics graphics) {
      if (this.state != 1) {
         return;
      } else {
         for(int i = 0; i < this.slots.length; ++i) {
            // A slot is painted only while it exists, is not finished and its delay has run down
            // to zero or below.
            if (this.slots[i] != null && !this.slots[i].finished && this.slots[i].delay <= 0) {
               Bounds slot = this.slots[i];
               Animation.paint(this.sheet.children[this.currentIndex].style, graphics, slot.x, slot.y, 0, slot.frame, GfxUtil.isNone(this.frame));
            }
         }

         return;
      }
   }

   final void clearSlots() {
      this.slots = null;
      // sheet must be set before this call, because its children are read without a null check.
      TreeNode node = this.sheet;
      int length = node.children.length;

      for(byte i = 0; i < length; ++i) {
         if (node.children[i] != null && node.children[i].style != null) {
            Animation.clear(node.children[i].style);
         }
      }

      this.sheet = null;
      this.currentIndex = 0;
   }

   static int getMagicCost(int id, GameScreen screen) {
      new ItemData(screen);
      return ItemData.getMagicCost(id);
   }

   static int getStackedMana(int id, GameScreen screen, int count) {
      new ItemData(screen);
      int value = ItemData.getMana(id);
      // Only copies beyond the first add the bonus: mana 20, bonus 5 and count 3 give 20 + 5 * 2 =
      // 30. A count of 0 or 1 returns the base value.
      if (count > 1) {
         int bonus;
         if ((bonus = ItemData.getStackBonus(id)) > 0) {
            value += bonus * (count - 1);
         }
      }

      return value;
   }

   static int getEffectType(int id, GameScreen screen) {
      new ItemData(screen);
      return ItemData.getEffectType(id);
   }

   static int getStackedSpeed(int id, GameScreen screen, int count) {
      new ItemData(screen);
      // Starts from the levelRequirement field and adds speed for each extra copy, with no check
      // that speed is positive: 4 + 2 * (3 - 1) = 8.
      int value = ItemData.getLevelRequirement(id);
      int speed = ItemData.getSpeed(id);
      if (count > 1) {
         value += (count - 1) * speed;
      }

      return value;
   }

   static int getStackedPrice(int id, GameScreen screen, int count) {
      new ItemData(screen);
      int value = ItemData.getPrice(id);
      if (count > 1) {
         int bonus;
         if ((bonus = ItemData.getStackBonus(id)) > 0) {
            value += bonus * (count - 1);
         }
      }

      return value;
   }

   static int getTargetType(int id, GameScreen screen) {
      new ItemData(screen);
      return ItemData.getTargetType(id);
   }

   static int getStackedHealth(int id, GameScreen screen, int count) {
      new ItemData(screen);
      int value = ItemData.getHealth(id);
      if (count > 1) {
         int bonus;
         if ((bonus = ItemData.getStackBonus(id)) > 0) {
            value += bonus * (count - 1);
         }
      }

      return value;
   }

   static String getSkillName(int id, GameScreen screen) {
      new ItemData(screen);
      return ItemData.getName(id);
   }

   static MagicEntry findItem(int id) {
      for(int i = 0; i < ItemData.items.length; ++i) {
         // Returns the first entry whose type equals the id, and null when none matches.
         if (ItemData.items[i].type == id) {
            return ItemData.items[i];
         }
      }

      return null;
   }
}
