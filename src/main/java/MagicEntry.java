/**
 * One skill of the magic table (/option/magic.txt), looked up by its id in the byte type field.
 */
public final class MagicEntry {
      byte type;
      short health;
      String name;
      String description;
      String spritePath;
      byte weight;
      byte attack;
      short defense;
      short mana;
      byte speed;
      byte stackBonus;
      byte levelRequirement;
      byte price;
}
