/**
 * Loads one skill from /skill.info under a key of category name plus skillId, such as magic3,
 * opening the table on first use. Values that grow with skillLevel are base plus step times
 * (skillLevel - 1): eff0 {10, 5} at skillLevel 3 gives 20, and fewer than two entries gives 0. For Enemy owners
 * of power or magic skills, range codes are remapped, for example 2 becomes 7. A negative range
 * stops loading before cost, duration and files. For Archer owners, duration drops by
 * itemUsage[11] times 5 percent, with a floor of 0. preSkills returns null when the first entry is
 * -1, otherwise pairs.
 */
public class Skill
{


    public byte type;
    public static final String[] skillPrefixes = new String[]{ "power", "magic", "melee", "element" };
    public Actor owner;
    public int skillId;
    public String skillKey;
    public byte skillLevel;
    public byte range;
    public int cost;
    public int duration;
    public int effect0;
    public int effect1;
    public String[] animFiles;
    public int[] hitFrames;
    public String[] causedBuffIds;
    public String[] damageKeys;
    public int[] buffDurations;
    public static final String[][] skillTable = new String[][]
            {
                    new String[]{ "power18", "Fire" },
                    new String[]{ "magic17", "Earth" },
                    new String[]{ "magic18", "Water" },
                    new String[]{ "power17", "Wind" }
            };
    public static final int[] skillColors = new int[]{ 0xFFB8B8, 0xBDFFB8, 0xB8BDFF, 0xECB8FF };

    public Skill(Actor actor, byte type, int skillId, int skillLevel)
    {

        owner = actor;

        this.type = type;

        this.skillLevel = (byte) skillLevel;

        this.skillId = skillId;

        skillKey = skillPrefixes[type] + skillId;

        if (MainCanvas.infoTableE == null)
        {
            MainCanvas.infoTableE = new ConfigFile("/skill.info");
        }

        range = (byte) MainCanvas.infoTableE.getInt(skillKey + ".range");

        if (owner instanceof Enemy)
        {
            if (type == 0 || type == 1)
            { // only power and magic
                switch (range)
                {
                    case 0:
                    case 1:
                    case 3:
                        range = 6;
                        break;

                    case 2:
                    case 4:
                    case 5:
                        range = 7;
                        break;

                    case 6:
                        range = 1;
                        break;

                    case 7:
                        range = 5;
                        break;

                }
            }
        }

        int[] eff0 = MainCanvas.infoTableE.getIntArray(skillKey + ".eff0");
        effect0 = 0;
        if (eff0.length > 1) effect0 = eff0[0] + eff0[1] * (skillLevel - 1);

        int[] eff1 = MainCanvas.infoTableE.getIntArray(skillKey + ".eff1");
        effect1 = 0;
        if (eff1.length > 1) effect1 = eff1[0] + eff1[1] * (skillLevel - 1);

        causedBuffIds = MainCanvas.infoTableE.getStringArray(skillKey + ".causeBuff");

        buffDurations = MainCanvas.infoTableE.getIntArray(skillKey + ".whenBuff");

        if (range < 0) return;
        int[] costs = MainCanvas.infoTableE.getIntArray(skillKey + ".cost");
        cost = costs[0] + costs[1] * (skillLevel - 1);

        duration = MainCanvas.infoTableE.getInt(skillKey + ".time");
        if (owner instanceof Archer)
        {
            int decreaseTime = duration * ((PlayerUnit) owner).itemUsage[11] * 5 / 100;
            duration -= decreaseTime;
        }
        if (duration < 0) duration = 0;

        animFiles = MainCanvas.infoTableE.getStringArray(skillKey + ".file");

        hitFrames = MainCanvas.infoTableE.getIntArray(skillKey + ".hitFrame");

        damageKeys = MainCanvas.infoTableE.getStringArray(skillKey + ".damage");
    }

    public static String skillName(int category, int level)
    {
        String key = skillPrefixes[category] + level;
        return MainCanvas.infoTableE.getString(key + ".name");
    }

    public static byte[][] preSkills(int category, int level)
    {
        String key = skillPrefixes[category] + level;
        byte[] skillNums = MainCanvas.infoTableE.getByteArray(key + ".preSkill");
        if (skillNums[0] == -1) return null;
        byte[][] skills = new byte[skillNums.length / 2][2];
        for (byte i = 0; i < skills.length; i++)
        {
            skills[i][0] = skillNums[i * 2];
            skills[i][1] = skillNums[i * 2 + 1];
        }
        return skills;
    }

}
