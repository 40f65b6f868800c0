/**
 * Player unit of mode 1 whose battle animation overlays parts {0, 4, 5, 6, 7, 8, 9} and remaps one part.
 * initNewGame resets it to level 1: base stats come from player1.inParaB, stats are recomputed, hp
 * and mp are filled, three starting items are applied, and itemUsage 1 and 2 are set to 1. Type 1
 * passives scale with itemUsage: index 0 raises bonuses[1] by effect0 percent, and applyPassiveBonuses
 * applies index 3 to stats[5], index 4 to maxHp and index 5 to stats[6]. Example: baseHp
 * 200 with effect0 15 gives maxHp 230.
 */
public class Archer extends PlayerUnit
{

    public static final byte[] battleOverlayParts = new byte[]{ 0, 4, 5, 6, 7, 8, 9 };
    public static final byte[][] battlePartRemaps = new byte[][]{ new byte[]{ 13, 0 } };

    public Archer(byte id) {

        super(id, battleOverlayParts, battlePartRemaps);
        mode = 1;
    }

    public int initNewGame()
    {
        active = true;
        level = 1;
        exp = 0;
        statPoints = 0;
        attackType = 0;
        baseStats = MainCanvas.playerInfo.getShortArray("player1.inParaB");
        computeStats();
        refreshStats();
        hp = maxHp;
        mp = maxMp;
        effects = new Item[3];
        effects[0] = new Item((byte) 1, 1, false);
        effects[1] = new Item((byte) 4, 1, false);
        effects[2] = new Item((byte) 2, 1, false);
        recalcStats();
        level = 1;
        itemUsage[1] = 1;
        itemUsage[2] = 1;
        return 1;
    }

    public byte getType()
    {
        return 0;
    }

    public int[] applyModifiers(int[] bonuses)
    {

        int index = 0;
        if (itemUsage[index] > 0)
        {

            Skill detachment = new Skill(this, (byte) 1, index, itemUsage[index]);
            bonuses[1] += bonuses[1] * detachment.effect0 / 100;

        }
        return bonuses;

    }

    public int applyPassiveBonuses()
    {

        int index = 3;
        if (itemUsage[index] > 0)
        {

            Skill robust = new Skill(this, (byte) 1, index, itemUsage[index]);

            stats[5] += stats[5] * robust.effect0 / 100;

        }

        index = 4;
        if (itemUsage[index] > 0)
        {

            Skill multiformity = new Skill(this, (byte) 1, index, itemUsage[index]);
            int hpIncrement = baseHp * multiformity.effect0 / 100;

            maxHp = (short) (baseHp + hpIncrement);
        }

        index = 5;
        if (itemUsage[index] > 0)
        {

            Skill stone = new Skill(this, (byte) 1, index, itemUsage[index]);

            stats[6] += stone.effect0;

        }

        return 1;
    }

    public void updateTactic()
    {
        tactic = new Animation("pandaTactic.ani");
    }

}
