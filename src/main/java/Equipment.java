/*
 * Looks up equipment and item records in the static groups table, where an id maps to group id /
 * groupSize and the record inside it is found with findAction(id); with groupSize 100, id 305 is
 * in group 3. Most static helpers read one field of that record or of its group. The stat, price,
 * description and item-effect work goes through a StatCalculator built on the given GameScreen. An
 * Equipment instance holds a group, a level and a Vector of bonus Equipment whose stats
 * computeStats adds to the base record. groups must be filled before any lookup, since the static
 * block leaves it null.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Equipment {
      static StageData[] groups;
      static String label;
      static int index;
      int group;
      int level;
      /**
       * Set to five times level in the constructor, so level 3 gives 15.
       */
      int maxCount;
      /**
       * Holds Equipment objects; their count is shown as the +N suffix in getDisplayName, and
       * their stats are added in StatCalculator.computeStats.
       */
      Vector bonuses;
      static int groupSize;

   public Equipment(GameScreen screen, int group, int level) {
      this.bonuses = new Vector();
      this.group = group;
      this.level = level;
      this.maxCount = this.level * 5;
   }

   static boolean isSellable(int id, GameScreen screen) {
      return groups[getGroupIndex(id, screen)].findAction(id).sellable;
   }

   static boolean isHidden(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      // flagD is the same group flag that makes getDescription print the level line and stat list.
      return groups[groupIndex].flagD;
   }

   static int[] getStats(Equipment equipment, int id, GameScreen screen) {
      return (new StatCalculator(screen)).computeStats(equipment, id);
   }

   static String getDisplayName(Equipment equipment, int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      String name = groups[groupIndex].findAction(id).name;
      if (equipment != null && equipment.bonuses.size() > 0) {
         // With three bonuses a record named X is shown as X+3; with none the plain name is kept.
         name = name + "+" + equipment.bonuses.size();
      }

      return name;
   }

   static String getDescription(Equipment equipment, int id, GameScreen screen) {
      String text = "";
      StatCalculator calculator = new StatCalculator(screen);
      int groupIndex = id / groupSize;
      ItemRecord record = groups[groupIndex].findAction(id);
      String levelText;
      // Groups with flagD, or records marked special, get the level line and stat list; all others
      // get only the record's description.
      if (groups[groupIndex].flagD || record.special) {
         int[] stats = calculator.computeStats(equipment, id);
         int value;
         // getMaxDurability turns negatives into 0, so a zero or negative durability prints the
         // unlimited label, while a durability of 40 prints 40.
         if ((value = getMaxDurability(id, calculator.state)) <= 0) {
            levelText = "无限制";
         } else {
            levelText = value + "";
         }

         text = text + "装备等级：#" + levelText + "/&";
         // shown counts the printed stats so that an & follows every second one and a space
         // follows the others; only stat indices 0, 1, 2, 4, 6 and 7 are printed.
         int shown = 0;
         if (stats[0] != 0) {
            ++shown;
            int amount = stats[0];
            // The sign is chosen by hand and the magnitude is printed with Math.abs, so -12
            // appears as -12 and 12 as +12; a zero stat never reaches this line.
            text = text + "*" + StatCalculator.getStatName(0) + "/$" + (amount > 0 ? "+" : "-") + Math.abs(amount) + "/";
            text = text + " ";
         }

         if (stats[1] != 0) {
            ++shown;
            int amount = stats[1];
            text = text + "*" + StatCalculator.getStatName(1) + "/$" + (amount > 0 ? "+" : "-") + Math.abs(amount) + "/";
            if (shown % 2 == 0) {
               text = text + "&";
            } else {
               text = text + " ";
            }
         }

         if (stats[2] != 0) {
            ++shown;
            int amount = stats[2];
            text = text + "*" + StatCalculator.getStatName(2) + "/$" + (amount > 0 ? "+" : "-") + Math.abs(amount) + "/";
            if (shown % 2 == 0) {
               text = text + "&";
            } else {
               text = text + " ";
            }
         }

         if (stats[4] != 0) {
            ++shown;
            int amount = stats[4];
            text = text + "*" + StatCalculator.getStatName(4) + "/$" + (amount > 0 ? "+" : "-") + Math.abs(amount) + "/";
            if (shown % 2 == 0) {
               text = text + "&";
            } else {
               text = text + " ";
            }
         }

         // rates are stored in tenths of a percent
         if (stats[6] != 0) {
            String rateText;
            // Only values under 10 in size take the "0." form, so 5 gives "0.5"; 25 and -25 go to
            // the other branch and give "2.5".
            if (Math.abs(value = stats[6]) < 10) {
               rateText = "0." + Math.abs(value);
            } else {
               rateText = "" + (Math.abs(value) / 10) + "." + Math.abs(value) % 10;
            }

            ++shown;
            text = text + "*" + StatCalculator.getStatName(6) + "/$" + (value > 0 ? "+" : "-") + rateText + "%/";
            if (shown % 2 == 0) {
               text = text + "&";
            } else {
               text = text + " ";
            }
         }

         if (stats[7] != 0) {
            String rateText;
            if (Math.abs(value = stats[7]) < 10) {
               rateText = "0." + Math.abs(value);
            } else {
               rateText = "" + (Math.abs(value) / 10) + "." + Math.abs(value) % 10;
            }

            ++shown;
            text = text + "*" + StatCalculator.getStatName(7) + "/$" + (value > 0 ? "+" : "-") + rateText + "%/";
            if (shown % 2 == 0) {
               text = text + "&";
            } else {
               text = text + " ";
            }
         }

         if (shown % 2 == 0) {
            text = text + "&" + calculator.getInfo(id);
         } else {
            text = text + "&" + calculator.getInfo(id);
         }
      } else {
         text = text + calculator.getInfo(id);
      }

      // A record that takes the plain branch and has an empty description (the ItemRecord default)
      // ends up with empty text, so the display name is used instead.
      if (text == null || text.equals("")) {
         text = getDisplayName(equipment, id, calculator.state);
      }

      return text;
   }

   final int getBonusCount() {
      return this.bonuses.size();
   }

   static int[] getStatsForItems(Equipment equipment, GameScreen screen, BattleUnit[] units) {
      // Returns the restored amount for each unit; applyItems runs the same effect and drops the
      // result.
      return (new StatCalculator(screen)).applyItemEffects(equipment, units);
   }

   static void applyItems(Equipment equipment, GameScreen screen, BattleUnit[] units) {
      StatCalculator calculator = new StatCalculator(screen);
      calculator.applyItemEffects(equipment, units);
      return;
   }

   // Picks a random id of the group whose power lies in the given fifth of the group's power range.
   static int rollStatValue(int groupIndex, int band, Random random, GameScreen screen) {
      StatCalculator calculator = new StatCalculator(screen);
      int[] candidates;
      switch(groupIndex) {
      case 1:
         candidates = getAllIndices(1);
         break;
      default:
         int[] all = getAllIndices(groupIndex);
         int min = 9999;
         int max = 0;

         int power;
         for(int i = 0; i < all.length; ++i) {
            // getPrice raises prices by half in battle, so the bands are measured on the price for
            // the current mode.
            if ((power = calculator.getPrice(all[i])) < min) {
               min = power;
            }

            if (power >= max) {
               max = power;
            }
         }

         // The price range is split into five bands of equal integer width: with prices from 100
         // to 600 the step is 100, and band 2 covers 300 to 400.
         int step = (max - min) / 5;
         // Both ends are inclusive, so a price on a boundary belongs to two bands. Truncation can
         // also leave the top of the range outside band 4: prices 0 to 14 give step 2, band 4
         // covers 8 to 10, and prices 11 to 14 are never picked.
         int low = min + band * step;
         int high = min + (band + 1) * step;
         Vector matches = new Vector();

         for(int i = 0; i < all.length; ++i) {
            if ((power = calculator.getPrice(all[i])) >= low && power <= high) {
               // Ids are kept as strings in the Vector and parsed back into the int array below.
               matches.addElement("" + all[i]);
            }
         }

         candidates = new int[matches.size()];

         for(int i = 0; i < candidates.length; ++i) {
            candidates[i] = Integer.parseInt((String)matches.elementAt(i));
         }

         matches.removeAllElements();
      }

      // One candidate is drawn with GfxUtil.randomInt over the candidate count; group 1 draws from
      // every id of its group, whatever the band.
      int pick = GfxUtil.randomInt(random, candidates.length);
      return candidates[pick];
   }

   static boolean isLocked(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      return groups[groupIndex].findAction(id).special;
   }

   static int getGroupIndex(int id, GameScreen screen) {
      new StatCalculator(screen);
      return id / groupSize;
   }

   static int getPrice(int id, GameScreen screen) {
      return (new StatCalculator(screen)).getPrice(id);
   }

   static boolean isCombinable(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      return groups[groupIndex].flagC;
   }

   static Image loadWeaponIcon(int id, GameScreen screen) {
      StatCalculator calculator = new StatCalculator(screen);
      // The loaded image is stored in the screen's weaponIcon field and then returned, so the
      // screen keeps it for later calls.
      calculator.state.weaponIcon = GfxUtil.loadImage(calculator.state.weaponIcon, "/ui/weaponicon.png");
      return calculator.state.weaponIcon;
   }

   static String getGroupName(int groupIndex) {
      // -1 selects the label for all weapons instead of a group name.
      return groupIndex == -1 ? "所有武器" : groups[groupIndex].name;
   }

   static int getForgeLimit(int id, GameScreen screen) {
      StatCalculator calculator = new StatCalculator(screen);
      int groupIndex = getGroupIndex(id, calculator.state);
      return groups[groupIndex].findAction(id).forgeLimit;
   }

   static void clearCache() {
      if (groups == null) {
         return;
      } else {
         // Only the icon references are dropped, so groups and their records stay in place;
         // System.gc then asks the VM to reclaim the images.
         for(int i = 0; i < groups.length; ++i) {
            groups[i].icon = null;
         }

         System.gc();
         return;
      }
   }

   static int getExchangePrice(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      return groups[groupIndex].findAction(id).exchangePrice;
   }

   static int getIconIndex(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      return groups[groupIndex].findAction(id).iconIndex;
   }

   static int[] getBrokenIndices(int groupIndex) {
      Vector found = new Vector();
      // Collects the typeIds of records flagged isBroken, in table order; an empty array means
      // none are flagged.
      for(int i = 0; i < groups[groupIndex].actions.length; ++i) {
         if (groups[groupIndex].actions[i].isBroken) {
            found.addElement("" + groups[groupIndex].actions[i].typeId);
         }
      }

      int[] ids = new int[found.size()];
      for(int i = 0; i < ids.length; ++i) {
         ids[i] = Integer.parseInt((String)found.elementAt(i));
      }

      return ids;
   }

   static int[] getSpeedIndices(int groupIndex) {
      Vector found = new Vector();
      for(int i = 0; i < groups[groupIndex].actions.length; ++i) {
         // Keeps records with a positive exchangePrice; zero, the ItemRecord default, leaves a
         // record out.
         if (groups[groupIndex].actions[i].exchangePrice > 0) {
            found.addElement("" + groups[groupIndex].actions[i].typeId);
         }
      }

      int[] ids = new int[found.size()];
      for(int i = 0; i < ids.length; ++i) {
         ids[i] = Integer.parseInt((String)found.elementAt(i));
      }

      return ids;
   }

   static int[] getAllIndices(int groupIndex) {
      // Gives every record's typeId in table order, with no filtering.
      int[] ids = new int[groups[groupIndex].actions.length];
      for(int i = 0; i < ids.length; ++i) {
         ids[i] = groups[groupIndex].actions[i].typeId;
      }

      return ids;
   }

   static {
      // groups starts null, and every lookup through it throws until it is assigned; 100 ids are
      // reserved per group.
      groups = null;
      groupSize = 100;
   }

   static int getLevelRequirement(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      short requiredLevel = groups[groupIndex].findAction(id).requiredLevel;
      return requiredLevel;
   }

   static boolean isRare(int id, GameScreen screen) {
      int groupIndex = getGroupIndex(id, screen);
      return groups[groupIndex].flagE;
   }

   static int getMaxDurability(int id, GameScreen screen) {
      new StatCalculator(screen);
      int groupIndex = id / groupSize;
      short durability;
      // A negative durability is reported as 0, which getDescription prints as unlimited.
      if ((durability = groups[groupIndex].findAction(id).durability) < 0) {
         durability = 0;
      }

      return durability;
   }
}
