/**
 * One entry per item type, looked up by the byte type field.
 */
public final class ItemEntry2 {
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
