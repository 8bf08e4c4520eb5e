import java.util.Hashtable;

/**
 * Reads a level's data file (/level1.geo for level 0, ...) at level start and fills the canvas's
 * level structures; canvas.initLevel() then builds the level from them. Sections, one row per key
 * 0, 1, ...: [level] movingObjectCount, time limit ms (0 none); [buttons] shape, width, type, block.png
 * frame, bonus, link, height; [objects] x, y, template (members of moving groups first);
 * [groups] n, off, pivot x, y, members; [triggers] runs, k, channel, mode, group, k frames;
 * [frames] x, y, hold ms, run ms; [boss] width, height, hits, speed px/s.
 */
public final class LevelLoader {
    private LevelLoader() {
    }

    /** Call after showScreen(7) chose the part (the boss flag) and before initLevel(). */
    public static void load(GameCanvas canvas, int level) {
        // Level 0 reads /level1.geo.
        GameUtil.loadData("/level" + (level + 1) + ".geo");
        int levels = canvas.getUtil().levelCount;
        // The array is only made anew when the level count changes, so other levels' limits are
        // kept.
        if (canvas.levelTimeLimits == null || canvas.levelTimeLimits.length != levels) {
            canvas.levelTimeLimits = new int[levels];
        }
        int[] head = GameUtil.getValues("level", "0");
        canvas.levelTimeLimits[level] = head[1];
        canvas.brickTemplates = rows("buttons");
        DeviceInfo controller = canvas.getDevice();
        // The boss section is optional; without it the device keeps its current size, hits and
        // speed.
        int[] boss = GameUtil.getValues("boss", "0");
        if (boss != null) {
            controller.width = boss[0];
            controller.height = boss[1];
            controller.hits = boss[2];
            controller.speed = boss[3];
        }
        if (controller.isBoss()) {
            // The boss part has no bricks.
            canvas.setObjectPos(new int[0][]);
            canvas.setMovingObjectCount(0);
            canvas.groups = new int[0][];
            canvas.triggers = new int[0][];
            canvas.frames = new int[0][];
        } else {
            int[][] objects = rows("objects");
            int[][] groups = rows("groups");
            // Levels are laid out for a 176 px wide field; a wider screen centres them.
            int dx = GameCanvas.screenWidth - 176 >> 1;
            for (int i = 0; i < objects.length; i++) {
                objects[i][0] += dx;
            }
            for (int i = 0; i < groups.length; i++) {
                // Column 2 of a group is its pivot x, which must move with its members.
                groups[i][2] += dx;
            }
            canvas.setObjectPos(objects);
            // The objects of moving groups come first, so this count marks where the static bricks
            // begin.
            canvas.setMovingObjectCount(head[0]);
            canvas.groups = groups;
            canvas.triggers = rows("triggers");
            canvas.frames = rows("frames");
        }
        // initLevel clears animState through its first row, so it keeps one even with no groups.
        canvas.animState = new int[Math.max(1, canvas.groups.length)][9];
        // One toggle per trigger row.
        canvas.triggerToggles = new boolean[canvas.triggers.length];
    }

    private static int[][] rows(String name) {
        Hashtable section = GameUtil.getSection(name);
        // Rows are read by the keys 0 to size - 1, so a section's keys must run without gaps. A
        // missing section gives no rows.
        int[][] rows = new int[section == null ? 0 : section.size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = GameUtil.getValues(name, String.valueOf(i));
        }
        return rows;
    }
}
