/**
 * One record of an equipment group, found by typeId through the group's findAction. description
 * defaults to empty, durability and exchangePrice to zero, and statValues stays null until it is
 * set.
 */
public final class ItemRecord {
      short typeId;
      String name;
      short[] statValues;
      String description;
      short requiredLevel;
      short price;
      short exchangePrice;
      boolean isBroken;
      boolean special;
      boolean sellable;
      byte kind;
      byte forgeLimit;
      byte iconIndex;
      short durability;

   public ItemRecord() {
      this.statValues = null;
      this.description = "";
      this.durability = 0;
      this.exchangePrice = 0;
   }
}
