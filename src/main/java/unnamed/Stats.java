package unnamed;

import java.util.Vector;

/**
 * A unit's stat block. Each unit keeps its base stats in baseStats, with the timed modifiers of a
 * battle in entries, and its current stats in stats, built from the base, the equipment and the
 * modifiers. Stat 0 is HP, 1 MP, 2 moves left, 4 a status that stops the unit acting, 7
 * experience, 8 level, 9 to 13 the five attributes, 14 max HP, 15 max MP, 16 moves per turn, 17
 * alert radius in tiles, 18 range, 21 and 22 the physical and magic defence, 27 to 29 the melee,
 * ranged and magic power (shown divided by 20), 38 magic resistance in percent and 40 to 56 the
 * skill levels plus one. A packet built by createPacket carries a skill's power in [0] and its
 * row in [3]; apply takes it on the receiving unit.
 */
public final class Stats {

    public static Board board;

    /** Per unit type: the attributes 9 to 13, then moves per turn, alert radius and range. */
    public static final int[][] TYPE_STATS = {{6, 5, 4, 5, 5, 4, 4, 4}, {7, 4, 3, 6, 4, 4, 4, 4},
            {4, 7, 4, 4, 5, 4, 4, 4}, {3, 5, 7, 4, 5, 4, 4, 4}, {6, 3, 3, 7, 3, 2, 4, 3},
            {4, 6, 4, 4, 4, 3, 4, 3}, {5, 5, 5, 5, 3, 3, 4, 3}, {9, 6, 6, 9, 5, 3, 6, 4},
            {5, 5, 5, 5, 3, 3, 4, 3}, {6, 4, 4, 6, 3, 3, 4, 3}, {4, 5, 7, 4, 3, 3, 5, 4},
            {5, 5, 5, 5, 3, 3, 4, 3}, {6, 5, 3, 6, 3, 3, 4, 3}, {4, 5, 7, 4, 3, 3, 5, 4},
            {5, 6, 4, 5, 3, 3, 4, 3}, {5, 5, 5, 5, 3, 3, 4, 3}, {4, 4, 4, 4, 3, 3, 4, 3},
            {7, 4, 4, 8, 3, 2, 4, 3}, {6, 6, 6, 6, 4, 3, 5, 4}};

    /** Per unit type: the skill stats that start above 0, as stat and value pairs. */
    public static final int[][] TYPE_SKILLS = {{40, 1, 47, 2}, {40, 1, 51, 2}, {43, 1, 50, 2}, {43, 1, 54, 2},
            {40, 1}, {40, 1}, {40, 1}, {40, 1, 51, 2}, {40, 1}, {40, 1}, {48, 2}, {40, 1}, {40, 1},
            {48, 2}, {40, 1}, {40, 1}, {40, 1}, {40, 1}, {40, 1, 50, 2}};

    public int[] values = new int[57];

    /** Timed modifiers: stat, change, rounds left (-1 for the whole battle), unused, icon row. */
    public Vector entries = new Vector();

    public Unit owner;

    public Stats(Unit owner) {
        this.owner = owner;
    }

    public static int baseSize() {
        return 57 * 4;
    }

    /** Sets the starting base stats of the unit's type. */
    public final void attach(Unit unit) {
        owner = unit;
        int[] stats = TYPE_STATS[unit.type];
        for (int i = 0; i < 5; i++) {
            values[9 + i] = stats[i];
        }
        values[16] = stats[5];
        values[17] = stats[6];
        values[18] = stats[7];
        values[21] = 10 + 2 * values[12];
        values[22] = 10 + 2 * values[11];
        int[] skills = TYPE_SKILLS[unit.type];
        for (int i = 0; i < skills.length; i += 2) {
            values[skills[i]] = skills[i + 1];
        }
    }

    /**
     * The current stats from these base stats, the two pieces of equipment (either may be null)
     * and the modifiers. HP, MP, moves left and status carry over from the unit's current stats
     * once those have been built.
     */
    public final Stats build(Unit unit, Item weapon, Item armour) {
        Stats result = new Stats(unit);
        int[] v = result.values;
        System.arraycopy(values, 0, v, 0, v.length);
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            v[entry[0]] += entry[1];
        }
        addEquipment(v, weapon);
        addEquipment(v, armour);
        v[14] += 20 + 8 * v[12] + 4 * v[8];
        v[15] += 10 + 4 * v[11] + 2 * v[8];
        v[27] += 20 * v[9];
        v[28] += 20 * v[10];
        v[29] += 20 * v[11];
        Stats previous = unit.stats;
        if (previous == null || previous.values[14] == 0) {
            v[0] = v[14];
            v[1] = v[15];
            v[2] = v[16];
        } else {
            v[0] = Math.min(previous.values[0], v[14]);
            v[1] = Math.min(previous.values[1], v[15]);
            v[2] = previous.values[2];
            v[4] = previous.values[4];
        }
        return result;
    }

    /**
     * Weapons (category 1) raise the three powers and armour (category 0) both defences and max HP,
     * by tier; gems 36 to 40 in their slots each raise one stat.
     */
    public final void addEquipment(int[] v, Item item) {
        if (item == null) {
            return;
        }
        if (item.category == 1) {
            int tier = (item.typeId - 12) % 6 + 1;
            v[27] += 20 * tier;
            v[28] += 20 * tier;
            v[29] += 20 * tier;
        } else if (item.category == 0) {
            int tier = item.typeId % 3 + 1;
            v[21] += 5 * tier;
            v[22] += 5 * tier;
            v[14] += 10 * tier;
        }
        for (int i = 0; i < item.slotCount; i++) {
            if (item.slots[i] != null) {
                switch (item.slots[i].typeId) {
                    case 36:
                        v[27] += 20;
                        break;
                    case 37:
                        v[28] += 20;
                        break;
                    case 38:
                        v[29] += 20;
                        break;
                    case 39:
                        v[21] += 5;
                        break;
                    default:
                        v[22] += 5;
                        break;
                }
            }
        }
    }

    /** Ages the timed modifiers at the start of the owner's turn and rebuilds its stats. */
    public final void refresh() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) entries.elementAt(i);
            if (entry[2] > 0 && --entry[2] == 0) {
                entries.removeElementAt(i);
            }
        }
        owner.refreshStats();
    }

    /** Adds a modifier of stat by delta for duration rounds, shown by icon row icon (-1 none). */
    public final void update(int stat, int delta, int duration, int icon) {
        entries.addElement(new int[] {stat, delta, duration, 0, icon});
        owner.refreshStats();
    }

    /** The packet of skill row row: melee, ranged or magic power, raised by the skill's level. */
    public final Stats createPacket(int row) {
        Stats packet = new Stats(owner);
        int level = values[GameTables.SKILLS[row][3]] - 1;
        int power;
        switch (row) {
            case 0:
                power = values[27] / 10;
                break;
            case 1:
                power = values[28] / 10;
                break;
            default:
                power = values[29] / 10 + 2 * Math.max(level, 0);
                break;
        }
        packet.values[0] = Math.max(power, 1);
        packet.values[3] = row;
        return packet;
    }

    /**
     * Takes a packet on the owner: a skill for the caster's side heals by its power, anything else
     * does damage reduced by the matching defence (and magic resistance), at least 1. The amount
     * rises above the unit.
     */
    public final void apply(Stats packet) {
        int row = packet.values[3];
        int amount;
        if ((GameTables.SKILLS[row][6] & 2) != 0) {
            amount = owner.changeHealth(packet.values[0]);
        } else {
            int defence = row <= 1 ? values[21] : values[22];
            int damage = packet.values[0] * 100 / (100 + defence);
            if (row > 1) {
                damage -= damage * values[38] / 100;
            }
            amount = owner.changeHealth(-Math.max(damage, 1));
        }
        board.addEvent(new Effect(owner.pixelX, owner.labelY, "" + amount));
        owner.labelY -= 10;
    }

    public final void save(byte[] data, int index) {
        for (int i = 0; i < values.length; i++) {
            board.writeInt(values[i], data, index + i * 4);
        }
    }

    public final void load(byte[] data, int index) {
        for (int i = 0; i < values.length; i++) {
            values[i] = board.readInt(data, index + i * 4);
        }
    }
}
