/**
 * Static table; the constructor does nothing, and every getter except getTargetType fails on an
 * unknown id.
 */
public final class ItemData {
      /**
       * Searched linearly by ItemPanel.findItem; while this is null, every lookup throws on the
       * length read, getTargetType included.
       */
      static MagicEntry[] items = null;

   public ItemData(GameScreen core) {
   }

   static int getTargetType(int id) {
      MagicEntry entry;
      // Only getTargetType gives 0 for an unknown id.
      if ((entry = ItemPanel.findItem(id)) == null) {
         return 0;
      } else {
         return entry.targetType;
      }
   }

   static int getEffectType(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.effectType;
   }

   static String getName(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.name;
   }

   static int getMagicCost(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.magicCost;
   }

   static String getSpritePath(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.spritePath;
   }

   /**
    * Added once for each copy beyond the first by ItemPanel's getStackedMana, getStackedPrice and
    * getStackedHealth, and only when positive.
    */
   static int getStackBonus(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.stackBonus;
   }

   static int getSpeed(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.speed;
   }

   /**
    * Also serves as the base value that ItemPanel.getStackedSpeed starts from.
    */
   static int getLevelRequirement(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.levelRequirement;
   }

   static int getPrice(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.price;
   }

   static int getMana(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.mana;
   }

   /**
    * Only the intro and mana cost are returned; the painter is filled in and then discarded.
    */
   final String describeUsage(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      // The intro is followed by an & separator and then the cost line.
      String text = entry.intro + "&";
      // Looks the entry up a second time through getMagicCost, so an unknown id fails the same way
      // here.
      int cost = getMagicCost(id);
      text = text + "消耗内力#" + cost + "/";
      IconPainter painter = new IconPainter();
      painter.cellY = entry.levelRequirement;
      painter.cellX = entry.mana;
      painter.cellW = entry.effectType;
      painter.cellH = entry.health;
      return text;
   }

   static int getHealth(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.health;
   }
}
