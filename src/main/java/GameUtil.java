import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state, texts, record store and drawing helpers of both screens.
 */
public final class GameUtil {

    //帧计数，主循环到120归零
    public static int frameCounter = 0;

    /** Player profile: car (-1 none), money, progress of tracks 0, 1 and 2, extra. */
    public static byte[] saveData;

    /** Music (0 on, 1 off) and difficulty (0..2). */
    public static byte[] options;

    /** Last race: 0 lose, 1 tie, 2 win. */
    public static byte raceResult;

    //主菜单项，文字画在 /menuword.png 上
    public static final String[] mainMenuItems = {"开始游戏", "返回游戏", "游戏设置", "游戏帮助", "退出游戏"};

    //帮助：游戏说明、游戏规则
    public static final String[][] helpPages = {
        {"方向键移动光标，", "确认键或左软键确定，", "右软键返回。", "先到商店买一辆车，",
         "买车后开启第一赛道。", "绿灯亮后两车起步，", "开到白色刹车带处", "按确认键刹车，",
         "赛车会横滑着停下。", "比赛中右软键暂停。", "赢得的金钱可在商店", "买更好的赛车。"},
        {"刹车后停在终点线前", "并滑出路面的一方胜，", "成绩相同为平局。", "不刹车冲到终点线",
         "会撞车并失去赛车。", "胜：赢取金钱，", "负：损失金钱，", "平：金钱不变。",
         "赛道一金钱满8000、", "赛道二满12000时获胜", "开启下一条赛道。", "撞车后金钱不足10000",
         "游戏失败，从头再来。"}
    };

    //每条赛道比赛前的剧情页，9为结束
    public static final byte[][] dialogCodes = {{0, 1, 9}, {0, 1, 9}, {0, 1, 9}};

    //赛道0-2：剧情两页、失败、胜利三档；3：未通过上一赛道；4：商店；5：已通过
    private static final String[][] sectionTexts = {
        {"城郊公路上，飙车党的老大拦住了你。", "想在这里混，先赢了我再说！",
         "哈哈，连刹车都踩不准，还想赢我？回去再好好练练吧，下次再来！",
         "算你运气好，这次让你赢了。不过别得意，我还会回来找你比一场的！",
         "不错嘛，你的技术比我想的要好得多，看来城郊来了一个真正的高手。",
         "我服了！你的刹车又稳又准，前面的山路就交给你了，祝你好运！"},
        {"山路弯多坡陡，山道车神在等你。", "在我的山路上，你没有机会！",
         "山路可不是城郊公路，弯多坡陡，你还差得远呢，先回去练练吧！",
         "哼，只是一时失手而已，别以为赢了一场就能过我这关，下次见！",
         "你的刹车很准，能在我的山路上赢我的人已经不多了，了不起！",
         "山道车神也输给你了！海边赛道的大门已经为你打开，去吧！"},
        {"海边赛道，车王在终点等你。", "能走到这里，你已经很了不起了。",
         "海风吹乱了你的节奏吧？车王可不是那么好当的，休息好了再来！",
         "你赢了这一场，可车王的称号没那么容易拿走，我们还会再比的！",
         "好久没遇到这样的对手了，你让我想起了年轻时的自己，了不起！",
         "你就是新的车王！从今天起，所有的车手都会记住你的名字！"},
        {"你还没有赢下上一条赛道！"},
        {"上下键选车，确认键购买，0键返回", "购买成功！", "金钱不足，无法购买！"},
        {"本赛道已经比赛过了！"}
    };

    private static final Random random = new Random();

    /** The picture at path, or null when it cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The record store name holds one record. A read returns it, or null when there is none; a
     * write adds or replaces it.
     */
    public static byte[] accessRecord(boolean read, byte[] data, String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, !read);
            if (read) {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String getText(int index) {
        switch (index) {
            case 11:
                return "刹车竞速";
            case 17:
                return "音乐";
            case 25:
                return "开";
            case 26:
                return "关";
            case 27:
                return "难度";
            case 28:
                return "简单";
            case 29:
                return "普通";
            case 30:
                return "困难";
        }
        return "";
    }

    public static String getText(int section, int index) {
        return sectionTexts[section][index];
    }

    /** The text cut into lines of at most n characters. */
    public static String[] wrapText(String text, int n) {
        String[] lines = new String[(text.length() + n - 1) / n];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
        }
        return lines;
    }

    /** A random value from a to b inclusive, in either order. */
    public static int random(int a, int b) {
        return Math.min(a, b) + random.nextInt(Math.abs(a - b) + 1);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Type 0: the whole 176x208 screen in one colour. */
    public static void drawBackground(Graphics g, int type) {
        g.setColor(0x1a2a4a);
        g.fillRect(0, 0, 176, 208);
    }

    /** Type 0: a filled box with a border. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int type) {
        g.setColor(0x333333);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
