/*
 * Runs a complete MIDP trading and fighting game on one full-screen canvas. The scene field picks
 * the draw method and key handler: splash, title menu, town, field or ending scroll. subState,
 * menuMode and townState pick the screen within each scene. run repaints and then queues itself
 * again through the display, so each paint is one game frame that also moves animation, monster
 * AI, regeneration and effects, while key handlers only change state fields for the next frame.
 * Character, inventory and quest fields are shared by the town, shop, menus and field, and
 * saveGame and loadGame keep them in one RecordStore record, with the sound and speed flags in a
 * second store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas so the game draws on the whole screen, and implements Runnable so
 * that run can act as the frame loop.
 */
public final class RagMerchantCanvas extends FullCanvas implements Runnable {
    /**
     * Holds the last string drawn by drawLabel.
     */
    private String caption;
    /**
     * Screen centre, taken by paint from getWidth and getHeight. Almost all layout is offset from
     * it, and the 128 x 128 field is drawn from (centerX - 64, centerY - 64).
     */
    int centerX;
    int centerY;
    /**
     * Top-level screen: 0 splash, 1 title, 2 town, 3 field, 4 ending scroll. paint and keyPressed
     * both switch on it, and keyPressed has no case for 4, so keys are ignored during the ending.
     */
    int scene;
    /**
     * Screen within the scene. Splash: logo stage 0 to 2. Title: 0 waiting for a key, 1 menu.
     * Town: 0 message box, 1 town menu. Field: 0 play, 1 status menu, 2 message overlay.
     */
    int subState;
    /**
     * Image slots that loadImages fills at fixed indices, and draw code refers to them by index.
     * For example 6 holds digits, 10 cursors, 11 ground tiles, 12 objects, and 19 to 29 one sheet
     * per monster type in type order.
     */
    Image[] sprites;
    Image splashImage;
    /**
     * HUD pieces drawn by drawStatusBar, in load order: bar fill, hp, level, menu, sp and money
     * icons.
     */
    Image[] fieldImages;
    /**
     * While true, paint recomputes the screen centre from the current canvas size.
     */
    boolean firstPaint;
    /**
     * Half-width of the splash wipe. The clip grows 10 px a frame out from the centre until it
     * reaches centerX, and advanceSplash sets it back to 0 for each new logo.
     */
    int slideX;
    Image pressAnyKeyImage;
    /**
     * Time of the last toggle of blinkOn; the title prompt flips when more than 500 ms have
     * passed.
     */
    long blinkTime;
    long now;
    boolean blinkOn;
    /**
     * Title menu page: 0 main list, 1 new-game confirm box, 3 help text, 4 sound and speed
     * settings, 5 about text.
     */
    int menuMode;
    Font font;
    /**
     * Static pages for the title menu: 0 main list, 1 settings, 2 about, 3 no-save notice, 4 help.
     * refreshOptionLabels rewrites the first two entries of page 1 in place, so the change is held
     * in the static array.
     */
    static String[][] menuTexts = {{
            "新的游戏", "载入游戏", "游戏帮助", "游戏设置", "游戏关于",
            "退出游戏"
        }, {//声音:sound, 速度:speed
            "声音-开", "速度-快",
            "取消"
        }, {
            "沙漠之旅", "示例工作室发行", "程序：张三,李四",
            "美术：王五", "Copyright(C)2005", "All rights reserved."
        }, {
            "没有保存数据"
        }, {
            "玩家在游戏中可获得道具然后去", "城中商店交易。有了足够的金币",
            "可以买武器装备，在打怪的同时", "还可以获得经验，还可以升级。",
            "游戏中的怪物随着角色等级的提", "升而出现不同的怪物，当然怪物",
            "也会变的更强。玩家可去城中学", "习技能，买高级装备。下面就开",
            "始游戏吧。", "控制：使用2，4，6，8键或方向",
            "键去移动你的商人，按导航键或", "5键去攻击，0键调出游戏菜单。"
        }
    };
    /**
     * Page of menuTexts being shown now. drawMenu and drawHelpPanel size and fill their boxes from
     * its length.
     */
    String[] currentItems;
    /**
     * Warning lines drawn by drawConfirmBox; key 1 confirms and key 2 cancels.
     */
    static String[] confirmTexts = {
        "已存数据", "将被删除.", "是否继续?", "(1.确定/2.取消)"
    };
    /**
     * Names of the four town spots, indexed by cursorIndex and shown under the map.
     */
    String[] locationNames;
    /**
     * Vertical offset of the ending story. It starts at 128 and drops 2 px a frame.
     */
    int scrollOffset;
    /**
     * 0 while the ending story scrolls, 1 while the closing title fades in.
     */
    int creditsState;
    int fadeLevel;
    /**
     * Town screen: 0 choosing a spot, 1 selling, 2 buying, 3 options. It takes the value of
     * cursorIndex when a spot is picked.
     */
    int townState;
    /**
     * Selected town spot, 0 to 3. Shop code also reads it: 1 means the selling list over every
     * item, 2 the buying list over itemIds.
     */
    int cursorIndex;
    byte[] cursorOffsets;
    /**
     * Footer hint drawn by drawHintBox and drawStatsPanel.
     */
    String hintText;
    /**
     * Town options list. drawTownOptions rewrites entries 2 and 3 from soundOn and fastSpeed
     * before each draw.
     */
    String[] optionItems;
    /**
     * Option flags that saveOptions writes to their own record store. When fastSpeed is false, run
     * sleeps an extra 100 ms each frame.
     */
    boolean soundOn;
    boolean fastSpeed;
    /**
     * Row in the town options list, 0 to 4. The extra value 5 marks the load confirmation box.
     */
    int optionCursor;
    /**
     * Shop labels: money, weight, count and use, then the use text for each item kind at 4 to 8:
     * hp, attack, defence, quest, sp.
     */
    String[] statLabels;
    /**
     * Stock offered when buying: indexes into itemNames and itemData for the two potions and the
     * six pieces of equipment. Materials can only be sold.
     */
    byte[] itemIds;
    /**
     * Shop list scroll: pageStart is the first visible row, and rowCursor is the cursor row 0 to 4
     * among the five rows shown.
     */
    int pageStart;
    int rowCursor;
    /**
     * Quest intro dialogs, one array for each questStage 0 to 4, which advanceDialog steps through
     * line by line. Entry 5 is the ending story that drawCredits scrolls.
     */
    static String[][] storyTexts = {
        {
            "现在的星沙越来越便宜了要快点出售，不然后果就麻烦了。", "你有很多星沙囤积在手上卖不掉吗？", "(唔唔)",
            "如果你可以给我三十个星沙，我可以教你恐吓怒吼技能作为交换条件。"
        }, {
            "你是冒险家吧？你的背包呢？", "我刚刚开始冒险，所以还我没有我的背包。", "可惜。如果你想拥有自己的背包，给我三十个粘稠汁液和二十块矿石，我帮你制造一个！",
            "真的吗？我找齐材料了就来找你！"
        }, {
            "嘿，那是一根好的背包。但是如果你想成为一个好的冒险家，你应该学会保护自己！", "保护？不会是要我用我的背包吧？",
            "如果你给我十个粘稠汁液，二十块矿石和三十滴甘露，我教你怎么用背包保护自己！", "没问题--太好了！"
        }, {
            "大麻烦！我们现在冒险家工会遇到财政问题了！为了我们的家，我们需要三十块宝石作为资金！", "那么严重的问题啊，交给我吧！", "太好了啊！你是我们的希望。"
        }, {
            "嘿，看起来你像一个很出色的冒险家。", "呵呵！我是一个冒险家但是还不够出色。", "嘿嘿！你知道什么是沙漠之蝇吗？",
            "那是什么？", "说实在的，我也不知道太多--但是根据传说，他们是一种很凶残的怪物，你敢尝试消灭他们吧？", "恩，我会努力的！"
        }, {
            "现在我已经学会了一个冒险家应", "该具备的生存技能，并且拥有了", "足够金币，这些会为我将来的冒", "险带来帮助。",
            "呵呵！我的冒险故事还未结束。", "一个新的冒险就要开始了！", "那里充满了更刺激的冒险！",
            "让我们一起去冒险吧！"
        }
    };
    /**
     * Line shown for each questStage when the player comes back without the required items.
     */
    static String[] storyPrompts = {
        "你的星沙呢？", "这些材料还不够！", "材料蛮多的，加油啊！", "(哎) 哦，我们要抓紧时间。", "他们很厉害。我们已经看到像你这样的冒险家都失败了。"
    };
    /**
     * Reward dialog for each questStage. Its last line is drawn in a slim box with no portrait.
     */
    static String[][] storyReplies = {
        {
            "天啊！这是一个真正的冒险家的喊声。", "我已经学会了恐吓怒吼啦！"
        }, {
            "瞧，你的背包我帮你做好了，还不错吧！", "哈哈哈！好的，谢谢！", "我终于有自己的冒险背包啦！"
        }, {
            "哈哈哈，让我来改造你的背包吧。（叮！叮！） 它是完成了！", "非常感谢啊，呵呵！", "我学会了如何使用背包攻击拉！"
        }, {
            "你做了！我知道你行的，作为奖励，商人们愿意高价收购你的东西。", "哇哇！", "我成名人啦，嘿嘿！"
        }, {
            "！！！！！", "呵呵！我做了什么？我感觉有股力量穿过我的体内！呵呵呵！！！", "唔唔！这个传说是真的！谁消灭沙漠之蝇就会得到神的祝福！", "你是一个真正的冒险家！"
        }
    };
    /**
     * Quest progress. questStage 0 to 4 picks the task. questStep 0 means the intro is due, 1 the
     * task is open, 2 the reward dialog is playing, and 3 the task is done while the next stage
     * waits for a level.
     */
    int questStage;
    int questStep;
    /**
     * Message box content and layout, set by layoutMessage and read by drawMessageBox. messageMode
     * is the portrait column in face.png; 4 draws it on the left and -1 means no portrait.
     * messageDelay counts the opening frames still to play.
     */
    String[] messageLines;
    int messageMode;
    int messageX;
    int messageY;
    int messageHeight;
    int messageDelay;
    /**
     * Entries 0 to 4 give the portrait mode for each questStage. When an entry 5 to 9 equals 1,
     * that stage's intro opens with mode 4 instead.
     */
    byte[] questPortraits;
    /**
     * Dialog being stepped through, or null when the town message is a single notice; dialogIndex
     * is the line shown now.
     */
    String[] dialogLines;
    int dialogIndex;
    /**
     * Kills of monster type 10, counted by dropLoot while stage 4 is open; 30 completes the stage.
     */
    int killCount;
    /**
     * Current screen of a 6 x 6 world. Each screen is 8 x 8 cells of 16 px, so screen (mapX, mapY)
     * starts at cell mapY * 384 + mapX * 8 of a 48-wide layer.
     */
    int mapX;
    int mapY;
    /**
     * Two 48 x 48 layers: ground tile numbers in bytes 0 to 2303 and objects in bytes 2304 to
     * 4607. 0 means empty; any other number minus 1 is the column in tile.png or object.png.
     */
    byte[] mapData;
    /**
     * True while the quest goal is shown over a black screen on entering the field.
     */
    boolean showingGoal;
    /**
     * Field subState to return to when a message overlay closes.
     */
    int savedSubState;
    /**
     * Time at which the message box finished opening. onEndingKey waits 500 ms past it, and 0
     * means the box has not opened yet.
     */
    long messageEndTime;
    String[] questTexts;
    String[] menuTabs;
    String[] statNames;
    String[] upgradeNames;
    /**
     * Status menu tab 0 to 4: status, skill, equip, item, system. Each tab keeps its own cursor
     * and scroll pair below.
     */
    int menuTab;
    int statCursor;
    int statScroll;
    int skillCursor;
    int skillScroll;
    String settingsText;
    int equipScroll;
    int equipCursor;
    int itemCursor;
    int itemScroll;
    String[] itemHints;
    String[] systemLabels;
    int systemCursor;
    String saveText;
    /**
     * Frame counter that run advances. Regeneration and the town marker bob use it modulo small
     * numbers.
     */
    int tick;
    /**
     * Facing: 0 left, 1 right, 2 up, 3 down. It also picks the sprite columns.
     */
    int playerDir;
    /**
     * Player action as listed in drawPlayer. playerAction ignores keys while it is 2 to 8.
     */
    int playerState;
    /**
     * Player foot position in field pixels, 0 to 128 within the current screen. Going past an end
     * moves to the next screen in checkMapEdge.
     */
    int playerX;
    int playerY;
    /**
     * Frame within the current player animation; each state sets it to 0 when it starts.
     */
    int animFrame;
    String noMagicText;
    /**
     * Walls for each ground tile (tile number minus 1), one hex nibble per side as canMove reads
     * them: 0xf000 left, 0xf00 right, 0xf0 top, 0xf bottom. 4369 is 0x1111, walled on all four
     * sides.
     */
    int[] tileFlags;
    /**
     * One entry per object (object number minus 1). A nonzero value makes the object's cell
     * impassable in canMove.
     */
    int[] obstacleFlags;
    byte[] monsterData;
    short[] monsterStats;
    byte[] dropChance;
    /**
     * Three monster slots per screen, filled by spawnMonsters. In monsterState, -1 means absent or
     * dead, 0 idle, 1 walking and 2 attacking.
     */
    int[] monsterType;
    int[] monsterState;
    int[] monsterX;
    int[] monsterY;
    int[] monsterDir;
    int[] monsterFrame;
    int[] monsterHp;
    boolean[] monsterAlive;
    /**
     * Frames left before updateMonsterAi picks a new idle or walk action.
     */
    int[] monsterDelay;
    Image[] monsterImage;
    Random random;
    /**
     * Ring of 20 floating effects; effectIndex is the next slot to write. Type -1 is a free slot,
     * 0 a rising number taken from effectValue, and 1 to 6 image effects.
     */
    int[] effectType;
    int[] effectValue;
    int[] effectFrame;
    int[] effectX;
    int[] effectY;
    int effectIndex;

    // 角色属性
    byte skillPoints;
    /**
     * Unspent points. Each level-up gives one stat point and one skill point, and a new game
     * starts with 24 stat points.
     */
    byte statPoints;
    /**
     * Attributes raised on the status tab. strength feeds damage and max weight, vitality max hp,
     * intelligence max sp, defense the defence value, luck crit rate and evasion dodge rate.
     */
    byte strength;
    byte vitality;
    byte intelligence;
    byte evasion;
    byte defense;
    byte luck;
    /**
     * Current hp and sp, held at or below maxHp and maxSp by the code that raises them.
     */
    short hp;
    short sp;

    /**
     * Sum of weight times count over all items, recomputed by recalcWeight after each inventory
     * change.
     */
    short carriedWeight;
    /**
     * Character level, capped at 50 by gainExp. It is 0 from the constructor until a game starts
     * or loads, and loadGame reads 0 after loading as no save.
     */
    short level;
    int money;
    int exp;
    /**
     * Level of each skill: -1 not learned, 0 learned through a quest, 1 to 10 raised with skill
     * points.
     */
    byte[] skillLevels;
    /**
     * Entry 0 holds the skill cast by '*' as its index plus 1, or 0 for none.
     */
    byte[] quickSkillSlots;
    /**
     * Weapon in slot 0 and armour in slot 1, each stored as item index plus 1, or 0 when empty.
     */
    byte[] equippedItems;
    /**
     * Names sit at the even indices 0, 2, 4 and 6 for skills 0 to 3.
     */
    String[] skillNames;
    short[] skillData;
    String[] itemNames;
    /**
     * Four ints per item: price, weight, kind (0 potion, 1 material, 2 weapon, 3 armour), and
     * value (heal amount, attack or defence).
     */
    int[] itemData;
    /**
     * Count held of each item, as bytes.
     */
    byte[] itemCounts;

    /**
     * Scratch buffer for drawNumber; digits fill it from index 19 backwards.
     */
    byte[] digitBuf;
    /**
     * Frames spent on the splash. It is not reset between logos, so the limits 50, 100 and 150
     * count from the start of the splash.
     */
    int splashTimer;
    int titleCursor;

    public final void hideNotify()
    {
        // 当游戏被隐藏时，停止音乐播放
        SoundManager.getInstance().stop();
    }

    /**
     * Fills the data tables and gives every field its start value, then loads images and the map
     * and reads the saved options. The option labels are refreshed last so they show the loaded
     * flags.
     */
    RagMerchantCanvas()
    {
        // Small monospaced font, set again on every paint. Text layout throughout assumes about 6
        // px per character.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        locationNames = (new String[] {
            "大门", "当铺", "商贩", "管理人员"
        });
        // x, y pairs for the four town locations, relative to the map's top-left corner.
        // drawTownCursor bobs the marker by tick % 3.
        cursorOffsets = (new byte[] {
            -16, 107, 105, 60, 40, 90, 70, 100
        });
        optionItems = (new String[] {
            "保存", "载入", "声音 开", "速度 快", "退出"
        });
        statLabels = (new String[] {
            "金币", "负重", "数量", "用途", "生命值", "攻击力", "防御力", "任务", "魔法值"
        });
        itemIds = (new byte[] {
            0, 1, 7, 8, 9, 10, 11, 12
        });
        questPortraits = (new byte[] {
            0, 1, 2, 0, 0, 1, 0, 0, 0, 0
        });
        questTexts = (new String[] {
            "寻找三十个星沙！", "寻找三十个粘稠汁液和二十块矿石！", "得到三十滴甘露,二十块矿石和十个粘稠汁液！",
            "得到三十块宝石！", "消灭三十只沙漠之蝇！"
        });
        menuTabs = (new String[] {
            "状态", "技能", "装备", "道具", "系统"
        });
        // Entries 0 to 6 label the status panel, 7 to 12 are the six attributes in stat tab order,
        // and 13 labels the free points.
        statNames = (new String[] {
            "生命值", "魔法值", "攻击力", "防御力", "回避力", "暴击率", "负重", "力量", "体质", "智力",
            "防御", "幸运", "回避", "剩余点数", "0-关闭"
        });
        // Hint for each attribute row, in the same order as statNames 7 to 12.
        upgradeNames = (new String[] {
            "攻击负重增加", "生命值增加", "魔法值增加", "防御力增加", "暴击率增加", "回避力增加"
        });
        itemHints = (new String[] {
            "导航键-使用", "任务"
        });
        // On labels sit at 1 and 2, and their off labels three places later at 4 and 5.
        systemLabels = (new String[] {
            "保存", "声音 开", "速度 快", "退出", "声音 关", "速度 慢"
        });

        String[] menuNames = {
                "生命值", "魔法值", "级别", "*", "金币", "射击", "吸收", "0-菜单"
        };
        tileFlags = (new int[] {
            4112, 16, 272, 4096, 0, 256, 4369, 4369, 4369, 4369, 4369, 4369, 4369, 4369, 4097, 257, 0, 0, 0,
            0, 4369, 4369, 4369, 0
        });
        obstacleFlags = (new int[] {
            0, 0, 4369, 4369, 0, 4369, 0, 0, 0, 4369, 4369, 4369
        });
        monsterData = (new byte[] {//怪物图片的宽高，动画帧数，攻击帧数
            9, 11, 1, 0, 0, 11, 11, 1, 0, 0, 23, 21, 2, 1, 1, 19, 19, 2, 0, 1, 9, 9, 2, 0, 0, 30, 27, 2, 2, 1, 
            43, 37, 2, 1, 1, 43, 29, 3, 1, 1, 44, 33, 2, 1, 1, 42, 42, 2, 2, 1, 38, 24, 2, 1, 1
        });
        // 每个怪物9项：等级，生命值，最小攻击，最大攻击，防御，（未使用），回避率，暴击率，经验
        monsterStats = (new short[] {
            1, 20, 0, 0, 50, 100, 25, 0, 0, 1, 15, 0, 0, 50, 100, 25, 0, 0, 4, 50, 4, 9, 0, 5, 20, 5, 3,
            15, 1500, 20, 35, 15, 45, 25, 15, 155, 4, 350, 0, 0, 5, 20, 25, 0, 0, 8, 150, 7, 15, 5, 15, 20, 10, 10,
            13, 330, 15, 28, 10, 30, 30, 20, 30, 19, 500, 24, 35, 15, 10, 25, 25, 72, 25, 950, 30, 55, 20, 20, 15,
            15, 125, 33, 2300, 56, 82, 10, 40, 20, 20, 261, 48, 4200, 105, 165, 20, 35, 25, 20, 390
        });

        // 各怪物掉落道具的概率(%)
        dropChance = (new byte[] {
            90, 90, 25, 10, 90, 20, 20, 15, 10, 5, 1
        });
        skillNames = (new String[] {
            "恐吓怒吼", "", "负重提升", "", "旋风背包", "", "信誉第一", ""
        });
        // Twenty shorts per skill. For level L, the cost sits at 2(L - 1) and the effect at 2(L -
        // 1) + 1 within that skill's block, as skillPower reads them.
        skillData = (new short[] {//各技能每级的魔法消耗及效果值
            12, 5, 13, 10, 14, 15, 15, 20, 16, 25,
            17, 30, 18, 35, 19, 40, 20, 45, 21, 50,
            0, 50, 0, 100, 0, 150, 0, 200, 0, 250,
            0, 300, 0, 350, 0, 400, 0, 450, 0, 500,
            9, 110, 9, 120, 10, 130, 10, 140, 11, 150,
            11, 160, 12, 170, 12, 180, 13, 190, 13, 200,
            0, 7, 0, 9, 0, 11, 0, 13, 0, 15,
            0, 17, 0, 19, 0, 21, 0, 23, 0, 25
        });
        itemNames = (new String[] {
            "生命药剂", "魔法药剂", "星沙", "粘稠汁液", "矿石", "甘露", "宝石", "木剑", "铁剑", "钢剑",
            "布衣", "铁甲", "钢盔"
        });
        // For example item 8 starts at index 32: price 7000, weight 60, kind 2, attack 40.
        itemData = (new int[] {
            40, 20, 0, 45, 50, 30, 0, 40, 4, 4,
            1, 0, 6, 4, 1, 0, 12, 7, 1, 0,
            18, 8, 1, 0, 100, 10, 1, 0, 1000, 30,
            2, 5, 7000, 60, 2, 40, 30000, 100, 2, 100,
            3000, 40, 3, 10, 25000, 50, 3, 20, 50000, 80,
            3, 40
        });
        titleCursor = 0;
        splashTimer = 0;
        centerX = 0;
        centerY = 0;
        scene = 0;
        subState = 0;
        sprites = new Image[37];
        fieldImages = new Image[6];
        firstPaint = true;
        slideX = 0;
        blinkTime = 0L;
        now = 0L;
        blinkOn = false;
        menuMode = 0;
        currentItems = null;
        scrollOffset = 128;
        creditsState = 0;
        fadeLevel = 0;
        townState = 0;
        cursorIndex = 0;
        hintText = "0-取消";
        soundOn = true;
        fastSpeed = true;
        optionCursor = 0;
        pageStart = 0;
        rowCursor = 0;
        questStage = 0;
        questStep = 0;
        messageLines = null;
        messageMode = 0;
        dialogLines = null;
        dialogIndex = 0;
        killCount = 0;
        mapX = 0;
        mapY = 0;
        mapData = null;
        showingGoal = false;
        savedSubState = 0;
        messageEndTime = 0L;
        menuTab = 0;
        statCursor = 0;
        statScroll = 0;
        skillCursor = 0;
        skillScroll = 0;
        settingsText = "设置 * ";
        equipScroll = 0;
        equipCursor = 0;
        itemCursor = 0;
        itemScroll = 0;
        systemCursor = 0;
        saveText = "游戏保存";
        tick = 0;
        playerDir = 0;
        playerState = 0;
        playerX = 0;
        playerY = 0;
        animFrame = 0;
        noMagicText = "没有足够魔法!";
        // Three monster slots and 20 effect slots. Loops elsewhere use the literals 3 and 19 for
        // these sizes.
        monsterType = new int[3];
        monsterState = new int[3];
        monsterX = new int[3];
        monsterY = new int[3];
        monsterDir = new int[3];
        monsterFrame = new int[3];
        monsterHp = new int[3];
        monsterAlive = new boolean[3];
        monsterDelay = new int[3];
        monsterImage = new Image[3];
        random = new Random();
        effectType = new int[20];
        effectValue = new int[20];
        effectFrame = new int[20];
        effectX = new int[20];
        effectY = new int[20];
        effectIndex = 0;
        skillPoints = 0;
        statPoints = 0;
        strength = 0;
        vitality = 0;
        intelligence = 0;
        evasion = 0;
        defense = 0;
        luck = 0;
        hp = 0;
        sp = 0;
        carriedWeight = 0;
        level = 0;
        money = 0;
        exp = 0;
        skillLevels = new byte[4];
        quickSkillSlots = new byte[2];
        equippedItems = new byte[2];
        // One count per item name, so the save record grows with the item list.
        itemCounts = new byte[itemNames.length];
        digitBuf = new byte[20];
        
        // 初始化音频管理器
        SoundManager.getInstance();
        // Options must be loaded before refreshOptionLabels runs for the title labels to match the
        // stored flags.
        loadImages();
        loadOptions();
        refreshOptionLabels();
    }

    /**
     * Sets the font, takes the centre, then hands the frame to the scene's draw method. Those draw
     * methods also advance animation and game logic, so each paint is one game frame.
     */
    protected final void paint(Graphics g)
    {
        g.setFont(font);
        if(firstPaint)
        {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
        }
        switch(scene)
        {
        case 0: // '\0'
            drawSplash(g);
            return;

        case 1: // '\001'
            drawTitle(g);
            return;

        case 2: // '\002'
            drawTown(g);
            return;

        case 3: // '\003'
            drawPlay(g);
            return;

        case 4: // '\004'
            drawCredits(g);
            return;
        }
    }

    /**
     * Routes a key code to the current scene's handler. The handlers only change state; the next
     * paint shows the result.
     */
    protected final void keyPressed(int key)
    {
        switch(scene)
        {
        case 0: // '\0'
            advanceSplash(key);
            return;

        case 1: // '\001'
            onTitleKey(key);
            return;

        case 2: // '\002'
            onTownKey(key);
            return;

        case 3: // '\003'
            onPlayKey(key);
            return;
        }
    }

    /**
     * Loads every image and the map at start-up. An exception is printed and the rest of the loads
     * in the try are skipped, leaving those slots null.
     */
    public final void loadImages()
    {
        try
        {
            pressAnyKeyImage = Image.createImage("/pressanykey.png");
            splashImage = Image.createImage("/2.png");
            sprites[0] = Image.createImage("/monlernet.png");
            sprites[1] = Image.createImage("/bpx.png");
            sprites[2] = Image.createImage("/map.png");
            sprites[3] = Image.createImage("/title.png");
            sprites[6] = Image.createImage("/number.png");
            sprites[8] = Image.createImage("/face.png");
            sprites[9] = Image.createImage("/fieldcursor.png");
            sprites[10] = Image.createImage("/cursors.png");
            // Collects between batches so memory from the images loaded so far can be reclaimed
            // before the next batch.
            System.gc();
            sprites[11] = Image.createImage("/tile.png");
            sprites[12] = Image.createImage("/object.png");
            sprites[13] = Image.createImage("/equip.png");
            sprites[14] = Image.createImage("/player_action_move_19_29.png");
            sprites[15] = Image.createImage("/player_action_etc_27_31.png");
            sprites[16] = Image.createImage("/player_atk_eff_20_25.png");
            sprites[17] = Image.createImage("/effect_sk_shout_42_27.png");
            sprites[18] = Image.createImage("/cart_24_24.png");
            System.gc();
            sprites[19] = Image.createImage("/mon_redmushroom_9_11.png");
            sprites[20] = Image.createImage("/mon_grass_11_11.png");
            sprites[21] = Image.createImage("/mon_thief_bug_young_23_21.png");
            sprites[22] = Image.createImage("/mon_mastering_19_19.png");
            sprites[23] = Image.createImage("/mon_thief_bug_egg_9_9.png");
            sprites[24] = Image.createImage("/mon_rodafrog_30_27.png");
            sprites[25] = Image.createImage("/mon_wormtail_43_37.png");
            sprites[26] = Image.createImage("/mon_bigfoot_43_29.png");
            sprites[27] = Image.createImage("/mon_sohee_44_33.png");
            sprites[28] = Image.createImage("/mon_greatest_general_42_32.png");
            sprites[29] = Image.createImage("/mon_dragontail_38_24.png");
            System.gc();
            sprites[30] = Image.createImage("/effect_critical.png");
            sprites[31] = Image.createImage("/effect_hit_9_9.png");
            sprites[32] = Image.createImage("/effect_levelup_50_31.png");
            sprites[33] = Image.createImage("/effect_levelup_char.png");
            sprites[34] = Image.createImage("/effect_miss.png");
            sprites[35] = Image.createImage("/effect_recover_13_12.png");
            sprites[36] = Image.createImage("/effect_sk_cart_21_22.png");
            System.gc();
            fieldImages[0] = Image.createImage("/fieldpng/fill.png");
            fieldImages[1] = Image.createImage("/fieldpng/hp.png");
            fieldImages[2] = Image.createImage("/fieldpng/lv.png");
            fieldImages[3] = Image.createImage("/fieldpng/menu.png");
            fieldImages[4] = Image.createImage("/fieldpng/sp.png");
            fieldImages[5] = Image.createImage("/fieldpng/zeny.png");
            Runtime runtime = Runtime.getRuntime();
            // Reads the map through a class object so that the absolute path is resolved from the
            // application's resources.
            InputStream instream = runtime.getClass().getResourceAsStream("/alberta.map");
            // 4608 cells make up two 48 x 48 layers.
            mapData = new byte[4608];
            // 每个格子占两个字节，只取低字节
            for(int i = 0; i < 4608; i++)
            {
                mapData[i] = (byte)instream.read();
                instream.read();
            }

            instream.close();
            System.gc();
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws one logo stage per frame inside a clip that widens from the centre. The stage moves on
     * by itself once the shared frame count reaches its limit.
     */
    public final void drawSplash(Graphics g)
    {
        // The clip runs from centerX - slideX to centerX + slideX. On a 176 px wide screen with
        // slideX 30, that shows x 58 to 118.
        g.setClip(centerX - slideX, 0, slideX << 1, getHeight());
        if(slideX < centerX)
            slideX += 10;
        else
            slideX = centerX;
        switch(subState)
        {
        case 0: // '\0'
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(sprites[0], centerX - sprites[0].getWidth() / 2, centerY - sprites[0].getHeight() / 2, 0);
            splashTimer++;
            // The limit is checked against the shared splashTimer, so stage 1 ends at 100 frames
            // in total.
            if(splashTimer >= 50)
                advanceSplash(5);
            break;

        case 1: // '\001'
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(sprites[1], centerX - sprites[1].getWidth() / 2, centerY - sprites[1].getHeight() / 2, 0);
            splashTimer++;
            if(splashTimer >= 100)
                advanceSplash(5);
            break;

        case 2: // '\002'
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(splashImage, 0, 0, 0);
            splashTimer++;
            if(splashTimer >= 150)
                advanceSplash(5);
            break;
        }
    }

    /**
     * Moves to the next splash stage. Key presses and frame limits both call it, and the key value
     * is not used. Each step drops the image just shown so its memory can be collected.
     */
    public final void advanceSplash(int key)
    {
        switch(subState)
        {
        case 0: // '\0'
            subState = 1;
            slideX = 0;
            sprites[0] = null;
            System.gc();
            break;

        case 1: // '\001'
            subState = 2;
            slideX = 0;
            sprites[1] = null;
            System.gc();
            break;

        case 2: // '\002'
            subState = 0;
            // After the last logo the title starts in subState 0, the blinking prompt.
            scene = 1;
            slideX = 0;
            // 切换到标题场景时播放背景音乐
            SoundManager.getInstance().play(0);
            splashImage = null;
            System.gc();
            break;
        }
    }

    /**
     * Draws the map backdrop, the title logo 70 px above centre, and then either the blinking
     * prompt or the menu.
     */
    public final void drawTitle(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(sprites[2], centerX - sprites[2].getWidth() / 2, centerY - sprites[2].getHeight() / 2, 0);
        g.drawImage(sprites[3], centerX - sprites[3].getWidth() / 2, centerY - sprites[3].getHeight() / 2 - 70, 0);
        switch(subState)
        {
        case 0: // '\0'
            now = System.currentTimeMillis();
            // Toggles the prompt once more than 500 ms have passed since the last toggle.
            if(now - blinkTime > 500L)
            {
                blinkOn = !blinkOn;
                blinkTime = now;
            }
            if(blinkOn)
                g.drawImage(pressAnyKeyImage, centerX - 24, centerY + 30, 0);
            break;

        case 1: // '\001'
            drawMenu(g);
            break;
        }
    }

    /**
     * The first key leaves the prompt and opens the main list; later keys go to onMenuKey.
     */
    public final void onTitleKey(int key)
    {
        switch(subState)
        {
        case 0: // '\0'
            subState = 1;
            currentItems = menuTexts[0];
            return;

        case 1: // '\001'
            onMenuKey(key);
            return;
        }
    }

    /**
     * Writes the sound and speed labels into the shared settings page. It is called before that
     * page is shown and after each toggle.
     */
    public final void refreshOptionLabels()
    {
        if(soundOn)
            menuTexts[1][0] = "声音-开";
        else
            menuTexts[1][0] = "声音-关";
        if(fastSpeed)
            menuTexts[1][1] = "速度-快";
        else
            menuTexts[1][1] = "速度-慢";
        System.gc();
    }

    /**
     * Draws the current title page: the confirm box in mode 1, the help panel in mode 3, a
     * full-screen text page in mode 5, and otherwise a centred boxed list with the cursor.
     */
    public final void drawMenu(Graphics g)
    {
        if(menuMode == 1)
        {
            drawConfirmBox(g);
            return;
        }
        if(menuMode == 3)
        {
            drawHelpPanel(g);
            return;
        } else
        {
            if(menuMode != 5)
            {
                g.setColor(255, 255, 255);
                // Box height is 15 px per item plus 10. Six items give 100 px with the top at
                // centerY - 50.
                g.fillRect(centerX - 50, centerY - (currentItems.length * 15 >> 1) - 5, 100, currentItems.length * 15 + 10);
                g.setColor(0, 0, 255);
                g.fillRect(centerX - 50 + 2, centerY - (currentItems.length * 15 >> 1) - 5 + 2, 96, (currentItems.length * 15 + 10) - 4);
            } else
            {
                g.setColor(0, 0, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 255);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 2);
                for(int i = 0; i < currentItems.length; i++)
                    drawText(currentItems[i], centerX - 40, 60 + i * 15, g);

            }
            if(menuMode != 5)
            {
                int top = (centerY - (currentItems.length * 15 >> 1) - 5) + 5;
                for(int i = 0; i < currentItems.length; i++)
                    drawText(currentItems[i], (centerX - (currentItems[i].length() * 6) / 2) - 10, top + i * 15, g);

                // The cursor stays at x = 50 and moves down 15 px per titleCursor row.
                drawCursorIcon(0, 50, top + titleCursor * 15, g);
                return;
            }
        }
    }

    /**
     * Clears to black and draws the warning lines in a centred box shaped like the menu box.
     */
    public final void drawConfirmBox(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 50, centerY - (confirmTexts.length * 15 >> 1) - 5, 100, confirmTexts.length * 15 + 10);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 50 + 2, (centerY - (confirmTexts.length * 15 >> 1) - 5) + 2, 96, (confirmTexts.length * 15 + 10) - 4);
        for(int i = 0; i < confirmTexts.length; i++)
            drawText(confirmTexts[i], (centerX - (confirmTexts[i].length() * 6) / 2) - 10, centerY - (confirmTexts.length * 15 >> 1) + i * 15, g);

    }

    /**
     * Fills all but the bottom 23 px with the help lines, 15 px apart from y = 2, and draws a
     * footer bar with the cancel hint.
     */
    public final void drawHelpPanel(Graphics g)
    {
        g.setColor(0, 0, 255);
        g.fillRect(0, 0, getWidth(), getHeight() - 23);
        g.setColor(255, 255, 255);
        g.drawRect(0, 0, getWidth() - 1, (getHeight() - 2) - 23);
        for(int i = 0; i < currentItems.length; i++)
            drawText(currentItems[i], 3, 2 + i * 15, g);

        g.setColor(0, 0, 255);
        g.fillRect(0, getHeight() - 22, getWidth(), getHeight() - 4);
        g.setColor(255, 255, 255);
        g.drawRect(0, (getHeight() - 22) - 1, getWidth(), getHeight() - 4);
        g.drawString("0取消", getWidth() / 2 - 18, getHeight() - 18, 0);
    }

    /**
     * Title menu input for each menuMode. Digit keys arrive as character codes (50 is '2'), and
     * -1, -2 and -5 act beside them as up, down and select. Every select resets titleCursor to 0.
     */
    public final void onMenuKey(int key)
    {
        switch(menuMode)
        {
        case 0: // '\0'
            switch(key)
            {
            case 50: // '2'
            case -1:
                // The main list cursor stays within 0 to 5, one row per entry.
                if(--titleCursor <= 0)
                    titleCursor = 0;
                break;

            case 56: // '8'
            case -2:
                titleCursor++;
                if(titleCursor >= 5)
                    titleCursor = 5;
                break;

            case 53: // '5'
            case -5:
                switch(titleCursor)
                {
                // New game first shows the overwrite warning in mode 1; the game starts only on
                // key 1 there.
                case 0: // '\0'
                    currentItems = menuTexts[0];
                    menuMode = 1;
                    break;

                case 1: // '\001'
                    menuMode = 1;
                    scene++;
                    // enterTown then sets scene 2 directly; loadGame falls back to newGame when
                    // level is still 0.
                    loadGame();
                    enterTown();
                    break;

                case 2: // '\002'
                    menuMode = 3;
                    currentItems = menuTexts[4];
                    break;

                case 3: // '\003'
                    refreshOptionLabels();
                    currentItems = menuTexts[1];
                    menuMode = 4;
                    break;

                case 4: // '\004'
                    currentItems = menuTexts[2];
                    menuMode = 5;
                    break;

                case 5: // '\005'
                    // 退出游戏前停止音乐播放
                    SoundManager.getInstance().stop();
                    RagMerchant.instance.notifyDestroyed();
                    break;
                }
                titleCursor = 0;
                break;
            }
            break;

        case 1: // '\001'
            switch(key)
            {
            // Key 1 starts a fresh character, and enterTown switches to scene 2. Both keys then
            // restore the main list, so the title is ready when the player comes back to it.
            case 49: // '1'
                scene++;
                newGame();
                enterTown();
                // fall through
            case 50: // '2'
                currentItems = menuTexts[0];
                menuMode = 0;
            }
            break;

        case 2: // '\002'
            menuMode = 0;
            currentItems = menuTexts[0];
            break;

        case 3: // '\003'
            if(key == 48 || key == -6)
            {
                menuMode = 0;
                currentItems = menuTexts[0];
            }
            break;

        case 4: // '\004'
            switch(key)
            {
            case 50: // '2'
            case -1:
                if(--titleCursor <= 0)
                    titleCursor = 0;
                break;

            case 56: // '8'
            case -2:
                titleCursor++;
                // The settings cursor stays within 0 to 2: sound, speed, cancel.
                if(titleCursor >= 2)
                    titleCursor = 2;
                break;

            case 53: // '5'
            case -5:
                switch(titleCursor)
                {
                case 0: // '\0'
                    // 切换音效开关时停止所有音乐
                    SoundManager.getInstance().stop();
                    // A toggled flag is saved at once and the labels are rewritten.
                    soundOn = !soundOn;
                    saveOptions();
                    refreshOptionLabels();
                    System.gc();
                    break;

                case 1: // '\001'
                    fastSpeed = !fastSpeed;
                    saveOptions();
                    refreshOptionLabels();
                    System.gc();
                    break;

                case 2: // '\002'
                    menuMode = 0;
                    currentItems = menuTexts[0];
                    break;
                }
                titleCursor = 0;
                break;
            }
            break;

        case 5: // '\005'
            currentItems = menuTexts[0];
            menuMode = 0;
            break;

        case 6: // '\006'
            // 退出游戏前停止音乐播放
            SoundManager.getInstance().stop();
            RagMerchant.instance.notifyDestroyed();
            break;
        }
    }

    /**
     * Returns to the town map. It resets the spot cursor, lets handleQuest lay out the message due
     * now, which sets subState and the dialog, and requests sound 0.
     */
    final void enterTown()
    {
        cursorIndex = 0;
        townState = 0;
        subState = 0;
        scene = 2;
        handleQuest();
        SoundManager.getInstance().play(0);
    }

    /**
     * Draws the town map, then the message box in subState 0 or the town menu in subState 1.
     */
    final void drawTown(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(sprites[2], centerX - sprites[2].getWidth() / 2, centerY - sprites[2].getHeight() / 2, 0);
        switch(subState)
        {
        case 0: // '\0'
            drawMessage(g);
            return;

        case 1: // '\001'
            drawTownMenu(g);
            break;
        }
    }

    final void onTownKey(int keyCode)
    {
        switch(subState)
        {
        case 0: // '\0'
            onMessageKey(keyCode);
            return;

        case 1: // '\001'
            onTownMenuKey(keyCode);
            break;
        }
    }

    /**
     * Starts the ending: scene 4 with the story 128 px below its resting place and the fade at
     * black.
     */
    final void startCredits()
    {
        scene = 4;
        scrollOffset = 128;
        creditsState = 0;
        fadeLevel = 0;
    }

    /**
     * Each frame moves the story up. With eight lines (120 px) it starts at centerY + 64 and
     * switches to the fade once its bottom rises above y = 0.
     */
    final void drawCredits(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(creditsState == 0)
        {
            // The closing story scrolls up 2 px per frame. The ending title then fades in by 10
            // grey levels per frame, and the title scene returns once fadeLevel passes 400, after
            // 41 frames.
            scrollOffset -= 2;
            for(int i = 0; i < storyTexts[5].length; i++)
                drawText(storyTexts[5][i], 0, centerY - 64 + scrollOffset + i * 15, g);

            if(centerY - 64 + scrollOffset + storyTexts[5].length * 15 < 0)
                creditsState = 1;
        } else
        {
            if(fadeLevel > 255)
                g.setColor(255, 255, 255);
            else
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.drawString("游戏结束！", centerX, centerY, 17);
            fadeLevel += 10;
            if(fadeLevel > 400)
                scene = 1;
        }
    }

    /**
     * Puts the town back on spot selection, with the cursor at the gate.
     */
    final void resetCursor()
    {
        cursorIndex = 0;
        townState = 0;
    }

    /**
     * Draws the marker at the chosen spot's offsets from (centerX - 60, centerY - 64), and the
     * spot's name in a 70 px box at the bottom.
     */
    final void drawTownCursor(Graphics g)
    {
        drawSprite(sprites[9], (centerX - 60) + cursorOffsets[cursorIndex * 2], (centerY - 64) + cursorOffsets[cursorIndex * 2 + 1] + (tick % 3), 0, 0, sprites[9].getWidth(), sprites[9].getHeight(), g);
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 35, getHeight() - 18, 70, 18);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 35 + 1, (getHeight() - 18) + 1, 68, 16);
        g.setColor(255, 255, 255);
        g.drawString(locationNames[cursorIndex], centerX, getHeight() - 15, 17);
    }

    final void drawTownMenu(Graphics g)
    {
        switch(townState)
        {
        case 0: // '\0'
            drawTownCursor(g);
            return;

        case 1: // '\001'
        case 2: // '\002'
            drawShopMenu(g);
            drawHintBox(g);
            return;

        case 3: // '\003'
            drawTownOptions(g);
            drawHintBox(g);
            break;
        }
    }

    /**
     * Box width is 6 px per character plus 20, centred, with its top 12 px above centerY + 64.
     */
    final void drawHintBox(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect((centerX - (hintText.length() * 6) / 2) - 10, (centerY + 64) - 12, hintText.length() * 6 + 20, 18);
        g.setColor(0, 0, 255);
        g.fillRect((centerX - (hintText.length() * 6) / 2 - 10) + 1, ((centerY + 64) - 12) + 1, hintText.length() * 6 + 20 - 2, 16);
        drawText(hintText, (centerX - (hintText.length() * 6) / 2) - 2, ((centerY + 64) - 12) + 2, g);
    }

    /**
     * Maps number keys to MIDP game actions (2 to UP 1, 4 to LEFT 2, 6 to RIGHT 5, 8 to DOWN 6, 5
     * to FIRE 8) so the keypad and the direction keys act alike. '0' stays 48, and any other key
     * goes through getGameAction.
     */
    final int toGameAction(int keyCode)
    {
        int ga = -1;
        switch(keyCode)
        {
        case 48: // '0'
            ga = 48;
            break;

        default:
            break;

        case 50: // '2'
            ga = 1;
            break;

        case 52: // '4'
            ga = 2;
            break;

        case 54: // '6'
            ga = 5;
            break;

        case 56: // '8'
            ga = 6;
            break;

        case 53: // '5'
            ga = 8;
            break;
        }
        if(ga == -1)
            ga = getGameAction(keyCode);
        return ga;
    }

    /**
     * Spot selection wraps around in both directions. In the shop and options screens, keys go to
     * their own handlers.
     */
    final void onTownMenuKey(int keyCode)
    {
    	int gameKey = toGameAction(keyCode);
        switch(townState)
        {
        case 0: // '\0'
            switch(gameKey)
            {
            // Location 0 is the gate into the field. Other locations open their own screen with
            // townState equal to the location index: 1 sells, 2 buys, 3 is the options list.
            case 8: // '\b'
                if(cursorIndex == 0)
                    enterPlay();
                townState = cursorIndex;
                break;

            case 2: // '\002'
                if(--cursorIndex < 0)
                {
                    cursorIndex = 3;
                    break;
                }
                break;

            case 5: // '\005'
                if(++cursorIndex > 3)
                    cursorIndex = 0;
                break;
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
            onShopKey(keyCode);
            break;

        case 3: // '\003'
            onOptionsKey(keyCode);
            break;
        }
    }

    final void drawTownOptions(Graphics g)
    {
    	// optionCursor 5 is the load confirmation, drawn with the overwrite box.
    	if(optionCursor == 5)
        {
            drawConfirmBox(g);
            return;
        }
        // Labels are rebuilt from the flags on every draw, so a toggle shows on the next frame.
        if(!soundOn)
        {
            optionItems[2] = "声音 关";
            System.gc();
        } else
        {
            optionItems[2] = "声音 开";
        }
        if(!fastSpeed)
            optionItems[3] = "速度 慢";
        else
            optionItems[3] = "速度 快";
        System.gc();
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 50, centerY - 30, 100, 80);
        g.setColor(0, 0, 255);
        g.fillRect((centerX - 50) + 1, (centerY - 30) + 1, 98, 78);
        for(int i = 0; i < optionItems.length; i++)
            drawText(optionItems[i], centerX - (optionItems[i].length() * 6 >> 1) - 10, (centerY - 25) + i * 15, g);

        drawCursorIcon(0, centerX - (optionItems[optionCursor].length() * 6 >> 1) - 17, (centerY - 25) + optionCursor * 15, g);
    }

    /**
     * Handles the town options list. Key 0 always closes it back to spot selection.
     */
    final void onOptionsKey(int keyCode)
    {
        if(optionCursor == 5)
            switch(keyCode)
            {
            // Key 1 confirms loading: the stored record replaces the current character and the
            // town restarts. Key 2 goes back to spot selection.
            case 49: // '1'
                loadGame();
                enterTown();
                optionCursor = 0;
                resetCursor();
                break;

            case 50: // '2'
                townState = 0;
                optionCursor = 0;
                resetCursor();
                break;
            }
        switch(toGameAction(keyCode))
        {
        case 1: // '\001'
            if(optionCursor > 0)
                optionCursor--;
            break;

        case 6: // '\006'
            if(optionCursor < optionItems.length - 1)
                optionCursor++;
            break;

        case 8: // '\b'
            switch(optionCursor)
            {
            // Saving lays out a notice with no portrait, and subState 0 makes drawTown show it
            // until the next key.
            case 0: // '\0'
                saveGame();
                layoutMessage(saveText, -1, 5, centerX - 50 - 5, centerY - 10, 100, 20);
                subState = 0;
                break;

            // Load first asks for confirmation by moving the cursor to the extra value 5.
            case 1: // '\001'
                optionCursor = 5;
                break;

            case 2: // '\002'
                // 切换音效开关时停止所有音乐
                SoundManager.getInstance().stop();
                soundOn = !soundOn;
                saveOptions();
                break;

            case 3: // '\003'
                fastSpeed = !fastSpeed;
                saveOptions();
                break;

            // Exit returns to the title prompt. The character stays as it is in memory; only a
            // save writes it to storage.
            case 4: // '\004'
                // 退出游戏时停止所有音乐
                SoundManager.getInstance().stop();
                scene = 1;
                subState = 0;
                menuMode = 0;
                break;
            }
            break;
        }
        // Key 0 closes the options back to spot selection, whatever else the key did above.
        if(keyCode == 48)
        {
            townState = 0;
            optionCursor = 0;
            resetCursor();
        }
    }

    /**
     * Lists five rows from pageStart, 13 px apart. Buying lists itemIds at full price. Selling
     * lists every item at half price, so a price of 4 shows as 2. The cursor sits after the
     * selected name, allowing 13 px per character.
     */
    final void drawItemList(int x, int y, Graphics g)
    {
        int selected = cursorIndex != 2 ? pageStart + rowCursor : itemIds[pageStart + rowCursor];
        if(cursorIndex == 2)
        {
        	for(int k = pageStart; k < (itemIds.length - pageStart >= 5 ? pageStart + 5 : itemIds.length - pageStart); k++)
            {
                drawText(itemNames[itemIds[k]], x, y + (k - pageStart) * 13, g);
                drawNumber(itemData[itemIds[k] * 4], x + 97, y + (k - pageStart) * 13, g, 1);
            }

        } else
        {
        	for(int k = pageStart; k < (itemNames.length - pageStart >= 5 ? pageStart + 5 : itemIds.length - pageStart); k++)
            {
                drawText(itemNames[k], x, y + (k - pageStart) * 13, g);
                drawNumber(itemData[k * 4] >> 1, x + 97, y + (k - pageStart) * 13, g, 1);
            }

        }
        drawCursorIcon(1, x + itemNames[selected].length() * 13 + 2, y + rowCursor * 13 + 2, g);
    }

    /**
     * Draws the shop panel: money and carried over max weight at the top, the list in the middle,
     * and for the selected item its count and its use at the bottom, chosen by its kind in
     * itemData.
     */
    final void drawShopMenu(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 56, centerY - 85, 112, 138);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 55, centerY - 84, 110, 136);
        g.setColor(255, 255, 255);
        g.drawLine(centerX - 55, centerY - 49, centerX - 55 + 110, centerY - 49);
        g.drawLine(centerX - 55, centerY + 27 - 7, centerX - 55 + 110, centerY + 27 - 7);
        for(int i = 0; i < 2; i++)
            drawText(statLabels[i], centerX - 48, centerY - 80 - 1 + i * 15, g);

        drawNumber(money, centerX + 42, centerY - 80 - 1, g, 1);
        g.drawString("z", centerX + 45, centerY - 80 - 3, 0);
        drawNumber(carriedWeight, centerX - 48 + 68, centerY - 75 + 9, g, 1);
        g.drawString("/", centerX + 24, centerY - 75 + 9, 0);
        drawNumber(maxWeight(), centerX - 48 + 76, centerY - 75 + 9, g, 0);
        drawText(statLabels[2], centerX - 48, centerY + 22, g);
        drawText(statLabels[3], centerX - 48, centerY + 38, g);
        int item;
        // Selling indexes items directly; buying goes through itemIds.
        if(cursorIndex == 1)
            item = pageStart + rowCursor;
        else
            item = itemIds[pageStart + rowCursor];
        drawNumber(itemCounts[item], centerX + 50 - 4, centerY + 22, g, 1);
        // 按道具种类显示用途
        switch(itemData[item * 4 + 2])
        {
        case 0: // '\0'
            // Kind 0 is a potion. Item 0 shows the hp label and the other potion the sp label,
            // each with its restore value.
            if(item == 0)
                drawText(statLabels[4], centerX - 11, centerY + 38, g);
            else
                drawText(statLabels[8], centerX - 11, centerY + 38, g);
            drawNumber(itemData[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;

        case 1: // '\001'
            drawText(statLabels[7], centerX - 11, centerY + 38, g);
            break;

        case 2: // '\002'
            drawText(statLabels[5], centerX - 11, centerY + 38, g);
            drawNumber(itemData[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;

        case 3: // '\003'
            drawText(statLabels[6], centerX - 11, centerY + 38, g);
            drawNumber(itemData[item * 4 + 3], centerX + 46, centerY + 38, g, 1);
            break;
        }
        drawItemList(centerX - 48, centerY - 47, g);
    }

    /**
     * k is the item under the cursor and j the last row index of the current list. Up and down
     * move the cursor first and scroll the page only from the top or bottom row.
     */
    final void onShopKey(int keyCode)
    {
    	int gameKey = toGameAction(keyCode);
        int k = cursorIndex != 2 ? pageStart + rowCursor : itemIds[pageStart + rowCursor];
        int j = cursorIndex != 2 ? itemNames.length - 1 : itemIds.length - 1;
        switch(gameKey)
        {
        case 1: // '\001'
            if(rowCursor == 0)
            {
                if(pageStart != 0)
                {
                    pageStart--;
                    return;
                }
            } else
            {
                rowCursor--;
            }
            return;

        case 6: // '\006'
            // Down stops at the last item: rowCursor grows to 4, then pageStart grows until
            // pageStart + rowCursor reaches j.
            if(pageStart + rowCursor != j)
            {
                if(rowCursor == 4)
                {
                    pageStart++;
                    return;
                }
                rowCursor++;
            }
            return;

        case 8: // '\b'
            // Buying needs the full price and room under maxWeight; a health potion needs 40 money
            // and 20 free weight.
            if(cursorIndex == 2)
            {
                // 买入
                if(money >= itemData[k * 4] && carriedWeight + itemData[k * 4 + 1] <= maxWeight())
                {
                    itemCounts[k]++;
                    money -= itemData[k * 4];
                    recalcWeight();
                }
            } else if(itemCounts[k] > 0)
            {
                // 卖出，学会信誉技能后有加价
                itemCounts[k]--;
                // A learned sell skill adds a percentage of the half price. Selling a gem (price
                // 100) with that skill at level 2 gives 50 + 50 * 9 / 100 = 54.
                int bonus = 0;
                if(skillLevels[3] != -1)
                    bonus = (itemData[k * 4] / 2 * skillPower(3, false)) / 100;
                money += itemData[k * 4] / 2 + bonus;
                recalcWeight();
            }
            break;
        }
        // Key 0 leaves the shop and resets its paging.
        if(keyCode == 48)
        {
            rowCursor = 0;
            pageStart = 0;
            resetCursor();
        }
        // Runs after every key, so selling the last copy of an equipped item also takes it off.
        clearInvalidSlots();
    }

    /**
     * Empties any equipment slot whose item count has fallen to 0 or below. Slots hold index plus
     * 1, hence the - 1.
     */
    final void clearInvalidSlots()
    {
        for(int i = 0; i < 2; i++)
            if(equippedItems[i] != 0 && itemCounts[equippedItems[i] - 1] <= 0)
                equippedItems[i] = 0;

    }

    /**
     * Stores the box geometry and cuts s into lines of 14 characters. 20 characters give lines of
     * 14 and 6, and a length that is an exact multiple of 14 ends with an empty last line. delay
     * is the number of opening frames that drawMessageBox plays.
     */
    final void layoutMessage(String s, int mode, int delay, int x, int y, int w, int h)
    {
        messageX = x;
        messageY = y;
        messageHeight = h;
        messageMode = mode;
        messageDelay = delay;
        char chars[] = new char[s.length()];
        for(int i = 0; i < chars.length; i++)
            chars[i] = s.charAt(i);

        // 每行14个字符
        int totalLines = (s.length() / 14) + 1;
        messageLines = new String[totalLines];
        for(int line = 0; line < totalLines; line++)
            if(line != totalLines-1)
            {
                StringBuffer strBuf = new StringBuffer();
                for(int i = 0; i < 14; i++)
                    strBuf.append(chars[i + 14 * line]);

                messageLines[line] = strBuf.toString();
            } else
            {
                StringBuffer strBuf = new StringBuffer();
                for(int i = 0; i < s.length() % 14; i++)
                    strBuf.append(chars[i + 14 * line]);

                messageLines[line] = strBuf.toString();
            }

    }

    final boolean isPaused()
    {
    	return false;
    }

    /**
     * Draws the box growing from its middle line: half the height is shifted right by
     * messageDelay. Height 40 with delay 5 opens as 0, 2, 4, 10, 20 and then 40 px over six
     * frames. Text appears only at delay 0, and the frame that brings the delay to 0 records
     * messageEndTime.
     */
    final void drawMessageBox(Graphics g)
    {
        int hh = messageY + (messageHeight >> 1);
        int y = hh - (messageHeight >> 1 >> messageDelay);
        int h = (messageHeight >> 1 >> messageDelay) << 1;
        g.setColor(255, 255, 255);
        g.fillRect(0, y - 1, getWidth() - 1, h + 2);
        g.setColor(0, 0, 255);
        g.fillRect(0 + 1, y, getWidth(), h);
        // The mode 4 portrait slides in from the left and other modes from the right, by 37 >>
        // messageDelay px. Each portrait is a 32 px column of face.png at messageMode * 32.
        if(messageMode == 4)
        {
            drawSprite(sprites[8], (centerX - 92) + (37 >> messageDelay), messageY - 33, messageMode * 32, 0, 32, 32, g);
        } else
        {
            if(messageMode != -1)
                drawSprite(sprites[8], (centerX + 60) - (37 >> messageDelay), messageY - 33, messageMode * 32, 0, 32, 32, g);
        }
        if(messageDelay == 0)
        {
            for(int i = 0; i < messageLines.length; i++)
                drawLabel(messageLines[i], messageX + 5, (messageY + 2) + i * 13, messageLines.length, g);

        }
        if(messageDelay != 0)
        {
            messageDelay--;
            if(messageDelay == 0)
                messageEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Chooses the town message for the current quest position and sets the dialog state to match.
     */
    final void handleQuest()
    {
        // A finished stage moves on only at level 8, 17, 24 or 31 for stages 0 to 3. questStep is
        // then 0, so the new stage's intro starts below.
        if(questStep > 2)
        {
            switch(questStage)
            {
            case 0: // '\0'
                if(level >= 8)
                {
                    questStage++;
                    questStep = 0;
                }
                break;

            case 1: // '\001'
                if(level >= 17)
                {
                    questStage++;
                    questStep = 0;
                }
                break;

            case 2: // '\002'
                if(level >= 24)
                {
                    questStage++;
                    questStep = 0;
                }
                break;

            case 3: // '\003'
                if(level >= 31)
                {
                    questStage++;
                    questStep = 0;
                }
                break;
            }
            // Still waiting for the level, or past the last stage: a plain notice with no dialog.
            if(questStep != 0)
            {
                layoutMessage("城镇中心", -1, 5, centerX - 50 - 5, centerY - 10, 100, 20);
                dialogLines = null;
                subState = 0;
                return;
            }
        }
        if(questStep == 0)
        {
            dialogLines = storyTexts[questStage];
            // Stage 0's intro opens with mode 4 because questPortraits[5] is 1. Stages 1 to 4 open
            // with questPortraits[stage].
            int mode = questPortraits[5 + questStage] != 1 ? questPortraits[questStage] : 4;
            layoutMessage(dialogLines[0], mode, 5, 0, (centerY + 50) - 40, 100, 40);
            dialogIndex = 0;
            subState = 0;
            return;
        }
        // Open task: the required items are taken and the stage's skill is learned at level 0;
        // stage 4 only checks kills. Without the items, the stage's prompt is shown and the task
        // stays open.
        if(questStep == 1)
        {
        	boolean taskComplete = false;
            switch(questStage)
            {
            case 0: // '\0'
                if(itemCounts[2] >= 30)
                {
                    itemCounts[2] -= 30;
                    skillLevels[0] = 0;
                    taskComplete = true;
                }
                break;

            case 1: // '\001'
                if(itemCounts[3] >= 30 && itemCounts[4] >= 20)
                {
                    itemCounts[3] -= 30;
                    itemCounts[4] -= 20;
                    skillLevels[1] = 0;
                    taskComplete = true;
                }
                break;

            case 2: // '\002'
                if(itemCounts[3] >= 10 && itemCounts[4] >= 20 && itemCounts[5] >= 30)
                {
                    itemCounts[3] -= 10;
                    itemCounts[4] -= 20;
                    itemCounts[5] -= 30;
                    skillLevels[2] = 0;
                    taskComplete = true;
                }
                break;

            case 3: // '\003'
                if(itemCounts[6] >= 30)
                {
                    itemCounts[6] -= 30;
                    skillLevels[3] = 0;
                    taskComplete = true;
                }
                break;

            case 4: // '\004'
                if(killCount >= 30)
                    taskComplete = true;
                break;
            }
            if(taskComplete)
            {
                dialogLines = storyReplies[questStage];
                layoutMessage(dialogLines[0], questPortraits[questStage], 5, 0, (centerY + 50) - 40, 100, 40);
                dialogIndex = 0;
                questStep = 2;
                subState = 0;
                return;
            } else
            {
                layoutMessage(storyPrompts[questStage], questPortraits[questStage], 5, 0, (centerY + 50) - 40, 100, 40);
                dialogIndex = 0;
                subState = 0;
                questStep = 1;
                return;
            }
        }
    }

    /**
     * Steps the town message forward on a key.
     */
    final void advanceDialog()
    {
        // A prompt or notice while a task is open closes straight to the town menu.
        if(questStep == 1)
        {
            subState = 1;
            return;
        }
        dialogIndex++;
        // A null dialogLines means the message was a single notice.
        if(dialogLines == null)
        {
            subState = 1;
            resetCursor();
            return;
        }
        if(dialogIndex < dialogLines.length)
        {
        	int mode;
            // Lines alternate between two speakers: a mode 4 line is followed by the stage's
            // portrait, and any other line by mode 4.
            if(messageMode == 4)
                mode = questPortraits[questStage];
            else
                mode = 4;

            // The last reply line is a slim box with no portrait, centred vertically.
            if(questStep == 2 && dialogIndex == dialogLines.length - 1)
                layoutMessage(dialogLines[dialogIndex], -1, 5, 0, centerY - 8, 100, 16);
            else
                layoutMessage(dialogLines[dialogIndex], mode, 5, 0, (centerY + 50) - 40, 100, 40);
        } else
        {
            // At the end of the dialog, questStep 0 becomes 1 (task open) and 2 becomes 3 (done).
            // Finishing stage 4's reply starts the ending.
            questStep++;
            subState = 1;
            if(questStep > 2 && questStage == 4)
                startCredits();
            else
                resetCursor();
        }
    }

    final void drawMessage(Graphics g)
    {
        drawMessageBox(g);
    }

    final void onMessageKey(int keyCode)
    {
        if(isPaused())
            return;
        advanceDialog();
    }

    /**
     * Enters the field at screen (0, 1), with the player at x 1, y 80 facing right. It spawns
     * monsters and requests sound 1.
     */
    final void enterPlay()
    {
        scene = 3;
        subState = 0;
        tick = 0;
        // With a quest open, its goal is shown first over a black screen (showingGoal). Play
        // resumes on a key once the box has finished opening.
        if(questStep == 1)
        {
            showMessage(questTexts[questStage], 0, centerY - 15, 100, 30, 5);
            showingGoal = true;
        }
        mapX = 0;
        mapY = 1;
        playerX = 1;
        playerY = 80;
        animFrame = 0;
        playerState = 0;
        playerDir = 1;
        spawnMonsters();
        SoundManager.getInstance().play(1);
    }

    /**
     * Field frame: map, monsters, player, HUD, then effects, so effects stay on top. drawMonsters
     * and drawPlayer also move things and resolve hits, and they run only in subState 0, so the
     * field stands still under menus and messages.
     */
    final void drawPlay(Graphics g)
    {
        switch(subState)
        {
        case 0: // '\0'
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            drawMap(g);
            drawMonsters(g);
            drawPlayer(g);
            drawStatusBar(g);
            drawEffects(g);
            return;

        case 1: // '\001'
            drawStatusMenu(g);
            return;

        case 2: // '\002'
            if(showingGoal)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            drawPlayMessage(g);
            return;
        }
    }

    /**
     * Translates keys as toGameAction does, but also keeps '*' (42) and the soft key -6. 0 or -6
     * opens the status menu.
     */
    final void onPlayKey(int keyCode)
    {
    	int gameKey = -1;
        switch(keyCode)
        {
        default:
            break;

        case -6:
            gameKey = -6;
            break;

        case 42: // '*'
            gameKey = 42;
            break;

        case 48: // '0'
            gameKey = 48;
            break;

        case 50: // '2'
            gameKey = 1;
            break;

        case 52: // '4'
            gameKey = 2;
            break;

        case 53: // '5'
            gameKey = 8;
            break;

        case 54: // '6'
            gameKey = 5;
            break;

        case 56: // '8'
            gameKey = 6;
            break;
        }
        if(gameKey == -1)
            gameKey = getGameAction(keyCode);
        switch(subState)
        {
        case 0: // '\0'
            if(gameKey == 48 || gameKey == -6)
                subState = 1;
            // The same key still goes to playerAction, where 48 and -6 match no case.
            playerAction(gameKey);
            return;

        case 1: // '\001'
            onStatusKey(gameKey);
            return;

        case 2: // '\002'
            onEndingKey(gameKey);
            return;
        }
    }

    /**
     * Draws ground for columns -2 to 9 and rows -4 to 13 around the 8 x 8 screen, then objects
     * over columns and rows -2 to 9. Cell (i, j) is at index k + i + j * 48; screen (1, 2) starts
     * at k = 2 * 384 + 8 = 776.
     */
    final void drawMap(Graphics g)
    {
        int xx = centerX - 64;
        int yy = centerY - 64;
    	int k = mapY * 48 * 8 + mapX * 8;
        boolean outside = false;
        // 地面层，超出地图边缘的格子用第5号图块填充
        for(int i = -2; i < 10; i++)
            for(int j = -4; j < 14; j++)
            {
                // Cells beyond the world edge get tile number 5 instead of being read from the
                // layer.
                if(mapX == 0 && i < 0 || mapY == 0 && j < 0 || mapX == 5 && i > 7 || mapY == 5 && j > 7)
                    outside = true;
                int l;
                if(outside)
                    l = 5;
                else
                    l = mapData[k + i + j * 48];
                if(l != 0)
                    drawSprite(sprites[11], xx + i * 16, yy + j * 16, (l - 1) * 16, 0, 16, 16, g);
                outside = false;
            }

        // 物体层
        int objects = k + 2304;
        // Object layer indexes start 2304 bytes into mapData.
        for(int i = -2; i < 10; i++)
            for(int j = -2; j < 10; j++)
            {
                // Objects beyond the world edge are skipped.
                if((mapX != 0 || i >= 0) && (mapY != 0 || j >= 0) && (mapX != 5 || i <= 7) && (mapY != 5 || j <= 7))
                {
                    int l = mapData[objects + i + j * 48];
                    if(l != 0)
                        drawSprite(sprites[12], xx + i * 16, yy + j * 16, (l - 1) * 16, 0, 16, 16, g);
                }
            }

    }

    /**
     * Opens a message overlay with no portrait in the field. The state before it is kept unless a
     * message is already up, so a second message still returns to the original state.
     */
    final void showMessage(String text, int x, int y, int w, int h, int delay)
    {
        layoutMessage(text, -1, delay, x, y, w, h);
        if(subState != 2)
            savedSubState = subState;
        subState = 2;
    }

    final void drawPlayMessage(Graphics g)
    {
        drawMessageBox(g);
    }

    /**
     * Closes the overlay only once it has fully opened and 500 ms have passed; any key before that
     * is ignored.
     */
    final void onEndingKey(int keyCode)
    {
        if(messageDelay != 0)
            return;
        if(System.currentTimeMillis() - messageEndTime < 500L || messageEndTime == 0L)
            return;
        if(isPaused())
            return;
        messageEndTime = 0L;
        subState = savedSubState;
        showingGoal = false;
    }

    final void drawStatusMenu(Graphics g)
    {
        drawStatsPanel(g);
        switch(menuTab)
        {
        case 0: // '\0'
            drawStatTab(g);
            return;

        case 1: // '\001'
            drawSkillTab(g);
            return;

        case 2: // '\002'
            drawEquipTab(g);
            return;

        case 3: // '\003'
            drawItemTab(g);
            return;

        case 4: // '\004'
            drawSystemTab(g);
            break;
        }
    }

    /**
     * Keys arrive here as game actions. 0 or -6 closes the menu back to play and resets to tab 0,
     * but the key is still passed on below. LEFT and RIGHT cycle the tabs with wraparound, and
     * other keys go to the current tab.
     */
    final void onStatusKey(int keyCode)
    {
        if(keyCode == 48 || keyCode == -6)
        {
            subState = 0;
            menuTab = 0;
        }
        switch(keyCode)
        {
        default:
            switch(menuTab)
            {
            case 0: // '\0'
            	onStatTabKey(keyCode);
                return;

            case 1: // '\001'
                onSkillKey(keyCode);
                return;

            case 2: // '\002'
                onEquipKey(keyCode);
                return;

            case 3: // '\003'
                onItemKey(keyCode);
                return;

            case 4: // '\004'
                onSystemKey(keyCode);
                break;
            }
            break;

        case 5: // '\005'
            menuTab++;
            if(menuTab >= 5)
                menuTab = 0;
            break;

        case 2: // '\002'
            menuTab--;
            if(menuTab < 0)
                menuTab = 4;
            break;
        }
    }

    /**
     * Draws the common status panel: the tab name between two cursor icons, hp and sp as current
     * over max, crit rate, then attack, defence and dodge in a right column, weight, and the
     * cancel hint below the panel.
     */
    final void drawStatsPanel(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect((centerX - 71) - 2, (centerY - 71) - 6, 146, 140);
        g.setColor(0, 0, 255);
        g.fillRect(centerX - 70, centerY - 74, 140, 134);
        int y = (centerY - 67) - 4;
        int x = (centerX - 60) - 4;
        drawText(menuTabs[menuTab], (x + 60) - ((menuTabs[menuTab].length() * 6) >> 1), y, g);
        g.setColor(255, 255, 255);
        g.drawLine(x - 10, y + 13, x + 140, y + 13);
        drawCursorIcon(1, x + 1, y + 1, g);
        drawCursorIcon(0, x + 114, y + 1, g);
        y += 13;
        drawText(statNames[0], x, y + 2, g);
        drawNumber(hp, x + 5 + 48, y + 2, g, 1);
        g.drawString("/", x + 5 + 48 + 2, y + 2, 0);
        drawNumber(maxHp(), x + 5 + 48 + 4, y + 2, g, 0);
        y += 13;
        drawText(statNames[1], x, y + 2, g);
        drawNumber(sp, x + 5 + 48, y + 2, g, 1);
        g.drawString("/", x + 5 + 48 + 2, y + 2, 0);
        drawNumber(maxSp(), x + 5 + 48 + 4, y + 2, g, 0);
        y += 13;
        drawText(statNames[5], x, y + 2, g);
        drawNumber(critRate(), x + 5 + 48, y + 3, g, 1);
        y += 13;
        // 右栏从上面第一行开始
        y -= 30;
        drawText(statNames[2], x + 70, (y + 2) - 9, g);
        drawNumber(avgDamage(), x + 128, (y + 2) - 9, g, 1);
        y += 13;
        drawText(statNames[3], x + 70, (y + 2) - 9, g);
        drawNumber(defense(), x + 120, (y + 2) - 9, g, 1);
        y += 13;
        drawText(statNames[4], x + 70, (y + 2) - 9, g);
        drawNumber(dodgeRate(), (x + 128) - 2, (y + 2) - 9, g, 1);
        y += 13;
        drawText(statNames[6], x, y - 5, g);
        drawNumber(carriedWeight, x + 50, y - 4, g, 1);
        g.drawString("/", x + 53, y - 4, 0);
        drawNumber(maxWeight(), x + 50 + 6, y - 4, g, 0);
        y += 13;
        g.drawLine(x - 10, y - 3, x + 140, y - 3);
        g.setColor(255, 255, 255);
        g.fillRect((centerX - (hintText.length() * 6) / 2) - 10, ((centerY + 64) - 12) + 10, hintText.length() * 6 + 20, 18);
        g.setColor(0, 0, 255);
        g.fillRect((centerX - (hintText.length() * 6) / 2 - 10) + 1, (((centerY + 64) - 12) + 10) + 1, hintText.length() * 6 + 20 - 2, 16);
        drawText(hintText, (centerX - (hintText.length() * 6) / 2) - 2, (((centerY + 64) - 12) + 10) + 2, g);
    }

    /**
     * Draws three attribute rows from statScroll with their values, the free points, the cursor
     * and the hint for the selected row.
     */
    final void drawStatTab(Graphics g)
    {
        int y = centerY - 50;
        int x = centerX - 60;
        byte value = 0;
        // Three of six stats show at once. Rows 0 to 5 map to strength, vitality, intelligence,
        // defense, luck, evasion.
        for(int i = statScroll; i < statScroll + 3; i++)
        {
            drawText(statNames[7 + i], x + 10, (y + 52) + (i - statScroll) * 13, g);
            switch(i)
            {
            default:
                break;

            case 0: // '\0'
                value = strength;
                break;

            case 1: // '\001'
                value = vitality;
                break;

            case 2: // '\002'
                value = intelligence;
                break;

            case 3: // '\003'
                value = defense;
                break;

            case 4: // '\004'
                value = luck;
                break;

            case 5: // '\005'
                value = evasion;
                break;
            }
            drawNumber(value, (x + 18) + 24, (y + 52) + (i - statScroll) * 13, g, 0);
        }

        drawText(statNames[13], x + 80, y + 52, g);
        drawNumber(statPoints, x + 85, (y + 52) + 13, g, 0);
        drawCursorIcon(0, x + 2, y + 53 + statCursor * 13, g);
        g.drawLine(x - 10, (y + 100) - 8, x + 140, (y + 100) - 8);
        drawText(upgradeNames[statScroll + statCursor], x + 5, (y + 100) - 5, g);
    }

    /**
     * Moves a 3-row window over six rows. The cursor moves inside the window, and the window
     * scrolls only from its edges: cursor 2 with scroll 0 plus DOWN gives scroll 1, cursor 2,
     * which is row 3 (defense). FIRE spends one free point on the selected row.
     */
    final void onStatTabKey(int keyCode)
    {
        switch(keyCode)
        {
        case 1: // '\001'
            if(statCursor > 0)
            {
                statCursor--;
                break;
            }
            if(statScroll > 0)
            {
                statScroll--;
                statCursor = 0;
            }
            break;

        case 6: // '\006'
            if(statCursor < 2)
            {
                statCursor++;
                break;
            }
            if(statScroll + statCursor < 5)
            {
                statScroll++;
                statCursor = 2;
            }
            break;

        case 8: // '\b'
            if(statPoints <= 0)
                break;
            switch(statScroll + statCursor)
            {
            case 0: // '\0'
                strength++;
                break;

            case 1: // '\001'
                vitality++;
                break;

            case 2: // '\002'
                intelligence++;
                break;

            case 3: // '\003'
                defense++;
                break;

            case 4: // '\004'
                luck++;
                break;

            case 5: // '\005'
                evasion++;
                break;
            }
            statPoints--;
            break;
        }
    }

    /**
     * Shows three of the four skills with their levels, the free skill points, and the name of the
     * skill set on '*'.
     */
    final void drawSkillTab(Graphics g)
    {
        g.setColor(255, 255, 255);
        int y = centerY - 50;
        int x = centerX - 60;
        for(int i = skillScroll; i < skillScroll + 3; i++)
        {
            drawText(skillNames[i * 2], x + 10, (y + 52) + (i - skillScroll) * 13, g);
            drawNumber(skillLevels[i], x + skillNames[i * 2].length() * 15 + 3, (y + 52) + (i - skillScroll) * 13, g, 0);
        }

        drawText(statNames[13], x + 80, y + 52, g);
        drawNumber(skillPoints, x + 85, (y + 52) + 13, g, 0);
        drawCursorIcon(0, x + 2, (y + 53) + skillCursor * 13, g);
        g.drawLine(x - 10, (y + 100) - 8, x + 140, (y + 100) - 8);
        drawText(settingsText, x + 5, (y + 100) - 5, g);
        if(quickSkillSlots[0] != 0)
            drawText(skillNames[(quickSkillSlots[0] - 1) * 2], x + 5 + upgradeNames.length * 6, (y + 100) - 6, g);
    }

    /**
     * '*' sets the selected skill as the quick skill when it is learned. Only skills 0 and 2 can
     * be set, stored as index plus 1. FIRE raises a learned skill by one point, up to 10, which is
     * the last level row in skillData.
     */
    final void onSkillKey(int keyCode)
    {
        // '*'键把技能设为快捷技能
        if(keyCode == 42)
        {
            if(skillLevels[skillScroll + skillCursor] == -1)
                return;
            if(skillScroll + skillCursor == 0 || skillScroll + skillCursor == 2)
                quickSkillSlots[0] = (byte)(skillScroll + skillCursor + 1);
            return;
        }
        switch(keyCode)
        {
        default:
            return;

        case 1: // '\001'
            if(skillCursor > 0)
            {
                skillCursor--;
                break;
            }
            if(skillScroll > 0)
            {
                skillScroll--;
                skillCursor = 0;
            }
            break;

        case 6: // '\006'
            if(skillCursor < 2)
            {
                skillCursor++;
                break;
            }
            if(skillScroll + skillCursor < 3)
            {
                skillScroll++;
                skillCursor = 2;
            }
            break;

        case 8: // '\b'
            if(skillLevels[skillScroll + skillCursor] == -1)
                return;
            if(skillPoints <= 0)
                return;
            if(skillLevels[skillScroll + skillCursor] == 10)
                return;
            skillLevels[skillScroll + skillCursor]++;
            skillPoints--;
            break;
        }
    }

    /**
     * Lists three of the six equipment items (7 to 12) with their counts. A marker shows what is
     * worn, and the bottom line gives attack for weapon rows 0 to 2 or defence for armour.
     */
    final void drawEquipTab(Graphics g)
    {
        int y = centerY - 50;
        int x = centerX - 60;
        for(int i = equipScroll; i < equipScroll + 3; i++)
        {
            drawText(itemNames[7 + i], x + 18, (y + 52) + (i - equipScroll) * 13, g);
            drawNumber(itemCounts[7 + i], (x + 120) - 5, (y + 52) + (i - equipScroll) * 13, g, 1);
            // equippedItems holds index plus 1, so item 7 + i matches when the slot value minus 1
            // equals it. Slot 0 uses the marker at 28 in equip.png and slot 1 the one at 14.
            if(equippedItems[0] - 1 == i + 7)
                drawSprite(sprites[13], x - 6, ((y + 52) + (i - equipScroll) * 13) - 2, 28, 0, 14, 14, g);
            else
            if(equippedItems[1] - 1 == i + 7)
                drawSprite(sprites[13], x - 6, ((y + 52) + (i - equipScroll) * 13) - 2, 14, 0, 14, 14, g);
        }

        drawCursorIcon(0, x + 10, (y + 53) + equipCursor * 13, g);
        g.drawLine(x - 10, (y + 100) - 8, x + 140, (y + 100) - 8);
        if(equipScroll + equipCursor < 3)
            drawText(statLabels[5], x + 5, (y + 100) - 7, g);
        else
            drawText(statLabels[6], x + 5, (y + 100) - 7, g);
        drawNumber(itemData[(equipCursor + equipScroll + 7) * 4 + 3], (x + 35) + statLabels[6].length() * 6, (y + 100) - 6, g, 0);
    }

    /**
     * FIRE on an owned item toggles it in its slot: rows 0 to 2 are weapons for slot 0 and rows 3
     * to 5 armour for slot 1. Choosing the worn item takes it off, and any other item replaces it.
     */
    final void onEquipKey(int keyCode)
    {
        switch(keyCode)
        {
        case 1: // '\001'
            if(equipCursor > 0)
            {
                equipCursor--;
                break;
            }
            if(equipScroll > 0)
            {
                equipScroll--;
                equipCursor = 0;
            }
            break;

        case 6: // '\006'
            if(equipCursor < 2)
            {
                equipCursor++;
                break;
            }
            if(equipScroll + equipCursor < 5)
            {
                equipScroll++;
                equipCursor = 2;
            }
            break;

        case 8: // '\b'
            if(itemCounts[(equipScroll + equipCursor) + 7] <= 0)
                break;
            // 前三件是武器，其余是防具
            if(equipScroll + equipCursor < 3)
            {
                if(equippedItems[0] != equipScroll + equipCursor + 7 + 1)
                {
                    equippedItems[0] = (byte)((equipScroll + equipCursor) + 7 + 1);
                    break;
                }
                equippedItems[0] = 0;
                break;
            }
            if(equippedItems[1] != equipScroll + equipCursor + 7 + 1)
            {
                equippedItems[1] = (byte)((equipScroll + equipCursor) + 7 + 1);
                break;
            }
            equippedItems[1] = 0;
            break;
        }
    }

    /**
     * Lists three items from itemScroll. Rows 0 and 1 are the potions and show the use hint; the
     * other rows show the quest hint.
     */
    final void drawItemTab(Graphics g)
    {
        int y = centerY - 50;
        int x = centerX - 60;
        for(int i = itemScroll; i < itemScroll + 3; i++)
        {
            drawText(itemNames[i], x + 10, (y + 52) + (i - itemScroll) * 13, g);
            drawNumber(itemCounts[i], (x + 120) - 5, (y + 52) + (i - itemScroll) * 13, g, 1);
        }

        drawCursorIcon(0, x + 2, (y + 53) + itemCursor * 13, g);
        g.drawLine(x - 10, (y + 100) - 8, x + 140, (y + 100) - 8);
        if(itemScroll + itemCursor < 2)
            drawText(itemHints[0], x + 5, (y + 100) - 6, g);
        else
            drawText(itemHints[1], x + 5, (y + 100) - 6, g);
    }

    /**
     * Scrolling stops with the window on items 4 to 6, so equipment never appears here. FIRE uses
     * a potion: item 0 adds 45 hp and item 1 adds 40 sp, each cut to the maximum.
     */
    final void onItemKey(int keyCode)
    {
        switch(keyCode)
        {
        case 1: // '\001'
            if(itemCursor > 0)
            {
                itemCursor--;
                return;
            }
            if(itemScroll > 0)
            {
                itemScroll--;
                itemCursor = 0;
                return;
            }
            break;

        case 6: // '\006'
            if(itemCursor < 2)
            {
                itemCursor++;
                return;
            }
            if(itemScroll + itemCursor < 6)
            {
                itemScroll++;
                itemCursor = 2;
            }
            break;

        case 8: // '\b'
            // 只有两种药剂可以使用
            if(itemCursor + itemScroll < 2)
            {
                if(itemCounts[itemCursor + itemScroll] <= 0)
                    return;
                itemCounts[itemCursor + itemScroll]--;
                switch(itemCursor + itemScroll)
                {
                case 0: // '\0'
                    hp += itemData[(itemCursor + itemScroll) * 4 + 3];
                    if(hp > maxHp())
                    {
                        hp = (short)maxHp();
                        return;
                    }
                    break;

                case 1: // '\001'
                    sp += itemData[(itemCursor + itemScroll) * 4 + 3];
                    if(sp > maxSp())
                    {
                        sp = (short)maxSp();
                        return;
                    }
                    break;

                default:
                    return;
                }
            }
            break;
        }
    }

    /**
     * Draws save, sound, speed and exit, with labels for the current flag states.
     */
    final void drawSystemTab(Graphics g)
    {
        int y = centerY - 50;
        int x = centerX - 60;
        for(int i = 0; i < 4; i++)
        {
            int idx = i;
            // Off labels sit 3 entries after their on labels in systemLabels.
            if(i == 1 && !soundOn)
                idx+=3;
            if(i == 2 && !fastSpeed)
                idx+=3;
            drawText(systemLabels[idx], x + 15, (y + 55) + i * 13, g);
        }

        drawCursorIcon(0, x + 2, (y + 56) + systemCursor * 13, g);
    }

    /**
     * Save shows a notice overlay that returns to this menu when closed; exit goes to the title
     * prompt.
     */
    final void onSystemKey(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return;

        case 1: // '\001'
            if(systemCursor > 0)
                systemCursor--;
            break;

        case 6: // '\006'
            if(systemCursor < 3)
                systemCursor++;
            break;

        case 8: // '\b'
            switch(systemCursor)
            {
            case 0: // '\0'
                saveGame();
                showMessage(saveText, centerX - 50, centerY - 8, 100, 16, 3);
                break;

            case 1: // '\001'
                // 切换音效开关时停止所有音乐
                SoundManager.getInstance().stop();
                soundOn = !soundOn;
                saveOptions();
                break;

            case 2: // '\002'
                fastSpeed = !fastSpeed;
                saveOptions();
                break;

            case 3: // '\003'
                // 退出游戏时停止所有音乐
                SoundManager.getInstance().stop();
                scene = 1;
                subState = 0;
                menuMode = 0;
                break;
            }
            break;
        }
        
    }

    /**
     * Field HUD in the bottom 25 px: hp and sp as current and max, level, money, and the menu icon
     * at the top left.
     */
    final void drawStatusBar(Graphics g)
    {
        g.setColor(0, 0, 255);
        int x = (centerX - 64) - 5;
        int y = getHeight() - 25;
    	g.drawImage(fieldImages[1], 1, (y - 4) + 3 + 1, 0);
        drawNumber(hp, x + 5 + 30, (y + 2) + 1, g, 1);
        drawNumber(maxHp(), x + 6 + 36, (y + 2) + 1, g, 0);
        g.drawImage(fieldImages[4], 1, (y + 8 + 3) + 1, 0);
        drawNumber(sp, x + 5 + 30, (y + 11 + 2) + 1, g, 1);
        drawNumber(maxSp(), x + 6 + 36, (y + 11 + 2) + 1, g, 0);
        g.drawImage(fieldImages[2], x + 2 + 54, y + 7, 0);
        drawNumber(level, x + 6 + 78, y + 8, g, 0);
        g.drawImage(fieldImages[0], x + 34, y + 2, 0);
        g.drawImage(fieldImages[0], x + 34, y + 11 + 2, 0);
        g.drawImage(fieldImages[5], x + 95, y + 7, 0);
        drawNumber(money, x + 156, y + 8, g, 1);
        g.drawImage(fieldImages[3], 3, 3, 0);
    }

    /**
     * One frame: sleep 10 ms while subState is 0 to 2, another 100 ms when speed is slow, ask for
     * a repaint, then queue this method again with callSerially, which the display runs after
     * pending repaints. tick wraps to 0 after passing 10,000,000.
     */
    public final void run()
    {
        if(subState == 0 || subState == 1 || subState == 2)
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception ex) { }
        if(!fastSpeed)
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception ex) { }
        repaint();
        RagMerchant.display.callSerially(this);
        tick++;
        if(tick > 10000000)
            tick = 0;
    }

    /**
     * Draws a w x h cell of a sprite sheet by clipping to the target rectangle and drawing the
     * whole sheet shifted by (srcX, srcY). The clip is reset to the full screen afterwards, so no
     * earlier clip survives the call.
     */
    public final void drawSprite(Image src, int x, int y, int srcX, int srcY, int w, int h, Graphics g)
    {
        g.setClip(x, y, w, h);
        g.drawImage(src, x - srcX, y - srcY, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Advances and draws the player each frame: regeneration, walking 4 px a frame where canMove
     * allows, and attack or skill animations that resolve their hits on their last frame.
     */
    final void drawPlayer(Graphics g)
    {
        Image img = sprites[14];
        boolean canWalk = false;
        // playerState: 0 idle, 1 walking, 4 melee, 5 skill 0, 6 skill 2, 8 dying, 9 regenerating.
        switch(playerState)
        {
        // Idle starts regeneration only on frames where tick is a multiple of 30.
        case 0: // '\0'
            // 空闲时若生命或魔法未满则开始恢复
            if(!(maxHp() <= hp && maxSp() <= sp || tick % 30 != 0))
                playerState = 9;
            canWalk = true;
            break;

        case 1: // '\001'
            canWalk = true;
            break;

        case 9: // '\t'
            img = sprites[14];
            // Every 5th frame adds the level to hp and sp, then caps them; at level 4 that is 4
            // points every 5 frames. Reaching both maxima returns to idle.
            if(tick % 5 == 0)
            {
                if(maxHp() > hp)
                    hp += level;
                if(maxSp() > sp)
                    sp += level;
                if(maxHp() < hp)
                    hp = (short)maxHp();
                if(maxSp() < sp)
                    sp = (short)maxSp();
                if(maxHp() == hp && maxSp() == sp)
                    playerState = 0;
            }
            break;

        case 5: // '\005'
            img = sprites[14];
            break;

        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            img = sprites[15];
            break;
        }
        // Walking continues in the facing direction. A blocked step leaves the position unchanged,
        // but the player keeps walking.
        if(canWalk)
        {
            img = sprites[14];
            if(playerState == 0)
                animFrame = 0;
            else
                switch(playerDir)
                {
                case 2: // '\002'
                    if(canMove(playerX, playerY, 0, -4))
                        playerY -= 4;
                    break;

                case 3: // '\003'
                    if(canMove(playerX, playerY, 0, 4))
                        playerY += 4;
                    break;

                case 0: // '\0'
                    if(canMove(playerX, playerY, -4, 0))
                        playerX -= 4;
                    break;

                case 1: // '\001'
                    if(canMove(playerX, playerY, 4, 0))
                        playerX += 4;
                    break;
                }
        }
        if(playerState < 4)
        {
            // The move sheet has 19 x 29 frames, three per direction, so the column is dir * 3 +
            // animFrame. The foot point lies 10 px right of and 29 px below the sprite's corner.
            drawSprite(img, (centerX - 64 + playerX) - 10, (centerY - 65 + playerY) - 29, 19 * (playerDir * 3 + animFrame), 0, 19, 29, g);
            animFrame++;
            if(animFrame > 2)
                animFrame = 0;
        } else
        if(playerState == 4)
        {
            drawSprite(img, (centerX - 64 + playerX) - 14, (centerY - 65 + playerY) - 32, 27 * (playerDir * 2 + animFrame), 0, 27, 32, g);
            // The strike effect appears on frame 1, 15 px toward the facing for left and right, or
            // 10 px for up and down.
            if(animFrame == 1)
                switch(playerDir)
                {
                case 0: // '\0'
                    drawSprite(sprites[16], ((centerX - 64 + playerX) - 10) - 15, (centerY - 65 + playerY) - 20, 20 * playerDir, 0, 20, 25, g);
                    break;

                case 1: // '\001'
                    drawSprite(sprites[16], ((centerX - 64 + playerX) - 10) + 15, (centerY - 65 + playerY) - 20, 20 * playerDir, 0, 20, 25, g);
                    break;

                case 2: // '\002'
                    drawSprite(sprites[16], centerX - 64 + playerX - 10, ((centerY - 65 + playerY) - 25) - 10, 20 * playerDir, 0, 20, 25, g);
                    break;

                case 3: // '\003'
                    drawSprite(sprites[16], centerX - 64 + playerX - 10, ((centerY - 65 + playerY) - 25) + 10, 20 * playerDir, 0, 20, 25, g);
                    break;
                }
            animFrame++;
            // After two frames meleeStrike resolves the hit.
            if(animFrame > 1)
            {
                meleeStrike();
                animFrame = 0;
                playerState = 0;
            }
        } else
        if(playerState == 5)
        {
            drawSprite(img, (centerX - 64 + playerX) - 10, (centerY - 65 + playerY) - 29, 19 * (playerDir * 3), 0, 19, 29, g);
            // The shout effect alternates two 42 px frames. After six frames hitMonsters(0)
            // applies skill 0.
            drawSprite(sprites[17], (centerX - 64 + playerX) - 21, ((centerY - 65 + playerY) - 29) - 27, (animFrame % 2) * 42, 0, 42, 27, g);
            animFrame++;
            if(animFrame > 5)
            {
                hitMonsters(0);
                animFrame = 0;
                playerState = 0;
            }
        } else
        if(playerState == 6)
        {
            // Cart skill: four frames, with the cart drawn left, right, and then below on frame 3;
            // frame 2 has no cart. hitMonsters(1) then applies skill 2.
            drawSprite(img, (centerX - 64 + playerX) - 14, (centerY - 65 + playerY) - 32, 27 * (2 * animFrame + 1), 0, 27, 32, g);
            switch(animFrame)
            {
            case 0: // '\0'
                drawSprite(sprites[18], (centerX - 64 + playerX - 12) - 14, centerY - 64 + playerY - 24, 24, 0, 24, 24, g);
                break;

            case 1: // '\001'
                drawSprite(sprites[18], (centerX - 64 + playerX - 12) + 14, centerY - 64 + playerY - 24, 0, 0, 24, 24, g);
                break;

            case 3: // '\003'
                drawSprite(sprites[18], centerX - 64 + playerX - 12, centerY - 64 + playerY - 10, 48, 0, 24, 24, g);
                break;
            }
            animFrame++;
            if(animFrame > 3)
            {
                hitMonsters(1);
                animFrame = 0;
                playerState = 0;
            }
        } else
        if(playerState == 7)
        {
            drawSprite(img, (centerX - 64 + playerX) - 14, (centerY - 65 + playerY) - 32, 81 + 27 * (8 + playerDir), 0, 27, 32, g);
            animFrame++;
            if(animFrame > 1)
            {
                animFrame = 0;
                playerState = 0;
            }
        } else
        if(playerState == 8)
        {
            // 死亡：回城并损失一成经验
            drawSprite(img, (centerX - 64 + playerX) - 14, (centerY - 65 + playerY) - 32, 27 * (8 + animFrame), 0, 27, 32, g);
            animFrame++;
            if(animFrame > 4)
            {
                animFrame = 0;
                playerState = 0;
                // The player revives at half of max hp and sp. enterTown returns to the town and
                // replays the quest text.
                hp = (short)(maxHp() / 2);
                sp = (short)(maxSp() / 2);
                // exp loses a tenth, rounded down: 95 becomes 86.
                exp -= exp / 10;
                enterTown();
            }
        } else
        if(playerState == 9)
            drawSprite(img, (centerX - 64 + playerX) - 10, (centerY - 65 + playerY) - 29, 228, 0, 19, 29, g);
        // Runs after movement, so a step past an edge changes screens in the same frame.
        checkMapEdge();
    }

    /**
     * Skill hit on every live monster within 50 px on both axes. Damage is the skill's effect
     * value with no dodge or defence, and at least 1. A kill pays level * 3 money plus exp and
     * loot; otherwise the monster goes back to state 0, which ends any attack it had started.
     */
    final void hitMonsters(int type)
    {
        for(int i = 0; i < 3; i++)
        {
            if(monsterState[i] == -1 || Math.abs(playerX - monsterX[i]) >= 50 || Math.abs(playerY - monsterY[i]) >= 50)
                continue;
            int damage;
            if(type == 0)
                damage = skillPower(0, false);
            else
                damage = skillPower(2, false);
            if(damage <= 0)
                damage = 1;
            addDamageText(damage, monsterX[i], monsterY[i] - 20);
            if(type == 1)
                addEffect(6, monsterX[i], monsterY[i]);
            monsterHp[i] -= damage;
            if(monsterHp[i] <= 0)
            {
                money += monsterLevel(monsterType[i]) * 3;
                monsterState[i] = -1;

                gainExp(monsterExp(monsterType[i]));
                dropLoot(monsterType[i]);
            } else
            {
                monsterState[i] = 0;
                if(type == 1)
                    SoundManager.getInstance().play(4);
                else
                    SoundManager.getInstance().play(3);
            }
        }

    }

    /**
     * Melee hit on each live monster within 20 px. A crit (randomInt(100) < critRate) deals
     * maxDamage and ignores defence. Otherwise the hit is the average damage minus the monster's
     * defence, and at least 1. The monster's dodge is rolled after the damage is worked out.
     */
    final void meleeStrike()
    {
    	int dmg = 0;
        for(int i = 0; i < 3; i++)
            if(monsterState[i] != -1 && Math.abs(playerX - monsterX[i]) < 20 && Math.abs(playerY - monsterY[i]) < 20)
            {
                if(randomInt(100) < critRate())
                    dmg = maxDamage();
                else
                    dmg = minDamage() + (maxDamage() - minDamage()) / 2 - monsterDefense(monsterType[i]);
                // Wooden sword (5) and strength 5 give min 13 and max 16, so a normal hit is 13 +
                // 1 = 14. Against defence 15 that is -1, which is raised to 1.
                if(dmg < 0)
                    dmg = 1;
                if(randomInt(100) < monsterDodgeRate(monsterType[i]))
                {
                    addEffect(4, monsterX[i], monsterY[i] - 20);
                    continue;
                }
                // Crits show the critical image without a number; normal hits show a spark and the
                // damage.
                if(dmg == maxDamage())
                {
                    addEffect(1, monsterX[i], monsterY[i] - 20);
                } else
                {
                    addEffect(2, monsterX[i], monsterY[i] - 20);
                    addDamageText(dmg, monsterX[i], monsterY[i] - 20);
                }
                monsterHp[i] -= dmg;
                if(monsterHp[i] <= 0)
                {
                    money += monsterLevel(monsterType[i]) * 3;
                    monsterState[i] = -1;
                    gainExp(monsterExp(monsterType[i]));
                    dropLoot(monsterType[i]);
                } else
                {
                    SoundManager.getInstance().play(2);
                    monsterState[i] = 0;
                }
            }

    }

    /**
     * Walking left off screen 0 returns to town. Past any other edge the next screen is used, the
     * player appears at the opposite side, and new monsters spawn.
     */
    final void checkMapEdge()
    {
        if(mapX == 0 && playerX < 5 && playerDir == 0 && playerState == 1)
        {
            scene = 2;
            enterTown();
            return;
        }
        if(playerX < 0)
        {
            mapX--;
            playerX = 128;
            spawnMonsters();
        }
        if(playerX > 128)
        {
            mapX++;
            playerX = 0;
            spawnMonsters();
        }
        if(playerY < 0)
        {
            mapY--;
            playerY = 128;
            spawnMonsters();
        }
        if(playerY > 128)
        {
            mapY++;
            playerY = 0;
            spawnMonsters();
        }
    }

    /**
     * Field input. Actions 2 to 8 play to their end first, but regeneration (9) can be
     * interrupted. A direction key starts walking that way, and pressing the current walking
     * direction again stops. FIRE starts a melee swing. '*' casts the quick skill when sp covers
     * its cost, and otherwise shows the not-enough-magic notice.
     */
    final void playerAction(int key)
    {
        if(playerState > 1 && playerState < 9)
            return;
        switch(key)
        {
        default:
            break;

        case 1: // '\001'
            if(playerDir == 2 && playerState == 1)
            {
                playerState = 0;
                return;
            }
            playerState = 1;
            animFrame = 0;
            playerDir = 2;
            break;

        case 2: // '\002'
            if(playerDir == 0 && playerState == 1)
            {
                playerState = 0;
                return;
            }
            playerState = 1;
            animFrame = 0;
            playerDir = 0;
            break;

        case 5: // '\005'
            if(playerDir == 1 && playerState == 1)
            {
                playerState = 0;
                return;
            }
            playerState = 1;
            animFrame = 0;
            playerDir = 1;
            break;

        case 6: // '\006'
            if(playerDir == 3 && playerState == 1)
            {
                playerState = 0;
                return;
            }
            playerState = 1;
            animFrame = 0;
            playerDir = 3;
            break;

        case 8: // '\b'
            if(playerState != 4)
            {
                playerState = 4;
                animFrame = 0;
            }
            break;
        }
        if(key == 42)
        {
            if(quickSkillSlots[0] == 1)
            {
                // The cost is read with isCost true; shout at level 1 costs 12 sp.
                if(sp >= skillPower(0, true))
                {
                    playerState = 5;
                    animFrame = 0;
                    sp -= skillPower(0, true);
                    return;
                }
                showMessage(noMagicText, centerX - 50, centerY - 10, 100, 20, 5);
                return;
            }
            if(quickSkillSlots[0] == 3)
            {
                if(sp >= skillPower(2, true))
                {
                    sp -= skillPower(2, true);
                    playerState = 6;
                    animFrame = 0;
                    return;
                }
                showMessage(noMagicText, centerX - 50, centerY - 10, 100, 20, 5);
            }
        }
    }

    /**
     * Tests a step of (dx, dy) px from (x, y) in the current screen. It checks the object on the
     * target cell, then the wall nibbles on the cell edges the step crosses.
     */
    final boolean canMove(int x, int y, int dx, int dy)
    {
    	// At the left edge of screen 0 there is no cell to step into.
    	if(x + dx < 0)
            if(mapX == 0)
                return false;
        // Cell index is the screen's top-left cell plus x / 16 columns and y / 16 rows of 48.
        int tile = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + (y / 16) * 48)] - 1;
        int nextTile = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16 + ((y + dy) / 16) * 48] - 1;
        int obstacle = mapData[mapY * 48 * 8 + mapX * 8 + (x + dx) / 16 + ((y + dy) / 16) * 48 + 2304] - 1;
        // 目标格上有挡路的物体
        if(obstacle > -1 && obstacleFlags[obstacle] != 0x00)
            return false;
        // 移动后仍在同一格内，只看当前格的边
        if(dx != 0 && x / 16 == (x + dx) / 16)
        {
            if(dx > 0)
            {
                if((tileFlags[tile] & 0xf00) == 0)
                    return true;
            } else
            if(dx < 0)
            {
                if((tileFlags[tile] & 0xf000) == 0)
                    return true;
            }
            return false;
        }
        if(dy != 0 && y / 16 == (y + dy) / 16)
        {
            if(dy > 0)
            {
                if((tileFlags[tile] & 0xf) == 0)
                    return true;
            } else
            if(dy < 0)
            {
                if((tileFlags[tile] & 0xf0) == 0)
                    return true;
            }
            return false;
        }
        if(dx > 0)
        {
        	// 向右
            // Crossing into another cell needs two sides clear: the exit side of this cell and the
            // facing entry side of the next one. Moving right checks this cell's right nibble and
            // the next cell's left nibble.
            if((tileFlags[tile] & 0xf00) == 0 && (tileFlags[nextTile] & 0xf000) == 0)
                return true;
        } else
        if(dx < 0)
        {
        	// 向左
            if((tileFlags[tile] & 0xf000) == 0 && (tileFlags[nextTile] & 0xf00) == 0)
                return true;
        }
        if(dy > 0)
        {
        	// 向下
            if((tileFlags[tile] & 0xf) == 0 && (tileFlags[nextTile] & 0xf0) == 0)
                return true;
        } else
        if(dy < 0)
        {
        	// 向上
            if((tileFlags[tile] & 0xf0) == 0 && (tileFlags[nextTile] & 0xf) == 0)
                return true;
        }
        // 当 y 轴和x轴都没有移动时
        if(dy == 0 && dx == 0)
            return true;
        return false;
    }

    /**
     * Spawn test for the cell under (x, y). With the values in obstacleFlags, any object rejects
     * the cell. Otherwise a ground tile not walled on all four sides (0x1111) is accepted, and an
     * empty ground cell is not.
     */
    final boolean isWalkable(int x, int y)
    {
        int tile = mapData[mapY * 48 * 8 + mapX * 8 + (x / 16 + (y / 16) * 48)] - 1;
        int obstacle = mapData[mapY * 48 * 8 + mapX * 8 + x / 16 + (y / 16) * 48 + 2304] - 1;
        if(obstacle >= 0)
            if(obstacleFlags[obstacle] != 1111)
                return false;
        if(tile >= 0)
            if(tileFlags[tile] != 0x1111)
                return true;
		return false;
    }

    /**
     * monsterData holds five bytes per monster type; these accessors read the first four.
     */
    final int monsterWidth(int index)
    {
        return monsterData[index * 5 + 0];
    }

    final int monsterHeight(int index)
    {
        return monsterData[index * 5 + 1];
    }

    final int monsterFrames(int index)
    {
        return monsterData[index * 5 + 2];
    }

    final int monsterAttackFrames(int index)
    {
        return monsterData[index * 5 + 3];
    }

    /**
     * Called on each kill with the monster type. An open task first tries to give its material;
     * when the material is already complete it shows a done notice and gives nothing else.
     * Otherwise, with the type's dropChance percent, one of items 0 to 6 drops. An item is added
     * only if it fits under maxWeight.
     */
    final void dropLoot(int index)
    {
        int drop = -1;
        // 有任务时优先掉落任务材料
        if(questStep == 1)
            switch(questStage)
            {
            case 0: // '\0'
                if(itemCounts[2] < 30)
                {
                    drop = 2;
                    break;
                }
                showMessage("完成!", centerX - 50, centerY - 10, 100, 20, 5);
                return;

            case 1: // '\001'
                // Stages 1 and 2 give a material on 90 of 100 rolls; the other rolls fall through
                // to the normal drop.
                if(randomInt(100) >= 90)
                    break;
                if(itemCounts[3] < 30)
                {
                    drop = 3;
                    break;
                }
                if(itemCounts[4] < 20)
                {
                    drop = 4;
                    break;
                }
                showMessage("完成!", centerX - 50, centerY - 10, 100, 20, 5);
                return;

            case 2: // '\002'
                if(randomInt(100) >= 90)
                    break;
                if(itemCounts[3] < 10)
                {
                    drop = 3;
                    break;
                }
                if(itemCounts[4] < 20)
                {
                    drop = 4;
                    break;
                }
                if(itemCounts[5] < 30)
                {
                    drop = 5;
                    break;
                }
                showMessage("完成!", centerX - 50, centerY - 10, 100, 20, 5);
                return;

            case 3: // '\003'
                // Gems come only from monsters of level 15 or above.
                if(monsterLevel(index) >= 15 && randomInt(100) < 90)
                {
                    if(itemCounts[6] < 30)
                    {
                        drop = 6;
                        break;
                    }
                    showMessage("完成!", centerX - 50, centerY - 10, 100, 20, 5);
                    return;
                }
                break;

            case 4: // '\004'
                // Stage 4 counts kills of type 10 only. From the 31st such kill on, the done
                // notice replaces any drop.
                if(index != 10)
                    break;
                killCount++;
                if(killCount > 30)
                {
                    showMessage("完成!", centerX - 50, centerY - 10, 100, 20, 5);
                    return;
                }
                break;
            }
        if(drop == -1 && randomInt(100) < dropChance[index])
            drop = randomInt(7);
        if(drop != -1 && carriedWeight + itemData[drop * 4 + 1] <= maxWeight())
        {
            showMessage("得到 " + itemNames[drop] + "!", centerX - 50, centerY - 10, 100, 20, 5);
            itemCounts[drop]++;
            recalcWeight();
        }
    }

    /**
     * These read fields of a type's nine-short record in monsterStats. Type 2, for example, has
     * defence 0, attack 4 to 9, dodge 20, crit 5, level 4 and exp 3.
     */
    final int monsterDefense(int index)
    {
        return monsterStats[index * 9 + 4];
    }

    final int monsterMinAttack(int index)
    {
        return monsterStats[index * 9 + 2];
    }

    final int monsterMaxAttack(int index)
    {
        return monsterStats[index * 9 + 3];
    }

    final int monsterDodgeRate(int index)
    {
        return monsterStats[index * 9 + 6];
    }

    final int monsterCritRate(int index)
    {
        return monsterStats[index * 9 + 7];
    }

    final int monsterLevel(int index)
    {
        return monsterStats[index * 9 + 0];
    }

    final int monsterExp(int index)
    {
        return monsterStats[index * 9 + 8];
    }

    /**
     * Returns 0 to n - 1 from the signed nextInt by taking the remainder and then the absolute
     * value. An n of 0 returns 0 rather than dividing by zero.
     */
    final int randomInt(int n)
    {
        int rnd = random.nextInt();
        if(rnd == 0 || n == 0)
            return 0;
        rnd %= n;
        if(rnd < 0)
            rnd *= -1;
        return rnd;
    }

    /**
     * Fills three slots with random types 0 to 10. A type more than 5 levels above the player
     * leaves its slot empty: at level 3, type 3 (level 15) is skipped since 3 < 10, while type 2
     * (level 4) spawns. Positions are random cell centres, retried until isWalkable accepts one.
     * Effects are cleared for the new screen.
     */
    final void spawnMonsters()
    {
        for(int i = 0; i < 3; i++)
        {
            monsterType[i] = randomInt(11);
            // 等级差太多的怪物不出现
            if(level < monsterLevel(monsterType[i]) - 5)
            {
                monsterState[i] = -1;
                continue;
            }
            monsterState[i] = 0;
            monsterDir[i] = 0;
            monsterFrame[i] = 0;
            monsterImage[i] = sprites[19 + monsterType[i]];
            monsterHp[i] = monsterStats[monsterType[i] * 9 + 1];
            monsterAlive[i] = true;
            monsterDelay[i] = 0;
            int x, y;
            do
            {
                x = randomInt(8) * 16 + 8;
                y = randomInt(8) * 16 + 8;
            } while(!isWalkable(x, y));
            monsterX[i] = x;
            monsterY[i] = y;
        }

        clearEffects();
    }

    /**
     * Moves, animates and draws each monster and resolves its attacks. Walk frames for a facing
     * sit at facing * w * frames + w * frame, and attack frames follow from 2 * w * frames. Type 2
     * (23 px wide, 2 frames, 1 attack frame) attacking to the right uses 92 + 23 = 115.
     */
    final void drawMonsters(Graphics g)
    {
    	int facing = 0;
        for(int i = 0; i < 3; i++)
        {
            if(monsterType[i] == -1)
                continue;
            boolean drawWalk = false;
            switch(monsterState[i])
            {
            case 0: // '\0'
                drawWalk = true;
                break;

            case 1: // '\001'
                switch(monsterDir[i])
                {
                case 0: // '\0'
                    // Walking moves 3 px a frame while x or y stays from 5 to 124 and canMove
                    // allows it. A blocked step ends the walk.
                    if(monsterX[i] - 3 >= 5 && canMove(monsterX[i], monsterY[i], -3, 0))
                        monsterX[i] -= 3;
                    else
                        monsterState[i] = 0;
                    facing = monsterDir[i];
                    break;

                case 1: // '\001'
                    if(monsterX[i] + 3 < 125 && canMove(monsterX[i], monsterY[i], 3, 0))
                        monsterX[i] += 3;
                    else
                        monsterState[i] = 0;
                    facing = monsterDir[i];
                    break;

                case 2: // '\002'
                    if(monsterY[i] - 3 >= 5 && canMove(monsterX[i], monsterY[i], 0, -3))
                        monsterY[i] -= 3;
                    else
                        monsterState[i] = 0;
                    break;

                case 3: // '\003'
                    if(monsterY[i] + 3 < 125 && canMove(monsterX[i], monsterY[i], 0, 3))
                        monsterY[i] += 3;
                    else
                        monsterState[i] = 0;
                    break;
                }
                drawWalk = true;
                break;

            case 2: // '\002'
                if(playerX < monsterX[i])
                    facing = 0;
                else
                    facing = 1;
                drawSprite(monsterImage[i], (centerX - 64 + monsterX[i]) - (monsterWidth(monsterType[i]) >> 1), (centerY - 64 + monsterY[i]) - monsterHeight(monsterType[i]), 2 * (monsterWidth(monsterType[i]) * monsterFrames(monsterType[i])) + monsterWidth(monsterType[i]) * monsterFrame[i] + facing * monsterWidth(monsterType[i]) * monsterAttackFrames(monsterType[i]), 0, monsterWidth(monsterType[i]), monsterHeight(monsterType[i]), g);
                if(monsterFrame[i] < monsterAttackFrames(monsterType[i]) - 1)
                {
                    monsterFrame[i]++;
                    break;
                }
                // 攻击动画结束时结算伤害
                if(playerState != 8)
                {
                    // A dodge by the player shows a 0. Otherwise damage is the monster's maximum
                    // on a crit or its average, minus the player's defence. Type 2 against defence
                    // 1 deals 4 + 2 - 1 = 5.
                    if(randomInt(100) < dodgeRate())
                    {
                        addDamageText(0, playerX, playerY - 30);
                    } else
                    {
                        int ddmg;
                        if(randomInt(100) < monsterCritRate(monsterType[i]))
                            ddmg = monsterMaxAttack(monsterType[i]);
                        else
                            ddmg = monsterMinAttack(monsterType[i]) + (monsterMaxAttack(monsterType[i]) - monsterMinAttack(monsterType[i])) / 2;
                        ddmg -= defense();
                        // Negative results become 1; a result of exactly 0 stays 0.
                        if(ddmg < 0)
                            ddmg = 1;
                        hp -= ddmg;
                        // At 0 hp the player enters the dying state, which ends with a return to
                        // town.
                        if(hp <= 0)
                        {
                            hp = 0;
                            playerState = 8;
                            animFrame = 0;
                        }
                        addDamageText(ddmg, playerX, playerY - 30);
                    }
                    monsterFrame[i] = 0;
                    monsterState[i] = 0;
                }
                break;
            }
            if(drawWalk)
            {
                drawSprite(monsterImage[i], (centerX - 64 + monsterX[i]) - (monsterWidth(monsterType[i]) >> 1), (centerY - 64 + monsterY[i]) - monsterHeight(monsterType[i]), facing * monsterWidth(monsterType[i]) * monsterFrames(monsterType[i]) + monsterWidth(monsterType[i]) * monsterFrame[i], 0, monsterWidth(monsterType[i]), monsterHeight(monsterType[i]), g);
                if(monsterFrame[i] < monsterFrames(monsterType[i]) - 1)
                    monsterFrame[i]++;
                else
                    monsterFrame[i] = 0;
            }
            // New decisions are made only while idle, so walks and attacks run to their end first.
            if(monsterState[i] == 0)
                updateMonsterAi(i);
        }

    }

    /**
     * Near the player (under 20 px on both axes), a monster starts an attack with chance 1 in 5 on
     * each idle frame, facing the player. Otherwise it waits out monsterDelay, then picks idle or
     * one of four walk directions, each with chance 1 in 5.
     */
    final void updateMonsterAi(int index)
    {
        // 0、1、4号怪物不会移动和攻击
        if(monsterType[index] == 0 || monsterType[index] == 1 || monsterType[index] == 4)
            return;
        if(monsterAlive[index] && Math.abs(playerX - monsterX[index]) < 20 && Math.abs(playerY - monsterY[index]) < 20)
        {
            monsterFrame[index] = 0;
            if(randomInt(5) == 0)
            {
                monsterState[index] = 2;
                monsterDir[index] = playerX - monsterX[index] >= 0 ? 1 : 0;
            } else
            {
                monsterState[index] = 0;
                monsterDir[index] = playerX - monsterX[index] >= 0 ? 0 : 1;
            }
            return;
        }
        monsterDelay[index]--;
        if(monsterDelay[index] > 0)
            return;
        // Values 1 to 4 give walk directions 0 left, 1 right, 2 up, 3 down.
        int state = randomInt(5);
        switch(state)
        {
        case 0: // '\0'
            monsterFrame[index] = 0;
            monsterState[index] = 0;
            monsterDelay[index] = 5;
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            monsterDir[index] = state - 1;
            monsterFrame[index] = 0;
            monsterState[index] = 1;
            monsterDelay[index] = 5;
            break;
        }
    }

    final void clearEffects()
    {
        for(int i = 0; i < effectType.length; i++)
            effectType[i] = -1;

    }

    /**
     * Writes into the next ring slot, overwriting the oldest effect once all 20 are in use.
     */
    final void addEffect(int t, int x, int y)
    {
        effectType[effectIndex] = t;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectFrame[effectIndex] = 0;
        effectValue[effectIndex] = t;
        effectIndex++;
        if(effectIndex > 19)
            effectIndex = 0;
    }

    /**
     * Uses the same ring, as type 0 carrying the number to show.
     */
    final void addDamageText(int t, int x, int y)
    {
        effectType[effectIndex] = 0;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectFrame[effectIndex] = 0;
        effectValue[effectIndex] = t;
        effectIndex++;
        if(effectIndex > 19)
            effectIndex = 0;
    }

    /**
     * Draws and ages each effect. A number rises 1 px a frame for six frames. Image effects end
     * after a few draws: a hit spark after four, the critical image after seven.
     */
    final void drawEffects(Graphics g)
    {
        for(int i = 0; i < effectType.length; i++)
        {
            if(effectType[i] == -1)
                continue;
            switch(effectType[i])
            {
            case 0: // '\0'
                drawNumber(effectValue[i], centerX - 64 + effectX[i], (centerY - 64 + effectY[i]) - effectFrame[i]++, g, 0);
                if(effectFrame[i] > 5)
                    effectType[i] = -1;
                break;

            case 1: // '\001'
                g.drawImage(sprites[30], (centerX - 64 + effectX[i]) - sprites[30].getWidth() / 2, (centerY - 64 + effectY[i]) - sprites[30].getHeight(), 0);
                if(effectFrame[i] > 5)
                    effectType[i] = -1;
                else
                	effectFrame[i]++;
                effectY[i]--;
                break;

            case 2: // '\002'
                drawSprite(sprites[31], (centerX - 64 + effectX[i]) - 4, (centerY - 64 + effectY[i]) - 9, effectFrame[i] * 9, 0, 9, 9, g);
                if(effectFrame[i] > 2)
                    effectType[i] = -1;
                else
                	effectFrame[i]++;
                effectY[i]--;
                break;

            case 3: // '\003'
                drawSprite(sprites[32], (centerX - 64 + effectX[i]) - 25, (centerY - 64 + effectY[i]) - 31, effectFrame[i] * 50, 0, 50, 31, g);
                if(effectFrame[i] > 3)
                    effectType[i] = -1;
                else
                	effectFrame[i]++;
                effectY[i]--;
                break;

            case 4: // '\004'
                drawSprite(sprites[34], (centerX - 64 + effectX[i]) - 12, (centerY - 64 + effectY[i]) - 7, 0, 0, 28, 13, g);
                if(effectFrame[i] > 3)
                    effectType[i] = -1;
                else
                	effectFrame[i]++;
                effectY[i]--;
                break;

            case 5: // '\005'
                drawSprite(sprites[35], (centerX - 64 + effectX[i]) - 6, (centerY - 64 + effectY[i]) - 12, effectFrame[i] * 13, 0, 13, 12, g);
                if(effectFrame[i] > 2)
                {
                    effectType[i] = -1;
                    break;
                }
                effectFrame[i]++;
                break;

            case 6: // '\006'
                drawSprite(sprites[36], (centerX - 64 + effectX[i]) - 10, (centerY - 64 + effectY[i]) - 22, effectFrame[i] * 13, 0, 21, 22, g);
                if(effectFrame[i] > 2)
                {
                    effectType[i] = -1;
                    break;
                }
                effectFrame[i]++;
                break;
            }
        }

    }

    final int maxHp()
    {
        // With vitality 5 at level 8: 35 + 20 + 2*(40/4) = 75. A new character (vitality 1, level 1)
        // has 39.
        return 35 + vitality * 4 + 2 * (level * vitality / 4);
    }

    /**
     * Intelligence counts in steps of 10. Intelligence 9 adds nothing, while 10 at level 5 gives
     * 10 + 15 + 5 = 30.
     */
    final int maxSp()
    {
        return 10 + 3 * (level * (intelligence / 10)) + level;
    }

    /**
     * Weapon attack plus twice strength, at 90 percent; maxDamage uses 110 percent. A wooden sword
     * (5) with strength 5 gives 13 and 16.
     */
    final int minDamage()
    {
        int size = 0;
        if(equippedItems[0] != 0)
            size = itemData[(equippedItems[0] - 1) * 4 + 3];
        return ((size + (strength << 1)) * 90) / 100;
    }

    final int maxDamage()
    {
        int size = 0;
        if(equippedItems[0] != 0)
            size = itemData[(equippedItems[0] - 1) * 4 + 3];
        return ((size + (strength << 1)) * 110) / 100;
    }

    /**
     * Halfway between the two, rounded down: 13 + 3 / 2 = 14.
     */
    final int avgDamage()
    {
        return minDamage() + (maxDamage() - minDamage() >> 1);
    }

    /**
     * Armour value plus the defense attribute plus a third of the level. Cloth (10), defense 3 and
     * level 7 give 15.
     */
    final int defense()
    {
        int def = 0;
        if(equippedItems[1] != 0)
            def = itemData[(equippedItems[1] - 1) * 4 + 3];
        return def + defense + level / 3;
    }

    final int dodgeRate()
    {
        // Reads evasion, which is stat row 5 on the status tab. Evasion 9 gives 10 + 4 = 14.
        return 10 + (evasion * 50) / 100;
    }

    /**
     * Reads luck, which is stat row 4 on the status tab. Luck 10 gives 15 + 7 = 22.
     */
    final int critRate()
    {
        return 15 + (luck * 70) / 100;
    }

    /**
     * Adds ten times the monster's exp value, and levels up when exp exceeds level^3 / 2 - 2 *
     * level^2 + level + 10, which is 9 at level 1 and 146 at level 8. Leftover exp is dropped on
     * level-up, so one kill gives at most one level, and levels stop at 50.
     */
    final void gainExp(int base)
    {
        exp += base * 10;
        int req = (level * level * level) / 2 - 2 * (level * level) + level + 10;
        if(exp > req && level < 50)
        {
            SoundManager.getInstance().play(6);
            addEffect(3, playerX, playerY - 30);
            exp = 0;
            level++;
            // A level-up gives one stat point (statPoints), one skill point (skillPoints) and full hp
            // and sp.
            statPoints++;
            skillPoints++;
            hp = (short)maxHp();
            sp = (short)maxSp();
            return;
        }
        SoundManager.getInstance().play(2);
    }

    /**
     * 400 plus 30 per strength, 5 per level and skill 1's effect. Strength 1 and level 1 with that
     * skill at level 0 give 435.
     */
    final int maxWeight()
    {
        int addWeight = skillPower(1, false);
        return 400 + strength * 30 + level * 5 + addWeight;
    }

    /**
     * Reads a skill's level row in skillData at type * 20 + 2(L - 1) - 1, plus 1 for the cost or 2
     * for the effect, so level L uses the pair at 2(L - 1). Level 0 returns 0. Skill 2 at level 3
     * costs skillData[44] = 10 sp and deals skillData[45] = 130.
     */
    final int skillPower(int type, boolean isCost)
    {
        if(type == -1 || skillLevels[type] == 0)
            return 0;
        int offset = type * 20 + ((skillLevels[type] - 1) * 2 - 1);
        if(isCost)
            offset++;
        else offset +=2;
        return skillData[offset];
    }

    /**
     * Sums weight times count over all items. A new game holds 3 * 20 + 1 * 30 = 90.
     */
    final void recalcWeight()
    {
        carriedWeight = 0;
        for(int i = 0; i < itemNames.length; i++)
        {
            if(itemCounts[i] == 0)
                continue;
            carriedWeight += itemData[i * 4 + 1] * itemCounts[i];
        }

    }

    /**
     * Starts a level 1 character with every attribute at 1 and 24 points to spend, no skills
     * learned (-1), 3 health potions and 1 mana potion, 500 money, and full hp and sp (39 and 11).
     */
    final void newGame()
    {
        skillPoints = 0;
        statPoints = 24;
        strength = 1;
        vitality = 1;
        intelligence = 1;
        evasion = 1;
        defense = 1;
        luck = 1;
        exp = 0;
        for(int i = 0; i < skillLevels.length; i++)
            skillLevels[i] = -1;

        for(int i = 0; i < itemCounts.length; i++)
            itemCounts[i] = 0;

        itemCounts[0] = 3;
        itemCounts[1] = 1;
        quickSkillSlots[0] = 0;
        quickSkillSlots[1] = 0;
        equippedItems[0] = 0;
        equippedItems[1] = 0;
        questStage = 0;
        questStep = 0;
        killCount = 0;
        level = 1;
        money = 500;
        // hp and sp are set after level and attributes because maxHp and maxSp read them.
        hp = (short)maxHp();
        sp = (short)maxSp();
        recalcWeight();
    }

    /**
     * Writes the character as one record in the store named RagMerchant: the record is added on
     * the first save and overwritten after that. Any exception is caught and ignored.
     */
    final void saveGame()
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);
            // Record layout, every field a 4-byte int, in this order: carriedWeight, money,
            // level, exp, hp, sp, statPoints, skillPoints, strength, defense, intelligence, vitality,
            // evasion, luck, the 4 skill levels, one count per item, quickSkillSlots[0],
            // equippedItems[0] and [1], questStage, questStep, killCount. loadGame reads in
            // exactly this order. With 13 items that is 37 ints (148 bytes), and any change to the
            // item count shifts every field after the counts.
            dos.writeInt(carriedWeight);
            dos.writeInt(money);
            dos.writeInt(level);
            dos.writeInt(exp);
            dos.writeInt(hp);
            dos.writeInt(sp);
            dos.writeInt(statPoints);
            dos.writeInt(skillPoints);
            dos.writeInt(strength);
            dos.writeInt(defense);
            dos.writeInt(intelligence);
            dos.writeInt(vitality);
            dos.writeInt(evasion);
            dos.writeInt(luck);
            for(int i = 0; i < skillLevels.length; i++)
                dos.writeInt(skillLevels[i]);

            for(int i = 0; i < itemCounts.length; i++)
                dos.writeInt(itemCounts[i]);

            dos.writeInt(quickSkillSlots[0]);
            dos.writeInt(equippedItems[0]);
            dos.writeInt(equippedItems[1]);
            dos.writeInt(questStage);
            dos.writeInt(questStep);
            dos.writeInt(killCount);
            dos.close();
            buf.close();
            byte data[] = buf.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagMerchant", true);
            // Record ids start at 1, so the save is always record 1.
            if(rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            System.gc();
        }
        catch(Exception ex) { }
    }

    /**
     * Reads the record back in the order saveGame writes it, narrowing each int to its field's
     * type.
     */
    final void loadGame()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("RagMerchant", true);
            // When no record exists getRecord throws, the store is closed all the same, the catch
            // skips all reads, and the level check below decides what happens.
            byte data[];
            try
            {
                data = rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(buf);
            carriedWeight = (short)dis.readInt();
            money = dis.readInt();
            level = (short)dis.readInt();
            exp = dis.readInt();
            hp = (short)dis.readInt();
            sp = (short)dis.readInt();
            statPoints = (byte)dis.readInt();
            skillPoints = (byte)dis.readInt();
            strength = (byte)dis.readInt();
            defense = (byte)dis.readInt();
            intelligence = (byte)dis.readInt();
            vitality = (byte)dis.readInt();
            evasion = (byte)dis.readInt();
            luck = (byte)dis.readInt();
            for(int i = 0; i < skillLevels.length; i++)
                skillLevels[i] = (byte)dis.readInt();

            for(int i = 0; i < itemCounts.length; i++)
                itemCounts[i] = (byte)dis.readInt();

            quickSkillSlots[0] = (byte)dis.readInt();
            equippedItems[0] = (byte)dis.readInt();
            equippedItems[1] = (byte)dis.readInt();
            questStage = (byte)dis.readInt();
            questStep = (byte)dis.readInt();
            killCount = (byte)dis.readInt();
            dis.close();
            buf.close();
            // Weight is recomputed from the loaded counts, replacing the stored value.
            recalcWeight();
        }
        catch(Exception ex) { }
        // 没有存档时开始新游戏
        if(level == 0)
            newGame();
    }

    /**
     * Stores soundOn and fastSpeed as two booleans in a separate store named RagMOption, using the
     * same add-or-overwrite rule as saveGame.
     */
    final void saveOptions()
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buf);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(fastSpeed);
            dos.close();
            buf.close();
            byte data[] = buf.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("RagMOption", true);
            if(rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            System.gc();
        }
        catch(Exception ex) { }
    }

    /**
     * Reads the two flags back. When there is no record, the exception leaves the start values,
     * both true.
     */
    final void loadOptions()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("RagMOption", true);
            byte data[];
            try
            {
                data = rs.getRecord(1);
            }
            finally
            {
                rs.closeRecordStore();
            }
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(buf);
            soundOn = dis.readBoolean();
            fastSpeed = dis.readBoolean();
            dis.close();
            buf.close();
            recalcWeight();
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Draws one message line in white with anchor 20 (TOP | LEFT), then resets the clip to the
     * full screen.
     */
    final void drawLabel(String s, int x, int y, int lineCount, Graphics g)
    {
        g.setColor(255, 255, 255);
        caption = String.valueOf(s);
        g.drawString(caption, x, y, 20);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, 16 + 4.
     */
    final void drawText(String text, int x, int y, Graphics g)
    {
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, 20);
    }

    // flag为1时右对齐
    final void drawNumber(int num, int px, int py, Graphics g, int flag)
    {
    	// Digits are taken from the right into digitBuf, then drawn left to right as 6 x 9 cells
    	// of number.png at digit * 6. With flag 1 the number ends at px: 305 at px 100 has length
    	// 3 and starts at 82.
    	int len = 0;
        int n = num;
        if(n != 0)
            for(int i = 0; i < 20; i++)
            {
                digitBuf[19 - i] = (byte)(n % 10);
                n /= 10;
                len++;
                if(n == 0)
                    break;
            }

        else
        {
            digitBuf[19] = 0;
            len = 1;
        }
        int start = 20 - len;
        if(flag == 1)
            px -= 6 * len;
        for(int i = 0; i < len; i++)
        {
            drawSprite(sprites[6], px + i * 6, py, digitBuf[start + i] * 6, 0, 6, 9, g);
        }

    }

    /**
     * Icon c is the 7 x 7 cell at c * 7 in cursors.png; callers use 0 and 1.
     */
    final void drawCursorIcon(int c, int x, int y, Graphics g)
    {
        drawSprite(sprites[10], x, y, c * 7, 0, 7, 7, g);
    }
}
