/**
 * Computes equipment stats, descriptions and prices from the Equipment.groups table and applies
 * consumable effects to battle units. It uses the GameScreen for its battle field and for
 * describeCard and showText. A non-null battle marks combat: prices rise by half, and most healing
 * is only calculated and returned rather than applied. computeStats builds the base stat array
 * from the record and adds the stats of every bonus, recursing through Equipment.getStats.
 */
public final class StatCalculator {
      GameScreen state;

   public StatCalculator(GameScreen state) {
      this.state = state;
   }

   /**
    * Indices match the positions in a record's statValues array; any index outside 0 to 7 gives an
    * empty name.
    */
   static String getStatName(int stat) {
      switch(stat) {
      case 0:
         return "气血";
      case 1:
         return "内力";
      case 2:
         return "攻击";
      case 3:
         return "内攻";
      case 4:
         return "防御";
      case 5:
         return "内防";
      case 6:
         return "躲闪率";
      case 7:
         return "暴击率";
      default:
         return "";
      }
   }

   final String getInfo(int id) {
      return Equipment.groups[id / Equipment.groupSize].findAction(id).description;
   }

   final int[] computeStats(Equipment equipment, int id) {
      // The array is as long as the record's statValues, and the base values are copied into it so
      // bonuses can be added without changing the record.
      int[] stats = new int[Equipment.groups[id / Equipment.groupSize].findAction(id).statValues.length];

      for(int i = 0; i < stats.length; ++i) {
         stats[i] = Equipment.groups[id / Equipment.groupSize].findAction(id).statValues[i];
      }

      if (equipment != null) {
         int count = equipment.bonuses.size();

         for(int i = 0; i < count; ++i) {
            Equipment bonus = (Equipment)equipment.bonuses.elementAt(i);
            // Each bonus's group field is used as an item id, and getStats recurses into that
            // bonus's own bonuses. A bonus array longer than stats would run past the end of
            // stats.
            int[] extra = Equipment.getStats(bonus, bonus.group, this.state);

            for(int j = 0; j < extra.length; ++j) {
               stats[j] += extra[j];
            }
         }
      }

      return stats;
   }

   final int[] applyItemEffects(Equipment item, BattleUnit[] units) {
      // restored[slot] stays 0 for null units and for groups that set no amount.
      int[] restored = new int[units.length];
      String message = "";
      // These tables are indexed by item.group minus the first group of its case, so group 3 uses
      // hpPercent[1], which is 80 percent.
      int[] hpFlat = new int[]{100, 250};
      int[] mpFlat = new int[]{80, 200};
      int[] hpPercent = new int[]{50, 80};
      int[] mpPercent = new int[]{50, 80};
      int[][] bothPercent = new int[][]{{60, 30}, {100, 70}};

      for(byte slot = 0; slot < units.length; ++slot) {
         BattleUnit unit;
         int previousMp;
         message = "";
         if ((unit = units[slot]) != null && unit.alive) {
            switch(item.group) {
            case 0:
            case 1:
               restored[slot] = unit.hp;
               restored[slot] += hpFlat[item.group];
               // The gain is clamped so hp never exceeds baseMaxHp. For example, hp 180 with max
               // 250 and group 1 adds 250, giving 430, which is capped to 250, so restored is 70.
               if (restored[slot] > unit.baseMaxHp) {
                  restored[slot] = unit.baseMaxHp;
               }

               restored[slot] -= unit.hp;
               // In battle, the gain is only computed and returned, not applied; the
               // caller must apply it.
               if (this.state.battle == null) {
                  unit.hp += restored[slot];
                  message = this.state.describeCard(unit, true) + "体力恢复了" + restored[slot];
               }
               break;
            case 2:
            case 3:
               restored[slot] = unit.hp;
               // Percentages are taken of baseMaxHp with integer division: a max of 301 with group
               // 2 adds 150.
               restored[slot] += unit.baseMaxHp * hpPercent[item.group - 2] / 100;
               if (restored[slot] > unit.baseMaxHp) {
                  restored[slot] = unit.baseMaxHp;
               }

               restored[slot] -= unit.hp;
               if (this.state.battle == null) {
                  unit.hp += restored[slot];
                  message = this.state.describeCard(unit, true) + "体力恢复了" + restored[slot];
               }
               break;
            case 4:
            case 5:
               restored[slot] = unit.mp;
               restored[slot] += mpFlat[item.group - 4];
               if (restored[slot] > unit.maxMp) {
                  restored[slot] = unit.maxMp;
               }

               restored[slot] -= unit.mp;
               if (this.state.battle == null) {
                  unit.mp += restored[slot];
                  message = this.state.describeCard(unit, true) + "内力恢复了" + restored[slot];
               }
               break;
            case 6:
            case 7:
               restored[slot] = unit.mp;
               restored[slot] += unit.maxMp * mpPercent[item.group - 6] / 100;
               if (restored[slot] > unit.maxMp) {
                  restored[slot] = unit.maxMp;
               }

               restored[slot] -= unit.mp;
               if (this.state.battle == null) {
                  unit.mp += restored[slot];
                  message = this.state.describeCard(unit, true) + "内力恢复了" + restored[slot];
               }
               break;
            case 8:
            case 9:
               restored[slot] = unit.hp;
               // Group 8 restores 60 percent of HP and 30 percent of MP; group 9 restores 100
               // percent and 70 percent.
               restored[slot] += unit.baseMaxHp * bothPercent[item.group - 8][0] / 100;
               if (restored[slot] > unit.baseMaxHp) {
                  restored[slot] = unit.baseMaxHp;
               }

               restored[slot] -= unit.hp;
               if (this.state.battle == null) {
                  unit.hp += restored[slot];
                  message = this.state.describeCard(unit, true) + "体力恢复了" + restored[slot];
               }

               previousMp = unit.mp;
               // The MP half changes mp even in battle, unlike the HP half.
               unit.mp += unit.maxMp * bothPercent[item.group - 8][1] / 100;
               if (unit.mp > unit.maxMp) {
                  unit.mp = unit.maxMp;
               }

               if (this.state.battle == null) {
                  int mpGain = unit.mp - previousMp;
                  message = message + "内力恢复了" + mpGain;
               }
               break;
            case 10:
               if (this.state.battle != null) {
                  message = "战斗中不可使用";
               }
               break;
            case 11:
               // A revive on a living unit adds half of max HP, up to the max, and only outside
               // the overlay.
               unit.alive = true;
               // The amount is half of baseMaxHp, with a minimum of 1: a max of 1 gives 0, which
               // is raised to 1.
               restored[slot] = unit.baseMaxHp * 50 / 100;
               if (restored[slot] == 0) {
                  restored[slot] = 1;
               }

               if (this.state.battle == null) {
                  unit.hp += restored[slot];
                  if (unit.hp > unit.baseMaxHp) {
                     unit.hp = unit.baseMaxHp;
                  }
                  unit.mp += unit.maxMp / 2;
                  if (unit.mp > unit.maxMp) {
                     unit.mp = unit.maxMp;
                  }

                  message = this.state.describeCard(unit, true) + "复活了";
               }
               break;
            case 12:
               if (this.state.battle == null) {
                  message = "只能在战斗中使用";
               } else if (BattleUnit.hasBuff(unit, 5)) {
                  BattleUnit.removeBuff(unit, 5);
               }
               break;
            default:
               break;
            }
         } else if (unit != null && !unit.alive) {
            // A dead unit reacts only to groups 11 and 12. For group 11 it is revived even in
            // battle; hp rises by the amount with no cap, and mp is capped at maxMp.
            if (item.group == 11) {
               unit.alive = true;
               restored[slot] = unit.baseMaxHp * 50 / 100;
               if (restored[slot] == 0) {
                  restored[slot] = 1;
               }

               unit.hp += restored[slot];
               unit.mp += unit.maxMp / 2;
               if (unit.mp > unit.maxMp) {
                  unit.mp = unit.maxMp;
               }

               if (this.state.battle == null) {
                  message = this.state.describeCard(unit, true) + "复活了";
               }
            } else if (item.group == 12) {
               if (this.state.battle == null) {
                  message = "只能在战斗中使用";
               } else if (BattleUnit.hasBuff(unit, 5)) {
                  BattleUnit.removeBuff(unit, 5);
               }
            }
         }

         // message is reset per slot, so a later slot with no effect shows no text.
         if (!message.equals("") && this.state.battle == null) {
            this.state.showText(message);
         }
      }

      return restored;
   }

   // The price is half again as much in battle.
   final int getPrice(int id) {
      int price = Equipment.groups[id / Equipment.groupSize].findAction(id).price;
      if (this.state.battle != null) {
         // Uses integer arithmetic, so a price of 25 becomes 37.
         price = price * 3 / 2;
      }

      return price;
   }
}
