public final class ItemRecord {
      short typeId;
      String name;
      short[] statValues;
      String description;
      short requiredLevel;
      short defense;
      short speed;
      boolean isBroken;
      boolean special;
      boolean usable;
      byte kind;
      byte rank;
      byte tier;
      short durability;

   /**
    * Fields not set here default to zero, false or null; description starts empty, so getInfo
    * returns "" rather than null.
    */
   public ItemRecord() {
      this.statValues = null;
      this.description = "";
      this.durability = 0;
      this.speed = 0;
   }
}
