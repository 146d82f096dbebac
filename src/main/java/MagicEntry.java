/**
 * One skill of the magic table (/option/magic.txt), looked up by its id in the byte type field.
 */
public final class MagicEntry {
      /**
       * As a signed Java byte, type only spans -128 to 127.
       */
      byte type;
      short health;
      String intro;
      String name;
      String spritePath;
      byte targetType;
      byte effectType;
      short magicCost;
      short mana;
      byte speed;
      byte stackBonus;
      byte levelRequirement;
      byte price;
}
