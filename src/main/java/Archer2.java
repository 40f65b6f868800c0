/**
 * Sets up and adjusts a player unit of type 1: initNewGame performs the whole initialisation and
 * returns 1, getType always yields 0, and the two stat methods add bonuses that grow with counters
 * in itemUsage.
 */
public class Archer2 extends PlayerUnit {
    public static final byte[] battleOverlayParts = new byte[]{1, 5, 6, 7, 25};
    public static final byte[][] battlePartRemaps = new byte[][]{{2, 1}};
    byte type;

    public Archer2() {
        super((byte) 1, battleOverlayParts, battlePartRemaps);
    }

    public int initNewGame() {
        this.active = true;
        this.attackType = 1;
        this.baseStats = MainCanvas.playerInfo.getShortArray("player1.inParaB");
        this.computeStats();
        this.refreshStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.effects = new Item[3];
        this.recalcStats();
        this.level = 1;
        this.itemUsage[2] = 1;
        return 1;
    }

    public byte getType() {
        switch(this.effects[0].kind) {
        default:
            this.type = 0;
            return this.type;
        }
    }

    public int[] applyModifiers(int[] bonus) {
        bonus[0] += bonus[0] * (this.itemUsage[11] * 2) / 100;
        return bonus;
    }

    public int applyPassiveBonuses() {
        // stats[5] gains 2% per point of itemUsage[1], e.g. 150 with 4 points gives 150*8/100 =
        // 12; stats[7] and stats[6] gain a flat 2 per point.
        this.stats[5] += this.stats[5] * (this.itemUsage[1] * 2) / 100;
        this.stats[7] += this.itemUsage[6] * 2;
        this.stats[6] += this.itemUsage[9] * 2;
        return 1;
    }

    public void updateTactic() {
    }
}
