/*
 * Runs a first-person walk through a 64 by 64 tile grid on a 128 by 128 screen, together with its
 * title, help, story, menu and dialogue screens. A background thread calls repaint at least
 * frameDelay milliseconds apart. paint chooses a drawing routine from the state byte, and
 * keyPressed chooses a key handler from the same byte. The handlers only change shared fields such
 * as state, heading, the player position and the item counts, and the next paint draws the result.
 * Map setup, saving and loading run on their own threads and raise loadingMap, readingRecord or
 * savingRecord while they work; paint shows a notice and keyPressed ignores keys until the flag
 * drops. Setting loading makes paint free one group of GameAssets.images and reload the other
 * group before any screen is drawn.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * While true, paint draws only a loading box and keyPressed discards keys. The reload thread
     * started by paint clears it when GameAssets.loadImages returns.
     */
    public boolean loading = false;
    /**
     * Lets paint start exactly one reload thread per loading period. The thread resets it together
     * with loading.
     */
    public boolean loadingStarted = false;
    /**
     * offsetX and offsetY are added to almost every drawing coordinate, so the whole 128 by 128
     * layout moves by them.
     */
    public int offsetX;
    public int offsetY;
    public GameAssets resources;
    /**
     * Screen number used by both paint and keyPressed: 0 splash, 1 title, 2 help, 3 intro pages, 4
     * story pages, 5 game view, 6 weapon grid, 7 item grid, 8 map overlay, 9 pickup, 10 dialogue,
     * 11 game over, 12 leave prompt, 13 missing-key prompt, 14 objective pages.
     */
    public byte state;
    /**
     * Title menu row 0..3, wrapping at both ends. Row 0 starts the intro, 1 loads the save, 2
     * opens help and 3 quits.
     */
    public byte menuIndex;
    /**
     * Page number shared by the intro, story and objective screens. Each screen resets it to 0
     * when it finishes, so the next screen starts at its first page.
     */
    public byte cursor;
    public byte pageIndex;
    /**
     * paint sets it after drawing a screen, and keyPressed ignores keys while it is false.
     * Clearing it after a screen change makes the next key wait until the new screen has been
     * drawn once.
     */
    public boolean inputReady;
    /**
     * Set by a steady game frame (turnStep 0) and cleared by a turn key, so at most one turn
     * starts per drawn frame.
     */
    public boolean rotateReady;
    /**
     * Minimum period of the repaint loop in milliseconds. A turn key lowers it to 200 for the turn
     * frame, and drawGame puts it back to 300 once the heading has changed.
     */
    public short frameDelay = 300;
    /**
     * Counts splash frames. Frames with values 0..9 increment it, and the eleventh frame moves to
     * the title, so at 300 ms per frame the splash shows for about 3.3 seconds.
     */
    public short splashTimer;

    /**
     * Tile grid, indexed [y][x] by the movement and drawing code. 0 is open floor, 1..7 draw as
     * walls, 3 is the tile that needs itemCounts[4] to pass, 8..13 are pickups, 14..24 are figures
     * to talk to, and 25 + m marks monster slot m.
     */
    public static byte[][] map = new byte[64][64];
    public boolean loadingMap;
    public boolean readingRecord;
    public boolean savingRecord;

    /**
     * The eight headings run clockwise from 0, which moves y by -1 (up on screen). 2, 4 and 6 are
     * right, down and left. Adding 2 turns right, adding 6 turns left and adding 4 faces the
     * opposite way, all taken mod 8.
     */
    public static byte[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    public static byte[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * Only the row length (2) is read, indexed by equipSlot. It bounds lockFrame, so an attack
     * lasts a single frame with lockFrame 1.
     */
    public byte[][] stepFrames = {{44, 44}, {44, 32}};
    public byte[][] trailTable = {{68, 54}, {39, 33}};
    /**
     * Row d lists 2d+1 screen x centres for the tiles d+1 steps ahead, from left to right, and
     * entry d is the column straight ahead. For d = 2 the centre is 64, the left tiles sit at 32
     * and 0, and the right tiles at 96 and 128.
     */
    public short[][] depthOffsets = {
        {64},
        {0, 64, 128},
        {0, 32, 64, 96, 128},
        {0, 21, 42, 64, 86, 107, 128},
        {0, 16, 32, 48, 64, 80, 96, 112, 128}
    };
    /**
     * Row 0 is the bottom y of a tile sprite at each depth, since those draws anchor at the bottom
     * centre. Row 1 is the bottom y of the marker drawn above a monster that has a figure kind.
     */
    public short[][] drawYOffsets = { {96, 96, 96, 92, 88}, {28, 32, 33, 50, 58} };
    /**
     * Offsets are indexed [depth][frame][part] for each part of a monster sprite, and the part
     * count must match monsterFrames[depth].length. An x offset of 200 pushes that part past the
     * 128-pixel clip, hiding it in that frame.
     */
    public short[][][] spriteXOffsets = {
        {{-9, -13, -15, -27, 12}, {-9, -13, -15, -27, 12}, {-9, -13, -15, -27, 12}, {-9, -13, -15, -27, 12}},
        {{-10, -11, -18, 200, 200, 200, -20, 200, 200, 9, 200, 200},
            {-10, -11, 200, -17, 200, 200, 200, -20, 200, 200, 9, 200},
            {-10, -11, 200, 200, -16, 200, 200, 200, -18, 200, 200, 9},
            {-10, -11, 200, 200, 200, -17, 200, -20, 200, 200, 9, 200}},
        {{-5, -7, -11, 200, 200, 200, -13, 200, 200, 7, 200, 200},
            {-5, -7, 200, -10, 200, 200, 200, -15, 200, 200, 7, 200},
            {-5, -7, 200, 200, -12, 200, 200, 200, -12, 200, 200, 7},
            {-5, -7, 200, 200, 200, -12, 200, -15, 200, 200, 7, 200}},
        {{-3, -5, -12, 200, 200, 200, -8, 200, 200, 4, 200, 200},
            {-3, -5, 200, -9, 200, 200, 200, -9, 200, 200, 5, 200},
            {-3, -5, 200, 200, -9, 200, 200, 200, -8, 200, 200, 4},
            {-3, -5, 200, 200, 200, -8, 200, -9, 200, 200, 5, 200}}
    };
    /**
     * Part y positions, indexed like spriteXOffsets. A part hidden by an x offset of 200 takes y 0
     * here.
     */
    public short[][][] spriteYOffsets = {
        {{31, 53, 75, 57, 57}, {31, 54, 75, 57, 57}, {30, 53, 75, 57, 57}, {31, 54, 75, 57, 57}},
        {{34, 55, 83, 0, 0, 0, 56, 0, 0, 56, 0, 0}, {35, 56, 0, 84, 0, 0, 0, 56, 0, 0, 56, 0},
            {34, 55, 0, 0, 83, 0, 0, 0, 56, 0, 0, 56}, {35, 56, 0, 0, 0, 84, 0, 56, 0, 0, 56, 0}},
        {{35, 48, 67, 0, 0, 0, 51, 0, 0, 51, 0, 0}, {34, 47, 0, 66, 0, 0, 0, 50, 0, 0, 50, 0},
            {35, 48, 0, 0, 67, 0, 0, 0, 51, 0, 0, 51}, {34, 47, 0, 0, 0, 66, 0, 50, 0, 0, 50, 0}},
        {{52, 59, 71, 0, 0, 0, 61, 0, 0, 61, 0, 0}, {53, 60, 0, 72, 0, 0, 0, 62, 0, 0, 62, 0},
            {52, 59, 0, 0, 71, 0, 0, 0, 61, 0, 0, 61}, {53, 60, 0, 0, 0, 72, 0, 62, 0, 0, 62, 0}}
    };

    /**
     * These drive the compass strip per heading. iconIndexA picks compassFrames, and iconXOffsets
     * gives their x positions. On a turn frame iconIndexB and iconXOffsetsSpin are used instead.
     * Rows at the same heading must have equal lengths.
     */
    public byte[][] iconXOffsets = {
        {5, 9}, {0, 4, 8, 14}, {5, 9}, {0, 4, 8, 14}, {5, 9}, {0, 4, 8, 14}, {5, 9}, {0, 4, 8, 14}
    };
    /**
     * For example, heading 1 draws iconIndexA[1] = {6, 7, 0, 1} at x 0, 4, 8 and 14. A turn
     * between headings k and k+1 (mod 8) always uses spin row k: turnStep -1 draws row heading
     * before adding 1, and turnStep 1 subtracts 1 before drawing.
     */
    public byte[][] iconXOffsetsSpin = {
        {1, 9, 13}, {1, 5, 13}, {1, 10, 14}, {1, 5, 13}, {1, 10, 14}, {1, 7, 12}, {1, 9, 13}, {0, 6, 13}
    };
    public byte[][] iconIndexA = {
        {6, 7}, {6, 7, 0, 1}, {0, 1}, {2, 3, 0, 1}, {2, 3}, {2, 3, 4, 5}, {4, 5}, {6, 7, 4, 5}
    };
    public byte[][] iconIndexB = {
        {7, 6, 7}, {0, 1, 0}, {1, 2, 3}, {0, 1, 2}, {3, 2, 3}, {4, 5, 4}, {5, 6, 7}, {4, 5, 6}
    };
    /**
     * Pixels added to each sprite x per unit of turnStep during a turn frame, by depth. At depth 0
     * a left turn (turnStep 1) moves the scene 88 pixels right. Tile 3 is not shifted.
     */
    public byte[] depthShift = {88, 59, 35, 25, 20};
    /**
     * The map overlay marks the tile (minimapOriginX, minimapOriginY) with a green dot, placed
     * relative to the player.
     */
    public byte minimapOriginX = 10;
    public byte minimapOriginY = 8;

    /**
     * Set when a monster dies on the tile right in front. The same drawGame call draws the hit
     * image at the bottom of the view and clears it.
     */
    public boolean flashPending;

    /**
     * Six pages of up to three lines. handleIntroKey advances cursor while it is below 5, so the
     * page count must stay 6.
     */
    public String[][] introText = {
        {"理查和一群朋友", "在一个风景优美", "的森林中露营,"},
        {"但在半夜醒来时,", "朋友们却全都不", "见了."},
        {"帐棚外面飘起浓", "浓雾气十分诡异,"},
        {"远处不停的传来", "阵阵恐怖的吼声."},
        {"当过特战队士兵", "的理查决定拿起", "手中唯一的一把"},
        {"猎枪, 深入森林", "找寻真相."}
    };

    /**
     * Six pages, advanced by handleStoryKey in the same way as the intro.
     */
    public String[][] storyText = {
        {"一阵刺耳的声音", "响起, 古墓的铜", "门被理查打了开"},
        {"来, 一个通往地", "下的阶梯的甬道", "出现在眼前, 理"},
        {"查拿起手电筒往", "下一照却看不到", "底, 突然一阵阵"},
        {"恐怖的嚎叫从地", "底深处传了上来,", "理查忍着心中强"},
        {"烈的恐惧, 为了", "朋友他决定将心", "一横, 毅然的往"},
        {"下走去."}
    };

    /**
     * Up to five lines per page at a 17-pixel spacing. handleHelpKey and drawFrame take the page
     * count from helpPages.length, so pages can be added or removed freely.
     */
    public String[][] helpPages = {
        {"这是主角理查", "的一次惊悚之", "旅, 原本和朋", "友们一个快乐", "的露营竟变成"},
        {"一次死亡与恐", "怖的恶梦, 理", "查越是深入的", "调查就越发现", "到整个事件的"},
        {"不可思议, 最", "后只有设法救", "出困在神秘古", "墓中的朋友们,", "并且逃出这个"},
        {"恐怖山谷.", "", "操作方式:", "1 左移.", "3 右移."},
        {"2 前进.", "8 后退.", "4 左转.", "6 右转.", "5 攻击."},
        {"7 开启罗盘.", "9 存档.", "0 离开游戏.", "# 调出说明.", "左上选单键 ="},
        {"开启物品选择", "窗口.", "右上选单键 =", "开启武器选", "择窗口."},
        {"红心 =", "你的生命值.", "蓝盾 =", "你的防御力.", "屏幕左上角罗"},
        {"盘 = 方向指示", "弹出窗口控制", "= 按左上选单", "键为使用或继", "续, 按右上选"},
        {"单键为取消.", "", "简易攻略:", "你必须通过许", "多狼人们的攻"},
        {"击, 找到一个", "被同化成狼人", "的朋友, 打伤", "他后, 他会和", "你交谈, 此时"},
        {"便可拿到钥匙,", "然后再去找到", "古墓的入口,", "使用钥匙后便", "可进入古墓,"},
        {"本集便宣告", "结束."},
        {"任何批评与建", "议, 欢迎莅临", "本网站指教.", "网址如下:", "www.studio.example"},
        {"星辰", "2005", "", "版本号：1.0", "客服:"},
        {"发送邮件至:", "service@", "studio.example", "或致电:", "000-00000000"}
    };

    /**
     * Three pages. handleObjectiveKey advances while cursor is below 2.
     */
    public String[][] objectiveText = {
        {"挑战地图左", "上角的狼人", "魔王, 成功"},
        {"后可以开启", "古墓密门, ", "救出失踪的"},
        {"朋友们."}
    };

    /**
     * Indexed [figure][line], where the figure is the tile under the player minus 14. Each
     * figure's line count must equal the length of the matching speakerIds row: drawDialogue reads
     * lines from here, but handleNpcKey ends the talk at the speakerIds length.
     */
    public String[][][] dialogueLines = {
        {
            {"理查!", "是你吗?"},
            {"你...", "你是麦斯?"},
            {"这是怎么", "一回事?", "其它人呢?"},
            {"唉...说来", "你也不会", "相信!"},
            {"你撑着点!", "我带你回", "帐棚!"},
            {"不...不用", "了! 你赶", "快走吧!"},
            {"恐怖的事", "情发生了!"},
            {"这到底是", "怎么一回", "事阿!"},
            {"麦斯?"},
            {"不...理查!", "你听我说!"},
            {"千万...", "不要进到", "屋子!"},
            {"什么屋子?"},
            {"不要...", "进...", "那里有..."},
            {"麦斯! 麦斯!"}
        },
        {
            {"啊...", "好痛啊,", "我中弹了!"},
            {"你是谁?", "怎么会变", "成这样!"},
            {"我叫尼克,", "这到底怎", "么一回事?"},
            {"是你开枪", "打我?"},
            {"没错!", "但是你先", "攻击我的."},
            {"我攻击你?", "我怎么会", "在这里?"},
            {"我还想问", "你呢?"},
            {"我...", "啊呀...", "痛死我了!"},
            {"尼克发生", "剧烈痉挛", "休克而死"}
        },
        {
            {"呜...", "你是谁啊!"},
            {"我叫理查,", "你是...?"},
            {"我叫克拉", "克, 我是", "这里的森"},
            {"林管理员!"},
            {"这是怎么", "一回事,", "太不可思"},
            {"议了!"},
            {"这都是那", "几个人惹", "的祸..."},
            {"怎么说呢?"},
            {"我早叫那", "些人不要", "靠近古坟!"},
            {"古坟?", "这里有?"},
            {"那是一个", "不知年代", "的古坟."},
            {"从我小时", "候就听大", "人们说那"},
            {"里是禁地,", "不能靠近,", "否则会发"},
            {"生可怕的", "事!"},
            {"但那群来", "露营的人", "就是不听,"},
            {"结果就是", "这样了!"},
            {"我的天啊,", "若不是亲", "眼看到,"},
            {"我一定当", "你是疯子."},
            {"你快走吧, ", "趁还来得", "及!"},
            {"不行啊,", "我得先送", "你到医院."},
            {"别管我了,", "我没救了,", "你快走吧!"},
            {"克拉克头", "一偏死去", "了..."}
        },
        {
            {"哇! 别吃", "我啊..."},
            {"先生! 你", "清醒一下!"},
            {"哇...", "哇..."},
            {"这人突然", "口吐白沫", "死去了!"}
        },
        {
            {"谢谢你,", "这真是生", "不如死."},
            {"我叫理查,", "你怎会变", "成这样?"},
            {"我叫杰森,", "我是一个", "神父!"},
            {"本想来此", "消灭这里", "的邪恶力"},
            {"量, 没想", "到..."},
            {"神父! 你", "撑着点, 我", "带你离开."},
            {"哦好,", "谢谢你!"},
            {"神父闭上", "眼睛后就", "没了气息."}
        },
        {
            {"年轻人!", "你的穿著", "真奇怪啊!"},
            {"老伯,", "你是从那", "里来的?"},
            {"我是国王", "陛下的骑", "士队长."},
            {"奉命率领", "骑士团来", "剿灭魔鬼!"},
            {"国王? 你", "是三百年", "前的人!?"},
            {"三百年?", "过了那么", "久了!"},
            {"现在是那", "一位国王", "当政啊?"},
            {"现在没有", "国王了!"},
            {"哦...年", "轻人...", "你确定你"},
            {"没有疯吗,", "王国怎么", "没有国王!"},
            {"喝! 大胆", "邪魔, 你", "骗不了我!"},
            {"老人吐了", "一口血,", "倒下死去!"}
        },
        {
            {"咦! 我怎", "会在这里?"},
            {"你变成了", "狼人, 还", "记得吗?"},
            {"哦... 老", "天啊, 我", "想起来了!"},
            {"我是伊恩", "博士, 随", "着考古队"},
            {"过来, 要", "发掘一座", "有四百年"},
            {"历史的古", "墓!"},
            {"博士! 那", "你们其它", "人呢?"},
            {"发生了恐", "怖的事!", "所有人全"},
            {"都死了!"},
            {"发生了什", "么事?"},
            {"真不可思", "议! 竟真", "的有魔鬼!"},
            {"若非遇到,", "我也不会", "相信!"},
            {"你要小心!", "腹上有脸", "的怪物!"},
            {"什么?"},
            {"伊恩博士", "翻一个白", "眼死去了"}
        },
        {
            {"你...", "你..."},
            {"嘿!", "振作一点!"},
            {"我要杀了", "你..."},
            {"吼..."},
            {"这个人扑", "空, 趴在", "地上死去!"}
        },
        {
            {"小子!", "我是怎么", "了!"},
            {"大叔! 你", "变成了狼", "人要打我."},
            {"那我怎么", "没把你给", "吃了!"},
            {"算我运气", "好吧!"},
            {"小子!", "再补一枪", "给我吧!"},
            {"我好痛苦", "啊!"},
            {"这...", "我..."},
            {"没用的娘", "娘腔!"},
            {"说罢夺过", "猎枪并朝", "头部开枪."}
        },
        {
            {"呜...", "可恶的魔", "鬼, 我以"},
            {"上帝之名", "命你..."},
            {"我不是魔", "鬼啊!"},
            {"仁慈的上", "帝... 令", "恶魔远离."},
            {"难道他是", "一个神父?", "看起来像"},
            {"个古代人?"},
            {"古代神父", "在念念有", "词中死去."}
        },
        {
            {"谢谢你救", "了我!"},
            {"啊!", "你还好吧!"},
            {"变成狼人", "的滋味真", "不好受!"},
            {"你知道自", "己在做什", "么, 但你无"},
            {"法控制自", "己."},
            {"就像是一", "个木偶一", "样, 只是"},
            {"操纵线的", "人不是我."},
            {"那可真是", "恐怖啊!"},
            {"对啊, 我", "把我的妻", "子及儿子"},
            {"吃掉了!"},
            {"我的老天", "啊!"},
            {"如今我也", "不想活下", "去了..."},
            {"振作点,", "我们可以", "走出去!"},
            {"不了, 你", "赶快走吧,", "其它狼人"},
            {"就要来了!"},
            {"讲完即咬", "舌自尽!"}
        }
    };

    /**
     * Speaker ids 0 and 1 choose the first two names directly, and any id of 2 or more shows the
     * third name.
     */
    public String[] speakerNames = {"理查:", "麦斯:", "狼人:"};
    /**
     * One id per dialogue line. In every row 0 marks the first name, and the other entries equal
     * the row number plus 1, so row 0 uses the second name and every later row the third.
     */
    public byte[][] speakerIds = {
        {1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0},
        {2, 0, 2, 2, 0, 2, 0, 2, 2},
        {3, 0, 3, 3, 0, 0, 3, 0, 3, 0, 3, 3, 3, 3, 3, 3, 0, 0, 3, 0, 3, 3},
        {4, 0, 4, 4},
        {5, 0, 5, 5, 5, 0, 5, 5},
        {6, 0, 6, 6, 0, 6, 6, 0, 6, 6, 6, 6},
        {7, 0, 7, 7, 7, 7, 0, 7, 7, 0, 7, 0, 7, 0, 7},
        {8, 0, 8, 8, 8},
        {9, 0, 9, 0, 9, 9, 0, 9, 9},
        {10, 10, 0, 10, 0, 0, 10},
        {11, 0, 11, 11, 11, 11, 11, 0, 11, 11, 0, 11, 0, 11, 11, 11}
    };
    /**
     * Current line within the figure's dialogue. handleNpcKey resets it to 0 when the talk ends.
     */
    public byte dialogueIndex;

    public byte heading;
    /**
     * playerX and playerY must stay in 0..63. canMove rejects any step outside the grid.
     */
    public byte playerX;
    public byte playerY;
    /**
     * 0 when steady. -1 is a right turn (heading + 1) and 1 a left turn (heading - 1), both
     * applied by the next game frame, which also slides the sprites by turnStep * depthShift.
     */
    public byte turnStep;
    /**
     * Entry 0 is health and entry 1 is armour. Armour works as a percentage cut of each monster
     * hit, and the item menu clamps both to maxHealthAndArmor. The HUD bars are 27 * value / max
     * pixels long, so the starting 36 armour gives 27 * 36 / 108 = 9 pixels.
     */
    public short[] healthAndArmor = new short[2];
    public short[] maxHealthAndArmor = {324, 108};
    /**
     * Set when a monster hits the player. The next game frame paints the view red, calls the
     * vibrate helper and clears it.
     */
    public boolean damaged;
    /**
     * Flipped on every step and turn. It raises the floor strip by one pixel on alternate moves.
     */
    public boolean stepToggle;
    /**
     * Attack frame counter. An attack sets it to 1, findFacingMonster only hits on that value, and
     * drawGame steps it to 2 and back to 0 in the same frame.
     */
    public byte lockFrame;
    public byte weaponIndex;
    /**
     * Set together with lockFrame 1 and cleared by drawGame once lockFrame is 0, so a new attack
     * cannot start during the current one.
     */
    public boolean attacking;
    /**
     * Weapon in use: 0 is the gun, which spends ammo and shows the crosshair, and 1 is the axe.
     */
    public byte equipSlot;
    /**
     * Index into itemCounts of the ammo kind being spent (0 or 1), or -1 when nothing is loaded.
     * The HUD counter is drawn only when it is not -1.
     */
    public byte loadedAmmo;
    /**
     * Which of the two weapons are owned. Entry 1 comes from a tile 8 pickup or the digit
     * sequence.
     */
    public boolean[] itemOwned = new boolean[2];
    /**
     * Counts for the five entries of itemNames. The item menu lists only the entries above zero.
     */
    public short[] itemCounts = new short[5];
    /**
     * One flag per figure and dialogue row. loadMap places figure i only while its flag is false,
     * and handleNpcKey sets the flag after the talk.
     */
    public boolean[] npcRescued = new boolean[11];
    public String[] weaponNames = {"枪", "斧头"};
    public String[] itemNames = {"铜弹", "银弹", "急救箱", "防弹背心", "钥匙"};
    /**
     * Indexed by weaponIndex: 0 means no ammo, 1 and 2 are the two ammo kinds (loadedAmmo 0
     * and 1), and 3 is the axe (equipSlot 1 + 2).
     */
    public short[] weaponDamage = {0, 30, 50, 10};
    /**
     * Health and armour added when item slot 2 or 3 is used. Slot 2 adds 20 health and slot 3 adds
     * 50 armour. The -1 rows belong to slots the item menu never feeds through this table.
     */
    public short[][] itemRestore = { {-1, -1}, {-1, -1}, {20, 0}, {0, 50}, {-1, -1} };
    /**
     * menuCursor and menuCount describe the three-column grid in the item and weapon menus. The
     * game key handler recounts menuCount just before opening a menu, so the cursor cannot pass
     * the last listed entry.
     */
    public byte menuCursor;
    public byte menuCount;
    /**
     * Size of the monsters array. Its last slot is the strong monster placed at a fixed tile, and
     * killing that monster leads to the story pages.
     */
    public byte monsterCount;
    /**
     * Number of tile-8 pickups scattered by loadMap.
     */
    public byte extraSpawns;
    /**
     * Numbers of tiles 9, 10 and 11 scattered by loadMap, in that order.
     */
    public byte[] spawnCounts = new byte[3];
    /**
     * Set by initGame. The first game frame drawn afterwards switches to the objective pages.
     */
    public boolean introPending;
    /**
     * Alternates between 0 and 1 every game frame and raises the figure markers by one pixel on
     * alternate frames.
     */
    public byte blink;

    /**
     * Slot m belongs to map tile 25 + m. A slot becomes null when its monster dies.
     */
    public Monster[] monsters;
    public Random random = new Random();
    /**
     * Screen to restore when help closes.
     */
    public byte returnState;
    /**
     * Overlay screens set it at the end of each draw, so the next paint first redraws the game
     * view under them. drawGame skips monster updates while it is set, so the world stays frozen
     * while an overlay is open.
     */
    public boolean needsRedraw;

    /**
     * Digits entered in order on the map overlay, compared as key codes digit + 48. The full
     * sequence gives both weapons, large ammo and first-aid counts, and full health and armour.
     */
    public byte[] secretCode = {2, 4, 3, 2, 8};
    public byte codeIndex;
    public Image splashImage;
    public boolean paused;

    /**
     * Builds the image frames, starts the repaint loop, then loads the splash image and shows the
     * splash screen. Any exception is printed and construction continues.
     */
    public GameCanvas() {
        try {
            resources = new GameAssets();
            long startTime = System.currentTimeMillis();
            resources.buildFrames();
            long endTime = System.currentTimeMillis();
            System.out.println("Load time: " + (endTime - startTime));

            Thread thread = new Thread(this);
            thread.start();

            splashImage = Image.createImage("/dragon.png");
            state = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * repaint only queues a paint request, so elapsed mostly covers that call and the loop usually
     * sleeps close to frameDelay. Reading frameDelay on each pass lets a turn speed up the next
     * frame.
     */
    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            repaint();
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resets the player, items, spawn counts and rescue flags for a new game. The monsters array
     * must exist before loadMap, because the map thread fills its slots.
     */
    public void initGame() {
        introPending = true;
        loadedAmmo = 0;
        equipSlot = 0;
        heading = 0;
        turnStep = 0;
        lockFrame = 0;
        healthAndArmor[0] = 324;
        healthAndArmor[1] = 36;
        itemOwned[0] = true;
        itemOwned[1] = false;
        itemCounts[0] = 32;
        itemCounts[1] = 16;
        itemCounts[2] = 4;
        itemCounts[3] = 0;
        itemCounts[4] = 0;
        weaponIndex = 1;
        playerY = 50;
        playerX = 50;
        monsterCount = 50;
        extraSpawns = 0;
        spawnCounts[0] = 50;
        spawnCounts[1] = 30;
        spawnCounts[2] = 20;

        // A new game places all eleven figures again.
        for (int i = 0; i < npcRescued.length; ++i) {
            npcRescued[i] = false;
        }

        monsters = new Monster[monsterCount];
        loadMap();
    }

    /**
     * Sets loadingMap before starting the thread, so paint shows the setup notice and keys are
     * ignored from this call on. The thread reads the grid, places the figures, plain monsters and
     * the strong monster, then scatters pickups, and finally switches to the game view.
     */
    public void loadMap() {
        loadingMap = true;
        new Thread() {
            private final GameCanvas game;

            {
                game = GameCanvas.this;
            }

            public void run() {
                try {
                    InputStream stream = this.getClass().getResourceAsStream("/map.bin");
                    // map.bin supplies 4096 bytes, read row by row into map[y][x].
                    for (int y = 0; y < 64; ++y) {
                        for (int x = 0; x < 64; ++x) {
                            map[y][x] = (byte) stream.read();
                        }
                    }
                    stream.close();

                    // The player's tile is blocked while placing monsters and items
                    map[game.playerY][game.playerX] = 1;
                    int monsterIndex = 4096;
                    int spawnIndex = 0;
                    int i;
                    // Figure 0 is placed only while not rescued. rand is 0..99, giving mx = 3..7
                    // and my = 20..39; for example rand 47 gives mx 5 and my 27. The loop retries
                    // until map[mx][my] is 0.
                    if (!game.npcRescued[0]) {
                        int rand;
                        byte mx, my;
                        do {
                            rand = Math.abs(game.random.nextInt() % 100);
                            mx = (byte) (rand / 20 + 3);
                            my = (byte) (rand % 20 + 20);
                        } while (map[mx][my] != 0);
                        game.monsters[0] = new Monster(my, mx, 0);
                        // The tile value 25 + spawnIndex ties this cell to monster slot
                        // spawnIndex, and drawSprite and findFacingMonster read the slot back as
                        // tile - 25.
                        map[mx][my] = (byte) (spawnIndex + 25);
                        spawnIndex++;
                    }
                    // Each figure not yet rescued gets a free cell drawn from 0..4095, with mx =
                    // rand / 64 and my = rand % 64; rand 1000 gives mx 15 and my 40. Cells inside
                    // the two rectangles are rejected and drawn again.
                    for (i = 1; i < game.npcRescued.length; ++i) {
                        if (!game.npcRescued[i]) {
                            int rand, mx, my;
                            do {
                                rand = Math.abs(game.random.nextInt() % monsterIndex);
                                mx = rand / 64;
                                my = rand % 64;
                            } while (map[mx][my] != 0
                                    || (my >= 3 && mx >= 3 && my <= 17 && mx <= 17)
                                    || (my >= 45 && mx >= 42 && my <= 58 && mx <= 55));
                            game.monsters[spawnIndex] = new Monster(my, mx, i);
                            map[mx][my] = (byte) (spawnIndex + 25);
                            spawnIndex++;
                        }
                    }
                    // Plain monsters (kind -1) fill the slots from spawnIndex up to monsterCount -
                    // 2, leaving the last slot for the strong monster.
                    for (i = spawnIndex; i < game.monsterCount - 1; ++i) {
                        int rand, mx, my;
                        do {
                            rand = Math.abs(game.random.nextInt() % monsterIndex);
                            mx = rand / 64;
                            my = rand % 64;
                        } while (map[mx][my] != 0
                                || (my >= 3 && mx >= 3 && my <= 17 && mx <= 17)
                                || (my >= 45 && mx >= 42 && my <= 58 && mx <= 55));
                        game.monsters[i] = new Monster(my, mx, -1);
                        map[mx][my] = (byte) (i + 25);
                    }
                    // The strong monster sits at x 10, y 13, or one row lower if the player stands
                    // there. With monsterCount 50 its slot is 49 and its tile is 74.
                    int bossX = 10;
                    int bossY = 13;
                    if (game.playerX == bossX && game.playerY == bossY) {
                        bossY++;
                    }
                    game.monsters[game.monsterCount - 1] = new Monster(bossX, bossY, -1);
                    game.monsters[game.monsterCount - 1].health = 300;
                    game.monsters[game.monsterCount - 1].strength = 40;
                    map[bossY][bossX] = (byte) (game.monsterCount + 24);

                    // Tile-8 pickups are rejected only inside the first rectangle or on a used
                    // cell. Decrementing i repeats the draw, so exactly extraSpawns are placed.
                    for (i = 0; i < game.extraSpawns; ++i) {
                        int rand = Math.abs(game.random.nextInt() % monsterIndex);
                        int mx = rand / 64;
                        int my = rand % 64;
                        if (my >= 3 && mx >= 3 && my <= 17 && mx <= 17) {
                            i--;
                        } else if (map[mx][my] == 0) {
                            map[mx][my] = 8;
                        } else {
                            i--;
                        }
                    }
                    // For i = 0..2 this places spawnCounts[i] tiles of value 9 + i, with the same
                    // retry rule. A new game places 50 of tile 9, 30 of tile 10 and 20 of tile 11.
                    for (i = 0; i < 3; ++i) {
                        for (int j = 0; j < game.spawnCounts[i]; ++j) {
                            int rand = Math.abs(game.random.nextInt() % monsterIndex);
                            int mx = rand / 64;
                            int my = rand % 64;
                            if (my >= 3 && mx >= 3 && my <= 17 && mx <= 17) {
                                j--;
                            } else if (map[mx][my] == 0) {
                                map[mx][my] = (byte) (i + 9);
                            } else {
                                j--;
                            }
                        }
                    }
                    // Clears the cell blocked at the start, so the player does not stand on a
                    // wall.
                    map[game.playerY][game.playerX] = 0;
                    System.gc();
                    Thread.sleep(50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even after an exception, so the notice always clears and the game view
                // opens.
                game.loadingMap = false;
                game.state = 5;
                // Cleared so no key is handled before the new game view has been drawn.
                game.inputReady = false;
            }
        }.start();
    }

    public void pause() {
        paused = true;
    }

    /**
     * Called by the MIDP runtime when the canvas leaves the screen. The next paint shows the pause
     * screen, and the next key only resumes.
     */
    public void hideNotify() {
        pause();
    }

    /**
     * Each check below returns before the screen dispatch, so their order sets priority: pause
     * screen, then image reload, then the thread notices, and only then the current screen.
     */
    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (paused) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xFF0000);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM: the text is centred on x and sits
            // above y. All later draws with 33 use the same rule.
            g.drawString("暂停中", 64, 30, 33);
            g.setColor(0x000000);
            g.drawString("按任意键继续游戏", 64, 60, 33);
            return;
        }
        if (loading) {
            g.drawImage(GameAssets.images[GameAssets.kindWindow], offsetX + 11, offsetY + 24, 0);
            g.setColor(0x994444);
            g.fillRect(offsetX + 22, offsetY + 32, 84, 55);
            g.setColor(0xFFFFFF);
            g.drawString("读取中...", offsetX + 64, offsetY + 65, 33);
            // On the first loading frame the game group's slots 4..7 are freed when the target
            // state is 5 or more, and slots 8..25 otherwise. The thread reads game.state again to
            // choose group 2 or group 1 for GameAssets.loadImages.
            if (!loadingStarted) {
                loadingStarted = true;
                if (state >= 5) {
                    for (int i = 4; i < 8; i++) {
                        GameAssets.images[i] = null;
                    }
                } else {
                    for (int i = 8; i < 26; i++) {
                        GameAssets.images[i] = null;
                    }
                }
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Thread thread = new Thread() {
                    private final GameCanvas game;

                    {
                        game = GameCanvas.this;
                    }

                    public void run() {
                        if (game.state >= 5) {
                            game.resources.loadImages(2);
                        } else {
                            game.resources.loadImages(1);
                        }
                        // Clearing loading lets paint dispatch again and keyPressed accept keys.
                        game.loadingStarted = false;
                        game.loading = false;
                        System.out.println("Used: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                    }
                };
                thread.start();
            }
            return;
        }
        if (loadingMap || readingRecord || savingRecord) {
            g.drawImage(GameAssets.images[GameAssets.kindWindow], offsetX + 11, offsetY + 24, 0);
            g.setColor(0x994444);
            g.fillRect(offsetX + 22, offsetY + 32, 84, 55);
            g.setColor(0xFFFFFF);
            String message = "";
            // If more than one flag is set, the map notice comes before the read notice, and the
            // read notice before the save notice.
            if (loadingMap) {
                message = "地图初始";
            } else if (readingRecord) {
                message = "读取记录";
            } else {
                message = "存储记录";
            }
            g.drawString(message, offsetX + 64, offsetY + 65, 33);
            return;
        }
        // Overlay screens draw over the game view, so the view is drawn first. needsRedraw is
        // still true inside this drawGame call, which keeps monsters frozen.
        if (needsRedraw) {
            drawGame(g);
            needsRedraw = false;
        }
        if (state == 0) {
            drawSplash(g);
        } else if (state == 1) {
            drawTitle(g);
        } else if (state == 2) {
            drawHelp(g);
        } else if (state == 3) {
            drawIntro(g);
        } else if (state == 4) {
            drawStory(g);
        } else if (state == 5) {
            drawGame(g);
        } else if (state == 6) {
            drawWeaponMenu(g);
        } else if (state == 7) {
            drawItemMenu(g);
        } else if (state == 8) {
            drawMinimap(g);
        } else if (state == 9) {
            drawItemPickup(g);
        } else if (state == 10) {
            drawDialogue(g);
        } else if (state == 11) {
            drawGameOver(g);
        } else if (state == 12) {
            drawLeaveDialog(g);
        } else if (state == 13) {
            drawNoKeyDialog(g);
        } else if (state == 14) {
            drawObjective(g);
        }
        // Reached only after a full screen draw, so keys are accepted only once the current screen
        // is visible.
        inputReady = true;
    }

    private void drawSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(splashImage, offsetX, offsetY, 0);
        // When the timer passes 10, the splash image is dropped and loading starts, so the title
        // appears only after paint has reloaded the group-1 images.
        if (splashTimer < 10) {
            splashTimer++;
        } else {
            splashTimer = 0;
            state = 1;
            splashImage = null;
            loading = true;
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void drawTitle(Graphics g) {
        g.drawImage(GameAssets.images[GameAssets.kindTitle], offsetX, offsetY, 0);
        // The cursor y is 37 + 22 * menuIndex, giving 37, 59, 81 and 103 for rows 0..3.
        g.drawImage(GameAssets.images[GameAssets.kindCursor], offsetX + 73, offsetY + menuIndex * 22 + 37, 0);
    }

    private void drawHelp(Graphics g) {
        drawFrame(g);
        g.setClip(offsetX + 8, offsetY + 8, 112, 112);
        g.setColor(0xFFFFFF);
        // Lines start at y 13 and are 17 pixels apart, so the fifth line of a page lands at y 81.
        for (int i = 0; i < helpPages[pageIndex].length; i++) {
            g.drawString(helpPages[pageIndex][i], offsetX + 8, offsetY + i * 17 + 13, 0);
        }
    }

    private void drawIntro(Graphics g) {
        drawFrame(g);
        g.setClip(offsetX + 8, offsetY + 8, 112, 112);
        g.setColor(0xFFFFFF);
        // Lines are centred at x 64, at bottom y 40, 60 and 80.
        for (int i = 0; i < introText[cursor].length; i++) {
            g.drawString(introText[cursor][i], offsetX + 64, offsetY + i * 20 + 40, 33);
        }
    }

    private void drawStory(Graphics g) {
        drawFrame(g);
        g.setClip(offsetX + 8, offsetY + 8, 112, 112);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < storyText[cursor].length; i++) {
            g.drawString(storyText[cursor][i], offsetX + 64, offsetY + i * 20 + 40, 33);
        }
    }

    /**
     * Fills the 112-pixel inner square and surrounds it with 8-pixel border pieces: 14 along the
     * top, 12 down the left to y 104, a tab at the bottom left where the page label goes, and the
     * right and bottom edges.
     */
    private void drawFrame(Graphics g) {
        g.setClip(offsetX + 8, offsetY + 8, 112, 112);
        g.setColor(0x994444);
        g.fillRect(offsetX + 8, offsetY + 8, 112, 112);
        GameAssets.borderFrames[0].draw(g, offsetX, offsetY, 0);
        for (int i = 0; i < 14; i++) {
            GameAssets.borderFrames[1].draw(g, offsetX + i * 8 + 8, offsetY, 0);
        }
        for (int i = 0; i < 12; i++) {
            GameAssets.borderFrames[3].draw(g, offsetX, offsetY + i * 8 + 8, 0);
        }
        GameAssets.borderFrames[2].draw(g, offsetX + 120, offsetY, 0);
        GameAssets.borderFrames[6].draw(g, offsetX, offsetY + 102, 0);
        for (int i = 0; i < 4; i++) {
            GameAssets.borderFrames[9].draw(g, offsetX + i * 8 + 8, offsetY + 102, 0);
        }
        GameAssets.borderFrames[10].draw(g, offsetX + 32, offsetY + 104, 0);
        GameAssets.borderFrames[3].draw(g, offsetX + 32, offsetY + 112, 0);
        GameAssets.borderFrames[11].draw(g, offsetX + 32, offsetY + 120, 0);
        for (int i = 0; i < 10; i++) {
            GameAssets.borderFrames[7].draw(g, offsetX + i * 8 + 40, offsetY + 120, 0);
        }
        for (int i = 0; i < 14; i++) {
            GameAssets.borderFrames[5].draw(g, offsetX + 120, offsetY + i * 8 + 8, 0);
        }
        GameAssets.borderFrames[8].draw(g, offsetX + 120, offsetY + 120, 0);
        // Only states 2, 3 and 4 draw this frame, giving pageLabelFrames 0..2.
        GameAssets.pageLabelFrames[state - 2].draw(g, offsetX + 39, offsetY + 104, 0);
        // On help pages the up arrow is drawn only when an earlier page exists and the down arrow
        // only when a later one does. Scroll frame 1 fills the other positions.
        if (state == 2) {
            GameAssets.softKeyFrames[2].draw(g, offsetX + 1, offsetY + 110, 0);
            for (int i = 0; i < 4; i++) {
                GameAssets.scrollFrames[1].draw(g, offsetX + 104, offsetY + i * 18 + 24, 0);
            }
            if (pageIndex > 0) {
                GameAssets.scrollFrames[0].draw(g, offsetX + 104, offsetY + 6, 0);
            } else {
                GameAssets.scrollFrames[1].draw(g, offsetX + 104, offsetY + 6, 0);
            }
            if (pageIndex < helpPages.length - 1) {
                GameAssets.scrollFrames[2].draw(g, offsetX + 104, offsetY + 86, 0);
            } else {
                GameAssets.scrollFrames[1].draw(g, offsetX + 104, offsetY + 86, 0);
            }
        } else {
            GameAssets.softKeyFrames[0].draw(g, offsetX + 2, offsetY + 110, 0);
        }
    }

    /**
     * Draws the view, then lets monsters act and strike, then updates the HUD and advances the
     * turn and attack counters. Because turn and attack state change only here, each key's effect
     * shows after exactly one drawn frame.
     */
    private void drawGame(Graphics g) {
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x444444);
        g.fillRect(offsetX, offsetY, 128, 96);
        // Eleven floor pieces 12 pixels apart span the view at y 70, lifted by one pixel on
        // alternate steps.
        int floorOffset = stepToggle ? 1 : 0;
        for (int x = 0; x < 11; x++) {
            g.drawImage(GameAssets.images[GameAssets.kindFloor], x * 12 + offsetX, 70 - floorOffset + offsetY, 0);
        }
        int hitIndex = -1;
        // Monsters act only on a steady frame: no overlay, no turn and no pending flash.
        // findFacingMonster is called once per frame, and only that slot's update receives the
        // current weapon damage.
        if (!needsRedraw && turnStep == 0 && !flashPending) {
            hitIndex = findFacingMonster();
            for (int m = 0; m < monsters.length; m++) {
                if (monsters[m] != null) {
                    if (m == hitIndex) {
                        monsters[m].update(playerX, playerY, weaponDamage[weaponIndex]);
                    } else {
                        monsters[m].update(playerX, playerY, 0);
                        // A stateTimer of 5 counts as a hit. Armour cuts the damage by that
                        // percentage and then wears down by a tenth of the strength. With strength
                        // 40 and armour 36, health drops by 40 - 1440 / 100 = 26 and armour falls
                        // to 32. The targeted slot skips these checks on the frame it is targeted.
                        if (monsters[m].stateTimer == 5) {
                            damaged = true;
                            healthAndArmor[0] -= monsters[m].strength - monsters[m].strength * healthAndArmor[1] / 100;
                            healthAndArmor[1] -= monsters[m].strength / 10;
                            if (healthAndArmor[0] <= 0) {
                                state = 11;
                            }
                            if (healthAndArmor[1] < 0) {
                                healthAndArmor[1] = 0;
                            }
                        }
                        // A dead monster gives back the tile it covered. If it had a figure kind,
                        // the player's own cell becomes figure tile 14 + kind and the dialogue
                        // opens at once.
                        if (monsters[m].health <= 0) {
                            map[monsters[m].tileY][monsters[m].tileX] = monsters[m].lastTile;
                            if (monsters[m].kind > -1) {
                                map[playerY][playerX] = (byte) (14 + monsters[m].kind);
                                state = 10;
                            }
                            // Killing the last slot (the strong monster) goes to the story pages
                            // and reloads images for them.
                            if (m == monsterCount - 1) {
                                state = 4;
                                loading = true;
                            }
                            if (monsters[m].tileX == playerX + dirX[heading] && monsters[m].tileY == playerY + dirY[heading]) {
                                flashPending = true;
                            }
                            monsters[m] = null;
                        }
                    }
                }
            }
        }
        // The vibrate helper runs on a hit frame and on the single attack frame (lockFrame 1,
        // which is the row length minus one).
        if (damaged || lockFrame == stepFrames[equipSlot].length - 1) {
            Curse.vibrate(400);
        }
        int leftDir;
        int rightDir;
        // Facing a straight heading, the side steps go 90 degrees left and right. Facing a
        // diagonal they go 135 degrees, which keeps them on a grid axis. For heading 1, left is (1
        // + 5) % 8 = 6 and right is (1 + 3) % 8 = 4.
        if (heading % 2 == 0) {
            leftDir = (heading + 6) % 8;
            rightDir = (heading + 2) % 8;
        } else {
            leftDir = (heading + 5) % 8;
            rightDir = (heading + 3) % 8;
        }
        // Depth counts down from its start value, so any farther rows are drawn before nearer
        // ones. With a start of 0 only the row right in front is drawn.
        for (int depth = 0; depth >= 0; depth--) {
            // Both side walks start at the centre tile, depth + 1 steps ahead of the player.
            int rightX, leftX = rightX = playerX + dirX[heading] * (depth + 1);
            int rightY, leftY = rightY = playerY + dirY[heading] * (depth + 1);
            // The red hit flash is painted before the sprites of the nearest row, so those sprites
            // stay visible on top of it.
            if (depth == 0 && turnStep == 0 && damaged) {
                g.setClip(0, 16, 128, 80);
                g.setColor(0xEE0000);
                g.fillRect(0, 16, 128, 80);
                damaged = false;
            }
            if (leftX >= 0 && leftY >= 0 && leftX < 64 && leftY < 64) {
                // The centre tile uses column entry depth, and each side step moves one entry
                // outwards. At depth 2 the left tiles take entries 1 and 0 and the right tiles
                // entries 3 and 4.
                drawSprite(g, leftX, leftY, depthOffsets[depth][depth], depth);
            }
            for (int step = 1; step <= depth; step++) {
                leftX += dirX[leftDir];
                leftY += dirY[leftDir];
                if (leftX >= 0 && leftY >= 0 && leftX < 64 && leftY < 64) {
                    drawSprite(g, leftX, leftY, depthOffsets[depth][depth - step], depth);
                }
                rightX += dirX[rightDir];
                rightY += dirY[rightDir];
                if (rightX >= 0 && rightY >= 0 && rightX < 64 && rightY < 64) {
                    drawSprite(g, rightX, rightY, depthOffsets[depth][depth + step], depth);
                }
            }
        }
        g.setClip(offsetX, offsetY + 16, 128, 80);
        if (flashPending) {
            g.drawImage(GameAssets.images[GameAssets.kindMonsterHit], offsetX + 64, offsetY + 118, 33);
            flashPending = false;
        }
        // Four green ticks 5 pixels long surround the point (64, 68) with a gap at the centre.
        if (equipSlot == 0) {
            g.setColor(0x00E000);
            g.drawLine(offsetX + 49, offsetY + 68, offsetX + 54, offsetY + 68);
            g.drawLine(offsetX + 73, offsetY + 68, offsetX + 78, offsetY + 68);
            g.drawLine(offsetX + 64, offsetY + 54, offsetX + 64, offsetY + 59);
            g.drawLine(offsetX + 64, offsetY + 78, offsetX + 64, offsetY + 83);
        }
        if (lockFrame > 0) {
            g.drawImage(GameAssets.images[GameAssets.kindShot], 47, 53, 0);
        }
        g.drawImage(GameAssets.images[GameAssets.kindWeapon], 44, 68, 0);
        // An attack frame steps lockFrame from 1 to 2, which equals the row length, so it returns
        // to 0 in this same frame.
        if (lockFrame > 0) {
            lockFrame++;
            if (lockFrame >= stepFrames[equipSlot].length) {
                lockFrame = 0;
            }
        } else {
            attacking = false;
        }
        GameAssets.hudFrames[0].draw(g, offsetX, offsetY, 0);
        GameAssets.hudFrames[1].draw(g, offsetX, offsetY + 96, 0);
        // Digits are drawn from the units upwards, moving 6 pixels left each time, and stop once
        // the count is below the next power of ten. For 32 a 2 is drawn at x 22 and a 3 at x 16. A
        // count of 0 still draws one 0, and at most four digits are drawn.
        if (loadedAmmo != -1) {
            GameAssets.itemIconFrames[loadedAmmo].draw(g, offsetX + 4, offsetY + 100, 0);
            int mod = 10;
            int div = 1;
            for (int digit = 0; digit < 4; digit++) {
                GameAssets.digitFrames[itemCounts[loadedAmmo] % mod / div].draw(g, offsetX + 22 - 6 * digit, offsetY + 115, 0);
                div = mod;
                mod *= 10;
                if (itemCounts[loadedAmmo] < div) {
                    break;
                }
            }
        }
        if (equipSlot != -1) {
            GameAssets.weaponIconFrames[equipSlot].draw(g, offsetX + 100, offsetY + 100, 0);
        }
        // The health bar is 27 * health / 324 pixels long, for example 13 pixels at 162 health.
        for (int i = 0; i < 27 * healthAndArmor[0] / maxHealthAndArmor[0]; i++) {
            GameAssets.barFrames[0].draw(g, offsetX + 55 + i, offsetY + 100, 0);
        }
        for (int i = 0; i < 27 * healthAndArmor[1] / maxHealthAndArmor[1]; i++) {
            GameAssets.barFrames[1].draw(g, offsetX + 55 + i, offsetY + 108, 0);
        }
        // A steady frame draws the fixed compass row and allows the next turn. A turn frame draws
        // the spin row, applies the heading change and restores the normal frame delay.
        if (turnStep == 0) {
            for (int i = 0; i < iconIndexA[heading].length; i++) {
                GameAssets.compassFrames[iconIndexA[heading][i]].draw(g, offsetX + iconXOffsets[heading][i], offsetY + 2, 0);
            }
            rotateReady = true;
        } else if (turnStep == -1) {
            for (int i = 0; i < iconIndexB[heading].length; i++) {
                GameAssets.compassFrames[iconIndexB[heading][i]].draw(g, offsetX + iconXOffsetsSpin[heading][i], offsetY + 2, 0);
            }
            heading = (byte) ((heading + 1) % 8);
            turnStep = 0;
            frameDelay = 300;
        } else if (turnStep == 1) {
            heading = (byte) ((heading + 7) % 8);
            turnStep = 0;
            for (int i = 0; i < iconIndexB[heading].length; i++) {
                GameAssets.compassFrames[iconIndexB[heading][i]].draw(g, offsetX + iconXOffsetsSpin[heading][i], offsetY + 2, 0);
            }
            frameDelay = 300;
        }
        // Runs after the first frame of a new game has been drawn, so the objective pages appear
        // over the view.
        if (introPending) {
            state = 14;
            introPending = false;
        }
        if (blink == 0) {
            blink = 1;
        } else {
            blink = 0;
        }
    }

    // Returns the slot of the monster hit by the current attack, or -1
    private int findFacingMonster() {
        // The search starts one tile ahead, and both weapons hit only on the attack frame
        // (lockFrame 1).
        int x = playerX + dirX[heading];
        int y = playerY + dirY[heading];
        if (x >= 0 && x < 64 && y >= 0 && y < 64) {
            if (equipSlot == 0 && lockFrame == 1) {
                // The gun reaches up to four tiles until a wall blocks it
                for (int i = 0; i < 4; i++) {
                    // Tiles 0, 4..24 and negative values let the shot pass, tiles 1..3 stop it,
                    // and a monster tile returns its slot. For example, tiles 0, 9 and 30 ahead
                    // return slot 5.
                    if (map[y][x] >= 25) {
                        return map[y][x] - 25;
                    }
                    if (map[y][x] >= 4 && map[y][x] < 25 || map[y][x] < 1 || map[y][x] > 3) {
                        x += dirX[heading];
                        y += dirY[heading];
                        continue;
                    }
                    return -1;
                }
            } else if (equipSlot == 1 && lockFrame == 1) {
                // The axe reaches only the adjacent tile.
                if (map[y][x] >= 25) {
                    return map[y][x] - 25;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    private void drawSprite(Graphics g, int tileX, int tileY, int drawX, int depth) {
        // During a turn every tile except 3 slides by turnStep * depthShift[depth].
        if (map[tileY][tileX] != 3) {
            drawX += turnStep * depthShift[depth];
        }
        byte tile = map[tileY][tileX];
        g.setClip(offsetX, 16 + offsetY, 128, 80);
        // Tiles 1..7 all draw the wall image for this depth. Tiles 8 and 12..24 match no branch
        // and draw nothing in the view.
        if (tile == 1) {
            g.drawImage(GameAssets.images[GameAssets.kindWall + depth], drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
        } else if (tile == 2) {
            g.drawImage(GameAssets.images[GameAssets.kindWall + depth], drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
        } else if (tile == 3) {
            g.drawImage(GameAssets.images[GameAssets.kindWall + depth], drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
        } else if (tile >= 4 && tile <= 7) {
            g.drawImage(GameAssets.images[GameAssets.kindWall + depth], drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
        } else if (tile >= 9 && tile <= 11) {
            GameAssets.pickupFrames[tile - 9][depth].draw(g, drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
        } else if (tile >= 25) {
            byte monsterSlot = (byte) (tile - 25);
            if (monsters[monsterSlot] != null) {
                int frameIndex = monsters[monsterSlot].stateTimer;
                // stateTimer 4 and 5 draw the two attack frames, and 12 draws the hit image.
                // Values 6..8, 9..11 and 13..15 fold to frames 0..2, and 0..3 are used as they
                // are. For example, timer 10 draws frame 1.
                if (frameIndex >= 4 && frameIndex <= 5) {
                    GameAssets.monsterAttackFrames[frameIndex - 4].draw(g, drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
                } else if (frameIndex == 12) {
                    g.drawImage(GameAssets.images[GameAssets.kindMonsterHit + depth], drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
                } else {
                    if (frameIndex >= 4) {
                        if (frameIndex < 9) {
                            frameIndex -= 6;
                        } else if (frameIndex < 12) {
                            frameIndex -= 9;
                        } else if (frameIndex < 16) {
                            frameIndex -= 13;
                        }
                    }
                    // At depth 4 a monster is one frame. Nearer depths combine parts placed by
                    // spriteXOffsets and spriteYOffsets, which therefore hold rows only for depths
                    // 0..3.
                    if (depth == 4) {
                        GameAssets.monsterFrames[4][frameIndex].draw(g, drawX + offsetX, drawYOffsets[0][depth] + offsetY, 33);
                    } else {
                        for (int part = 0; part < GameAssets.monsterFrames[depth].length; part++) {
                            GameAssets.monsterFrames[depth][part].draw(g, drawX + spriteXOffsets[depth][frameIndex][part] + offsetX, spriteYOffsets[depth][frameIndex][part] + offsetY, 0);
                        }
                    }
                }
                // Any monster with a figure kind (0 or more) gets a marker that moves up and down
                // by one pixel with blink.
                if (monsters[monsterSlot].kind == 0) {
                    GameAssets.markerFrames[depth].draw(g, drawX + offsetX, drawYOffsets[1][depth] - blink + offsetY, 33);
                } else if (monsters[monsterSlot].kind > 0) {
                    GameAssets.markerFrames[depth].draw(g, drawX + offsetX, drawYOffsets[1][depth] - blink + offsetY, 33);
                }
            }
        }
    }

    private void drawWeaponMenu(Graphics g) {
        g.drawImage(GameAssets.images[GameAssets.kindWindow], 11 + offsetX, 14 + offsetY, 0);
        GameAssets.windowBarFrames[0].draw(g, 11 + offsetX, 79 + offsetY, 0);
        int slot = 0;
        // Only owned weapons take grid cells, in slot order, so the grid position counts owned
        // entries, as in handleWeaponMenuKey. Cells are 29 pixels apart in three columns from (23,
        // 23).
        for (int owned = 0; owned < itemOwned.length; owned++) {
            if (itemOwned[owned]) {
                GameAssets.weaponIconFrames[owned].draw(g, slot % 3 * 29 + 23 + offsetX, slot / 3 * 29 + 23 + offsetY, 0);
                slot++;
            }
        }
        g.setClip(22 + offsetX, 22 + offsetY, 84, 55);
        g.setColor(0xAA0000);
        // The cursor frame is two nested rectangles around cell menuCursor: cell 4 is in column 1
        // of row 1, at (51, 51).
        g.drawRect(menuCursor % 3 * 29 + 22 + offsetX, menuCursor / 3 * 29 + 22 + offsetY, 26, 26);
        g.setColor(0xFF0000);
        g.drawRect(menuCursor % 3 * 29 + 23 + offsetX, menuCursor / 3 * 29 + 23 + offsetY, 24, 24);
        needsRedraw = true;
    }

    private void drawItemMenu(Graphics g) {
        g.drawImage(GameAssets.images[GameAssets.kindWindow], 11 + offsetX, 14 + offsetY, 0);
        GameAssets.windowBarFrames[1].draw(g, 11 + offsetX, 79 + offsetY, 0);
        int slot = 0;
        // Only items with a count above zero are listed, each with its count drawn from the units
        // digit leftwards at the right of its cell.
        for (int weapon = 0; weapon < itemCounts.length; weapon++) {
            if (itemCounts[weapon] <= 0) {
                continue;
            }
            GameAssets.itemIconFrames[weapon].draw(g, slot % 3 * 29 + 23 + offsetX, slot / 3 * 29 + 23 + offsetY, 0);
            int mod = 10;
            int div = 1;
            for (int digit = 0; digit < 4; digit++) {
                GameAssets.digitFrames[itemCounts[weapon] % mod / div].draw(g, slot % 3 * 29 + 41 - 6 * digit + offsetX, slot / 3 * 29 + 38 + offsetY, 0);
                div = mod;
                mod *= 10;
                if (itemCounts[weapon] < div) {
                    break;
                }
            }
            slot++;
        }
        g.setClip(22, 22, 84, 55);
        g.setColor(0xAA0000);
        g.drawRect(menuCursor % 3 * 29 + 22 + offsetX, menuCursor / 3 * 29 + 22 + offsetY, 26, 26);
        g.setColor(0xFF0000);
        g.drawRect(menuCursor % 3 * 29 + 23 + offsetX, menuCursor / 3 * 29 + 23 + offsetY, 24, 24);
        needsRedraw = true;
    }

    private void drawMinimap(Graphics g) {
        g.drawImage(GameAssets.images[GameAssets.kindWindow], 11 + offsetX, 14 + offsetY, 0);
        GameAssets.windowBarFrames[2].draw(g, 11 + offsetX, 79 + offsetY, 0);
        g.setClip(22 + offsetX, 22 + offsetY, 84, 55);
        g.setColor(0x004433);
        g.fillRect(22 + offsetX, 22 + offsetY, 84, 55);
        g.setColor(0x003333);
        g.fillRect(40 + offsetX, 25 + offsetY, 48, 48);
        // The overlay uses one pixel per two tiles, with the player at (64, 49). With the origin
        // tile (10, 8) and the player at (50, 50), the green dot is at 64 - 20, 49 - 21, that is
        // (44, 28). Dots outside the clip area are cut off.
        int dx = (minimapOriginX - playerX) / 2;
        int dy = (minimapOriginY - playerY) / 2;
        g.setColor(0x00FF00);
        g.fillRect(64 + dx + offsetX, 49 + dy + offsetY, 2, 2);
        g.setColor(0xFF0000);
        for (int m = 0; m < monsterCount; m++) {
            if (monsters[m] != null) {
                int mx = (monsters[m].tileX - playerX) / 2;
                int my = (monsters[m].tileY - playerY) / 2;
                g.fillRect(64 + mx + offsetX, 49 + my + offsetY, 2, 2);
            }
        }
        g.setColor(0xFFFFFF);
        // A 5-pixel line goes backwards from the centre and two 3-pixel lines go back-left and
        // back-right, so the shape points in the facing direction with its tip at the player.
        g.drawLine(64 + offsetX, 49 + offsetY, 64 + 5 * dirX[(heading + 4) % 8] + offsetX, 49 + 5 * dirY[(heading + 4) % 8] + offsetY);
        g.drawLine(64 + offsetX, 49 + offsetY, 64 + 3 * dirX[(heading + 3) % 8] + offsetX, 49 + 3 * dirY[(heading + 3) % 8] + offsetY);
        g.drawLine(64 + offsetX, 49 + offsetY, 64 + 3 * dirX[(heading + 5) % 8] + offsetX, 49 + 3 * dirY[(heading + 5) % 8] + offsetY);
        needsRedraw = true;
    }

    private void drawItemPickup(Graphics g) {
        drawDialogueFrame(g);
        byte tile = map[playerY][playerX];
        // Tile 8 shows weapon 1, and tiles 9..13 show itemNames[tile - 9]; tile 11, for example,
        // shows entry 2 with item icon 2.
        if (tile == 8) {
            g.setColor(0xFFFFFF);
            g.drawString("获得", offsetX + 46, offsetY + 34, 0);
            g.setColor(0x00FF00);
            g.drawString(weaponNames[1], offsetX + 54, offsetY + 54, 0);
            GameAssets.weaponIconFrames[1].draw(g, offsetX + 11, offsetY + 34, 0);
        } else if (tile >= 9 && tile <= 13) {
            g.setColor(0xFFFFFF);
            g.drawString("获得", offsetX + 46, offsetY + 34, 0);
            g.setColor(0xFFFF00);
            g.drawString(itemNames[tile - 9], offsetX + 54, offsetY + 54, 0);
            GameAssets.itemIconFrames[tile - 9].draw(g, offsetX + 11, offsetY + 34, 0);
        }
        needsRedraw = true;
    }

    private void drawDialogue(Graphics g) {
        drawDialogueFrame(g);
        g.setColor(0xFF00FF);
        byte tile = map[playerY][playerX];
        // The figure row is the tile under the player minus 14. Speaker ids below 2 choose their
        // own name, and any higher id uses the third name.
        byte speaker = speakerIds[tile - 14][dialogueIndex];
        if (speaker < 2) {
            g.drawString(speakerNames[speaker], offsetX + 44, offsetY + 24, 0);
        } else {
            g.drawString(speakerNames[2], offsetX + 44, offsetY + 24, 0);
        }
        g.setColor(0xFFFFFF);
        // Text lines start at y 41 and are 16 pixels apart.
        for (int line = 0; line < dialogueLines[tile - 14][dialogueIndex].length; line++) {
            g.drawString(dialogueLines[tile - 14][dialogueIndex][line], offsetX + 48, offsetY + line * 16 + 41, 0);
        }
        needsRedraw = true;
    }

    /**
     * A shorter version of drawFrame's border, covering y 15..97 with the text area at y 23..89
     * and an icon box at its left.
     */
    private void drawDialogueFrame(Graphics g) {
        g.setClip(offsetX + 8, offsetY + 23, 112, 66);
        g.setColor(0x994444);
        g.fillRect(offsetX + 8, offsetY + 23, 112, 66);
        GameAssets.borderFrames[0].draw(g, offsetX, offsetY + 15, 0);
        for (int i = 1; i <= 14; i++) {
            GameAssets.borderFrames[1].draw(g, offsetX + i * 8, offsetY + 15, 0);
        }
        GameAssets.borderFrames[2].draw(g, offsetX + 120, offsetY + 15, 0);
        for (int i = 0; i < 6; i++) {
            GameAssets.borderFrames[3].draw(g, offsetX, offsetY + i * 8 + 23, 0);
        }
        GameAssets.borderFrames[6].draw(g, offsetX, offsetY + 71, 0);
        for (int i = 1; i <= 3; i++) {
            GameAssets.borderFrames[9].draw(g, offsetX + i * 8, offsetY + 71, 0);
        }
        GameAssets.borderFrames[10].draw(g, offsetX + 32, offsetY + 73, 0);
        GameAssets.borderFrames[3].draw(g, offsetX + 32, offsetY + 81, 0);
        GameAssets.borderFrames[6].draw(g, offsetX + 32, offsetY + 89, 0);
        for (int i = 0; i < 10; i++) {
            GameAssets.borderFrames[9].draw(g, offsetX + i * 8 + 40, offsetY + 89, 0);
        }
        for (int i = 0; i < 9; i++) {
            GameAssets.borderFrames[5].draw(g, offsetX + 120, offsetY + i * 8 + 23, 0);
        }
        GameAssets.borderFrames[8].draw(g, offsetX + 120, offsetY + 89, 0);
        GameAssets.softKeyFrames[0].draw(g, offsetX + 2, offsetY + 79, 0);
        g.setClip(offsetX + 8, offsetY + 23, 112, 66);
        g.drawImage(GameAssets.images[GameAssets.kindIconBox], offsetX + 8, offsetY + 31, 0);
        g.setColor(0x662222);
        g.fillRect(offsetX + 39, offsetY + 73, 1, 8);
    }

    private void drawGameOver(Graphics g) {
        g.setClip(offsetX + 20, offsetY + 32, 87, 40);
        g.drawImage(GameAssets.images[GameAssets.kindGameOver], offsetX + 20, offsetY + 32, 0);
        needsRedraw = true;
    }

    private void drawLeaveDialog(Graphics g) {
        g.setClip(offsetX + 11, offsetY + 14, 106, 71);
        g.drawImage(GameAssets.images[GameAssets.kindWindow], offsetX + 11, offsetY + 14, 0);
        GameAssets.windowBarFrames[0].draw(g, offsetX + 11, offsetY + 79, 0);
        GameAssets.softKeyFrames[2].draw(g, offsetX + 11, offsetY + 80, 0);
        g.setClip(offsetX + 22, offsetY + 22, 84, 70);
        g.setColor(0x994444);
        g.fillRect(offsetX + 22, offsetY + 22, 84, 55);
        g.setColor(0x885533);
        g.fillRect(offsetX + 42, offsetY + 80, 43, 12);
        g.setColor(0xFFFFFF);
        g.drawString("离开游戏?", offsetX + 64, offsetY + 55, 33);
        needsRedraw = true;
    }

    private void drawNoKeyDialog(Graphics g) {
        g.setClip(offsetX + 11, offsetY + 14, 106, 71);
        g.drawImage(GameAssets.images[GameAssets.kindWindow], offsetX + 11, offsetY + 14, 0);
        GameAssets.windowBarFrames[2].draw(g, offsetX + 11, offsetY + 79, 0);
        GameAssets.softKeyFrames[0].draw(g, offsetX + 11, offsetY + 80, 0);
        g.setClip(offsetX + 22, offsetY + 22, 84, 70);
        g.setColor(0x994444);
        g.fillRect(offsetX + 22, offsetY + 22, 84, 55);
        g.setColor(0x885533);
        g.fillRect(offsetX + 49, offsetY + 80, 40, 12);
        g.setColor(0xFFFFFF);
        g.drawString("没有钥匙!", offsetX + 64, offsetY + 55, 33);
        needsRedraw = true;
    }

    private void drawObjective(Graphics g) {
        g.setClip(offsetX + 11, offsetY + 14, 106, 71);
        g.drawImage(GameAssets.images[GameAssets.kindWindow], offsetX + 11, offsetY + 14, 0);
        GameAssets.windowBarFrames[2].draw(g, offsetX + 11, offsetY + 79, 0);
        GameAssets.softKeyFrames[0].draw(g, offsetX + 11, offsetY + 80, 0);
        g.setClip(offsetX + 22, offsetY + 22, 84, 70);
        g.setColor(0x994444);
        g.fillRect(offsetX + 22, offsetY + 22, 84, 55);
        g.setColor(0x885533);
        g.fillRect(offsetX + 49, offsetY + 80, 40, 12);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < objectiveText[cursor].length; i++) {
            g.drawString(objectiveText[cursor][i], offsetX + 64, offsetY + 38 + i * 17, 33);
        }
        needsRedraw = true;
    }

    /**
     * Keys held down act as repeated presses wherever the device reports repeats.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    // Key codes: -1..-4 arrows, -5 select, -6/-7 soft keys, 48..57 digits, 35 '#'
    public void keyPressed(int keyCode) {
        // The guards run in this order: image reload, pause (the key only resumes), thread
        // notices, then the wait for a drawn screen.
        if (loading) {
            return;
        }
        if (paused) {
            paused = false;
            return;
        }
        if (loadingMap || readingRecord || savingRecord) {
            return;
        }
        if (!inputReady) {
            return;
        }
        // '#' opens help from any screen after help except game over. Leaving a game screen (5 or
        // more) also reloads images, because help uses the other image group.
        if (state > 2 && state != 11) {
            if (keyCode == 35) {
                returnState = state;
                state = 2;
                if (returnState >= 5) {
                    loading = true;
                }
                return;
            }
        }
        if (state == 1) {
            handleTitleKey(keyCode);
        } else if (state == 2) {
            handleHelpKey(keyCode);
        } else if (state == 3) {
            handleIntroKey(keyCode);
        } else if (state == 4) {
            handleStoryKey(keyCode);
        } else if (state == 5) {
            handleGameKey(keyCode);
        } else if (state == 6) {
            handleWeaponMenuKey(keyCode);
        } else if (state == 7) {
            handleItemMenuKey(keyCode);
        } else if (state == 8) {
            handleCodeKey(keyCode);
        } else if (state == 9) {
            handlePickupKey(keyCode);
        } else if (state == 10) {
            handleNpcKey(keyCode);
        } else if (state == 11) {
            handleGameOverKey(keyCode);
        } else if (state == 12) {
            handleLeaveDialogKey(keyCode);
        } else if (state == 13) {
            handleNoKeyDialogKey(keyCode);
        } else if (state == 14) {
            handleObjectiveKey(keyCode);
        }
    }

    /**
     * Up, left, 2 and 4 move the cursor up. Down, right, 6 and 8 reach the final else. Of the
     * other keys only 5, select and the left soft key act on the row.
     */
    private void handleTitleKey(int keyCode) {
        if (keyCode == -1 || keyCode == -3 || keyCode == 50 || keyCode == 52) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (keyCode != -2 && keyCode != -4 && keyCode != 54 && keyCode != 56) {
            if (keyCode == 53 || keyCode == -6 || keyCode == -5) {
                if (menuIndex == 0) {
                    state = 3;
                } else if (menuIndex == 1) {
                    loadGame();
                } else if (menuIndex == 2) {
                    returnState = 1;
                    state = 2;
                } else {
                    // Row 3 ends the program through Curse.quit.
                    Curse.quit();
                }
            }
        } else {
            menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        }
    }

    private void handleHelpKey(int keyCode) {
        // Closing help restores the saved screen. An overlay (above 5) gets its game view redrawn
        // underneath, and any screen 5 or above reloads its image group first.
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            pageIndex = 0;
            state = returnState;
            if (returnState > 5) {
                needsRedraw = true;
            }
            if (state >= 5) {
                loading = true;
            }
        } else if (keyCode == -1 || keyCode == -3 || keyCode == 50 || keyCode == 52) {
            if (pageIndex > 0) {
                pageIndex--;
            }
        } else if ((keyCode == -2 || keyCode == -4 || keyCode == 54 || keyCode == 56) && pageIndex < helpPages.length - 1) {
            pageIndex++;
        }
    }

    private void handleIntroKey(int keyCode) {
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            // On the last page a new game starts: initGame starts the map thread, and loading
            // swaps in the game images while it works.
            if (cursor < 5) {
                cursor++;
            } else {
                cursor = 0;
                initGame();
                state = 5;
                loading = true;
            }
        }
    }

    private void handleStoryKey(int keyCode) {
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            // After the sixth page the game returns to the title. The images loaded for the story
            // already serve the title.
            if (cursor < 5) {
                cursor++;
            } else {
                cursor = 0;
                state = 1;
                inputReady = false;
            }
        }
    }

    private void handleGameKey(int keyCode) {
        // 2 or up steps forward and 8 or down steps back, 1 and 3 side-step left and right, and
        // each move first checks the target tile with canMove.
        if (keyCode == -1 || keyCode == 50) {
            if (canMove(0)) {
                playerX += dirX[heading];
                playerY += dirY[heading];
                stepToggle = !stepToggle;
            }
        } else if (keyCode == -2 || keyCode == 56) {
            if (canMove(1)) {
                playerX -= dirX[heading];
                playerY -= dirY[heading];
                stepToggle = !stepToggle;
            }
        } else if (keyCode == 49) {
            if (canMove(2)) {
                playerX += dirX[(heading + 6) % 8];
                playerY += dirY[(heading + 6) % 8];
                stepToggle = !stepToggle;
            }
        } else if (keyCode == 51) {
            if (canMove(3)) {
                playerX += dirX[(heading + 2) % 8];
                playerY += dirY[(heading + 2) % 8];
                stepToggle = !stepToggle;
            }
        } else if (keyCode != -3 && keyCode != 52) {
            if (keyCode != -4 && keyCode != 54) {
                if (keyCode != -5 && keyCode != 53) {
                    if (keyCode == -6) {
                        menuCount = 0;
                        // menuCount is recounted here so the grid cursor stays within the listed
                        // entries.
                        for (int slot = 0; slot < itemCounts.length; ++slot) {
                            if (itemCounts[slot] > 0) {
                                menuCount++;
                            }
                        }
                        state = 7;
                        menuCursor = 0;
                    } else if (keyCode == -7) {
                        menuCount = 0;
                        for (int slot = 0; slot < itemOwned.length; ++slot) {
                            if (itemOwned[slot]) {
                                menuCount++;
                            }
                        }
                        state = 6;
                        menuCursor = 0;
                    } else if (keyCode == 55) {
                        // The map overlay also reads digit keys for secretCode, so the entry
                        // position is reset each time it opens.
                        state = 8;
                        codeIndex = 0;
                    } else if (keyCode == 57) {
                        saveGame();
                    } else if (keyCode == 48) {
                        state = 12;
                    }
                } else if (map[playerY + dirY[heading]][playerX + dirX[heading]] == 3) {
                    if (itemCounts[4] > 0) {
                        state = 4;
                        loading = true;
                    } else {
                        state = 13;
                    }
                } else if (weaponIndex > 0 && !attacking) {
                    // The gun spends one round of the loaded kind. When that kind runs out it
                    // switches to the other one, or to none (loadedAmmo -1, weaponIndex 0),
                    // which blocks further attacks.
                    if (equipSlot == 0) {
                        // For example, with 1 round of kind 0 and 16 of kind 1, firing leaves 0 of
                        // kind 0 and loads kind 1 (weaponIndex 2) for the next shot.
                        if (loadedAmmo == 0) {
                            itemCounts[0]--;
                            if (itemCounts[0] == 0) {
                                if (itemCounts[1] > 0) {
                                    loadedAmmo = 1;
                                    weaponIndex = 2;
                                } else {
                                    loadedAmmo = -1;
                                    weaponIndex = 0;
                                }
                            }
                        } else if (loadedAmmo == 1) {
                            itemCounts[1]--;
                            if (itemCounts[1] == 0) {
                                if (itemCounts[0] > 0) {
                                    loadedAmmo = 0;
                                    weaponIndex = 1;
                                } else {
                                    loadedAmmo = -1;
                                    weaponIndex = 0;
                                }
                            }
                        }
                        // No attack starts when the last round ran out and the gun was left with
                        // no ammo.
                        if (weaponIndex > 0) {
                            attacking = true;
                            lockFrame = 1;
                        }
                    } else {
                        attacking = true;
                        lockFrame = 1;
                    }
                }
            } else if (rotateReady) {
                turnStep = -1;
                stepToggle = !stepToggle;
                rotateReady = false;
                frameDelay = 200;
            }
        } else if (rotateReady) {
            turnStep = 1;
            stepToggle = !stepToggle;
            rotateReady = false;
            frameDelay = 200;
        }
        // Every key ends with a check of the tile under the player. Tile 8 opens the pickup only
        // while weapon 1 is not owned, tiles 9..13 always open it, and tile 14 opens the dialogue.
        if (map[playerY][playerX] == 8) {
            if (!itemOwned[1]) {
                state = 9;
            }
        } else if (map[playerY][playerX] >= 9 && map[playerY][playerX] <= 13) {
            state = 9;
        } else if (map[playerY][playerX] == 14) {
            state = 10;
        }
    }

    private void handleWeaponMenuKey(int keyCode) {
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            if (menuCount > 0) {
                // ownedIndex counts owned slots seen so far, so the match is the menuCursor-th
                // owned weapon. With only slot 1 owned, cursor 0 matches slot 1.
                int ownedIndex = -1;
                for (byte slot = 0; slot < itemOwned.length; ++slot) {
                    if (itemOwned[slot]) {
                        ownedIndex++;
                    }
                    if (menuCursor == ownedIndex) {
                        equipSlot = slot;
                        // Choosing the gun loads ammo kind 0 if any is left, otherwise kind 1,
                        // otherwise nothing. The axe always uses weaponIndex 3 and no ammo.
                        if (equipSlot == 0) {
                            if (itemCounts[0] > 0) {
                                weaponIndex = 1;
                                loadedAmmo = 0;
                            } else if (itemCounts[1] > 0) {
                                weaponIndex = 2;
                                loadedAmmo = 1;
                            } else {
                                weaponIndex = 0;
                                loadedAmmo = -1;
                            }
                        } else {
                            weaponIndex = (byte) (equipSlot + 2);
                            loadedAmmo = -1;
                        }
                        break;
                    }
                }
            }
            state = 5;
        } else if (keyCode == -7) {
            state = 5;
        } else if (keyCode == -1 || keyCode == 50) {
            // Up and down move a whole row of three, and left and right move one cell, staying
            // between 0 and menuCount - 1.
            if (menuCursor - 3 >= 0) {
                menuCursor -= 3;
            }
        } else if (keyCode == -2 || keyCode == 56) {
            if (menuCursor + 3 < menuCount) {
                menuCursor += 3;
            }
        } else if (keyCode == -3 || keyCode == 52) {
            if (menuCursor - 1 >= 0) {
                menuCursor--;
            }
        } else if ((keyCode == -4 || keyCode == 54) && menuCursor + 1 < menuCount) {
            menuCursor++;
        }
    }

    private void handleItemMenuKey(int keyCode) {
        if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
            if (keyCode == -7) {
                state = 5;
            } else if (keyCode == -1 || keyCode == 50) {
                if (menuCursor - 3 >= 0) {
                    menuCursor -= 3;
                }
            } else if (keyCode == -2 || keyCode == 56) {
                if (menuCursor + 3 < menuCount) {
                    menuCursor += 3;
                }
            } else if (keyCode == -3 || keyCode == 52) {
                if (menuCursor - 1 >= 0) {
                    menuCursor--;
                }
            } else if (keyCode == -4 || keyCode == 54) {
                if (menuCursor + 1 < menuCount) {
                    menuCursor++;
                }
            }
        } else {
            if (menuCount > 0) {
                int ownedIndex = -1;
                // Matches the menuCursor-th item with a count above zero, using the same counting
                // as the weapon menu.
                for (int slot = 0; slot < itemCounts.length; ++slot) {
                    if (itemCounts[slot] > 0) {
                        ownedIndex++;
                    }
                    if (menuCursor == ownedIndex) {
                        // Ammo kinds only change what the gun fires, and only while the gun is in
                        // use. Selecting the key item (slot 4) changes nothing.
                        if (slot == 0) {
                            if (equipSlot == 0) {
                                loadedAmmo = 0;
                                weaponIndex = 1;
                            }
                        } else if (slot == 1) {
                            if (equipSlot == 0) {
                                loadedAmmo = 1;
                                weaponIndex = 2;
                            }
                        } else if (slot >= 2 && slot <= 3) {
                            // With 310 health, a first-aid kit gives 330, which is clamped to 324,
                            // and one kit is used.
                            healthAndArmor[0] = (short) (healthAndArmor[0] + itemRestore[slot][0]);
                            healthAndArmor[1] = (short) (healthAndArmor[1] + itemRestore[slot][1]);
                            if (healthAndArmor[0] > maxHealthAndArmor[0]) {
                                healthAndArmor[0] = maxHealthAndArmor[0];
                            }
                            if (healthAndArmor[1] > maxHealthAndArmor[1]) {
                                healthAndArmor[1] = maxHealthAndArmor[1];
                            }
                            itemCounts[slot]--;
                        }
                        break;
                    }
                }
            }
            state = 5;
        }
    }

    private void handleCodeKey(int keyCode) {
        // 5, select and the left soft key leave the overlay. Any other key is checked as the next
        // digit of the sequence.
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            state = 5;
        } else if (keyCode == secretCode[codeIndex] + 48) {
            codeIndex++;
            if (codeIndex >= secretCode.length) {
                itemOwned[1] = true;
                itemCounts[0] = 512;
                itemCounts[1] = 512;
                itemCounts[2] = 100;
                healthAndArmor[0] = maxHealthAndArmor[0];
                healthAndArmor[1] = maxHealthAndArmor[1];
                codeIndex = 0;
            }
        } else {
            codeIndex = 0;
        }
    }

    private void handlePickupKey(int keyCode) {
        // Only 5, select and the left soft key take the item, after which the game resumes and the
        // tile is cleared. Tiles 9 and 10 add 8 ammo each, and tiles 11..13 add one item: tile 13
        // adds 1 to itemCounts[4].
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            byte tile = map[playerY][playerX];
            if (tile == 8) {
                if (!itemOwned[1]) {
                    itemOwned[1] = true;
                    map[playerY][playerX] = 0;
                }
            } else if (tile >= 9 && tile <= 13) {
                if (tile == 9 || tile == 10) {
                    itemCounts[tile - 9] += 8;
                } else {
                    itemCounts[tile - 9]++;
                }
                map[playerY][playerX] = 0;
            }
            state = 5;
        }
    }

    private void handleNpcKey(int keyCode) {
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            // Each 5, select or left soft key shows the next line.
            dialogueIndex++;
            // After the last line the figure counts as rescued and opens the pickup: the first
            // figure leaves the key, tile 13 (itemNames[4]), every other figure tile 12
            // (itemNames[3]).
            int speakerRow = map[playerY][playerX] - 14;
            if (dialogueIndex >= speakerIds[speakerRow].length) {
                dialogueIndex = 0;
                npcRescued[speakerRow] = true;
                state = 9;
                map[playerY][playerX] = (byte) (speakerRow > 0 ? 12 : 13);
            }
        }
    }

    private void handleGameOverKey(int keyCode) {
        // Game over returns to the title on 5, 0, select or either soft key. needsRedraw is
        // cleared so the title is not drawn over the game view.
        if (keyCode == -6 || keyCode == -7 || keyCode == -5
                || keyCode == 53 || keyCode == 48) {
            state = 1;
            needsRedraw = false;
            loading = true;
        }
    }

    private void handleLeaveDialogKey(int keyCode) {
        // Confirming drops every monster before returning to the title with an image reload. The
        // right soft key returns to the game.
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            needsRedraw = false;
            state = 1;
            loading = true;
            for (int i = 0; i < monsterCount; ++i) {
                monsters[i] = null;
            }
            monsters = null;
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (keyCode == -7) {
            state = 5;
        }
    }

    private void handleNoKeyDialogKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53) {
            state = 5;
        }
    }

    private void handleObjectiveKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53) {
            // Three pages, after which the game resumes.
            if (cursor < 2) {
                cursor++;
            } else {
                state = 5;
                cursor = 0;
            }
        }
    }

    /**
     * Direction 0 is forward, 1 back, 2 left (heading + 6) and 3 right (heading + 2). For heading
     * 0 at (50, 50), direction 2 checks (49, 50). The target must lie inside the grid and be empty
     * or a tile in 8..13.
     */
    private boolean canMove(int direction) {
        int targetX = -1, targetY = -1;
        if (direction == 0) {
            targetX = playerX + dirX[heading];
            targetY = playerY + dirY[heading];
        } else if (direction == 1) {
            targetX = playerX - dirX[heading];
            targetY = playerY - dirY[heading];
        } else if (direction == 2) {
            targetX = playerX + dirX[(heading + 6) % 8];
            targetY = playerY + dirY[(heading + 6) % 8];
        } else {
            targetX = playerX + dirX[(heading + 2) % 8];
            targetY = playerY + dirY[(heading + 2) % 8];
        }
        if (targetX >= 0 && targetX < 64 && targetY >= 0 && targetY < 64) {
            if (map[targetY][targetX] == 0) {
                return true;
            } else if (map[targetY][targetX] >= 8 && map[targetY][targetX] <= 13) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets savingRecord before the thread starts, so the save notice appears and keys wait until
     * the write ends.
     */
    private void saveGame() {
        savingRecord = true;
        Thread thread = new Thread() {
            private final GameCanvas game;

            {
                game = GameCanvas.this;
            }

            public void run() {
                // The record is 38 bytes, in this order: heading, equipSlot and loadedAmmo
                // (3), health and armor (4), two owned flags (2), the five counts (10),
                // weaponIndex (1), position (2), monsterCount and extraSpawns (2), the three spawn
                // counts (3) and the eleven rescue flags (11). loadGame reads the same fields in
                // the same order, so a change to one must be made in the other. For example, 324
                // is written as 2 and 68; both halves stay in 0..127 for values up to 16383.
                try {
                    // Short values are stored as two bytes: value / 128 and value % 128
                    byte[] data = new byte[38];
                    int i = 0;
                    data[i++] = game.heading;
                    data[i++] = game.equipSlot;
                    data[i++] = game.loadedAmmo;
                    for (int k = 0; k < 2; ++k) {
                        data[i++] = (byte) (game.healthAndArmor[k] / 128);
                        data[i++] = (byte) (game.healthAndArmor[k] % 128);
                    }
                    for (int k = 0; k < 2; ++k) {
                        if (game.itemOwned[k]) {
                            data[i++] = 1;
                        } else {
                            data[i++] = 0;
                        }
                    }
                    for (int k = 0; k < game.itemCounts.length; ++k) {
                        data[i++] = (byte) (game.itemCounts[k] / 128);
                        data[i++] = (byte) (game.itemCounts[k] % 128);
                    }
                    data[i++] = game.weaponIndex;
                    data[i++] = game.playerX;
                    data[i++] = game.playerY;
                    data[i++] = game.monsterCount;
                    data[i++] = game.extraSpawns;
                    data[i++] = game.spawnCounts[0];
                    data[i++] = game.spawnCounts[1];
                    data[i++] = game.spawnCounts[2];
                    for (int k = 0; k < game.npcRescued.length; ++k) {
                        if (game.npcRescued[k]) {
                            data[i++] = 1;
                        } else {
                            data[i++] = 0;
                        }
                    }
                    // Opening with true creates the store if it is missing. The first save adds
                    // the record, which becomes record 1, and later saves overwrite record 1.
                    RecordStore store = RecordStore.openRecordStore("Curse", true);
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    store.closeRecordStore();
                    // The pause keeps the save notice visible for half a second. savingRecord is
                    // cleared even when the write fails.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                game.savingRecord = false;
            }
        };
        thread.start();
    }

    private void loadGame() {
        readingRecord = true;
        Thread thread = new Thread() {
            private final GameCanvas game;

            {
                game = GameCanvas.this;
            }

            public void run() {
                byte[] record = null;
                try {
                    RecordStore store = RecordStore.openRecordStore("Curse", true);
                    // Without a saved record the flag drops and the title stays.
                    if (store.getNumRecords() <= 0) {
                        store.closeRecordStore();
                        game.readingRecord = false;
                        return;
                    }
                    record = store.getRecord(1);
                    store.closeRecordStore();
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    game.readingRecord = false;
                    return;
                }
                // A loaded game starts steady, with no turn or attack in progress.
                game.turnStep = 0;
                game.lockFrame = 0;
                int i = 0;
                game.heading = record[i++];
                game.equipSlot = record[i++];
                game.loadedAmmo = record[i++];
                for (int k = 0; k < 2; ++k) {
                    // Each short is rebuilt as high * 128 + low, the reverse of the encoding in
                    // saveGame.
                    int high = record[i++] * 128;
                    game.healthAndArmor[k] = (short) (high + record[i++]);
                }
                for (int k = 0; k < 2; ++k) {
                    if (record[i++] == 0) {
                        game.itemOwned[k] = false;
                    } else {
                        game.itemOwned[k] = true;
                    }
                }
                for (int k = 0; k < game.itemCounts.length; ++k) {
                    int high = record[i++] * 128;
                    game.itemCounts[k] = (short) (high + record[i++]);
                }
                game.weaponIndex = record[i++];
                game.playerX = record[i++];
                game.playerY = record[i++];
                game.monsterCount = record[i++];
                game.extraSpawns = record[i++];
                game.spawnCounts[0] = record[i++];
                game.spawnCounts[1] = record[i++];
                game.spawnCounts[2] = record[i++];
                for (int k = 0; k < game.npcRescued.length; ++k) {
                    if (record[i++] == 0) {
                        game.npcRescued[k] = false;
                    } else {
                        game.npcRescued[k] = true;
                    }
                }
                // Only counts and flags are saved, so loadMap places monsters, figures and pickups
                // at new random cells. loadMap sets loadingMap before readingRecord drops, so the
                // notices follow each other without a gap.
                game.monsters = new Monster[game.monsterCount];
                game.loadMap();
                game.readingRecord = false;
                game.state = 5;
                game.loading = true;
            }
        };
        thread.start();
    }
}
