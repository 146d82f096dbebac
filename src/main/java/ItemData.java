/**
 * Static table; the constructor does nothing, and every getter except getWeight fails on an
 * unknown id.
 */
public final class ItemData {
      static MagicEntry[] items = null;

   public ItemData(GameScreen core) {
   }

   static int getWeight(int id) {
      MagicEntry entry;
      // Only getWeight gives 0 for an unknown id.
      if ((entry = ItemPanel.findItem(id)) == null) {
         return 0;
      } else {
         byte weight = entry.weight;
         return weight;
      }
   }

   static int getAttack(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      byte attack = entry.attack;
      return attack;
   }

   static String getDescription(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.description;
   }

   static int getDefense(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      short defense = entry.defense;
      return defense;
   }

   static String getSpritePath(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.spritePath;
   }

   static int getStackBonus(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      byte stackBonus = entry.stackBonus;
      return stackBonus;
   }

   static int getSpeed(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      byte speed = entry.speed;
      return speed;
   }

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
    * Only the name and mana cost are returned; the painter is filled in and then discarded.
    */
   final String describeUsage(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      String text = entry.name + "&";
      int defense = getDefense(id);
      text = text + "消耗内力#" + defense + "/";
      IconPainter painter = new IconPainter();
      painter.cellY = entry.levelRequirement;
      painter.cellX = entry.mana;
      painter.cellW = entry.attack;
      painter.cellH = entry.health;
      return text;
   }

   static int getHealth(int id) {
      MagicEntry entry = ItemPanel.findItem(id);
      return entry.health;
   }
}
