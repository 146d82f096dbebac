/*
 * Models one battle participant: its stats, skill table, equipment, buffs, and the per-tick
 * animation state machine that plays attacks, hits, casts, deaths and retreats. Callers start an
 * action with one of the begin methods, which set `state`, the shared static `phase` and
 * `phaseTick`, and timers. updateState then advances that state once per tick, landing damage
 * through applyHit and buffs through applyBuff, and draw paints the same state from the same
 * counters. Stats are rebuilt in layers: template base values and level growth (setLevel,
 * advanceLevel), then GameScreen.equipGrid bonuses and equipment, then buff percentages in
 * refreshStats. Because `phase` and `phaseTick` are static, every unit in a phased state reads and
 * writes one sequence counter. draw is not read-only: it maintains buff 33, finishes revives,
 * counts down marks and zeroes the screen's stored hero coordinates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
    /**
     * Templates indexed by unit type. initSummons reads templates[type] inside the constructor, so
     * this array must be filled before any unit is built. Every stat, name, flag and loot lookup
     * also indexes it by `type`.
     */
    static Descriptor[] templates = null;
    /**
     * Level cap for types 0-2: once level equals this value, advanceLevel only drains exp instead
     * of raising the level.
     */
    public static int maxTurns = 100;
    boolean enabled = true;
    int posX;
    int posY;
    int width;
    int height;
    String label = "";
    /**
     * Per-target effect list passed to beginGroupAttack. State 6 indexes it with the same index as
     * screen.heroes, so it needs at least as many entries as that array.
     */
    private IconPainter[] skillList;
    boolean actionDone = false;
    boolean marked = false;
    private GameScreen screen;
    /**
     * Index into templates and the animation registry. Types 0-2 use their own growthTable row,
     * get equipGrid bonuses and learn level skills; higher types use growthTable[3].
     */
    int type;
    /**
     * Row of GameScreen.equipGrid read by applyStatBonuses; the constructor sets it equal to type.
     */
    int profileType;
    int hp;
    int baseMaxHp;
    int maxHp;
    int attack;
    int baseAttack;
    int luck;
    int baseLuck;
    /**
     * CooldownCounter popups queued by addFloatingNumber, state 11 and the kind 24 effect.
     */
    Vector effects;
    int agility;
    int baseAgility;
    int accuracy;
    int baseAccuracy;
    int magic;
    int baseMagic;
    int defense;
    int baseDefense;
    int mp;
    int energy;
    int maxEnergy = 100;
    int maxMp;
    int baseMaxMp;
    /**
     * Animation state switched on by both updateState and draw. 0 is idle and is what resetState
     * returns to; 8 has no case in either switch.
     */
    int state;
    /**
     * Paints left to show the mark image during the hit reaction; draw decrements it and
     * updateState never does.
     */
    int markTimer;
    int[] coords = new int[2];
    /**
     * Set to 20 by applyHit and lowered once per tick in states 2, 5 and 9. draw reads it to
     * choose the shake offset, slash frame and hit-effect frame, so its 20 ticks are the length of
     * a hit reaction.
     */
    private int hitTimer = 0;
    private int deathFrame = 0;
    /**
     * Signed amount of the last hit, negative for damage as the damage split in applyHit shows; it
     * is cleared when the hit reaction ends.
     */
    int lastDamage = 0;
    /**
     * Amount held between the start of an action and its effect. beginAttack stores the damage
     * that applyHit lands on the hit frame; beginRestore stores the hp or mp applied at
     * effectFrame 4 of state 11.
     */
    private int pendingAmount = 0;
    /**
     * Set to 20 at cast start and counted down in state 6 while the panel is in state 2 and action
     * is 0, never below -1. It is set to -1 when the wind-up frames run out.
     */
    private int castTimer = 0;
    /**
     * Set to 10 at cast start. Once the skill's effect panel finishes, it counts down one per
     * tick, giving ten application passes; effects guarded by `effectTimer == 10` run on the first
     * pass only.
     */
    private int effectTimer = 0;
    boolean busy;
    ItemPanel currentSkill = null;
    int level = 0;
    int exp = 0;
    /**
     * Exp required for the next level, from GameScreen.expForLevel. advanceLevel subtracts it from
     * exp before recomputing it, so surplus exp carries over.
     */
    int expNeeded = 0;
    static byte slotWidth = 2;
    /**
     * Thirty rows of {skill id, second value}. The second value is addSkill's slot or
     * incrementSkill's count. An empty row has -1 in column 0, which the constructor sets for
     * every row and removeSkill restores.
     */
    int[][] skills = new int[30][BattleUnit.slotWidth];
    boolean alive = true;
    /**
     * Seven slots allocated by initSummons; applyEquipment skips null slots.
     */
    Equipment[] equipment;
    int[] grid;
    /**
     * -1 means off. The begin methods and resetState set it to -1, and updateState lowers a
     * non-negative value by 2 per tick.
     */
    private int blinkTimer = -1;
    /**
     * Number of filled skill rows, kept by addSkill, incrementSkill and removeSkill; both add
     * paths refuse at 30.
     */
    int skillCount = 0;
    int counter = 0;
    /**
     * Direction flag from the begin methods. -1 selects playerRows in states 4 and 7, enables
     * damage sharing and reduction in applyHit, and lets setState strip a party member holding
     * buff 32.
     */
    int side = 0;
    int order = 0;
    static boolean sharedFlag = false;
    /**
     * Sequence index in the unit's Animation. 0 is the base sequence; 1 is the attack or cast
     * sequence, used when the animation has more than one.
     */
    int action = 0;
    /**
     * Frame counter shared by the revive overlay in draw, state 11, and phase 5 of states 1 and 6.
     */
    private int effectFrame = 0;
    /**
     * While true, draw plays screen.battle.magicAnim over the unit and brings it back near that
     * animation's last frame.
     */
    boolean reviving;
    int frame = 0;
    /**
     * Set in state 6 when the cast frames have run out. Together with the panel returning to state
     * 0 it starts the effect passes, and it is cleared when effectTimer reaches 0.
     */
    private boolean skillFired = false;
    /**
     * Copied from the `reverse` argument. After a cast it selects phase 6 instead of 4, and in
     * state 11 it makes the pending amount hp instead of mp.
     */
    private boolean alternate = false;
    /**
     * Active buffs as IconPainter objects whose `phase` field is the buff kind; applyBuff keeps
     * one per kind. A null vector makes every query return false or 1 and makes applyBuff refuse.
     */
    Vector buffs;
    boolean[] flags = new boolean[2];
    boolean hidden = false;
    private boolean critical = false;
    /**
     * Step within the current state's sequence, shared by all units. The begin methods reset it,
     * so starting a phased state restarts the sequence for any other unit already in one.
     */
    private static int phase = 0;
    /**
     * Tick counter for the current phase, shared like `phase`. draw also uses it as a pixel offset
     * while a unit walks.
     */
    static int phaseTick = 0;
    /**
     * Paint count for the immune mark. It is set to 10 when a kind 3, 26 or 27 effect meets a
     * target of type 10-33 or 48-50, and while positive the target takes no debuff in state 6.
     */
    int immuneTimer;
    /**
     * Paint count for the miss mark, set to 10 when such an effect has dirty false; like
     * immuneTimer, it blocks debuffs in state 6 while positive.
     */
    int missTimer;
    /**
     * Once-per-round flags for buff kinds 44, 46 and 48 in applyBattleEffects. updateState
     * replaces the array before each round so they can fire again.
     */
    private static boolean[] triggered = new boolean[3];
    /**
     * {shown, x, y} of the critical-hit marker. draw writes it during the first hit frames when
     * screen.criticalHit is set; this class only ever sets element 0 to 1.
     */
    static int[] hitMarker = {0, 0, 0};

    /**
     * Builds a Registry for the screen before the static lookup, as getBattleAnimation and
     * getStats also do. It then returns the cached Animation for the type index through
     * Registry.getOrCreateCache.
     */
    public static Animation getAnimation(int index, GameScreen gs) {
        new Registry(gs);
        Animation anim = Registry.getOrCreateCache(index);
        return anim;
    }

    /**
     * Animation used for hit frames. With flippedSprites set it returns the registry record's
     * secondary Animation, created on first use from the record's path with mode 1 and reused
     * afterwards. Otherwise it returns the same cache as getAnimation.
     */
    public static Animation getBattleAnimation(int index, GameScreen gs) {
        new Registry(gs);
        Animation anim;
        if (GameScreen.game.flippedSprites) {
            Descriptor tmpl = templates[index];
            Record rec = Registry.findEntry(tmpl.imageId);
            if (rec.secondary == null) {
                rec.secondary = new Animation(rec.path, 1);
            }
            anim = rec.secondary;
        } else {
            anim = Registry.getOrCreateCache(index);
        }
        return anim;
    }

    /**
     * Maps the action kind of the equipment's group (group % 100 selects the action) to a value.
     * Kinds 0-2 give 0, 3-5 give kind - 2 (so 4 gives 2), 6-9 give 3, 10 gives -2, and any other
     * kind is returned unchanged.
     */
    static int getTargetChance(Equipment e, int type) {
        int v = Equipment.groups[type].actions[e.group % 100].kind;
        if (v < 3) {
            v = 0;
        } else if (v < 6) {
            v -= 2;
        } else if (v < 10) {
            v = 3;
        } else if (v == 10) {
            v = -2;
        }
        return v;
    }

    /**
     * Kinds below 3 match only the slot equal to kind % 3, so kind 1 matches slot 1 alone; kind 3
     * or more matches every slot.
     */
    static boolean matchesSlot(Equipment player, int targetType, int slot) {
        byte v = Equipment.groups[targetType].actions[player.group % 100].kind;
        if (v < 3) {
            if (v % 3 == slot) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Types 0-2 are rebuilt directly: each base stat is the template value plus growth × (level -
     * 1), e.g. 100 + 12 × 4 = 148 at level 5. Other types restart at level 1 with template values
     * and replay advanceLevel up to the target, adding each level's growth one step at a time.
     */
    static void setLevel(BattleUnit unit, int level, boolean recalcEquip) {
        if (unit.type < 3) {
            unit.level = level;
            unit.expNeeded = GameScreen.expForLevel(unit.level);
            int[] rates = getStats(unit.type, unit.screen);
            int[] extra = new int[6];
            int[] mul;
            if (unit.type < 3) {
                mul = GameScreen.growthTable[unit.type];
            } else {
                mul = GameScreen.growthTable[3];
                extra[0] = 5 * unit.level * unit.level;
                extra[1] = unit.level * unit.level;
                extra[2] = unit.level * unit.level;
                extra[3] = unit.level * unit.level;
                extra[4] = unit.level * unit.level / 2;
                extra[5] = unit.level * unit.level / 2;
            }
            unit.baseMaxHp = rates[0] + mul[0] * (unit.level - 1) + extra[1];
            unit.baseMaxMp = rates[1] + mul[1] * (unit.level - 1) + extra[2];
            unit.baseAttack = rates[2] + mul[2] * (unit.level - 1) + extra[3];
            unit.baseDefense = rates[3] + mul[3] * (unit.level - 1) + extra[0];
            unit.baseAgility = rates[4] + mul[4] * (unit.level - 1) + extra[4];
            unit.baseMagic = rates[6] + mul[6] * (unit.level - 1);
            unit.baseLuck = rates[7] + mul[7] * (unit.level - 1);
            unit.baseAccuracy = rates[5] + mul[5] * (unit.level - 1) + extra[5];
            // recalcStats(false) resets derived stats to the new bases while keeping the hp and mp
            // shortfall, so equipment and equipGrid bonuses must be added after it or they would
            // be wiped.
            recalcStats(unit, false);
            for (int i = 0; i < unit.equipment.length; i++) {
                applyEquipment(unit, unit.equipment[i]);
            }
            if (unit.type < 3) {
                applyStatBonuses(unit);
            }
            // A shortfall larger than the new maximum leaves a negative value, which these clamps
            // lift to 0. For example, maxHp 100 and hp 10 with a new base of 50 gives 50 - 90 =
            // -40.
            if (unit.hp < 0) {
                unit.hp = 0;
            }
            if (unit.mp < 0) {
                unit.mp = 0;
            }
            if (unit.energy < 0) {
                unit.energy = 0;
            }
            return;
        }
        unit.level = 1;
        int[] rates = getStats(unit.type, unit.screen);
        unit.baseMaxHp = rates[0];
        unit.baseMaxMp = rates[1];
        unit.baseAttack = rates[2];
        unit.baseDefense = rates[3];
        unit.baseAgility = rates[4];
        unit.baseMagic = rates[6];
        unit.baseLuck = rates[7];
        unit.baseAccuracy = rates[5];
        recalcStats(unit, false);
        // For these types advanceLevel raises the level by one per call, so the loop runs level -
        // 1 times; a target of 1 or less leaves the unit at level 1.
        while (unit.level < level) {
            advanceLevel(unit);
        }
    }

    /**
     * Allocates seven empty equipment slots and a seven-entry grid. Entry 0 is the template's
     * flagCode, entries 1-3 hold 3, 4 and 5, and entries 4-6 hold 10.
     */
    private static void initSummons(BattleUnit unit) {
        unit.grid = new int[7];
        unit.equipment = new Equipment[7];
        unit.grid[0] = templates[unit.type].flagCode;
        for (int i = 1; i < unit.grid.length - 3; i++) {
            unit.grid[i] = i + 2;
        }
        unit.grid[4] = 10;
        unit.grid[5] = 10;
        unit.grid[6] = 10;
    }

    /**
     * Leaves every stat at zero until setLevel or refreshStats fills them. templates must already
     * hold an entry for `type`.
     */
    public BattleUnit(GameScreen gs, int type) {
        this.effects = new Vector();
        this.busy = false;
        this.hidden = false;
        this.order = 0;
        this.reviving = false;
        this.skillCount = 0;
        this.counter = 0;
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = false;
        }
        this.type = type;
        this.profileType = this.type;
        initSummons(this);
        this.screen = gs;
        this.marked = false;
        this.level = 1;
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i][0] = -1;
        }
        this.buffs = new Vector();
        this.alive = true;
        this.exp = 0;
        this.expNeeded = GameScreen.expForLevel(this.level);
    }

    /**
     * Queues a CooldownCounter popup on the unit's effects list. Hp popups also change hp through
     * changeHp, but mana popups change nothing, so callers showing mana adjust mp themselves, as
     * kinds 34 and 48 do.
     */
    private static void addFloatingNumber(BattleUnit unit, int amount, boolean mana, boolean crit) {
        CooldownCounter popup = new CooldownCounter();
        popup.mana = mana;
        popup.crit = crit;
        popup.value = amount;
        unit.effects.addElement(popup);
        if (!mana) {
            changeHp(unit, amount);
        }
    }

    /**
     * Returns 1 when any row holds a skill id, otherwise 0, as an int rather than a boolean.
     */
    static int hasSkills(BattleUnit unit) {
        for (int i = 0; i < unit.skills.length; i++) {
            if (unit.skills[i][0] != -1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * At the cap, types 0-2 only lose expNeeded from exp, floored at 0, and keep their level.
     * Otherwise the level rises, `alive` is set, and exp is reduced by the old requirement before
     * expNeeded is recomputed for the new level.
     */
    static void advanceLevel(BattleUnit unit) {
        if (unit.type < 3 && unit.level == maxTurns) {
            unit.exp -= unit.expNeeded;
            if (unit.exp < 0) {
                unit.exp = 0;
            }
            return;
        }
        unit.level++;
        unit.alive = true;
        // Types 0-2 learn a skill at levels 10, 20 and 30, with id level / 10 + type × 4; type 2
        // at level 20 gets 2 + 8 = 10. A skill already known is skipped and no message is queued.
        if (unit.level % 10 == 0 && unit.level <= 30 && unit.type <= 2) {
            int skill = unit.level / 10 + (unit.type << 2);
            if (!hasSkill(unit, skill)) {
                StringBuffer sb = new StringBuffer();
                GameScreen.queueMessage(sb.append(getName(unit.type)).append("获得技能").append(ItemPanel.getSkillName(skill, unit.screen)).toString(), null);
                addSkill(unit, skill, 1);
            }
        }
        unit.exp -= unit.expNeeded;
        if (unit.exp < 0) {
            unit.exp = 0;
        }
        unit.expNeeded = GameScreen.expForLevel(unit.level);
        int[] mul;
        if (unit.type < 3) {
            mul = GameScreen.growthTable[unit.type];
        } else {
            mul = GameScreen.growthTable[3];
        }
        // Each growth value is added to the current, maximum and base stat together, so the gain
        // shows at once without rebuilding equipment or buffs. Hp and mp rise by the same amount
        // as their maxima, and entries past index 7 are ignored.
        for (int i = 0; i < mul.length; i++) {
            int gain = mul[i];
            switch (i) {
            case 0:
                unit.hp += gain;
                unit.maxHp += gain;
                unit.baseMaxHp += gain;
                break;
            case 1:
                unit.mp += gain;
                unit.maxMp += gain;
                unit.baseMaxMp += gain;
                break;
            case 2:
                unit.attack += gain;
                unit.baseAttack += gain;
                break;
            case 3:
                unit.defense += gain;
                unit.baseDefense += gain;
                break;
            case 4:
                unit.agility += gain;
                unit.baseAgility += gain;
                break;
            case 5:
                unit.accuracy += gain;
                unit.baseAccuracy += gain;
                break;
            case 6:
                unit.magic += gain;
                unit.baseMagic += gain;
                break;
            case 7:
                unit.luck += gain;
                unit.baseLuck += gain;
                break;
            default:
                break;
            }
        }
    }

    static int getTemplateType(int type) {
        return templates[type].flagCode;
    }

    static boolean hasSkill(BattleUnit unit, int skill) {
        for (int i = 0; i < unit.skills.length; i++) {
            if (skill == unit.skills[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every row holding the skill and lowers skillCount once per cleared row. The emptied
     * row (the last one if several matched) is then moved to the end and the rows after it shift
     * up one, so filled rows keep their order; the row arrays are reused, not reallocated.
     */
    static void removeSkill(BattleUnit unit, int skill) {
        byte removed = -1;
        for (byte i = 0; i < unit.skills.length; i++) {
            if (skill == unit.skills[i][0]) {
                unit.skills[i][0] = -1;
                unit.skills[i][1] = 0;
                unit.skillCount--;
                removed = i;
            }
        }
        if (removed != -1) {
            int[] tmp = unit.skills[removed];
            for (byte i = removed; i < unit.skills.length - 1; i++) {
                unit.skills[i] = unit.skills[i + 1];
            }
            unit.skills[unit.skills.length - 1] = tmp;
        }
    }

    /**
     * Fails when thirty skills are held, when the skill is already present, or when no row is
     * empty; otherwise the first empty row takes {skill, slot}.
     */
    static boolean addSkill(BattleUnit unit, int skill, int slot) {
        if (unit.skillCount >= 30) {
            return false;
        } else if (hasSkill(unit, skill)) {
            return false;
        } else {
            for (int i = 0; i < unit.skills.length; i++) {
                if (unit.skills[i][0] == -1) {
                    unit.skills[i][0] = skill;
                    unit.skills[i][1] = slot;
                    if (unit.skillCount <= 30) {
                        unit.skillCount++;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uses a marker value for the row search. A known skill's own row is found and its second
     * value incremented. Otherwise replaceAt stays -1, and the first empty row takes the skill
     * with its second value raised from the 0 an empty row holds, so a new skill starts at 1.
     */
    static boolean incrementSkill(BattleUnit unit, int skill) {
        if (unit.skillCount >= 30) {
            return false;
        }
        int replaceAt = -1;
        if (hasSkill(unit, skill)) {
            replaceAt = skill;
        }
        for (int i = 0; i < unit.skills.length; i++) {
            if (unit.skills[i][0] == replaceAt) {
                unit.skills[i][0] = skill;
                unit.skills[i][1]++;
                if (unit.skillCount <= 30) {
                    unit.skillCount++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a skill cast (state 6). It builds an ItemPanel for skillId over the targets, loads
     * one effect node per comma-separated entry of the skill's sprite path, and lays out timed
     * effect positions on each target. `skills` becomes skillList, and `reverse` selects the
     * closing phase.
     */
    static void beginGroupAttack(BattleUnit unit, int skillId, IconPainter[] skills, int icon, BattleUnit[] targets, int side, boolean crit, boolean reverse) {
        unit.action = 0;
        unit.action = 0;
        unit.critical = crit;
        unit.currentSkill = null;
        unit.currentSkill = new ItemPanel(unit.screen, skillId);
        ItemPanel panel = unit.currentSkill;
        // +1 when the caster is screen.character, otherwise -1. It seeds panel.frame for every
        // node and is flipped for nodes marked @myOwn.
        int dir = unit == unit.screen.character ? 1 : -1;
        panel.items = targets;
        panel.sheet = new TreeNode(panel.context);
        TreeNode root = panel.sheet;
        int id = panel.x;
        new ItemData(panel.context);
        String data = ItemData.getSpritePath(id);
        int index = 0;
        int commas = 0;
        // Counts commas to size the node array: "a,b,c" has two commas and gives three children.
        for (byte i = 0; i < data.length(); i++) {
            String x = data.substring(i, i + 1);
            if (x.equals(",")) {
                commas++;
            }
        }
        root.children = new TreeNode[commas + 1];
        int childCount = 0;
        int loaded;
        // each comma-separated entry names a text block describing one effect node
        while (true) {
            int comma = data.indexOf(",", index);
            if (comma == -1) {
                comma = data.length();
            }
            String nodeName = data.substring(index, comma);
            index = comma + 1;
            String nodeData;
            // A missing or empty resource text ends parsing with loaded set to 0, so no effect
            // slots are laid out, even for entries parsed before it.
            if ((nodeData = GameScreen.game.readResourceText(nodeName)) == null || nodeData.equals("")) {
                loaded = 0;
                break;
            }
            int start = nodeData.indexOf("<init>", 0);
            // Only the text between <init> and </init> is searched for tags. Each value is read
            // from after the tag's colon up to the next CRLF, so resources need CRLF line endings;
            // "@count:3\r\n" gives 3.
            String textData = nodeData.substring(start + 1, nodeData.indexOf("</init>", start));
            TreeNode node = new TreeNode(root.parent);
            int pos = textData.indexOf(":", textData.indexOf("@name:", 0));
            String name = textData.substring(pos + 1, textData.indexOf("\r\n", pos));
            node.style = new Animation(name);
            // These checks run in order and each later match overwrites align, so a text with both
            // @middle and @randomall ends up as "randomall".
            if (textData.indexOf("@middle", 0) != -1) {
                node.align = "middle";
            }
            if (textData.indexOf("@randomtop!", 0) != -1) {
                node.align = "randomTop";
            }
            if (textData.indexOf("@randombottom!", 0) != -1) {
                node.align = "randomBottom";
            }
            if (textData.indexOf("@randommiddle!", 0) != -1) {
                node.align = "randomMiddle";
            }
            if (textData.indexOf("@randomtopleft!", 0) != -1) {
                node.align = "randomTopLeft";
            }
            if (textData.indexOf("@randomall", 0) != -1) {
                node.align = "randomall";
            }
            if (textData.indexOf("@myOwn", 0) != -1) {
                node.visible = true;
            }
            // @count is the number of copies per target and @frame the delay step between copies.
            // Integer.parseInt throws NumberFormatException if either value is not a plain
            // integer.
            pos = textData.indexOf(":", textData.indexOf("@count", 0));
            node.spacing = Integer.parseInt(textData.substring(pos + 1, textData.indexOf("\r\n", pos)));
            pos = textData.indexOf(":", textData.indexOf("@frame", 0));
            node.padding = Integer.parseInt(textData.substring(pos + 1, textData.indexOf("\r\n", pos)));
            root.children[childCount] = node;
            childCount++;
            // Once comma has been moved to the end of data there is no further comma, which ends
            // the list after its last entry.
            if (data.indexOf(",", comma) == -1) {
                loaded = childCount;
                break;
            }
        }
        int count = loaded;
        for (byte i = 0; i < count; i++) {
            panel.frame = dir;
            panel.state = 2;
            // Slots are laid out target by target, spacing copies each, at index j × spacing +
            // column with delay column × padding. For example, 2 targets with @count 3 give 6
            // slots, and target 1's third copy sits at index 5 with delay 2 × padding.
            panel.slots = new Bounds[panel.sheet.children[i].spacing * panel.items.length];
            if (panel.sheet.children[i].visible) {
                if (panel.frame == -1) {
                    panel.frame = 1;
                } else if (panel.frame == 1) {
                    panel.frame = -1;
                }
            }
            for (int j = 0; j < panel.items.length; j++) {
                for (int column = 0; column < panel.sheet.children[i].spacing; column++) {
                    Bounds bounds = new Bounds();
                    bounds.delay = column * panel.sheet.children[i].padding;
                    panel.slots[j * panel.sheet.children[i].spacing + column] = bounds;
                    BattleUnit target = panel.items[j];
                    TreeNode en = panel.sheet.children[i];
                    int px = target.posX;
                    int py = target.posY;
                    int w = target.width;
                    int h = target.height;
                    // Positions start at the target's posX/posY, and "middle" keeps them.
                    // randomall adds a random x within the width and a random y bounded by h / 3
                    // << 1 (40 for h = 60). randomBottom adds two thirds of the height to y,
                    // randomMiddle half. randomTopLeft adds the width to x only when panel.frame
                    // is -1.
                    if (!en.align.equals("middle")) {
                        if (en.align.equals("randomall")) {
                            px += GfxUtil.randomInt(GameScreen.random, w);
                            py += GfxUtil.randomInt(GameScreen.random, h / 3 << 1);
                        } else if (en.align.equals("randomTop")) {
                            px += GfxUtil.randomInt(GameScreen.random, w);
                        } else if (en.align.equals("randomBottom")) {
                            px += GfxUtil.randomInt(GameScreen.random, w);
                            py += h / 3 << 1;
                        } else if (en.align.equals("randomMiddle")) {
                            px += GfxUtil.randomInt(GameScreen.random, w);
                            py += h / 2;
                        } else if (en.align.equals("randomTopLeft") && panel.frame == -1) {
                            px += w;
                        }
                    }
                    bounds.x = px;
                    bounds.y = py;
                }
            }
        }
        // castTimer 20 and effectTimer 10 start the cast countdowns. phase and phaseTick are
        // shared, so resetting them here restarts the sequence of every unit.
        unit.state = 6;
        unit.castTimer = 20;
        unit.effectTimer = 10;
        unit.skillList = skills;
        unit.lastDamage = 0;
        unit.frame = 0;
        phase = 0;
        phaseTick = 0;
        unit.blinkTimer = -1;
        unit.alternate = reverse;
        unit.side = side;
    }

    /**
     * Enters state 4 with side forced to 1, so updateState shrinks the unit's enemyRows entry by
     * 10 per tick. Once the entry drops below 0, actionDone is cleared and the unit goes idle.
     */
    static void beginStrike(BattleUnit unit, int flag) {
        unit.side = 1;
        unit.blinkTimer = -1;
        unit.state = 4;
    }

    /**
     * Sends every non-null unit into state 12, the idle animation loop, and restarts the shared
     * phase counters.
     */
    static void resetBattleState(BattleUnit[] units) {
        phase = 0;
        phaseTick = 0;
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].state = 12;
                units[i].action = 0;
                units[i].frame = 0;
            }
        }
    }

    /**
     * In state 7 the unit's row grows by 15 per tick until it passes the sprite width plus 30,
     * then the unit is parked in state 8.
     */
    static void beginDefeat(BattleUnit unit, int side) {
        unit.side = side;
        unit.blinkTimer = -1;
        unit.state = 7;
    }

    /**
     * Returns to idle state 0 and clears the per-action flags; phase and phaseTick are not
     * touched.
     */
    static void resetState(BattleUnit unit) {
        unit.blinkTimer = -1;
        unit.castTimer = 0;
        unit.state = 0;
        unit.action = 0;
        unit.frame = 0;
        unit.alternate = false;
        unit.critical = false;
    }

    /**
     * Starts a melee attack (state 1); dmg is stored and landed later by updateState. For type 1
     * with buff 33 it grows by half, and buff 35 cuts it to a tenth, with integer division
     * truncating toward zero: -40 becomes -60, then -6.
     */
    static void beginAttack(BattleUnit unit, int dmg, boolean crit, int side, boolean reverse) {
        phase = 0;
        phaseTick = 0;
        unit.critical = crit;
        unit.blinkTimer = -1;
        unit.state = 1;
        unit.side = side;
        unit.alternate = reverse;
        if (unit.type == 1 && hasBuff(unit, 33)) {
            dmg = dmg * 3 / 2;
        }
        if (unit.buffs != null && hasBuff(unit, 35)) {
            dmg /= 10;
        }
        unit.pendingAmount = dmg;
        unit.action = 0;
        unit.frame = 0;
    }

    /**
     * Matches by kind (`phase`), not by instance, and returns false when the vector is null.
     */
    static boolean hasBuff(BattleUnit unit, int effect) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter buff = (IconPainter) unit.buffs.elementAt(i);
            if (buff.phase == effect) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the level of the first buff of that kind, or 1 when there is none, so a missing buff
     * reads the same as a level 1 buff.
     */
    static int getBuffValue(BattleUnit unit, int effect) {
        if (unit.buffs == null) {
            return 1;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter buff = (IconPainter) unit.buffs.elementAt(i);
            if (buff.phase == effect) {
                return buff.level;
            }
        }
        return 1;
    }

    /**
     * Compares by reference, so another buff of the same kind does not count. State 6 uses this to
     * give one cast's buff to a target only once across its repeated passes.
     */
    private static boolean hasBuffInstance(BattleUnit unit, IconPainter effect) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter e = (IconPainter) unit.buffs.elementAt(i);
            if (e == effect) {
                return true;
            }
        }
        return false;
    }

    /**
     * A buff of the same kind is replaced: the new one is appended and the old one removed, so the
     * new buff ends up last. Returns false only when the vector is null.
     */
    static boolean applyBuff(BattleUnit unit, IconPainter effect) {
        if (unit.buffs == null) {
            return false;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter e = (IconPainter) unit.buffs.elementAt(i);
            if (e.phase == effect.phase) {
                unit.buffs.addElement(effect);
                unit.buffs.removeElement(e);
                return true;
            }
        }
        unit.buffs.addElement(effect);
        return true;
    }

    private static IconPainter getBuff(BattleUnit unit, int effect) {
        if (unit.buffs == null) {
            return null;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter e = (IconPainter) unit.buffs.elementAt(i);
            if (e.phase == effect) {
                return e;
            }
        }
        return null;
    }

    /**
     * Removes only the first buff of that kind.
     */
    static void removeBuff(BattleUnit unit, int effect) {
        if (unit.buffs == null) {
            return;
        }
        for (byte i = 0; i < unit.buffs.size(); i++) {
            IconPainter e = (IconPainter) unit.buffs.elementAt(i);
            if (e.phase == effect) {
                unit.buffs.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Lands one hit, where negative dmg is damage. Any hit first strips buff kinds 3, 26 and 32. A
     * non-mana damage hit on side -1 is split with a party member of another type holding buff 31,
     * then cut by the unit's own buff 38 or 47. The result is applied through addFloatingNumber
     * and starts the 20-tick hit reaction (state 2).
     */
    private static void applyHit(BattleUnit unit, int dmg, IconPainter buff, boolean crit, boolean mana) {
        unit.screen.criticalHit = crit;
        unit.critical = crit;
        removeBuff(unit, 3);
        removeBuff(unit, 26);
        removeBuff(unit, 32);
        if (dmg < 0 && unit.side == -1 && !mana) {
            BattleUnit other;
            if ((other = findWithBuff(unit.screen.party, 31)) != null && other.type != unit.type) {
                // a guardian takes part of the damage
                addFloatingNumber(other, dmg * ItemPanel.getStackedPrice(9, unit.screen, getBuffValue(other, 31)) / 100, false, other.critical);
                // For example, with dmg -100, a 30 share and a 40 reduction from getStackedPrice,
                // the guardian takes -30 and the unit keeps -100 × 60 / 100 = -60. The share is
                // computed from dmg before the reduction.
                dmg = dmg * (100 - ItemPanel.getStackedPrice(5, unit.screen, getBuffValue(other, 31))) / 100;
            }
            // Buff 38 cancels the damage entirely; buff 47 is checked only when 38 is absent, and
            // removes its percentage.
            if (hasBuff(unit, 38)) {
                dmg = 0;
            } else if (hasBuff(unit, 47)) {
                dmg = dmg * (100 - ItemPanel.getStackedPrice(21, unit.screen, getBuffValue(unit, 47))) / 100;
            }
        }
        unit.state = 2;
        unit.hitTimer = 20;
        unit.lastDamage = dmg;
        addFloatingNumber(unit, unit.lastDamage, mana, unit.critical);
    }

    static boolean isAvailable() {
        return true;
    }

    /**
     * Starts the death animation (state 3). On side -1, the first party member holding buff 32
     * loses its whole buff vector; afterwards its buff queries return false or 1 and applyBuff
     * refuses until the vector is replaced.
     */
    static void setState(BattleUnit unit) {
        unit.blinkTimer = -1;
        unit.state = 3;
        unit.deathFrame = 0;
        BattleUnit other;
        if (unit.side == -1 && (other = findWithBuff(unit.screen.party, 32)) != null) {
            other.buffs = null;
        }
    }

    /**
     * Returns the first non-null unit in array order holding that kind, or null.
     */
    private static BattleUnit findWithBuff(BattleUnit[] units, int effect) {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && hasBuff(units[i], effect)) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Advances the unit's current state by one tick, so call it once per tick per unit. States 1,
     * 6, 12 and 13 step through the shared phase; state 10 counts only phaseTick, and the others
     * use their own timers or frame index.
     */
    public static void updateState(BattleUnit unit) {
        stateSwitch: switch (unit.state) {
        // Melee attack. Phase 0 takes 2 ticks (phaseTick +10 up to 20), phase 1 takes 7 and phase
        // 2 takes 6, while draw shows the run-up, dust and arrival. Phase 3 plays the attack
        // frames, and phase 4 resolves on-hit buffs and returns to idle.
        case 1: {
            if (phase == 0) {
                if ((phaseTick += 10) >= 20) {
                    phaseTick = 0;
                    phase = 1;
                }
                break;
            }
            if (phase == 1) {
                if (++phaseTick > 6) {
                    phaseTick = 0;
                    phase = 2;
                }
                break;
            }
            if (phase == 2) {
                if (++phaseTick > 5) {
                    phaseTick = 0;
                    unit.frame = 0;
                    phase = 3;
                    // A type 3 or higher whose animation has one sequence attacks with sequence 0;
                    // every other unit switches to sequence 1.
                    if (unit.type >= 3 && Animation.getSequenceCount(getAnimation(unit.type, unit.screen)) <= 1) {
                        unit.action = 0;
                        break;
                    }
                    unit.action = 1;
                }
                break;
            }
            if (phase == 3) {
                phaseTick++;
                unit.frame++;
                Rect rect;
                // Damage lands on every frame with a non-empty hit box, against the other member
                // of the character / rightHero pair; a unit that is neither lands nothing.
                if ((rect = Animation.getHitBox(getAnimation(unit.type, unit.screen), unit.action, unit.frame)) != null && rect.width > 0 && rect.height > 0) {
                    unit.screen.shakeTimer = 5;
                    if (unit == unit.screen.character) {
                        applyHit(unit.screen.rightHero, unit.pendingAmount, null, unit.critical, false);
                    } else if (unit == unit.screen.rightHero) {
                        applyHit(unit.screen.character, unit.pendingAmount, null, unit.critical, false);
                    }
                }
                if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                    // One-sequence animations also land the pending damage when their frames run
                    // out.
                    if (Animation.getSequenceCount(getAnimation(unit.type, unit.screen)) <= 1) {
                        unit.screen.shakeTimer = 5;
                        if (unit == unit.screen.character) {
                            applyHit(unit.screen.rightHero, unit.pendingAmount, null, unit.critical, false);
                        } else if (unit == unit.screen.rightHero) {
                            applyHit(unit.screen.character, unit.pendingAmount, null, unit.critical, false);
                        }
                    }
                    unit.frame = 0;
                    phase = 4;
                    unit.action = 0;
                }
                break;
            }
            if (phase == 5) {
                if (GameScreen.frameCounter % 2 == 0) {
                    phaseTick++;
                }
                unit.effectFrame = phaseTick % Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action);
                if (phaseTick >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                    phaseTick = 0;
                    phase = 3;
                    unit.action = 1;
                    unit.effectFrame = 0;
                }
                break;
            }
            // Phase 4 reaches this point. triggered is renewed so the once-per-round buffs can
            // fire, on-hit buffs resolve against the opponent, and actionDone is set before the
            // unit goes idle.
            BattleUnit enemy = null;
            if (unit == unit.screen.character) {
                enemy = unit.screen.rightHero;
            } else if (unit == unit.screen.rightHero) {
                enemy = unit.screen.character;
            }
            triggered = new boolean[3];
            applyBattleEffects(unit, enemy);
            unit.actionDone = true;
            resetState(unit);
            break;
        }
        // Hit reaction. Frames advance on two ticks of three and loop. When hitTimer runs out, a
        // living unit goes idle, a dead unit outside the party (or any unit in story mode) dies
        // into state 3, and a dead party member may be offered a revive.
        case 2:
        case 5:
        case 9: {
            if (GameScreen.frameCounter % 3 > 0) {
                unit.frame++;
                if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                    unit.frame = 0;
                }
            }
            unit.hitTimer--;
            if (unit.hitTimer <= 0) {
                unit.screen.criticalHit = false;
                unit.lastDamage = 0;
                if (unit.alive) {
                    resetState(unit);
                    break;
                }
                if (!GameCanvas.storyMode && unit.screen.partyMembers.indexOf(unit) != -1) {
                    // A revive is considered only outside mode 8, with reviveEnabled, and when
                    // anyStanding(true) is false; otherwise the fallen member just goes idle while
                    // not alive. With freeRevive the offer is made at once. Otherwise, a
                    // questIndex of 0 or less with no "true" record under gameName + "jqid" +
                    // questIndex sends the unit to the death animation instead.
                    if (GameScreen.mode != 8 && unit.screen.reviveEnabled && !unit.screen.anyStanding(true)) {
                        if (GameScreen.game.freeRevive) {
                            Shop.offerRevive(unit.screen, unit);
                            break;
                        }
                        int count = Shop.questIndex;
                        String exists = GfxUtil.readRecord(new StringBuffer().append(GameCanvas.gameName).append("jqid").append(count).toString());
                        if (count <= 0 && (exists == null || !exists.equals("true"))) {
                            setState(unit);
                            break;
                        }
                        Shop.offerRevive(unit.screen, unit);
                        break;
                    }
                    resetState(unit);
                    break;
                }
                setState(unit);
            }
            break;
        }
        // Death animation: deathFrame runs through every frame of deathAnimation, then the unit
        // goes idle, still marked not alive.
        case 3: {
            if (unit.deathFrame < Animation.getFrameCount(unit.screen.deathAnimation, 0)) {
                unit.deathFrame++;
                break;
            }
            unit.deathFrame = 0;
            resetState(unit);
            break;
        }
        // Slides the row back by 10 per tick. Once the row goes below 0 it is clamped to 0,
        // actionDone is cleared and the unit goes idle.
        case 4: {
            if (unit.side == -1) {
                int idx = unit.screen.getSlot(unit, true);
                unit.screen.playerRows[idx] -= 10;
                if (unit.screen.playerRows[idx] < 0) {
                    unit.screen.playerRows[idx] = 0;
                    unit.actionDone = false;
                    resetState(unit);
                }
                break;
            }
            int idx = unit.screen.getSlot(unit, false);
            unit.screen.enemyRows[idx] -= 10;
            if (unit.screen.enemyRows[idx] < 0) {
                unit.screen.enemyRows[idx] = 0;
                unit.actionDone = false;
                resetState(unit);
            }
            break;
        }
        // Skill cast. Phase 3 plays the wind-up, fires hits, runs the effect panel and then the
        // ten effect passes; phases 6, 5 and 4 close the action before returning to idle.
        case 6: {
            if (phase == 0) {
                // With phaseTick reset by beginGroupAttack, the first tick leaves phaseTick at 10
                // and phase at 3, so the cast starts in place at once.
                phase = 3;
                if (unit.type >= 3 && Animation.getSequenceCount(getAnimation(unit.type, unit.screen)) <= 1) {
                    unit.action = 0;
                } else {
                    unit.action = 1;
                }
                if ((phaseTick += 10) >= 20) {
                    phaseTick = 0;
                    phase = 1;
                }
                break;
            }
            if (phase == 1) {
                if (++phaseTick > 6) {
                    phaseTick = 0;
                    phase = 2;
                }
                break;
            }
            if (phase == 2) {
                if (++phaseTick > 5) {
                    phaseTick = 0;
                    phaseTick = 0;
                    phase = 3;
                }
                break;
            }
            if (phase == 5) {
                if (GameScreen.frameCounter % 2 == 0) {
                    phaseTick++;
                }
                unit.effectFrame = phaseTick % Animation.getFrameCount(unit.screen.hitEffect, 1);
                if (phaseTick >= Animation.getFrameCount(unit.screen.hitEffect, 1)) {
                    phaseTick = 0;
                    phase = 4;
                    unit.action = 1;
                    unit.effectFrame = 0;
                }
                break;
            }
            if (phase == 3) {
                boolean flag = false;
                // Wind-up while the panel is still in state 2 and on sequence 0. A one-frame
                // animation advances every 15 ticks and others every 3; flag marks a tick that
                // advanced.
                if (unit.currentSkill.state == 2 && unit.action == 0) {
                    unit.castTimer--;
                    if (unit.castTimer < 0) {
                        unit.castTimer = -1;
                    }
                    if (Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action) <= 1) {
                        if (GameScreen.frameCounter % 15 == 0) {
                            unit.frame++;
                            flag = true;
                        }
                    } else if (GameScreen.frameCounter % 3 == 0) {
                        unit.frame++;
                        flag = true;
                    }
                    // When the wind-up frames run out, types 0-2 switch to sequence 1 and continue
                    // in the branch below. Higher types stay on sequence 0 and are marked fired,
                    // and a one-sequence animation lands its effects on every hero slot right
                    // here.
                    if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                        if (unit.type < 3) {
                            unit.action = 1;
                        } else {
                            unit.action = 0;
                            flag = true;
                            unit.frame = 0;
                            unit.skillFired = true;
                            if (Animation.getSequenceCount(getAnimation(unit.type, unit.screen)) <= 1) {
                                unit.screen.shakeTimer = 10;
                                // skillList and screen.heroes are read with the same index. The
                                // panel moves to state 1 so its effect slots start playing.
                                for (int i = 0; i < unit.screen.heroes.length; i++) {
                                    if (unit.currentSkill.state == 2) {
                                        ItemPanel panel = unit.currentSkill;
                                        panel.state = 1;
                                    }
                                    // Kinds 1, 6, 7, 8 and 14 deal no hit. Kinds 3, 26 and 27
                                    // against types 10-33 or 48-50 set the immune mark, and with
                                    // dirty false they set the miss mark. Either case leaves
                                    // updateState's switch at once, so later targets get no hit on
                                    // this tick.
                                    if (unit.skillList[i].phase != 8 && unit.skillList[i].phase != 7 && unit.skillList[i].phase != 6
                                            && unit.skillList[i].phase != 1 && unit.skillList[i].phase != 14) {
                                        if (unit.skillList[i].phase == 3 || unit.skillList[i].phase == 26 || unit.skillList[i].phase == 27) {
                                            int targetType;
                                            if ((targetType = unit.screen.heroes[i].type) <= 33 && targetType >= 10 || targetType == 48
                                                    || targetType == 49 || targetType == 50) {
                                                unit.screen.heroes[i].immuneTimer = 10;
                                                break stateSwitch;
                                            }
                                            if (!unit.skillList[i].dirty) {
                                                unit.screen.heroes[i].missTimer = 10;
                                                break stateSwitch;
                                            }
                                        }
                                        // The listed kinds take effect only through the effect
                                        // passes. Every other kind lands cellX through applyHit;
                                        // with hitsMana set, that shows a mana popup and leaves hp
                                        // unchanged.
                                        if (unit.skillList[i].phase != 25 && unit.skillList[i].phase != 13 && unit.skillList[i].phase != 24
                                                && unit.skillList[i].phase != 19 && unit.skillList[i].phase != 26
                                                && unit.skillList[i].phase != 28 && unit.skillList[i].phase != 31
                                                && unit.skillList[i].phase != 32 && unit.skillList[i].phase != 34
                                                && unit.skillList[i].phase != 35 && unit.skillList[i].phase != 36
                                                && unit.skillList[i].phase != 38) {
                                            applyHit(unit.screen.heroes[i], unit.skillList[i].cellX, null, unit.critical, unit.skillList[i].hitsMana);
                                        }
                                    }
                                }
                            }
                        }
                        unit.frame = 0;
                        unit.castTimer = -1;
                    }
                } else if (!unit.skillFired) {
                    if (GameScreen.frameCounter % 3 == 0) {
                        unit.frame++;
                        flag = true;
                    }
                    if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                        flag = true;
                        unit.frame = 0;
                        unit.skillFired = true;
                    }
                }
                // After firing, the caster holds frame 0 of sequence 0 while the effect panel and
                // passes run.
                if (unit.skillFired) {
                    unit.frame = 0;
                    unit.action = 0;
                }
                Rect rect = Animation.getHitBox(getAnimation(unit.type, unit.screen), unit.action, unit.frame);
                // Hits land only on ticks that advanced a frame before firing, and only when that
                // frame's hit box is non-empty; the target rules match the one-sequence path
                // above.
                if (flag && !unit.skillFired) {
                    if (rect != null && rect.width > 0 && rect.height > 0) {
                        unit.screen.shakeTimer = 10;
                    }
                    for (int i = 0; i < unit.screen.heroes.length; i++) {
                        if (rect != null && rect.width > 0 && rect.height > 0) {
                            if (unit.currentSkill.state == 2) {
                                ItemPanel panel = unit.currentSkill;
                                panel.state = 1;
                            }
                            if (unit.skillList[i].phase != 8 && unit.skillList[i].phase != 7 && unit.skillList[i].phase != 6
                                    && unit.skillList[i].phase != 1 && unit.skillList[i].phase != 14) {
                                if (unit.skillList[i].phase == 3 || unit.skillList[i].phase == 26 || unit.skillList[i].phase == 27) {
                                    int targetType;
                                    if ((targetType = unit.screen.heroes[i].type) <= 33 && targetType >= 10 || targetType == 48
                                            || targetType == 49 || targetType == 50) {
                                        unit.screen.heroes[i].immuneTimer = 10;
                                        break stateSwitch;
                                    }
                                    if (!unit.skillList[i].dirty) {
                                        unit.screen.heroes[i].missTimer = 10;
                                        break stateSwitch;
                                    }
                                }
                                if (unit.skillList[i].phase != 25 && unit.skillList[i].phase != 13 && unit.skillList[i].phase != 24
                                        && unit.skillList[i].phase != 19 && unit.skillList[i].phase != 26 && unit.skillList[i].phase != 28
                                        && unit.skillList[i].phase != 31 && unit.skillList[i].phase != 32 && unit.skillList[i].phase != 34
                                        && unit.skillList[i].phase != 35 && unit.skillList[i].phase != 36 && unit.skillList[i].phase != 38) {
                                    applyHit(unit.screen.heroes[i], unit.skillList[i].cellX, null, unit.critical, unit.skillList[i].hitsMana);
                                }
                            }
                        }
                    }
                }
                // panel.y serves as a tick counter that wraps past 1000; slot frames advance when
                // it is a multiple of 3.
                ItemPanel skill = unit.currentSkill;
                skill.y++;
                if (skill.y > 1000) {
                    skill.y = 0;
                }
                // In panel state 1 each slot first waits out its delay, then plays the current
                // node's style. currentIndex belongs to the panel, so when one slot finishes a
                // node every slot reads the next one; a slot is finished when the index passes the
                // last node. Once all slots are null or finished, the panel goes to state 0.
                if (skill.state == 1) {
                    for (int i = 0; i < skill.slots.length; i++) {
                        if (skill.slots[i] != null && !skill.slots[i].finished) {
                            if (skill.slots[i].delay > 0) {
                                skill.slots[i].delay--;
                            } else {
                                Bounds d = skill.slots[i];
                                if (d.frame < Animation.getFrameCount(skill.sheet.children[skill.currentIndex].style, 0)) {
                                    if (skill.y % 3 == 0) {
                                        d.frame++;
                                    }
                                    if (d.frame >= Animation.getFrameCount(skill.sheet.children[skill.currentIndex].style, 0)) {
                                        skill.currentIndex++;
                                        if (skill.currentIndex >= skill.sheet.children.length) {
                                            d.finished = true;
                                            skill.currentIndex = 0;
                                        } else {
                                            d.frame = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    int done = 0;
                    for (int i = 0; i < skill.slots.length; i++) {
                        if (skill.slots[i] == null || skill.slots[i].finished) {
                            done++;
                        }
                    }
                    if (done == skill.slots.length) {
                        skill.state = 0;
                    }
                }
                // Effect passes: with the panel done and the cast fired, this block runs once per
                // tick while effectTimer counts from 10 to 0, ten passes in all. triggered is
                // renewed each pass. applyBattleEffects runs only on the first pass, where
                // triggered keeps buffs 44, 46 and 48 from firing on more than one target.
                if (unit.currentSkill.state == 0 && unit.skillFired) {
                    triggered = new boolean[3];
                    for (int i = 0; i < unit.screen.heroes.length; i++) {
                        BattleUnit target = unit.screen.heroes[i];
                        if (unit.effectTimer == 10 && unit.skillList[i] != null) {
                            applyBattleEffects(unit, target);
                        }
                        switch (unit.skillList[i].phase) {
                        // Buffs given once per cast through the identity check, then folded into
                        // stats by refreshStats. Kind 38 also drops the caster to 1 hp at level 1,
                        // or else to cellY percent of maxHp (maxHp 500 with cellY 40 gives 200),
                        // and sets mp to 1.
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 18:
                        case 19:
                        case 22:
                        case 35:
                        case 38:
                            if (!hasBuffInstance(target, unit.skillList[i])) {
                                if (unit.skillList[i].phase == 38) {
                                    if (unit.skillList[i].level == 1) {
                                        unit.hp = 1;
                                    } else {
                                        unit.hp = unit.maxHp * unit.skillList[i].cellY / 100;
                                    }
                                    unit.mp = 1;
                                }
                                applyBuff(target, unit.skillList[i]);
                                refreshStats(target);
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                        case 12:
                        case 26:
                        case 27:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 34:
                        case 41:
                        case 42:
                            // Debuffs need dirty set on the effect and a target showing neither
                            // the immune nor the miss mark; kinds 3, 26 and 27 never stick to
                            // types 10-33 or 48-50. Kind 34 also restores cellX mp, capped at
                            // maxMp, with a mana popup.
                            if (unit.skillList[i].dirty) {
                                if (target.immuneTimer <= 0 && target.missTimer <= 0) {
                                    boolean immune = false;
                                    if ((unit.skillList[i].phase == 3 || unit.skillList[i].phase == 26 || unit.skillList[i].phase == 27)
                                            && (target.type >= 10 && target.type <= 33 || target.type == 48
                                            || target.type == 49 || target.type == 50)) {
                                        immune = true;
                                    }
                                    if (!hasBuffInstance(target, unit.skillList[i]) && !immune) {
                                        applyBuff(target, unit.skillList[i]);
                                        if (unit.skillList[i].phase == 34) {
                                            addFloatingNumber(target, unit.skillList[i].cellX, true, false);
                                            target.mp += unit.skillList[i].cellX;
                                            if (target.mp >= target.maxMp) {
                                                target.mp = target.maxMp;
                                            }
                                        }
                                        refreshStats(unit.screen.heroes[i]);
                                    }
                                }
                            }
                            break;
                        // Revive and heal run on the first pass only. The target is marked alive
                        // and healed by cellY through changeHp, which caps at maxHp; kind 6 also
                        // stays on as a buff.
                        case 6:
                        case 36:
                            if (unit.effectTimer == 10) {
                                target.alive = true;
                                addFloatingNumber(target, unit.skillList[i].cellY, false, false);
                                if (unit.skillList[i].phase == 6) {
                                    applyBuff(target, unit.skillList[i]);
                                }
                            }
                            break;
                        case 9: {
                            // The first pass applies this cast's instance; on the later passes it
                            // is present, so a caster that targets itself dies and every other target
                            // is restored to full HP, as the enemies' kind 9 does.
                            if (hasBuffInstance(target, unit.skillList[i]) && unit == target) {
                                unit.hp = 0;
                                unit.alive = false;
                            } else if (hasBuffInstance(target, unit.skillList[i])) {
                                target.hp = target.maxHp;
                            }
                            applyBuff(target, unit.skillList[i]);
                            break;
                        }
                        // Kind 13 removes buff kind 5 and kind 14 removes buff kind 26,
                        // recomputing stats only when something was removed.
                        case 13:
                            if (hasBuff(target, 5)) {
                                removeBuff(target, 5);
                                refreshStats(target);
                            }
                            break;
                        case 14:
                            if (hasBuff(target, 26)) {
                                removeBuff(target, 26);
                                refreshStats(target);
                            }
                            break;
                        // Applied once per cast: heals cellY and restores 35% of maxMp, capped
                        // (maxMp 80 gives 28). The mana popup is built directly with the target's
                        // critical flag, since addFloatingNumber would not change mp.
                        case 24:
                            if (!hasBuffInstance(target, unit.skillList[i])) {
                                applyBuff(target, unit.skillList[i]);
                                addFloatingNumber(target, unit.skillList[i].cellY, false, false);
                                target.mp += target.maxMp * 35 / 100;
                                if (target.mp > target.maxMp) {
                                    target.mp = target.maxMp;
                                }
                                CooldownCounter popup = new CooldownCounter();
                                popup.crit = target.critical;
                                popup.value = target.maxMp * 35 / 100;
                                popup.mana = true;
                                target.effects.addElement(popup);
                            }
                            break;
                        // Stored only. applyBattleEffects reads kinds 25 and 28 on the defender to
                        // hurt the attacker.
                        case 25:
                        case 28:
                            if (!hasBuffInstance(target, unit.skillList[i])) {
                                applyBuff(target, unit.skillList[i]);
                            }
                            break;
                        // Sets the caster's hp on every pass: 1 at level 1, otherwise the
                        // percentage getStackedPrice gives for the skill and level, never below 1.
                        // Mp drops to 1.
                        case 39: {
                            int v = unit.skillList[i].level;
                            if (v == 1) {
                                unit.hp = 1;
                            } else {
                                unit.hp = unit.maxHp * ItemPanel.getStackedPrice(unit.skillList[i].skillId, unit.screen, v) / 100;
                            }
                            if (unit.hp <= 0) {
                                unit.hp = 1;
                            }
                            unit.mp = 1;
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    // When effectTimer reaches 0 the cast ends: the panel's slots are cleared,
                    // currentSkill is dropped, and phase 6 (reverse) or phase 4 follows; neither
                    // needs the panel.
                    unit.effectTimer--;
                    if (unit.effectTimer <= 0) {
                        unit.effectTimer = 0;
                    }
                    if (unit.effectTimer == 0) {
                        unit.skillFired = false;
                        if (unit.alternate) {
                            phase = 6;
                        } else {
                            phase = 4;
                        }
                        unit.action = 0;
                        unit.currentSkill.clearSlots();
                        unit.currentSkill = null;
                    }
                }
                break;
            }
            // Waits until phaseTick reaches 12, then replays the hit effect in phase 5 before
            // phase 4.
            if (phase == 6) {
                if (++phaseTick >= 12) {
                    phaseTick = 0;
                    phase = 5;
                }
                break;
            }
            // Closing phase 4: frames advance every 20 ticks for a one-frame animation, otherwise
            // on two ticks of three. When they run out, actionDone is set and the unit goes idle.
            if (Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action) <= 1) {
                if (GameScreen.frameCounter % 20 == 0) {
                    unit.frame++;
                }
            } else if (GameScreen.frameCounter % 3 > 0) {
                unit.frame++;
            }
            if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                unit.actionDone = true;
                resetState(unit);
            }
            break;
        }
        // Moves off the field. The row grows 15 per tick until it reaches the sprite width plus
        // 30; a 40-pixel sprite starting from 0 stops after 5 ticks (75 ≥ 70), then enters state
        // 8.
        case 7: {
            if (unit.side == -1) {
                int idx = unit.screen.getSlot(unit, true);
                unit.screen.playerRows[idx] += 15;
                if (unit.screen.playerRows[idx]
                        >= Animation.getSize(getAnimation(unit.type, unit.screen), unit.screen.party[idx].action, unit.screen.party[idx].frame)[0] + 30) {
                    unit.state = 8;
                }
                break;
            }
            int idx = unit.screen.getSlot(unit, false);
            unit.screen.enemyRows[idx] += 15;
            if (unit.screen.enemyRows[idx]
                    >= Animation.getSize(getAnimation(unit.screen.enemySlots[idx].type, unit.screen), unit.screen.enemySlots[idx].action, unit.screen.enemySlots[idx].frame)[0] + 30) {
                unit.state = 8;
            }
            break;
        }
        // Waits until the shared phaseTick passes 9, ten ticks from 0, then goes idle.
        case 10: {
            if (++phaseTick > 9) {
                phaseTick = 0;
                resetState(unit);
            }
            break;
        }
        // Restore. At effectFrame 4 the pending amount is applied once: to hp through
        // addFloatingNumber when alternate is set, otherwise to mp, capped at maxMp, with a mana
        // popup. After effectFrame 11 the amount is cleared and the unit goes idle.
        case 11: {
            unit.effectFrame++;
            if (unit != null && unit.alive) {
                if (unit.effectFrame == 4 && unit.pendingAmount != 0) {
                    if (unit.alternate) {
                        addFloatingNumber(unit, unit.pendingAmount, false, false);
                    } else {
                        CooldownCounter popup = new CooldownCounter();
                        popup.crit = unit.critical;
                        popup.value = unit.pendingAmount;
                        popup.mana = true;
                        unit.effects.addElement(popup);
                        unit.mp += unit.pendingAmount;
                        if (unit.mp > unit.maxMp) {
                            unit.mp = unit.maxMp;
                        }
                    }
                }
                if (unit.effectFrame > 11) {
                    unit.effectFrame = 0;
                    unit.pendingAmount = 0;
                    resetState(unit);
                }
            }
            break;
        }
        // Idle loop shared by all units through phase. Phase 0 lasts until the frames run out,
        // phase 1 restarts the frame count, and phase 2 plays a full pass before returning to
        // phase 0 on sequence 0.
        case 12: {
            if (GameScreen.frameCounter % 3 > 0) {
                unit.frame++;
            }
            if (phase == 0) {
                if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                    phase = 1;
                }
                break;
            }
            if (phase == 1) {
                if (unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                    unit.frame = 0;
                    phase = 2;
                }
                break;
            }
            if (phase == 2 && unit.frame >= Animation.getFrameCount(getAnimation(unit.type, unit.screen), unit.action)) {
                phase = 0;
                unit.frame = 0;
                unit.action = 0;
            }
            break;
        }
        // Retreat timing that draw follows: phase 0 lasts 6 ticks, phase 1 10, phase 2 2
        // (phaseTick +10), phase 3 4 and phase 4 3. After that the unit is marked not alive and
        // its turn done.
        case 13: {
            if (phase == 0) {
                if (++phaseTick > 5) {
                    phase = 1;
                    phaseTick = 0;
                }
                break;
            }
            if (phase == 1) {
                if (++phaseTick == 10) {
                    phaseTick = 0;
                    phase = 2;
                }
                break;
            }
            if (phase == 2) {
                if ((phaseTick += 10) >= 20) {
                    phaseTick = 0;
                    phase = 3;
                }
                break;
            }
            if (phase == 3) {
                if (++phaseTick > 3) {
                    phaseTick = 0;
                    phase = 4;
                }
                break;
            }
            if (phase == 4 && ++phaseTick == 3) {
                phase = 0;
                phaseTick = 0;
                unit.actionDone = true;
                unit.alive = false;
                resetState(unit);
            }
            break;
        }
        default:
            break;
        }
        // Once started from a non-negative value, blinkTimer counts down by 2 per tick in every
        // state.
        if (unit.blinkTimer >= 0) {
            unit.blinkTimer -= 2;
        }
    }

    /**
     * Resolves on-hit buffs between an acting unit (owner) and its opponent (target). Owner kinds
     * 44 and 46 may place kind 26 or 41 effects on the target after a random roll. Target kinds 25
     * and 28 hurt the owner, owner kind 45 hurts the target, 43 heals the owner and 48 restores
     * owner mp.
     */
    private static void applyBattleEffects(BattleUnit owner, BattleUnit target) {
        if (hasBuff(owner, 44) && !triggered[0]) {
            IconPainter effect = new IconPainter();
            IconPainter source = getBuff(owner, 44);
            int chance = ItemPanel.getStackedMana(source.skillId, owner.screen, source.level);
            if (GfxUtil.randomInt(GameScreen.random, 100) <= chance) {
                effect.dirty = true;
                effect.level = source.level;
                // The new effect copies the source buff's level and takes cellW from
                // getStackedSpeed.
                effect.cellW = ItemPanel.getStackedSpeed(source.skillId, owner.screen, effect.level);
                effect.phase = 26;
                applyBuff(target, effect);
                triggered[0] = true;
            } else {
                effect.dirty = false;
            }
        }
        // The owner takes damage from the target's attack (kind 25, percentage from
        // getStackedPrice) or from its defense times kind 28's cellY percent; defense 80 with
        // cellY 25 gives -20. Kind 25 wins when both are present.
        if (hasBuff(target, 25) || hasBuff(target, 28)) {
            int v;
            if (hasBuff(target, 25)) {
                v = target.attack * ItemPanel.getStackedPrice(20, owner.screen, getBuffValue(target, 25)) / 100;
            } else {
                v = target.defense * getBuff(target, 28).cellY / 100;
            }
            addFloatingNumber(owner, -v, false, false);
        }
        // Extra damage of attack × (cellY - 5 + roll) / 100; with attack 100, cellY 30 and a roll
        // of 7, the target takes -32.
        if (hasBuff(owner, 45)) {
            IconPainter source = getBuff(owner, 45);
            addFloatingNumber(target, -1 * owner.attack * (source.cellY - 5 + GfxUtil.randomInt(GameScreen.random, 10)) / 100, false, false);
        }
        // Heals the owner by the same formula using kind 43's cellY; a result of 0 becomes 1.
        if (hasBuff(owner, 43)) {
            int heal;
            if ((heal = owner.attack * (getBuff(owner, 43).cellY - 5 + GfxUtil.randomInt(GameScreen.random, 10)) / 100) == 0) {
                heal = 1;
            }
            addFloatingNumber(owner, heal, false, false);
        }
        // Mana gain is indexed by the buff's level: level 0 gives 20 and level 3 gives 50.
        if (hasBuff(owner, 48) && !triggered[2]) {
            triggered[2] = true;
            int[] amounts = {20, 30, 40, 50};
            int gain = amounts[getBuffValue(owner, 48)];
            owner.mp += gain;
            if (owner.mp > owner.maxMp) {
                owner.mp = owner.maxMp;
            }
            addFloatingNumber(owner, gain, true, false);
        }
        // On a passed roll, the kind 41 effect gets cellX and cellY of -50, -100 or -150 for
        // levels 1 to 3.
        if (hasBuff(owner, 46) && !triggered[1]) {
            IconPainter effect = new IconPainter();
            IconPainter source = getBuff(owner, 46);
            int chance = ItemPanel.getStackedMana(source.skillId, owner.screen, source.level);
            if (GfxUtil.randomInt(GameScreen.random, 100) <= chance) {
                effect.dirty = true;
                effect.level = source.level;
                effect.cellW = ItemPanel.getStackedSpeed(source.skillId, owner.screen, effect.level);
                int[] amounts = {50, 100, 150};
                effect.phase = 41;
                effect.cellY = -1 * amounts[effect.level - 1];
                effect.cellX = effect.cellY;
                applyBuff(target, effect);
                triggered[1] = true;
                return;
            }
            effect.dirty = false;
        }
    }

    /**
     * Clamps hp into 0..maxHp; hp 90 of 100 healed by 30 gives 100. Reaching 0 marks the unit not
     * alive, restarts the frame for types 0-2 and returns true; any other result returns false.
     */
    static boolean changeHp(BattleUnit unit, int v) {
        unit.hp += v;
        if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
        }
        if (unit.hp <= 0) {
            unit.hp = 0;
            unit.alive = false;
            if (unit.type < 3) {
                unit.frame = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the unit at x `en` and baseline y `i`, with `e` as its facing (-1 or otherwise). The
     * picture is chosen by state and by the shared phase that updateState advances; the immune and
     * miss marks and buff icons go on top. `mcache` is the unit's normal Animation.
     */
    public static void draw(BattleUnit unit, Graphics g, Animation mcache, int en, int i, int e) {
        // The ground shadow is skipped for dead units, in states 3 and 7, and in states 1 and 6,
        // which place their own shadow at the moving position.
        if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1 && unit.state != 6) {
            g.drawImage(unit.screen.shadowImage, en - unit.screen.shadowImage.getWidth() / 2,
                    i - unit.screen.shadowImage.getHeight() / 2, 0);
        }
        // A type 1 unit that knows skill 14 gets a fresh buff kind 33 on every paint at full hp
        // and loses it below full hp. beginAttack reads this buff, so its damage bonus follows the
        // last paint.
        if (unit.type == 1 && hasSkill(unit, 14)) {
            IconPainter hk = new IconPainter();
            hk.phase = 33;
            hk.cellW = 2;
            if (unit.hp == unit.maxHp) {
                applyBuff(unit, hk);
            } else if (hasBuff(unit, 33)) {
                removeBuff(unit, 33);
            }
        }
        switch (unit.state) {
        case 0:
        case 4:
        // Idle-like states. A dead unit on side 1 is not drawn. The body is skipped while the
        // revive overlay is at frame count - 2 of magicAnim, and on side -1 a dead unit or a
        // buff-32 holder is drawn with muAnim instead.
        case 7: {
            if (!unit.alive && unit.side == 1) {
                break;
            }
            unit.action = 0;
            if (!unit.reviving || unit.effectFrame != Animation.getFrameCount(unit.screen.battle.magicAnim, 0) - 2) {
                if (e == -1 && (!unit.alive || hasBuff(unit, 32))) {
                    Animation.paint(unit.screen.muAnim, g, en, i, 0, unit.frame, GfxUtil.mirrorForDirection(e));
                } else {
                    Animation.paint(mcache, g, en, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                }
            }
            // The revive overlay advances every second paint. At its last-but-one frame the unit
            // comes back and every enemy slot is reset and marked not alive. magicAnim is then
            // released, the scene refreshed, the party put into the idle loop and fadeTimer set to
            // 10; a pendingMode of -1 becomes 0.
            if (unit.reviving && unit.effectFrame < Animation.getFrameCount(unit.screen.battle.magicAnim, 0)) {
                Animation.paint(unit.screen.battle.magicAnim, g, en, i, 0, unit.effectFrame, false);
                if (GameScreen.frameCounter % 2 == 0) {
                    unit.effectFrame++;
                }
                if (unit.effectFrame == Animation.getFrameCount(unit.screen.battle.magicAnim, 0) - 1) {
                    unit.alive = true;
                    unit.reviving = false;
                    unit.effectFrame = 0;
                    for (byte j = 0; j < unit.screen.enemySlots.length; j++) {
                        if (unit.screen.enemySlots[j] != null) {
                            unit.screen.enemySlots[j].reviving = false;
                            unit.screen.enemySlots[j].effectFrame = 0;
                            unit.screen.enemySlots[j].alive = false;
                        }
                    }
                    Animation.clear(unit.screen.battle.magicAnim);
                    unit.screen.battle.magicAnim = null;
                    GameScreen.refreshScene();
                    resetBattleState(unit.screen.party);
                    unit.screen.fadeTimer = 10;
                    if (unit.screen.battle.pendingMode == -1) {
                        unit.screen.battle.pendingMode = 0;
                    }
                }
            }
            break;
        }
        case 1: {
            // Types 0, 1 and 2 stand 23, 30 and 10 pixels further from the opponent when
            // attacking.
            int offset = 0;
            if (unit.type == 0) {
                offset = 23;
            } else if (unit.type == 1) {
                offset = 30;
            } else if (unit.type == 2) {
                offset = 10;
            }
            // Phase 0 slides the unit by phaseTick pixels (up to 20) in the direction set by `e`.
            // Later phases draw it beside the opponent's stored position; type 1 facing -1 in
            // phase 3 sits at x - 65.
            switch (phase) {
            case 0: {
                int moveX = en + (e == -1 ? phaseTick : -1 * phaseTick);
                g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                        i - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, moveX, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                break;
            }
            case 1: {
                int moveX = en + (e == -1 ? phaseTick : -1 * phaseTick);
                if (phaseTick < 2) {
                    Animation.paint(unit.screen.dustAnimation, g, moveX - (e == -1 ? 5 : -5), i, 0, phaseTick, GfxUtil.shouldMirror(unit.type));
                }
                if (phaseTick < 3) {
                    Animation.paint(unit.screen.smokeAnimation, g, moveX, i, 0, phaseTick, GfxUtil.shouldMirror(unit.type));
                }
                break;
            }
            case 2: {
                int x;
                int y;
                if (unit == unit.screen.character) {
                    x = unit.screen.rightHeroX;
                    y = unit.screen.rightHeroY;
                } else {
                    x = unit.screen.leftHeroX;
                    y = unit.screen.leftHeroY;
                }
                int moveX = x - (e == -1 ? offset + 40 : -40 - offset);
                if (phaseTick < 3) {
                    Animation.paint(unit.screen.smokeAnimation, g, moveX, y, 0, phaseTick, GfxUtil.shouldMirror(e));
                    break;
                }
                g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                        y - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, moveX, y, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                break;
            }
            case 3:
            case 5: {
                int x;
                int y;
                if (unit == unit.screen.character) {
                    x = unit.screen.rightHeroX;
                    y = unit.screen.rightHeroY;
                } else {
                    x = unit.screen.leftHeroX;
                    y = unit.screen.leftHeroY;
                }
                int moveX = x - (e == -1 ? offset + 35 : -35 - offset);
                g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                        y - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, moveX, y, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                break;
            }
            default: {
                int x;
                int y;
                if (unit == unit.screen.character) {
                    x = unit.screen.rightHeroX;
                    y = unit.screen.rightHeroY;
                } else {
                    x = unit.screen.leftHeroX;
                    y = unit.screen.leftHeroY;
                }
                int moveX = x - (e == -1 ? offset + 40 : -40 - offset);
                g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                        y - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, moveX, y, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                break;
            }
            }
            break;
        }
        // Hit reaction keyed on hitTimer counting down from 20. Above 16 the battle animation is
        // drawn 8 pixels back, and a critical hit records hitMarker. Below that the shake is
        // hitTimer / 2 (6 at 12). The slash plays frame 17 - hitTimer while in range, and the hit
        // effect shows while hitTimer is at least 10. `e` picks the side the unit is pushed
        // toward.
        case 2: {
            Animation current = mcache;
            int shake = 0;
            if (e == -1) {
                int hitFrame = 0;
                if (unit.hitTimer > 16) {
                    shake = -8;
                    Animation.paint(current = getBattleAnimation(unit.type, unit.screen), g, en - 8, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    // hitFrame is hitTimer / 2 wrapped to the hit effect's frame count, so the
                    // effect cycles as the timer falls.
                    hitFrame = unit.hitTimer / 2 % Animation.getFrameCount(unit.screen.hitEffect, 0);
                    if (unit.screen.criticalHit) {
                        hitMarker[0] = 1;
                        hitMarker[1] = en - 8;
                        hitMarker[2] = i - Animation.getSize(current, unit.action, unit.frame)[1] / 2;
                    }
                } else if (unit.hitTimer > 0) {
                    shake = -unit.hitTimer / 2;
                    Animation.paint(current, g, en + shake, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    hitFrame = unit.hitTimer / 2 % Animation.getFrameCount(unit.screen.hitEffect, 0);
                }
                if (unit.markTimer > 0) {
                    GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 43, 0, 43, 22, 0, en + shake - 21,
                            i - 22 - 16 - Animation.getSize(current, unit.action, unit.frame)[1], 0);
                    unit.markTimer--;
                }
                if (17 - unit.hitTimer < Animation.getFrameCount(unit.screen.slashAnimation, 0) && 17 - unit.hitTimer >= 0) {
                    Animation.paint(unit.screen.slashAnimation, g, en + shake - Animation.getSize(current, unit.action, unit.frame)[0] / 2,
                            i - Animation.getSize(current, unit.action, unit.frame)[1] / 2, 1, 17 - unit.hitTimer, true);
                }
                if (unit.hitTimer >= 10) {
                    Animation.paint(unit.screen.hitEffect, g, en + shake, i - Animation.getSize(current, unit.action, unit.frame)[1] / 2, 1, hitFrame, false);
                }
                // Buff 47 adds the guard animation while hitTimer is above 11, at frame (hitTimer
                // - 12) >> 2, so 19 gives frame 1.
                if (unit.hitTimer > 11 && hasBuff(unit, 47)) {
                    Animation.paint(unit.screen.guardAnimation, g, en + shake, i - Animation.getSize(current, unit.action, unit.frame)[1] / 3, 0,
                            unit.hitTimer - 12 >> 2, false);
                }
            } else {
                int hitFrame = 0;
                if (unit.hitTimer > 16) {
                    shake = 8;
                    Animation.paint(current = getBattleAnimation(unit.type, unit.screen), g, en + 8, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    hitFrame = unit.hitTimer / 2 % Animation.getFrameCount(unit.screen.hitEffect, 0);
                    if (unit.screen.criticalHit) {
                        hitMarker[0] = 1;
                        hitMarker[1] = en + 8;
                        hitMarker[2] = i - Animation.getSize(current, unit.action, unit.frame)[1] / 2;
                    }
                } else if (unit.hitTimer > 0) {
                    shake = unit.hitTimer / 2;
                    Animation.paint(current, g, en + shake, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    hitFrame = unit.hitTimer / 2 % Animation.getFrameCount(unit.screen.hitEffect, 0);
                }
                if (unit.markTimer > 0) {
                    GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 144, 0, 32, 16, 0, en + shake - 16,
                            i - 16 - 16 - Animation.getSize(current, unit.action, unit.frame)[1], 0);
                    unit.markTimer--;
                }
                if (17 - unit.hitTimer < Animation.getFrameCount(unit.screen.slashAnimation, 0) && 17 - unit.hitTimer >= 0) {
                    Animation.paint(unit.screen.slashAnimation, g, en + shake + Animation.getSize(current, unit.action, unit.frame)[0] / 2,
                            i - Animation.getSize(current, unit.action, unit.frame)[1] / 2, 1, 17 - unit.hitTimer, false);
                }
                if (unit.hitTimer >= 10) {
                    Animation.paint(unit.screen.hitEffect, g, en + shake, i - Animation.getSize(current, unit.action, unit.frame)[1] / 2, 1, hitFrame, false);
                }
            }
            unit.screen.drawDamage(g, unit, en + shake - 12, i - Animation.getSize(current, unit.action, unit.frame)[1]);
            break;
        }
        case 3:
            Animation.paint(unit.screen.deathAnimation, g, en, i, 0, unit.deathFrame, false);
            break;
        // Jitters by a few pixels with a random sign on every paint; state 9 holds still but also
        // uses the battle animation.
        case 5:
        case 9: {
            int curX = (GfxUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomInt(GameScreen.random, 3);
            int curY = (GfxUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * GfxUtil.randomInt(GameScreen.random, 3);
            if (unit.state == 9) {
                curX = 0;
                curY = 0;
            }
            Animation.paint(getBattleAnimation(unit.type, unit.screen), g, en + curX, i + curY, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
            break;
        }
        // Cast drawing. Phases 3 and 5 draw the caster at its own side's stored hero position and
        // copy it into posX/posY. Phase 5 overlays the hit effect and, from phaseTick 3, switches
        // to the battle animation.
        case 6: {
            Animation current = mcache;
            int offset = 0;
            if (unit.type == 0) {
                offset = 23;
            } else if (unit.type == 1) {
                offset = 30;
            } else if (unit.type == 2) {
                offset = 10;
            }
            drawBlock: {
                int drawX;
                int drawY;
                switch (phase) {
                case 0: {
                    int moveX = en + (e != -1 ? -1 * phaseTick : phaseTick);
                    g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                            i - unit.screen.shadowImage.getHeight() / 2, 0);
                    Animation.paint(current, g, moveX, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    break drawBlock;
                }
                case 1:
                    if (phaseTick < 2) {
                        Animation.paint(unit.screen.dustAnimation, g, en, i, 0, phaseTick, GfxUtil.mirrorForDirection(e * -1));
                    }
                    if (phaseTick < 3) {
                        Animation.paint(unit.screen.smokeAnimation, g, en, i, 0, phaseTick, GfxUtil.mirrorForDirection(e * -1));
                    }
                    break drawBlock;
                case 2: {
                    int x;
                    int y;
                    if (unit == unit.screen.character) {
                        x = unit.screen.rightHeroX;
                        y = unit.screen.rightHeroY;
                    } else {
                        x = unit.screen.leftHeroX;
                        y = unit.screen.leftHeroY;
                    }
                    int moveX = x - (e != -1 ? -40 - offset : offset + 40);
                    if (phaseTick < 3) {
                        Animation.paint(unit.screen.smokeAnimation, g, moveX, y, 0, phaseTick, GfxUtil.mirrorForDirection(e));
                        break drawBlock;
                    }
                    drawX = x - (e != -1 ? -40 - offset : offset + 40);
                    drawY = y;
                    break;
                }
                case 3:
                case 5: {
                    int homeX;
                    int homeY;
                    if (unit == unit.screen.character) {
                        homeX = unit.screen.leftHeroX;
                        homeY = unit.screen.leftHeroY;
                    } else {
                        homeX = unit.screen.rightHeroX;
                        homeY = unit.screen.rightHeroY;
                    }
                    unit.posX = homeX;
                    unit.posY = homeY;
                    if (phase == 5 && phaseTick >= 3) {
                        current = getBattleAnimation(unit.type, unit.screen);
                    }
                    Animation.paint(current, g, homeX, homeY, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                    if (phase == 5) {
                        Animation.paint(unit.screen.hitEffect, g, homeX, homeY - Animation.getSize(current, unit.action, unit.frame)[1] / 2, 1, phaseTick,
                                false);
                    }
                    g.drawImage(unit.screen.shadowImage, homeX - unit.screen.shadowImage.getWidth() / 2,
                            homeY - unit.screen.shadowImage.getHeight() / 2, 0);
                    break drawBlock;
                }
                default:
                    if (unit == unit.screen.character) {
                        drawY = unit.screen.leftHeroY;
                        drawX = unit.screen.leftHeroX;
                        break;
                    }
                    drawX = unit.screen.rightHeroX;
                    drawY = unit.screen.rightHeroY;
                    break;
                }
                g.drawImage(unit.screen.shadowImage, drawX - unit.screen.shadowImage.getWidth() / 2,
                        drawY - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(current, g, drawX, drawY, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
            }
            // The screen's stored hero positions are zeroed after each casting paint, so they read
            // 0 until the screen stores them again.
            unit.screen.leftHeroX = 0;
            unit.screen.leftHeroY = 0;
            unit.screen.rightHeroY = 0;
            unit.screen.rightHeroX = 0;
            break;
        }
        case 10: {
            g.drawImage(unit.screen.shadowImage, en - unit.screen.shadowImage.getWidth() / 2,
                    i - unit.screen.shadowImage.getHeight() / 2, 0);
            Animation.paint(mcache, g, en, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
            break;
        }
        case 11: {
            g.drawImage(unit.screen.shadowImage, en - unit.screen.shadowImage.getWidth() / 2,
                    i - unit.screen.shadowImage.getHeight() / 2, 0);
            Animation.paint(mcache, g, en, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
            Animation.paint(unit.screen.healAnimation, g, en, i, 0, unit.effectFrame / 2, false);
            break;
        }
        case 12: {
            if (unit.alive) {
                g.drawImage(unit.screen.shadowImage, en - unit.screen.shadowImage.getWidth() / 2,
                        i - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, en, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
            }
            break;
        }
        // Retreat. Phase 0 slides the mark from the unit toward the screen centre, x = en - 21 -
        // phaseTick × (en - centre) / 5, reaching centre - 21 at phaseTick 5. Phase 1 turns the
        // unit and holds the mark there, phase 2 walks it away by phaseTick pixels, and phase 3
        // shows dust and smoke.
        case 13: {
            if (phase == 0) {
                int h = Animation.getSize(mcache, unit.action, unit.frame)[1];
                Animation.paint(mcache, g, en, i, unit.action, unit.frame, GfxUtil.shouldMirror(unit.type));
                GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 129, 0, 43, 22, 0, en - 21 - phaseTick * (en - GameCanvas.screenWidth / 2) / 5,
                        i - 22 - h / 2, 0);
                break;
            }
            if (phase == 1) {
                int h = Animation.getSize(mcache, unit.action, unit.frame)[1];
                Animation.paint(mcache, g, en, i, unit.action, unit.frame, !GfxUtil.shouldMirror(unit.type));
                GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 129, 0, 43, 22, 0, GameCanvas.screenWidth / 2 - 21, i - 22 - h / 2, 0);
                break;
            }
            if (phase == 2) {
                int moveX = en + phaseTick;
                g.drawImage(unit.screen.shadowImage, moveX - unit.screen.shadowImage.getWidth() / 2,
                        i - unit.screen.shadowImage.getHeight() / 2, 0);
                Animation.paint(mcache, g, moveX, i, unit.action, unit.frame, !GfxUtil.shouldMirror(unit.type));
                break;
            }
            if (phase == 3) {
                if (phaseTick < 2) {
                    Animation.paint(unit.screen.dustAnimation, g, en, i, 0, phaseTick, GfxUtil.mirrorForDirection(e * -1));
                }
                if (phaseTick < 3) {
                    Animation.paint(unit.screen.smokeAnimation, g, en, i, 0, phaseTick, GfxUtil.mirrorForDirection(e * -1));
                }
            }
            break;
        }
        default:
            break;
        }
        // The marks are counted down here once per paint, so a count of 10 lasts ten paints
        // whatever updateState does.
        int tempHeight = Animation.getSize(mcache, unit.action, unit.frame)[1];
        if (unit.immuneTimer > 0) {
            GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 0, 0, 43, 22, 0, en - 21, i - 22 - tempHeight, 0);
            unit.immuneTimer--;
        }
        if (unit.missTimer > 0) {
            GfxUtil.drawRegionClipped(g, unit.screen.markImages[1], 86, 0, 43, 22, 0, en - 21, i - 22 - tempHeight, 0);
            unit.missTimer--;
        }
        int y = i - tempHeight;
        // Buffs show only for a living unit outside states 1, 3, 6 and 7. The listed kinds are
        // drawn in a row above the head, 15 pixels apart starting 30 left of centre; the rest are
        // drawn at mid-height on the unit.
        if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.state != 6 && unit.alive && unit.buffs != null && unit.buffs.size() > 0) {
            for (byte j = 0; j < unit.buffs.size(); j++) {
                IconPainter o = (IconPainter) unit.buffs.elementAt(j);
                if (o.phase != 25 && o.phase != 31 && o.phase != 38 && o.phase != 35 && o.phase != 7
                        && o.phase != 1 && o.phase != 43 && o.phase != 44 && o.phase != 45 && o.phase != 46 && o.phase != 44
                        && o.phase != 47 && o.phase != 48) {
                    IconPainter.drawBuffIcon(g, unit.screen, o.phase, en, i - tempHeight / 2, o.cellW);
                } else {
                    IconPainter.drawBuffIcon(g, unit.screen, o.phase, en - 30 + j * 15, y - 15, o.cellW);
                }
            }
        }
    }

    /**
     * Copies the template's eight base stats, so writes to the result leave the template
     * untouched. The order is hp, mp, attack, defense, agility, accuracy, magic, luck.
     */
    private static int[] getStats(int type, GameScreen gs) {
        new Registry(gs);
        int[] d = new int[8];
        for (int i = 0; i < d.length; i++) {
            d[i] = templates[type].baseStats[i];
        }
        return d;
    }

    static String getName(int type) {
        return templates[type].name;
    }

    /**
     * Resets derived stats to their bases. With flag true, current hp and mp are only capped at
     * the new maxima. With false the shortfall is kept: maxHp 100, hp 70 and baseMaxHp 120 give hp
     * 90, and an hp or mp of exactly 0 is refilled to the base maximum. Energy's maximum returns
     * to 100 either way, dropping any equipGrid energy bonus until it is reapplied.
     */
    private static void recalcStats(BattleUnit unit, boolean flag) {
        if (flag) {
            unit.maxHp = unit.baseMaxHp;
            if (unit.hp > unit.maxHp) {
                unit.hp = unit.maxHp;
            }
            unit.maxMp = unit.baseMaxMp;
            if (unit.mp > unit.maxMp) {
                unit.mp = unit.baseMaxMp;
            }
            unit.maxEnergy = 100;
            if (unit.energy > unit.maxEnergy) {
                unit.energy = 100;
            }
        } else {
            if (unit.hp == 0) {
                unit.hp = unit.baseMaxHp;
                unit.maxHp = unit.baseMaxHp;
            } else {
                unit.hp = unit.baseMaxHp - (unit.maxHp - unit.hp);
            }
            unit.maxHp = unit.baseMaxHp;
            if (unit.energy == 0) {
                unit.energy = 100;
                unit.maxEnergy = 100;
            } else {
                unit.energy = 100 - (unit.maxEnergy - unit.energy);
            }
            unit.maxEnergy = 100;
            if (unit.mp == 0) {
                unit.mp = unit.baseMaxMp;
                unit.maxMp = unit.baseMaxMp;
            } else {
                unit.mp = unit.baseMaxMp - (unit.maxMp - unit.mp);
            }
            unit.maxMp = unit.baseMaxMp;
        }

        unit.attack = unit.baseAttack;
        unit.defense = unit.baseDefense;
        unit.luck = unit.baseLuck;
        unit.magic = unit.baseMagic;
        unit.agility = unit.baseAgility;
        unit.accuracy = unit.baseAccuracy;
    }

    /**
     * Adds the item's stat array in the same index order as getStats. Hp and mp bonuses raise the
     * current value together with the maximum, so a full unit stays full.
     */
    private static void applyEquipment(BattleUnit unit, Equipment equip) {
        if (equip == null) {
            return;
        }
        int[] e = Equipment.getStats(equip, equip.group, unit.screen);
        if (e[0] != 0) {
            unit.hp += e[0];
            unit.maxHp += e[0];
        }
        if (e[1] != 0) {
            unit.mp += e[1];
            unit.maxMp += e[1];
        }
        if (e[2] != 0) {
            unit.attack += e[2];
        }
        if (e[3] != 0) {
            unit.defense += e[3];
        }
        if (e[4] != 0) {
            unit.agility += e[4];
        }
        if (e[6] != 0) {
            unit.magic += e[6];
        }
        if (e[7] != 0) {
            unit.luck += e[7];
        }
        if (e[5] != 0) {
            unit.accuracy += e[5];
        }
    }

    /**
     * Rebuilds every derived stat in order: bases with the hp/mp shortfall kept, equipGrid bonuses
     * for types 0-2, equipment, then buff percentages. Each percentage reads the value already
     * changed by earlier buffs, so they compound in vector order.
     */
    public static void refreshStats(BattleUnit defender) {
        recalcStats(defender, false);
        if (defender.type < 3) {
            applyStatBonuses(defender);
        }
        for (int i = 0; i < defender.equipment.length; i++) {
            applyEquipment(defender, defender.equipment[i]);
        }
        if (defender.buffs != null && defender.buffs.size() > 0) {
            for (byte i = 0; i < defender.buffs.size(); i++) {
                IconPainter buff = (IconPainter) defender.buffs.elementAt(i);
                if (buff != null) {
                    switch (buff.phase) {
                    case 1:
                        // attack / 10 × cellY / 10 truncates twice: attack 157 with cellY 20 gives
                        // 15 × 20 / 10 = 30, so attack becomes 187.
                        defender.attack += defender.attack / 10 * buff.cellY / 10;
                        break;
                    case 2:
                        defender.magic += defender.magic / 10 * buff.cellY / 10;
                        break;
                    case 7:
                        defender.agility += defender.agility / 10 * buff.cellY / 10;
                        break;
                    case 18:
                        defender.attack -= defender.attack / 10 * buff.cellY / 10;
                        break;
                    case 19:
                        defender.agility -= defender.agility * buff.cellY / 100;
                        break;
                    case 22:
                        defender.magic -= defender.magic / 10 * buff.cellY / 10;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        if (defender.hp < 0) {
            defender.hp = 0;
        }
        if (defender.mp < 0) {
            defender.mp = 0;
        }
        // Negative energy becomes 1, and a unit that is not alive ends with 1 hp whatever
        // recalcStats refilled.
        if (defender.energy < 0) {
            defender.energy = 1;
        }
        if (!defender.alive) {
            defender.hp = 1;
        }
    }

    /**
     * Adds the profile's equipGrid row. entry.state picks the stat (0 hp through 7 luck in
     * getStats order, 8 energy) and kind × rank is added; kind 5 with rank 3 gives +15. Entries
     * with negative state or non-positive kind are skipped. Hp, mp and energy bonuses also raise
     * the current value, and a profileType past the end of equipGrid adds nothing.
     */
    private static void applyStatBonuses(BattleUnit unit) {
        if (GameScreen.equipGrid != null && unit.profileType >= GameScreen.equipGrid.length) {
            return;
        }
        for (byte i = 0; i < GameScreen.equipGrid[unit.profileType].length; i++) {
            SaveEntry entry = GameScreen.equipGrid[unit.profileType][i];
            if (entry.state >= 0 && entry.kind > 0) {
                switch (entry.state) {
                case 0: {
                    int before = unit.maxHp;
                    unit.maxHp += entry.kind * entry.rank;
                    int gained = unit.maxHp - before;
                    unit.hp += gained;
                    break;
                }
                case 1: {
                    int before = unit.maxMp;
                    unit.maxMp += entry.kind * entry.rank;
                    int gained = unit.maxMp - before;
                    unit.mp += gained;
                    break;
                }
                case 2:
                    unit.attack += entry.kind * entry.rank;
                    break;
                case 3:
                    unit.defense += entry.kind * entry.rank;
                    break;
                case 4:
                    unit.agility += entry.kind * entry.rank;
                    break;
                case 5:
                    unit.accuracy += entry.kind * entry.rank;
                    break;
                case 6:
                    unit.magic += entry.kind * entry.rank;
                    break;
                case 7:
                    unit.luck += entry.kind * entry.rank;
                    break;
                case 8:
                    unit.maxEnergy += entry.rank * entry.kind;
                    unit.energy += entry.rank * entry.kind;
                    break;
                default:
                    break;
                }
            }
        }
    }

    static int[][] getGrid(int type) {
        return templates[type].loot;
    }

    static int getFlagCode(int v) {
        return templates[v].flagCode;
    }

    /**
     * Releases animations no longer needed. It collects the image ids of party members and, with
     * keepReserve set, of the encounter table's types (Span.length as the type index). It then
     * clears the primary and secondary Animation of every registry entry whose primary is loaded
     * and whose id is not among them.
     */
    static void releaseUnused(GameScreen game) {
        Vector units = game.partyMembers;
        Vector keep = new Vector();
        for (byte i = 0; i < units.size(); i++) {
            BattleUnit e = (BattleUnit) units.elementAt(i);
            Descriptor tmpl = templates[e.type];
            keep.addElement(new StringBuffer().append("").append(tmpl.imageId).toString());
        }
        if (GameScreen.game.keepReserve) {
            for (byte i = 0; i < game.encounterTable.size(); i++) {
                Span r = (Span) game.encounterTable.elementAt(i);
                Descriptor v = templates[r.length];
                keep.addElement(new StringBuffer().append("").append(v.imageId).toString());
            }
        }
        // The ids pass through strings and are parsed back, so each template imageId must print as
        // a plain integer or parseInt throws.
        int[] ids = new int[keep.size()];
        for (byte i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt((String) keep.elementAt(i));
        }
        boolean flag = false;
        for (int i = 0; i < Registry.entries.length; i++) {
            for (byte j = 0; j < ids.length; j++) {
                if (Registry.entries[i] != null && Registry.entries[i].primary != null && Registry.entries[i].id == ids[j]) {
                    flag = true;
                    break;
                }
            }
            if (!flag && Registry.entries[i] != null && Registry.entries[i].primary != null) {
                Animation.clear(Registry.entries[i].primary);
                Registry.entries[i].primary = null;
                Animation.clear(Registry.entries[i].secondary);
                Registry.entries[i].secondary = null;
            }
            flag = false;
        }
    }

    /**
     * State 10 holds the unit still with its normal animation until the shared phaseTick passes 9.
     */
    static void beginSpecial(BattleUnit unit, int flag) {
        unit.blinkTimer = -1;
        unit.state = 10;
        unit.side = flag;
        unit.pendingAmount = 0;
        unit.action = 0;
        unit.frame = 0;
    }

    /**
     * Puts every living hero slot into state 11 with its own amount: buffs[i] pairs with
     * screen.heroes[i], so the array must not be longer than heroes. The caster itself only takes
     * the direction and flags here.
     */
    static void beginRestore(BattleUnit unit, int[] buffs, boolean crit, int side, boolean reverse) {
        unit.critical = crit;
        unit.blinkTimer = -1;
        unit.side = side;
        unit.alternate = reverse;
        for (byte i = 0; i < buffs.length; i++) {
            if (unit.screen.heroes[i] != null && unit.screen.heroes[i].alive) {
                unit.screen.heroes[i].pendingAmount = buffs[i];
                unit.screen.heroes[i].state = 11;
                unit.screen.heroes[i].action = 0;
                unit.screen.heroes[i].frame = 0;
                unit.screen.heroes[i].blinkTimer = -1;
                unit.screen.heroes[i].effectFrame = 0;
                unit.screen.heroes[i].alternate = reverse;
            }
        }
        unit.action = 0;
        unit.frame = 0;
    }

    /**
     * State 13 walks the unit off with its mark. The shared phase restarts, and at the end
     * updateState marks the unit not alive.
     */
    static void beginRetreat(BattleUnit unit) {
        unit.blinkTimer = -1;
        unit.side = 1;
        unit.action = 0;
        unit.frame = 0;
        unit.state = 13;
        phase = 0;
        phaseTick = 0;
    }
}
