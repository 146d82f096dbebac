/*
 * Saves the whole game state as one record per save slot in the MIDP record store and reads it
 * back piece by piece. During a save, each writer turns one piece of state into its own byte array
 * and appends it to records: the general game info, the task list, every item bag, then the party
 * and the idle units, with a count block before each list. saveGame then joins the blocks into one
 * record of length-prefixed blocks and also rewrites the score store and the slot-name store,
 * repainting the canvas between steps when asked to. Each load method reads whole blocks from
 * inputStream, so the loaders must run in the order the blocks were written. Most of the restored
 * state is static in GameScreen and BattleUnit or lives on the game instance, and loading
 * overwrites it in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the game it saves from and loads into, the canvas it repaints while saving, and the stream
 * or block list in use while a load or save runs.
 */
public final class SaveManager {
    /**
     * Set by loadGameInfo from the int that saveGameInfo writes as the number of item bags.
     */
    int slot = 0;
    GameScreen game;
    GameCanvas canvas;
    ByteArrayInputStream bais = null;
    /**
     * Source for every load method; each call reads whole length-prefixed blocks from it, so
     * successive calls advance it in save order.
     */
    DataInputStream inputStream = null;
    /**
     * Byte-array blocks collected during a save; saveGame creates it fresh before any writer runs,
     * and each writer appends to it.
     */
    private Vector records = null;
    /**
     * Set on each saveGame call; refresh and waitForScroll do nothing while it is false.
     */
    boolean repaint = false;

    /**
     * Reads the game-info block, the first block of a save, and restores what saveGameInfo wrote
     * in the same order. counters, unlockFlags, itemCounts and spawnRates are replaced by new
     * arrays, while equipGrid, stageDone, cellGrid, slotEnabled and the chapters are filled in
     * place and must already exist.
     */
    final void loadGameInfo() {
        try {
            // Each block starts with its byte length as an int, as saveGame framed it; the block
            // is read whole and parsed from its own stream, so the reads below stay inside this
            // block.
            int len = this.inputStream.readInt();
            byte[] data = new byte[len];
            this.inputStream.read(data);
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            DataInputStream is2 = new DataInputStream(is);
            
            // Read counters array
            GameScreen.counters = new int[4];
            // The count here is fixed at 4, while saveGameInfo writes counters.length values, so
            // the layouts agree only while counters has four entries.
            for (int i = 0; i < 4; i++) {
                GameScreen.counters[i] = is2.readInt();
            }
            
            // Read unlock flags
            GameScreen.unlockFlags = new boolean[WorldMapScreen.locations.length];
            // Sized from WorldMapScreen.locations.length, while the writer uses
            // unlockFlags.length; the two lengths must match for every later field to line up.
            for (int i = 0; i < GameScreen.unlockFlags.length; i++) {
                GameScreen.unlockFlags[i] = is2.readBoolean();
            }
            
            // Read individual fields
            GameScreen.counter = is2.readInt();
            // From here the fields follow the exact order and widths (int, boolean, short, byte,
            // long) that saveGameInfo writes. Changing one side without the other shifts every
            // value after it.
            GameScreen.canFly = is2.readBoolean();
            this.game.loading = is2.readBoolean();
            this.game.paused = is2.readBoolean();
            this.game.flashThreshold = is2.readShort();
            this.game.phase2 = is2.readByte();
            this.game.flashTimer = is2.readShort();
            this.game.mode = is2.readByte();
            BattleUnit.maxTurns = is2.readInt();
            GameScreen.frame = is2.readInt();
            this.game.collected = is2.readInt();
            this.game.colCount = is2.readByte();
            this.game.scrollOffset = is2.readInt();
            this.game.tick = is2.readInt();
            GameScreen.difficulty = is2.readInt();
            GameScreen.gameStage = is2.readInt();
            GameScreen.phase = is2.readInt();
            this.game.attackMode = is2.readBoolean();
            GameScreen.speed = is2.readInt();
            GameScreen.gold = is2.readLong();
            GameScreen.startTime = is2.readLong();
            this.game.heroSeal = is2.readInt();
            GameScreen.reputation = is2.readInt();
            this.game.waiting = is2.readBoolean();
            this.game.fadeOut = is2.readBoolean();
            is2.readBoolean(); // unused flag
            GameScreen.overlayMode = is2.readInt();
            this.game.kills = is2.readInt();
            this.game.comboBonus = is2.readInt();
            
            // Read item counts and spawn rates
            this.game.itemCounts = new int[4];
            // itemCounts is rebuilt with 4 entries and spawnRates with 3, while the writer uses
            // the live lengths of both arrays.
            for (byte i = 0; i < this.game.itemCounts.length; i++) {
                this.game.itemCounts[i] = is2.readInt();
            }
            
            this.game.spawnRates = new byte[3];
            for (byte i = 0; i < this.game.spawnRates.length; i++) {
                this.game.spawnRates[i] = is2.readByte();
            }
            
            // Read equipGrid
            for (byte row = 0; row < GameScreen.equipGrid.length; row++) {
                for (byte col = 0; col < GameScreen.equipGrid[row].length; col++) {
                    // Only the kind byte of each existing SaveEntry is restored, so the grid must
                    // have the same shape it had at save time.
                    SaveEntry entry = GameScreen.equipGrid[row][col];
                    entry.kind = is2.readByte();
                }
            }
            
            // Read stageDone array
            for (int i = 0; i < GameScreen.stageDone.length; i++) {
                GameScreen.stageDone[i] = is2.readBoolean();
            }
            
            // Read additional fields
            Shop.questIndex = is2.readInt();
            GameScreen.bgmPlaying = is2.readBoolean();
            GameScreen.busy = is2.readBoolean();
            this.game.currentMap = is2.readInt();
            // At this position saveGameInfo writes GameScreen.itemBags.length, so that value lands
            // in slot.
            this.slot = is2.readInt();
            this.game.listIndex = is2.readInt();
            // These are the cursor values after saveGameInfo passed them through toSlotX and
            // toSlotY; the remainders it cut off come next and go into slotCounts, not back into
            // the cursor.
            this.game.cursorX2 = is2.readInt();
            this.game.cursorY = is2.readInt();
            GameScreen.slotCounts[0] = is2.readInt();
            GameScreen.slotCounts[1] = is2.readInt();
            this.game.player2.state = is2.readInt();
            
            // Read chapter flags
            for (byte i = 0; i < GameScreen.chapters.length; i++) {
                GameScreen.chapters[i].isLocked = is2.readBoolean();
                GameScreen.chapters[i].isEnabled = is2.readBoolean();
            }
            
            // Read movers
            int count = is2.readInt();
            // Each stored int is the height field of one extra sprite at save time, passed as the
            // first argument of addFollower together with the restored cursor and player2 state.
            // Those three values must therefore be read before this loop. A count of 0 adds no
            // followers.
            for (int i = 0; i < count; i++) {
                int index = is2.readInt();
                this.game.addFollower(index, this.game.cursorX2, this.game.cursorY, this.game.player2.state, 0);
            }
            
            // Read history list
            int count2 = is2.readInt();
            // Entries are appended without clearing historyList, so entries already in it stay
            // ahead of the loaded ones; historyLog below is handled the same way.
            for (int i = 0; i < count2; i++) {
                String item = is2.readUTF();
                this.game.historyList.addElement(item);
            }
            
            // Read strings
            this.game.statusText = is2.readUTF();
            this.game.chatText = is2.readUTF();
            this.game.saveFile = is2.readUTF();
            
            // Read history log entries ("chapter*text")
            int count3 = is2.readInt();
            for (int i = 0; i < count3; i++) {
                String log = is2.readUTF();
                this.game.historyLog.addElement(log);
                // Each entry is split at its first '*'. For example, "3*Reached the gate" gives
                // chapter 3 and the text "Reached the gate". An entry with no '*' makes indexOf
                // return -1, substring then throws, and the catch at the end stops loading at that
                // point.
                int sep = log.indexOf("*", 0);
                String chapterStr = log.substring(0, sep);
                String chapterText = log.substring(sep + 1, log.length());
                GameScreen game = this.game;
                GameScreen.restoreHistory(Integer.parseInt(chapterStr), chapterText);
            }
            
            // Read remaining fields
            this.game.markedFlags = is2.readUTF();
            this.game.openedBoxes = is2.readUTF();
            
            // Read cell grid
            for (byte row = 0; row < this.game.cellGrid.length; row++) {
                for (byte col = 0; col < this.game.cellGrid[row].length; col++) {
                    // Both dimensions come from the live cellGrid, and the writer uses its live
                    // lengths too, so no sizes are stored and the shape must not change between
                    // save and load.
                    this.game.cellGrid[row][col] = is2.readByte();
                }
            }
            
            // Read slot flags
            for (byte i = 0; i < this.game.slotEnabled.length; i++) {
                this.game.slotEnabled[i] = is2.readBoolean();
            }
            
            // Close streams after reading all data
            is.close();
            is2.close();
        } catch (Exception error) {
            // Any failure, including running out of data, is only printed. Fields read before the
            // failure keep their new values, and the rest keep what they held before.
            System.out.println(new StringBuffer().append(error.toString()).append("loadgameinfo").toString());
        }
    }

    /**
     * Reads a count block and then that many unit blocks, the layout writeMonsters produces, and
     * returns the units in stored order. A read failure returns the units parsed so far, and a
     * unit that fails to parse is added as null.
     */
    final Vector loadMonsters() {
        Vector result = new Vector();
        try {
            int outerLen = this.inputStream.readInt();
            byte[] outerData = new byte[outerLen];
            this.inputStream.read(outerData);
            ByteArrayInputStream outerBais = new ByteArrayInputStream(outerData);
            DataInputStream outerInput = new DataInputStream(outerBais);
            // The count sits alone in its own length-prefixed block, which is why this stream can
            // be closed straight away. Each unit is a separate block read from inputStream below.
            int itemCount = outerInput.readInt();
            // Close streams after reading count
            outerBais.close();
            outerInput.close();
            
            // Read and parse each item
            for (int i = 0; i < itemCount; i++) {
                // Each unit block is read whole before it is parsed, so a block that fails to
                // parse leaves inputStream at the start of the next unit.
                int innerLen = this.inputStream.readInt();
                byte[] innerData = new byte[innerLen];
                this.inputStream.read(innerData);
                BattleUnit unit = parseMonster(innerData);
                result.addElement(unit);
            }
        } catch (Exception error) {
            System.out.println(new StringBuffer().append(error.toString()).append("loadmonster").toString());
        }
        return result;
    }

    /**
     * Rebuilds one BattleUnit from a block written by writeMonster, reading the same fields in the
     * same order. Returns null if any read fails, for example when the block is shorter than this
     * layout.
     */
    private BattleUnit parseMonster(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            // The first int is the unit type from writeMonster. The constructor receives it, and
            // every field read afterwards overwrites what the constructor set.
            BattleUnit unit = new BattleUnit(this.game, stream.readInt());
            unit.label = stream.readUTF();
            unit.marked = stream.readBoolean();
            unit.level = stream.readInt();
            // sharedFlag is static, so each parsed unit overwrites it and the value from the last
            // unit loaded is the one that remains.
            BattleUnit.sharedFlag = stream.readBoolean();
            unit.posX = stream.readShort();
            unit.posY = stream.readShort();
            unit.enabled = stream.readBoolean();
            unit.hp = stream.readInt();
            unit.maxHp = stream.readInt();
            unit.baseMaxHp = stream.readInt();
            unit.attack = stream.readInt();
            unit.baseAttack = stream.readInt();
            unit.maxMp = stream.readInt();
            unit.mp = stream.readInt();
            unit.agility = stream.readInt();
            unit.baseDefense = stream.readInt();
            unit.baseAccuracy = stream.readInt();
            unit.baseAgility = stream.readInt();
            unit.baseLuck = stream.readInt();
            unit.baseMaxMp = stream.readInt();
            unit.baseMagic = stream.readInt();
            unit.luck = stream.readInt();
            unit.magic = stream.readInt();
            unit.exp = stream.readInt();
            unit.expNeeded = stream.readInt();
            unit.alive = stream.readBoolean();
            unit.counter = stream.readInt();
            unit.skillCount = stream.readInt();
            unit.energy = stream.readInt();
            unit.defense = stream.readInt();
            unit.accuracy = stream.readInt();
            
            // Read skillLevels array
            int rows = 30;
            // Reads 30 rows of slotWidth ints, as writeMonster writes them. Each row is allocated
            // with 4 columns, and only the first slotWidth of them are filled.
            int cols = BattleUnit.slotWidth;
            int[][] skillLevels = new int[rows][4];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    skillLevels[row][col] = stream.readInt();
                }
            }
            unit.skills = skillLevels;
            
            // Read flags array
            boolean[] flags = new boolean[2];
            // Exactly two flags are read, while writeMonster writes flags.length of them, so the
            // layout agrees only for a two-entry flags array.
            for (int i = 0; i < flags.length; i++) {
                flags[i] = stream.readBoolean();
            }
            unit.flags = flags;
            
            // Read and recreate skill objects
            Object unusedRef = null;
            // One entry per equipment slot, using the length of the freshly constructed unit's
            // array, which must equal the slot count at save time.
            for (int i = 0; i < unit.equipment.length; i++) {
                // -1 marks an empty slot
                int skillMarker = stream.readInt();
                // writeMonster writes 1 for a filled slot and -1 for an empty one. Any value other
                // than -1 counts as filled, and an empty slot keeps what the constructor put
                // there.
                if (skillMarker != -1) {
                    // Read skill data
                    int group = stream.readInt();
                    int level = stream.readInt();
                    int bonusCount = stream.readInt();
                    
                    // Recreate skill object
                    Equipment skill = new Equipment(this.game, group, level);
                    for (int j = 0; j < bonusCount; j++) {
                        int bonusGroup = stream.readInt();
                        // Only each bonus's group is stored. The bonus is recreated through
                        // createGem with the level requirement of the parent's group, so no other
                        // state of the bonus survives the save.
                        Equipment bonus = this.game.createGem(bonusGroup, Equipment.getLevelRequirement(group, this.game));
                        skill.bonuses.addElement((Object)bonus);
                    }
                    unit.equipment[i] = skill;
                }
            }
            
            // Close streams
            bais.close();
            stream.close();
            return unit;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Rebuilds one Equipment from a writeAbility block in this order: group, level, maxCount,
     * bonus count, then one group id per bonus. Returns null if any read fails.
     */
    private Equipment parseAbility(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            int group = stream.readInt();
            int level = stream.readInt();
            int maxCount = stream.readInt();
            int bonusCount = stream.readInt();
            
            // Recreate skill object
            Equipment skill = new Equipment(this.game, group, level);
            // The fresh Vector discards anything the constructor put in bonuses, so only the
            // stored bonuses remain.
            skill.bonuses = new Vector();
            for (int i = 0; i < bonusCount; i++) {
                int bonusGroup = stream.readInt();
                Equipment bonus = this.game.createGem(bonusGroup, Equipment.getLevelRequirement(group, this.game));
                skill.bonuses.addElement((Object)bonus);
            }
            // level and maxCount are assigned after construction, so the stored values replace
            // whatever the constructor set.
            skill.level = level;
            skill.maxCount = maxCount;
            
            // Close streams
            bais.close();
            stream.close();
            return skill;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Reads one item bag as writeAbilities wrote it: a count block, then that many ability blocks.
     * Returns them in stored order, with null for any block that fails to parse. A read failure
     * returns what was read so far.
     */
    final Vector loadItems() {
        Vector result = new Vector();
        try {
            int outerLen = this.inputStream.readInt();
            byte[] outerData = new byte[outerLen];
            this.inputStream.read(outerData);
            ByteArrayInputStream outerBais = new ByteArrayInputStream(outerData);
            DataInputStream outerInput = new DataInputStream(outerBais);
            int abilityCount = outerInput.readInt();
            // Close streams after reading count
            outerBais.close();
            outerInput.close();
            
            // Read and parse each item
            for (int i = 0; i < abilityCount; i++) {
                int innerLen = this.inputStream.readInt();
                byte[] innerData = new byte[innerLen];
                this.inputStream.read(innerData);
                Equipment ability = parseAbility(innerData);
                result.addElement((Object)ability);
            }
        } catch (Exception error) {
            System.out.println(new StringBuffer().append(error.toString()).append("loaditem").toString());
        }
        return result;
    }

    /**
     * Reads the task list that saveTasks wrote and appends each task to game.taskList, which is
     * not cleared first. A block that fails to parse is appended as null, and a read failure keeps
     * the tasks already added.
     */
    final void loadTasks() {
        try {
            int outerLen = this.inputStream.readInt();
            byte[] outerData = new byte[outerLen];
            this.inputStream.read(outerData);
            ByteArrayInputStream outerBais = new ByteArrayInputStream(outerData);
            DataInputStream outerInput = new DataInputStream(outerBais);
            int buffCount = outerInput.readInt();
            // Close streams after reading count
            outerBais.close();
            outerInput.close();
            
            // Read and parse each item
            for (int i = 0; i < buffCount; i++) {
                int innerLen = this.inputStream.readInt();
                byte[] innerData = new byte[innerLen];
                this.inputStream.read(innerData);
                ItemRegistry buff = parseTask(innerData);
                this.game.taskList.addElement((Object)buff);
            }
        } catch (Exception error) {
            System.out.println(new StringBuffer().append(error.toString()).append("loadtask").toString());
        }
    }

    /**
     * Reads the item number, claimed flag and active flag in the order saveTasks writes them and
     * builds an ItemRegistry from them. Returns null on failure.
     */
    private ItemRegistry parseTask(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bais);
            int groupId = stream.readInt();
            boolean ready = stream.readBoolean();
            boolean active = stream.readBoolean();
            // The constructor takes only the number, so the two stored flags are assigned after
            // it.
            ItemRegistry buff = new ItemRegistry(this.game, groupId);
            buff.isClaimed = ready;
            buff.isActive = active;
            // Close streams
            bais.close();
            stream.close();
            return buff;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * inputStream and records are not set here: a save creates records itself, and inputStream
     * must already be set before any load method is called.
     */
    public SaveManager(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Writes one Equipment as its own block in the order parseAbility reads it, storing only the
     * group id of each bonus.
     */
    private void writeAbility(Equipment ability) {
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            dataStream.writeInt(ability.group);
            dataStream.writeInt(ability.level);
            dataStream.writeInt(ability.maxCount);
            int bonusCount = ability.bonuses.size();
            dataStream.writeInt(bonusCount);
            for (int i = 0; i < bonusCount; i++) {
                Equipment bonus = (Equipment)ability.bonuses.elementAt(i);
                dataStream.writeInt(bonus.group);
            }
            dataStream.flush();
            byte[] serializedData = outputBuffer.toByteArray();
            // Close streams
            outputBuffer.close();
            dataStream.close();
            // The block is appended only once it is complete, so a failure part way through adds
            // nothing to records.
            this.records.addElement((Object)serializedData);
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Appends a count block and then one writeMonster block per unit, the layout loadMonsters
     * reads. A null Vector is stored as a count of 0 with no unit blocks, so it loads back as an
     * empty Vector.
     */
    private void writeMonsters(Vector units) {
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            if (units == null) {
                dataStream.writeInt(0);
                byte[] countData = outputBuffer.toByteArray();
                this.records.addElement((Object)countData);
                // Close streams
                outputBuffer.close();
                dataStream.close();
                return;
            }
            int count = units.size();
            dataStream.writeInt(count);
            // The count block must go onto records before any unit block, because the loader reads
            // the count first to learn how many unit blocks follow.
            byte[] countData = outputBuffer.toByteArray();
            this.records.addElement((Object)countData);
            // Close streams
            outputBuffer.close();
            dataStream.close();
            for (int i = 0; i < count; i++) {
                BattleUnit unit = (BattleUnit)units.elementAt(i);
                writeMonster(unit);
            }
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Writes one unit in exactly the order parseMonster reads it, so adding or moving a field
     * needs the same change there. The block is appended only when complete; a failure is printed
     * and adds nothing.
     */
    private void writeMonster(BattleUnit unit) {
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            dataStream.writeInt(unit.type);
            dataStream.writeUTF(unit.label);
            dataStream.writeBoolean(unit.marked);
            dataStream.writeInt(unit.level);
            // The static sharedFlag is written into every unit block, and parseMonster assigns it
            // back once per unit.
            dataStream.writeBoolean(BattleUnit.sharedFlag);
            dataStream.writeShort(unit.posX);
            dataStream.writeShort(unit.posY);
            dataStream.writeBoolean(unit.enabled);
            dataStream.writeInt(unit.hp);
            dataStream.writeInt(unit.maxHp);
            dataStream.writeInt(unit.baseMaxHp);
            dataStream.writeInt(unit.attack);
            dataStream.writeInt(unit.baseAttack);
            dataStream.writeInt(unit.maxMp);
            dataStream.writeInt(unit.mp);
            dataStream.writeInt(unit.agility);
            dataStream.writeInt(unit.baseDefense);
            dataStream.writeInt(unit.baseAccuracy);
            dataStream.writeInt(unit.baseAgility);
            dataStream.writeInt(unit.baseLuck);
            dataStream.writeInt(unit.baseMaxMp);
            dataStream.writeInt(unit.baseMagic);
            dataStream.writeInt(unit.luck);
            dataStream.writeInt(unit.magic);
            dataStream.writeInt(unit.exp);
            dataStream.writeInt(unit.expNeeded);
            dataStream.writeBoolean(unit.alive);
            dataStream.writeInt(unit.counter);
            dataStream.writeInt(unit.skillCount);
            dataStream.writeInt(unit.energy);
            dataStream.writeInt(unit.defense);
            dataStream.writeInt(unit.accuracy);
            
            // Write skillLevels array
            int[][] skillLevels = unit.skills;
            // Writes 30 rows of slotWidth ints, so skills must have at least that many rows and
            // columns.
            int rows = 30;
            int cols = BattleUnit.slotWidth;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    dataStream.writeInt(skillLevels[row][col]);
                }
            }
            
            // Write flags array
            for (int i = 0; i < unit.flags.length; i++) {
                dataStream.writeBoolean(unit.flags[i]);
            }
            
            // Write skills array
            for (int i = 0; i < unit.equipment.length; i++) {
                // A filled slot becomes the marker 1, then group, level, bonus count and the bonus
                // group ids; an empty slot is -1 alone. A slot with two bonuses therefore takes
                // six ints and an empty slot takes one.
                if (unit.equipment[i] != null) {
                    Equipment skill = unit.equipment[i];
                    dataStream.writeInt(1); // Marker for skill exists
                    // Write skill data
                    dataStream.writeInt(skill.group);
                    dataStream.writeInt(skill.level);
                    int bonusCount = skill.bonuses.size();
                    dataStream.writeInt(bonusCount);
                    for (int j = 0; j < bonusCount; j++) {
                        Equipment bonus = (Equipment)skill.bonuses.elementAt(j);
                        dataStream.writeInt(bonus.group);
                    }
                } else {
                    dataStream.writeInt(-1); // Marker for skill doesn't exist
                }
            }
            dataStream.flush();
            byte[] serializedData = outputBuffer.toByteArray();
            // Close streams
            outputBuffer.close();
            dataStream.close();
            this.records.addElement((Object)serializedData);
        } catch (Exception error) {
            System.out.println(new StringBuffer().append(error.toString()).append("savemonster").toString());
        }
    }

    /**
     * Same layout as writeMonsters, but for one item bag: a count block, then one writeAbility
     * block per entry. A null bag is stored as a count of 0.
     */
    private void writeAbilities(Vector abilities) {
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            if (abilities == null) {
                dataStream.writeInt(0);
                byte[] countData = outputBuffer.toByteArray();
                this.records.addElement((Object)countData);
                // Close streams
                outputBuffer.close();
                dataStream.close();
                return;
            }
            int count = abilities.size();
            dataStream.writeInt(count);
            byte[] countData = outputBuffer.toByteArray();
            this.records.addElement((Object)countData);
            // Close streams
            outputBuffer.close();
            dataStream.close();
            for (int i = 0; i < count; i++) {
                Equipment ability = (Equipment)abilities.elementAt(i);
                writeAbility(ability);
            }
        } catch (Exception error) {
            return;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each call lets the canvas draw
     * the current progress before the next save step continues on the same thread.
     */
    final void refresh() {
        // Repaints only while repaint is enabled
        if (!this.repaint) {
            return;
        }
        
        ((Canvas) this.canvas).repaint();
        ((Canvas) this.canvas).serviceRepaints();
    }

    /**
     * Busy-waits by repainting until scrollPos reaches screenHeight - 62. For example, a
     * screenHeight of 320 waits until 258. This only ends if the canvas advances scrollPos
     * while repainting.
     */
    private void waitForScroll() {
        // Only when repaint is enabled
        if (!this.repaint) {
            return;
        }
        
        // Keep repainting until the canvas has advanced far enough
        int minElapsed = GameCanvas.screenHeight - 60;
        while (this.canvas.scrollPos < minElapsed - 2) {
            refresh();
        }
    }

    /**
     * Writes the game record for GameScreen.archiveSlot, then the score store and the slot-name
     * store. With repaint true it starts the loading screen and repaints between steps. With false
     * it saves quietly into slot 2 under a generated auto-save name.
     */
    final void saveGame(boolean repaint) {
        // When repaint is false, canvas repaints are skipped
        this.repaint = repaint;
        
        // Don't save while drops are pending or rightHero is set
        if (this.game != null && (this.game.drops != null && this.game.drops.size() > 0 || this.game.rightHero != null)) {
            return;
        }
        
        RecordStore recordStore = null;
        try {
            // GameScreen.state is put back only after a save that completes; if an exception is
            // thrown, it stays as the save steps left it.
            int savedState = GameScreen.state;
            // The four canvas values are reset to 0 here and later written to the score store as
            // one byte each.
            this.canvas.savedValue1 = 0;
            this.canvas.savedValue2 = 0;
            this.canvas.savedValue3 = 0;
            this.canvas.savedValue4 = 0;
            if (repaint) {
                GameScreen.startLoading(false);
            } else {
                // Auto-save slot
                GameScreen.archiveSlot = 2;
                // Every auto-save overwrites slot 2. Its name is built from the area name, date
                // and time and stored in archiveNames, which saveStrings writes at the end.
                GameScreen.archiveNames[2] = new StringBuffer().append("自动存档:&#").append(this.game.areaName).append("/&  ").append(GameScreen.getDate()).append("  ").append(GameScreen.getTime()).toString();
            }
            // The old store is deleted so that the new store holds exactly one record; on the
            // first save to a slot there is none yet.
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append(GameCanvas.gameName).append("Game").append(GameScreen.archiveSlot).toString());
            } catch (RecordStoreNotFoundException error) {
            }
            // The store name joins gameName, "Game" and the slot number, so slot 2 uses gameName +
            // "Game2"; true creates the store that was just deleted.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("Game").append(GameScreen.archiveSlot).toString(), true);
            refresh();
            // Block order in records is the order the loaders must follow: game info; task count
            // and tasks; for each item bag its count and abilities; the party members; then the
            // idle list.
            this.records = new Vector();
            saveGameInfo();
            refresh();
            saveTasks();
            refresh();
            for (int i = 0; i < GameScreen.itemBags.length; i++) {
                writeAbilities(GameScreen.itemBags[i]);
            }
            refresh();
            writeMonsters(this.game.partyMembers);
            writeMonsters(this.game.idleList);
            int totalSize = this.records.size();
            refresh();
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            // Each block becomes its length as an int followed by its bytes. For example, a task
            // count block (one int, 4 bytes) and one task block (int plus two booleans, 6 bytes)
            // become 4+4+4+6 = 18 bytes. Each loader undoes this framing with readInt and read.
            for (int i2 = 0; i2 < totalSize; i2++) {
                byte[] data = (byte[])this.records.elementAt(i2);
                dataStream.writeInt(data.length);
                dataStream.write(data);
                refresh();
            }
            this.records.removeAllElements();
            refresh();
            byte[] record = outputBuffer.toByteArray();
            // The whole save becomes one record, and since the store was just recreated, it is the
            // only record in it.
            recordStore.addRecord(record, 0, record.length);
            dataStream.close();
            outputBuffer.close();
            refresh();
            recordStore.closeRecordStore();
            
            // The score store "score" + gameName is deleted and recreated with four bytes. Any
            // failure in this block is ignored, so it never undoes the game record already
            // written.
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append("score").append(GameCanvas.gameName).toString());
                RecordStore scoreRecordStore = RecordStore.openRecordStore(new StringBuffer().append("score").append(GameCanvas.gameName).toString(), true);
                ByteArrayOutputStream scoreBuffer = new ByteArrayOutputStream();
                DataOutputStream scoreStream = new DataOutputStream(scoreBuffer);
                // DataOutputStream.write(int) keeps only the low 8 bits, so each value takes one
                // byte.
                scoreStream.write(this.canvas.savedValue1);
                scoreStream.write(this.canvas.savedValue2);
                scoreStream.write(this.canvas.savedValue3);
                scoreStream.write(this.canvas.savedValue4);
                byte[] scoreRecord = scoreBuffer.toByteArray();
                scoreRecordStore.addRecord(scoreRecord, 0, scoreRecord.length);
                scoreStream.close();
                scoreBuffer.close();
                scoreRecordStore.closeRecordStore();
            } catch (Exception error) {
            }
            // Rewrites all slot names, including the auto-save name set above.
            saveStrings();
            // Returns at once unless repaint is true.
            waitForScroll();
            GameScreen.state = savedState;
        } catch (Exception error) {
            System.out.println(error.toString());
            // A store left open would make every later save's delete fail.
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Writes every entry of GameScreen.archiveNames with writeUTF as the single record of the
     * store gameName + "save", deleting the old store first. A failure is printed and the store is
     * closed if it was opened.
     */
    private static void saveStrings() {
        RecordStore recordStore = null;
        try {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append(GameCanvas.gameName).append("save").toString());
            } catch (RecordStoreNotFoundException error) {
            }
            Object unusedRef = null;
            recordStore = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.gameName).append("save").toString(), true);
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            // The byte loop counter limits this to at most 127 names; the loops in saveGameInfo
            // that use byte counters have the same limit.
            for (byte i = 0; i < GameScreen.archiveNames.length; i = (byte)(i + 1)) {
                dataStream.writeUTF(GameScreen.archiveNames[i]);
            }
            byte[] record = outputBuffer.toByteArray();
            recordStore.addRecord(record, 0, record.length);
            dataStream.close();
            outputBuffer.close();
            recordStore.closeRecordStore();
        } catch (Exception error) {
            System.out.println(error.toString());
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Appends the task count block and then one block per task (item number, claimed flag, active
     * flag) for loadTasks and parseTask to read. A null list is stored as a count of 0.
     */
    private void saveTasks() {
        try {
            Object unusedRef = null;
            Vector upgrades = this.game.taskList;
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            if (upgrades == null) {
                dataStream.writeInt(0);
                byte[] countData = outputBuffer.toByteArray();
                this.records.addElement((Object)countData);
                // Close streams
                outputBuffer.close();
                dataStream.close();
                return;
            }
            int count = upgrades.size();
            dataStream.writeInt(count);
            byte[] countData = outputBuffer.toByteArray();
            this.records.addElement((Object)countData);
            // Close streams
            outputBuffer.close();
            dataStream.close();
            for (int i = 0; i < count; i++) {
                ItemRegistry buff = (ItemRegistry)upgrades.elementAt(i);
                // A task that fails to serialize adds no block and does not stop the loop.
                try {
                    ByteArrayOutputStream itemBuffer = new ByteArrayOutputStream();
                    DataOutputStream itemStream = new DataOutputStream(itemBuffer);
                    itemStream.writeInt(buff.itemNum);
                    itemStream.writeBoolean(buff.isClaimed);
                    itemStream.writeBoolean(buff.isActive);
                    itemStream.flush();
                    byte[] itemData = itemBuffer.toByteArray();
                    // Close streams
                    itemBuffer.close();
                    itemStream.close();
                    this.records.addElement((Object)itemData);
                } catch (Exception error) {
                }
            }
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Builds the single game-info block that loadGameInfo reads. It is drawn from static
     * GameScreen, BattleUnit and Shop fields and from the game instance, and its field order and
     * widths must match loadGameInfo exactly. A failure adds no block.
     */
    private void saveGameInfo() {
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputBuffer);
            
            // Write counters array
            for (int i = 0; i < GameScreen.counters.length; i++) {
                dataStream.writeInt(GameScreen.counters[i]);
            }
            
            // Write unlock flags
            for (int i = 0; i < GameScreen.unlockFlags.length; i++) {
                dataStream.writeBoolean(GameScreen.unlockFlags[i]);
            }
            
            // Write individual fields
            dataStream.writeInt(GameScreen.counter);
            dataStream.writeBoolean(GameScreen.canFly);
            dataStream.writeBoolean(this.game.loading);
            dataStream.writeBoolean(this.game.paused);
            dataStream.writeShort(this.game.flashThreshold);
            dataStream.writeByte(this.game.phase2);
            dataStream.writeShort(this.game.flashTimer);
            dataStream.writeByte(this.game.mode);
            dataStream.writeInt(BattleUnit.maxTurns);
            dataStream.writeInt(GameScreen.frame);
            dataStream.writeInt(this.game.collected);
            dataStream.writeByte(this.game.colCount);
            dataStream.writeInt(this.game.scrollOffset);
            dataStream.writeInt(this.game.tick);
            dataStream.writeInt(GameScreen.difficulty);
            dataStream.writeInt(GameScreen.gameStage);
            dataStream.writeInt(GameScreen.phase);
            dataStream.writeBoolean(this.game.attackMode);
            dataStream.writeInt(GameScreen.speed);
            dataStream.writeLong(GameScreen.gold);
            dataStream.writeLong(GameScreen.startTime);
            dataStream.writeInt(this.game.heroSeal);
            dataStream.writeInt(GameScreen.reputation);
            dataStream.writeBoolean(this.game.waiting);
            dataStream.writeBoolean(this.game.fadeOut);
            // The constant false keeps a boolean position in the layout, and loadGameInfo reads
            // and discards it.
            dataStream.writeBoolean(false); // unused flag
            dataStream.writeInt(GameScreen.overlayMode);
            dataStream.writeInt(this.game.kills);
            dataStream.writeInt(this.game.comboBonus);
            
            // Write item counts and spawn rates
            for (int i = 0; i < this.game.itemCounts.length; i++) {
                dataStream.writeInt(this.game.itemCounts[i]);
            }
            for (byte i = 0; i < this.game.spawnRates.length; i = (byte)(i + 1)) {
                dataStream.writeByte(this.game.spawnRates[i]);
            }
            
            // Write equipGrid array
            for (byte row = 0; row < GameScreen.equipGrid.length; row = (byte)(row + 1)) {
                for (byte col = 0; col < GameScreen.equipGrid[row].length; col = (byte)(col + 1)) {
                    SaveEntry entry = GameScreen.equipGrid[row][col];
                    dataStream.writeByte(entry.kind);
                }
            }
            
            // Write stageDone array
            for (int i = 0; i < GameScreen.stageDone.length; i++) {
                dataStream.writeBoolean(GameScreen.stageDone[i]);
            }
            
            // Write additional fields
            dataStream.writeInt(Shop.questIndex);
            dataStream.writeBoolean(GameScreen.bgmPlaying);
            dataStream.writeBoolean(GameScreen.busy);
            dataStream.writeInt(this.game.currentMap);
            // The number of item bags is stored at this position, and loadGameInfo reads this int
            // into slot.
            dataStream.writeInt(GameScreen.itemBags.length);
            dataStream.writeInt(this.game.listIndex);
            // The cursor is split into what toSlotX and toSlotY return plus a remainder. For
            // example, if toSlotX gave 96 for a cursorX2 of 100, then 96 is written and
            // slotCounts[0] becomes 4. The remainders are also left in the static slotCounts.
            int normalizedCursorX = GameScreen.toSlotX(this.game.cursorX2);
            int normalizedCursorY = GameScreen.toSlotY(this.game.cursorY);
            dataStream.writeInt(normalizedCursorX);
            dataStream.writeInt(normalizedCursorY);
            GameScreen.slotCounts[0] = this.game.cursorX2 - normalizedCursorX;
            GameScreen.slotCounts[1] = this.game.cursorY - normalizedCursorY;
            dataStream.writeInt(GameScreen.slotCounts[0]);
            dataStream.writeInt(GameScreen.slotCounts[1]);
            dataStream.writeInt(this.game.player2.state);
            
            // Write chapter flags
            int menuItemsLength = GameScreen.chapters.length;
            for (byte i = 0; i < menuItemsLength; i = (byte)(i + 1)) {
                dataStream.writeBoolean(GameScreen.chapters[i].isLocked);
                dataStream.writeBoolean(GameScreen.chapters[i].isEnabled);
            }
            
            // Write sprite ids of the extra sprites
            int extraIndicesCount = this.game.extraSprites.size();
            // Only each extra sprite's height field is written, and loadGameInfo passes it back as
            // the first argument of addFollower.
            dataStream.writeInt(extraIndicesCount);
            for (int i = 0; i < extraIndicesCount; i++) {
                dataStream.writeInt(((Actor)this.game.extraSprites.elementAt(i)).height);
            }
            
            // Write history list
            int itemsCount = this.game.historyList.size();
            dataStream.writeInt(itemsCount);
            for (int i = 0; i < itemsCount; i++) {
                String item = (String)this.game.historyList.elementAt(i);
                dataStream.writeUTF(item);
            }
            
            // Write strings
            dataStream.writeUTF(this.game.statusText);
            dataStream.writeUTF(this.game.chatText);
            dataStream.writeUTF(this.game.saveFile);
            
            // Write history log
            int leftButtonCount = this.game.historyLog.size();
            // Entries are written unchanged, and loadGameInfo expects each one to hold a chapter
            // number, a '*', then the text.
            dataStream.writeInt(leftButtonCount);
            for (int i = 0; i < leftButtonCount; i++) {
                String left = (String)this.game.historyLog.elementAt(i);
                dataStream.writeUTF(left);
            }
            
            // Write remaining fields
            dataStream.writeUTF(this.game.markedFlags);
            dataStream.writeUTF(this.game.openedBoxes);
            
            // Write cell grid
            int grid1Width = this.game.cellGrid.length;
            // No dimensions are stored; the loader walks the same live lengths, so cellGrid must
            // keep its shape.
            for (byte x = 0; x < grid1Width; x = (byte)(x + 1)) {
                int grid2Width = this.game.cellGrid[x].length;
                for (byte y = 0; y < grid2Width; y = (byte)(y + 1)) {
                    dataStream.writeByte(this.game.cellGrid[x][y]);
                }
            }
            
            // Write slot flags
            for (byte i = 0; i < this.game.slotEnabled.length; i = (byte)(i + 1)) {
                dataStream.writeBoolean(this.game.slotEnabled[i]);
            }
            
            // The block reaches records only after every field has been written.
            byte[] saveInfo = outputBuffer.toByteArray();
            // Close streams
            outputBuffer.close();
            dataStream.close();
            this.records.addElement((Object)saveInfo);
        } catch (Exception error) {
            return;
        }
    }
}
