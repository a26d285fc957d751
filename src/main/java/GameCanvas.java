/*
 * Runs a small alchemy role-playing game on a fixed 176×208 MIDP canvas as one integer state
 * machine. A background thread started by the constructor requests a repaint every 15 ms. paint
 * tests the current state in a fixed order of if-blocks, draws that screen and often advances
 * state, so a block that switches to a state tested further down also runs in the same paint. Key
 * events pass through keyPressed to handleInput, which only moves cursors and picks the next
 * state. Shared counters such as frame, offsetY, animTick and nextState carry animation progress
 * and transition targets between the two paths, while lasting game data sits in GameData's static
 * arrays.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas for drawing and key events, and implements Runnable so that the same object is
 * the body of its own repaint thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

/**
 * Current music player. playMusic closes and replaces it, and several states call stop on it
 * before they start a new track.
 */
private MidiPlayer player;
// [0]为音乐开关
private byte[] soundOn = { 1, 1, 0 };
/**
 * Screen state read by both paint and handleInput. Negative values belong to the intro, 0–4 to the
 * title and the home menu, and two- and three-digit values to sub-screens, field trips and battle.
 * 800–899 are scripted dialogues, and 900–902 are the transitions, each of which ends by copying
 * nextState into this field.
 */
private int state = -100;
/**
 * Target state for transitions 900 and 901, for the FIRE-to-continue waits in states 147, 159 and
 * 902, and for drawPagedDialogue. It must be set before any of these is entered.
 */
private int nextState;
/**
 * Last key code. keyPressed rewrites it to 3 for the cancel keys and to 4 for the confirm keys,
 * and a release or repeat clears it to 0.
 */
private int keyCode;
/**
 * Game action of the last key, such as UP, DOWN, LEFT, RIGHT or FIRE. getGameAction computes it
 * from the raw code before the cancel and confirm remapping.
 */
private int gameAction;
//界面属性
private int screenWidth;
/**
 * Fixed at 208 by the getHeight override rather than taken from the device, and every layout
 * position below is computed from it and screenWidth.
 */
private int screenHeight;
/**
 * Percent chance set on confirm screen 53. It is kept until state 56 compares nextRandom(100)
 * against it on the last crafting day.
 */
private int successRate;
// 随机数生成器
private Random random = new Random(100L);
// 日期
private int year = 1;
/**
 * The calendar starts at year 1, month 9, day 1. advanceDays rolls day 31 into the next month and
 * month 13 into the next year.
 */
private int month = 9;
private int day = 1;
//合成数量
private int craftCount = 1;
//文字颜色
private int textColor = 0;
//同伴情况，0为无，1为有一名同伴
private int partnerIndex = 0;
//字体
private Font font;
/**
 * Height of the medium system font. It is the row pitch of every list and of every menu cursor.
 */
private int lineHeight;
// 调色板
private int[] palette = { 16751001, 6737151, 11927493, 16768426, 13421772,
      16683000 };
// 动画计数
private int animTick = 0;
// 合成记录
private int[][] pendingCraft = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 } };
// 是否可加工
private boolean canCraft = true;
// 音乐是否切换
private boolean musicChanged = false;
// 动画方向
private boolean animReverse;
// 是否可逃跑
private boolean canEscape;
//单位属性
private int[][] combatStats = { new int[5], new int[5], new int[5], new int[5] };
//单位坐标
private int[][] positions = { { 128, 92 }, { 138, 122 }, { 48, 92 },
      { 38, 122 } };
//行动点
private int[] actionPoints = new int[6];
//行动类型：0为无 1为攻击 2为必杀 3为防御 4为逃跑
private int[] actionTypes = new int[5];
//攻击对象
private int[] targetIndex = new int[5];
// 图片资源
private Image titleImage;
/**
 * Current full-screen background. loadImage replaces it, and drawBattleScene and the home, town
 * and field screens draw it.
 */
private Image backgroundImage;
/**
 * Corner ornament that drawMenu draws at all four corners of each box.
 */
private Image cornerImage;
private Image cursorImage;
/**
 * Portraits 1 to 5 are swapped from one dialogue line to the next. portrait1 also heads status
 * pages 0 and 1 and the commission page.
 */
private Image portrait1;
private Image portrait2;
private Image portrait3;
private Image portrait4;
private Image portrait5;
private Image npcImage;
private Image catImage1;
private Image catImage2;
private Image catImage3;
private Image catImage4;
private Image catImage5;
private Image catImage6;
private Image catBackground;
private Image homeImage;
/**
 * Battle sprites: charImage0 for the leader in slot 0 and charImage1 for the partner in slot 1.
 * charImage0 also appears on the crafting screen.
 */
private Image charImage0;
private Image charImage1;
private Image waterImage;
private Image adventurerImage;
/**
 * cursorImage1 marks the chosen battle command, and cursorImage2 marks the chosen enemy target.
 */
private Image cursorImage1;
private Image cursorImage2;
private Image monsterImage;
private Image starImage;
//地点编号
private int locationId;
// 界面索引
private int selection = 0;
//战斗指令光标x坐标
private int colIndex;
//战斗指令光标y坐标
private int rowIndex;
//选择的对象
private int choice;
//当前索引
private int itemIndex;
/**
 * Gathering capacity left on the current trip. State 116 resets it to 60. The red bar in state 142
 * and the full-bag check in 148 both read it.
 */
private int bagSpace = 60;
//当前行动单位
private int turnIndex;
//总伤害量
private int damage = 0;
//动画y轴偏移
private int offsetY;
//显示文字偏移
private int textOffset;
//记录帧数
private int frame;
//显示文字
private String logText = null;
// 常用文本数组
private final String[] emptyMarker = { "0" };
/**
 * Home menu. Entry i leads to state 5 + i in handleInput.
 */
private final String[] mainMenu = { "调和", "装备", "信息", "外出", "系统" };
private final String[] combatLabels = { "LV", "HP", "攻击", "防御", "必杀" };
private final String[] statLabels = { "LV", "学识", "经验", "声望", "疲劳" };
/**
 * Info tabs. Entry i leads to state 71 + i.
 */
private final String[] tabNames = { "炼金", "冒险", "伙伴", "委托", "打扫" };
/**
 * Town destinations. Entry i leads to state (8 + i) × 10 + 1, which gives 81, 91, 101, 111 and
 * 121.
 */
private final String[] locationNames = { "飞翔亭", "武器屋", "图书馆", "郊外", "工房" };
private final String[] npcOptions = { "委托", "闲聊" };
/**
 * Two-row confirm list. choice 0 selects the first entry and choice 1 the second.
 */
private final String[] confirmOptions = { "确认", "放弃" };
/**
 * Field menu. Entry i leads to state 143 + i.
 */
private final String[] actionMenu = { "采集", "回家", "道具", "状态" };

/**
 * Returns a fixed width instead of the device's. The constructor copies this value into
 * screenWidth.
 */
public final int getWidth() {
   return 176;
}

public final int getHeight() {
   return 208;
}

/**
 * Caches the fixed size and the font metrics, switches to full-screen mode and starts the repaint
 * thread. state already starts at -100, so the first paint shows the notice screen.
 */
public GameCanvas() {
   screenWidth = getWidth();
   screenHeight = getHeight();
   font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   lineHeight = font.getHeight();
   setFullScreenMode(true);
   startThread();
}

/**
 * Starts a new thread with this canvas as its Runnable, and that thread runs the repaint loop in
 * run.
 */
private void startThread() {
   Thread thread = new Thread(this);
   thread.start();
}

/**
 * The game's loop: it requests a repaint every 15 ms for as long as the game runs.
 */
public final void run() {
   try {
      // Every animation counter in paint advances once per paint call, not per unit of wall time.
      // The speed of the game therefore follows how often paints actually happen.
      while (true) {
         this.repaint();
         Thread.sleep(15L);
      }
   } catch (InterruptedException error) {
      error.printStackTrace();
   }
}

public final void paint(Graphics graphics) {
   // The clip is reset at the start of every paint because drawBattleScene narrows it to the area
   // below the battle HUD.
   graphics.setClip(0, 0, 176, 220);
   // Notice screen. Anchor 17 centres each line horizontally on its top edge, and the lines sit
   // one font height apart around the middle. The screen then waits in state 902 for FIRE before
   // moving to -80.
   if (state == -100) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("- 声明 -", screenWidth / 2, screenHeight / 2
            - lineHeight * 4, 17);
      graphics.drawString("本游戏是由阿林独立", screenWidth / 2, screenHeight / 2
            - lineHeight * 3, 17);
      graphics.drawString("策划编程完成。音乐", screenWidth / 2, screenHeight / 2
            - lineHeight * 2, 17);
      graphics.drawString("及图片素材取自网络", screenWidth / 2, screenHeight / 2
            - lineHeight, 17);
      graphics.drawString("本试玩版本仅仅是游", screenWidth / 2, screenHeight / 2,
            17);
      graphics.drawString("戏的初期演示。更多", screenWidth / 2, screenHeight / 2
            + lineHeight, 17);
      graphics.drawString("信息请关注：", screenWidth / 2, screenHeight / 2
            + lineHeight * 2, 17);
      graphics.drawString("wap.studio.example", screenWidth / 2, screenHeight / 2
            + lineHeight * 3, 17);
      graphics.drawString("wap.studio.example/bbs/", screenWidth / 2, screenHeight / 2
            + lineHeight * 4, 17);
      this.nextState = -80;
      this.state = 902;
   }

   // Loads the intro and dialogue images. A failed load prints its trace and leaves that image
   // null. The logo goes into backgroundImage, and frame starts at -50 so that the wipe begins
   // off-screen. The state then falls through to -70 in this same paint.
   if (state == -80) {
      try {
         titleImage = Image.createImage("/res/title.png");
         cursorImage = Image.createImage("/res/cos.png");
         cornerImage = Image.createImage("/res/corner.png");
         portrait1 = Image.createImage("/res/mary1.png");
         portrait2 = Image.createImage("/res/mary2.png");
         portrait3 = Image.createImage("/res/mary3.png");
         portrait4 = Image.createImage("/res/mary4.png");
         portrait5 = Image.createImage("/res/mary5.png");
      } catch (IOException error) {
         error.printStackTrace();
      }

      this.loadImage("/res/logo.png");
      frame = -50;
      offsetY = 0;
      state = -70;
   }

   // Logo wipe. frame grows by 4 per paint from -50. A rectangle starting at x = frame covers the
   // logo to the right of it, and cursorImage rides its edge, so the logo is revealed from left to
   // right. After 60 paints frame reaches 190, which passes 188, and the heart animation starts.
   if (state == -70) {
      frame += 4;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, 44);
      graphics.fillRect(0, screenHeight - 44, screenWidth, 44);
      if (frame < 188) {
         graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
         graphics.setColor(16777215);
         graphics.fillRect(frame, 44, screenWidth, screenHeight - 88);
         graphics.drawImage(cursorImage, frame, screenHeight / 2, 3);
      } else {
         frame = 0;
         offsetY = 1;
         state = -60;
      }
   }

   // Heart shower. frame grows by 2 up to 180, about 90 paints. Four columns of hearts at y = 100
   // + frame / 2 drift downward and take random colours from palette[0..2]. Extra staggered rows
   // join once frame passes 25, 45 and 65. The first row is skipped whenever frame % 3 is 2, which
   // makes it flicker.
   if (state == -60) {
      frame += 2;
      if (frame < 180) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);

         for (int column = 0;
              column < 4; ++column) {
            if (frame % 3 < 2) {
               graphics.setColor(palette[nextRandom(3)]);
               drawHeart(graphics, 60 + column * 15, 100 + frame / 2);
            }

            if (frame > 25) {
               graphics.setColor(palette[nextRandom(3)]);
               drawHeart(graphics, 70 + column * 15, 100 + frame / 2 - 10);
            }

            if (frame > 45) {
               graphics.setColor(palette[nextRandom(3)]);
               drawHeart(graphics, 60 + column * 15, 100 + frame / 2 - 20);
            }

            if (frame > 65) {
               graphics.setColor(palette[nextRandom(3)]);
               drawHeart(graphics, 70 + column * 15, 100 + frame / 2 - 30);
            }
         }

         // The logo and the top and bottom black bars are drawn after the hearts, so they cover
         // any hearts passing behind them.
         graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 44);
         graphics.fillRect(0, screenHeight - 44, screenWidth, 44);
      } else {
         frame = 0;
         state = -50;
      }
   }

   // One-paint setup. It loads the town image and starts the looping opening music once, and sets
   // musicChanged so that state 2 later swaps in the home track.
   if (state == -50) {
      frame = 0;
      offsetY = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      loadImage("/res/city.png");
      if (!musicChanged) {
         musicChanged = true;
         playMusic("open", true);
      }

      state = -49;
   }

   // Story crawl. frame counts from 1 to 1800. During the first 36 paints the black bars open from
   // the centre by one pixel each per paint while the image rises by frame / 2. Page 0 of
   // storyLines is typed at one character per 2 paints.
   if (state == -49) {
      ++frame;
      if (frame <= 300) {
         if (frame <= 36) {
            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight
                  / 2 + 20 - frame / 2, 3);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight / 2 - frame);
            graphics.fillRect(0, screenHeight / 2 + frame, screenWidth,
                  screenHeight / 2 - frame);
            if (frame <= GameData.storyLines[0].length() * 2) {
               this.drawDialogue(graphics, frame / 2, GameData.storyLines[0]);
            }
         }
      } else if (frame < 1800) {
         // Each block of 300 paints shows page frame / 300, so frame 650 is page 2 at local count
         // 50, which types 25 characters. The text stops growing after length × 2 paints, and
         // frame 1800 hands over to the wipe to -30.
         int page = frame / 300;
         if (frame <= page * 300 + GameData.storyLines[page].length() * 2) {
            this.drawDialogue(graphics, (frame - page * 300) / 2,
                  GameData.storyLines[page]);
         }
      } else {
         frame = 0;
         offsetY = 0;
         nextState = -30;
         state = 901;
      }
   }

   // Arrow animation. offsetY is the direction and flips when frame passes ±300, so frame swings
   // back and forth and drawArrow widens and narrows with it. Cancel in handleInput leaves through
   // the wipe to -30.
   if (state == -45) {
      if (frame > 300) {
         offsetY = -1;
      } else if (frame < -300) {
         offsetY = 1;
      }

      frame += offsetY;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.drawArrow(graphics, screenWidth / 2, 40);
   }

   // Loads every remaining town, field, crafting and battle image, then falls through to the title
   // screen in state 0.
   if (state == -30) {
      try {
         npcImage = Image.createImage("/res/npc1.png");
         catImage1 = Image.createImage("/res/cat1.png");
         catImage2 = Image.createImage("/res/cat2.png");
         catImage3 = Image.createImage("/res/cat3.png");
         catImage4 = Image.createImage("/res/cat4.png");
         catImage5 = Image.createImage("/res/cat5.png");
         catImage6 = Image.createImage("/res/cat6.png");
         catBackground = Image.createImage("/res/cat1bg.png");
         homeImage = Image.createImage("/res/home2.png");
         charImage0 = Image.createImage("/res/char0.png");
         charImage1 = Image.createImage("/res/char1.png");
         monsterImage = Image.createImage("/res/mon0.png");
         waterImage = Image.createImage("/res/water.png");
         adventurerImage = Image.createImage("/res/adv1.png");
         cursorImage1 = Image.createImage("/res/cos1.png");
         cursorImage2 = Image.createImage("/res/cos2.png");
         starImage = Image.createImage("/res/star.png");
      } catch (IOException error) {
            error.printStackTrace();
      }

      state = 0;
   }

   // This state only requests another paint.
   if (state == -1) {
      this.repaint();
   }

   // Title screen. It is drawn once, then state 1 waits for FIRE or confirm, which wipes to state
   // 2.
   if (state == 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      loadImage("/res/home.png");
      graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
      graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
      drawOutlinedText(graphics, "按5键开始", screenWidth / 2, screenHeight
            - 20, 17, 16777215);
      state = 1;
      repaint();
   }

   // Entry to the home screen. The title image reference is dropped. When musicChanged is set, as
   // after the opening, a trip home or a lost battle, the home track replaces the current one and
   // the flag is cleared.
   if (state == 2) {
      titleImage = null;
      graphics.setColor(16772046);
      graphics.fillRect(0, 0, 176, 220);
      loadImage("/res/home.png");
      state = 3;
      if (musicChanged) {
         player.stop();
         playMusic("home", true);
         musicChanged = false;
      }
   }

   // Draws home with the date and money boxes, then either starts the tutorial dialogue or shows a
   // greeting and opens the main menu. State 4 below redraws only the menu and its cursor.
   if (state == 3) {
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
      drawDateBox(graphics, 5, 5);
      drawMoneyBox(graphics, screenWidth - 80, 5);
      // eventFlags[0] stays 0 only until state 801 runs, so the tutorial plays once.
      if (GameData.eventFlags[0] == 0) {
         this.state = 800;
      } else {
         this.drawPortraitDialogue(graphics, this.portrait1, "今天也要努力哦");
         this.state = 4;
      }
   }

   // handleInput moves selection from 0 to 4, and FIRE turns it into state 5 to 9.
   if (state == 4) {
      drawMenu(graphics, 5, 40, 40, mainMenu);
      drawCursor(graphics, screenWidth / 2 - 40, 42 + selection * lineHeight);
   }

   // Crafting list. Six icons are spaced from gap = (176 − 96) / 6 = 13, giving x = 13, 42, 71,
   // 100, 129 and 158. A triple frame surrounds the first four items and their stock,
   // itemStats[row][2]. Items whose unlockFlags entry is 0 are drawn in another colour, and
   // rowIndex 0–3 picks one.
   if (state == 5) {
      drawMenu(graphics, 17, screenWidth / 2 - 1, 0, emptyMarker);
      int gap = (screenWidth - 96) / 6;
      graphics.drawImage(catImage1, gap, 15, 3);
      graphics.drawImage(catImage2, gap * 2 + 16, 15, 3);
      graphics.drawImage(catImage3, (gap + 16) * 2 + gap, 15, 3);
      graphics.drawImage(catImage4, (gap + 16) * 3 + gap, 15, 3);
      graphics.drawImage(catImage5, (gap + 16) * 4 + gap, 15, 3);
      graphics.drawImage(catImage6, (gap + 16) * 5 + gap, 15, 3);
      graphics.setColor(14194792);
      graphics.drawRect(10, 40, screenWidth - 25, screenHeight - 90);
      graphics.drawRect(11, 41, screenWidth - 27, screenHeight - 92);
      graphics.drawRect(12, 42, screenWidth - 29, screenHeight - 94);
      this.drawPortraitDialogue(graphics, portrait1, ".......");
      int row = 0;

      while (row < 4) {
         int color = 0;
         if (GameData.unlockFlags[row] == 0) {
            color = 13421772;
         }

         drawOutlinedText(graphics, GameData.itemNames[row], 50, 50 + lineHeight *
               row, 20, color);
         drawOutlinedText(graphics, "×" + GameData.itemStats[row][2], screenWidth - 40,
               50 + lineHeight * row, 20, color);

         ++row;
      }

      drawCursor(graphics, screenWidth / 2 - 60, 48 + rowIndex * lineHeight);
   }

   // Recipe view for item rowIndex. craftCount is reset to 1 on every paint here, so the quantity
   // screen 52 always opens at 1. A locked item shows no recipe and leaves canCraft false.
   if (state == 51) {
      craftCount = 1;
      graphics.setColor(16772046);
      graphics.fillRect(13, 43, screenWidth - 31, screenHeight - 96);
      graphics.drawImage(catBackground, 18, 50, 20);
      drawBorderedText(graphics, "LV  " + GameData.itemStats[rowIndex][0],
            screenWidth / 2, 50 + lineHeight, 20, 8939576);
      graphics.setColor(0);
      graphics.drawString(GameData.itemNames[rowIndex], screenWidth / 2, 50, 20);
      int length;
      if (GameData.unlockFlags[rowIndex] == 1) {
         length = GameData.recipes[rowIndex][0].length();
         char[] codes = GameData.recipes[rowIndex][0].toCharArray();

         for (int idx = 0; idx < length; ++idx) {
            // A recipe character from '0' to '9' names a gathering place in placeNames. Any other
            // character c names itemNames[c - 65], so 'A' is item 0. Each character's quantity is
            // the single digit at the same position in recipes[row][1].
            if (codes[idx] - 48 < 10) {
               drawOutlinedText(graphics, GameData.placeNames[codes[idx] - 48] + " 采集到",
                     50, 60 + lineHeight * (2 + idx), 20, 0);
               canCraft = false;
            } else {
               drawOutlinedText(graphics,
                     GameData.itemNames[codes[idx] - 48 - 17], 50, 60 + lineHeight *
                           (2 + idx), 20, 0);
               drawOutlinedText(graphics,
                     "×" + GameData.recipes[rowIndex][1].charAt(idx),
                     screenWidth - 40, 60 + lineHeight * (2 + idx), 20,
                     0);
               canCraft = true;
            }

            // canCraft is rewritten for every recipe character, so it ends as the last character
            // set it. A trailing place digit therefore blocks crafting, and the prompt that
            // remains on screen is the one drawn for that last character.
            if (canCraft) {
               drawPortraitDialogue(graphics, portrait1, "制作吗?");
            } else {
               drawPortraitDialogue(graphics, portrait1, "");
            }
         }
      } else {
         canCraft = false;
      }
   }

   // Quantity screen. pendingCraft rows 0–2 receive each ingredient's item index and total need,
   // craftCount × amount. Row 3 column 0 gets the ingredient count and row 4 column 1 the batch
   // size, which leaves room for three ingredients. For example, an amount of 3 with craftCount 2
   // needs 6, so a stock of 5 is drawn in red and not counted.
   if (state == 52) {
      graphics.setColor(16772046);
      graphics.fillRect(13, 43, screenWidth - 31, screenHeight - 96);
      int code = 0;
      int enoughCount = 0;
      int length = GameData.recipes[rowIndex][0].length();
      char[] codes = GameData.recipes[rowIndex][0].toCharArray();
      pendingCraft[3][0] = length;

      for (int idx = 0; idx < length; ++idx) {
         code = codes[idx] - 48;
         // Quantities are single digits read from recipes[rowIndex][1], so '3' gives 3. Item
         // indexes come from code − 17, the same 'A' = item 0 mapping used in state 51.
         int amount = GameData.recipes[rowIndex][1].charAt(idx) - 48;
         drawOutlinedText(graphics, GameData.itemNames[code - 17], 30,
               50 + lineHeight * (2 + idx), 20, 0);
         drawOutlinedText(graphics, "×" + amount, screenWidth - 80,
               50 + lineHeight * (2 + idx), 20, 0);
         if (GameData.itemStats[code - 17][2] < craftCount * amount) {
            textColor = 16711680;
         } else {
            textColor = 0;
            ++enoughCount;
         }

         // canCraft holds only when every ingredient checked so far has enough stock, and after
         // the last pass it covers all of them.
         canCraft = enoughCount == length;
         drawOutlinedText(graphics, "/" + craftCount * amount, screenWidth - 50,
               50 + lineHeight * (2 + idx), 20, textColor);
         pendingCraft[idx][0] = code - 17;
         pendingCraft[idx][1] = craftCount * amount;
         pendingCraft[4][1] = craftCount;
      }

      drawOutlinedText(graphics, "数量 " + craftCount, screenWidth / 2 - 40,
            screenHeight - 80, 20, 0);
      drawPortraitDialogue(graphics, portrait1, "制作多少个呢?");
   }

   if (state == 53) {
      // Rate = (alchemy level + 1) × 100 − item level × 100 − fatigue (alchemistStats[4], shown as
      // 疲劳). Level 1, item level 1 and fatigue 20 give 80, which picks the second portrait because
      // the first needs more than 80. Against nextRandom(100), values of 100 or more always
      // succeed and values at or below 0 always fail.
      successRate = (GameData.alchemistStats[0] + 1) * 100 - GameData.itemStats[rowIndex][0] * 100 - GameData.alchemistStats[4];
      if (successRate > 80) {
         drawPortraitDialogue(graphics, portrait4, "成功率" + successRate + "%");
      } else if (successRate > 60) {
         drawPortraitDialogue(graphics, portrait1, "成功率" + successRate + "%");
      } else if (successRate > 30) {
         drawPortraitDialogue(graphics, portrait2, "成功率" + successRate + "%");
      } else {
         drawPortraitDialogue(graphics, portrait3, "成功率" + successRate + "%");
      }

      drawOutlinedText(graphics, "需要" + GameData.itemStats[rowIndex][1] + "天", 50,
            screenHeight - lineHeight - 4, 20, 0);
      // Row 3 column 1 takes the item's crafting days from itemStats[rowIndex][1], and row 4
      // column 0 takes the product index. State 56 counts those days down.
      pendingCraft[3][1] = GameData.itemStats[rowIndex][1];
      pendingCraft[4][0] = rowIndex;
      drawMenu(graphics, 2, 40, screenHeight / 2 - lineHeight, confirmOptions);
      drawCursor(graphics, screenWidth / 2 - 40, screenHeight / 2 - lineHeight
            + choice * lineHeight);
   }

   // Shortage message. FIRE or cancel returns to the quantity screen.
   if (state == 54) {
      drawPortraitDialogue(graphics, portrait1, "材料不够……");
   }

   // Materials leave stock here, before the success roll in 56, so a failed batch still uses them
   // up. animTick restarts the per-day count.
   if (state == 55) {
      loadImage("/res/home.png");
      graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
      drawPortraitDialogue(graphics, portrait1, "调制中……");

      for (int idx = 0; idx < pendingCraft[3][0]; ++idx) {
         GameData.itemStats[pendingCraft[idx][0]][2] -=
               pendingCraft[idx][1];
      }

      animTick = 0;
      state = 56;
   }

   // Crafting animation. Every 51 paints, once animTick passes 50, one day is counted: fatigue
   // rises by 2 up to a cap of 100 and advanceDays runs. When the remaining days in
   // pendingCraft[3][1] reach 0, nextRandom(100) < successRate decides the result, so a rate of 80
   // succeeds on rolls 0–79.
   if (state == 56) {
      ++animTick;
      graphics.drawImage(homeImage, screenWidth / 2, screenHeight / 2, 3);
      graphics.drawImage(charImage0, 80, 80, 3);
      if (animTick % 2 == 0) {
         graphics.drawImage(waterImage, 50, 86, 3);
      }

      if (animTick > 50) {
         GameData.alchemistStats[4] += 2;
         if (GameData.alchemistStats[4] > 100) {
            GameData.alchemistStats[4] = 100;
         }

         --pendingCraft[3][1];
         advanceDays(1);
         if (pendingCraft[3][1] == 0) {
            if (nextRandom(100) < successRate) {
               // Success adds the batch to stock and to alchemistStats[1], shown as 学识. Reaching
               // level × 100 raises the level by one and keeps the remainder: at level 1, 95 plus
               // a batch of 10 gives 105, so the level becomes 2 and the stat becomes 5.
               GameData.itemStats[pendingCraft[4][0]][2] += pendingCraft[4][1];
               GameData.alchemistStats[1] += pendingCraft[4][1];
               if (GameData.alchemistStats[1] >= GameData.alchemistStats[0] * 100) {
                  GameData.alchemistStats[1] = GameData.alchemistStats[1] - GameData.alchemistStats[0] * 100;
                  ++GameData.alchemistStats[0];
               }

               state = 57;
            } else {
               // Failure adds 10 fatigue, also capped at 100.
               GameData.alchemistStats[4] += 10;
               if (GameData.alchemistStats[4] > 100) {
                  GameData.alchemistStats[4] = 100;
               }

               state = 58;
            }
         } else {
            animTick = 0;
         }
      }

      drawDateBox(graphics, 5, 10);
   }

   if (state == 57) {
      drawPortraitDialogue(graphics, portrait4, "调制成功！");
   }

   if (state == 58) {
      drawPortraitDialogue(graphics, portrait3, "调制失败……");
   }

   // Equipment screen. It shows only a message, waits in 902 and returns home to state 3.
   if (state == 6) {
      drawPortraitDialogue(graphics, portrait1, "没有装备");
      nextState = 3;
      state = 902;
   }

   // Info tab menu drawn over the last background. itemIndex 0–4 maps to states 71–75.
   if (state == 7) {
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
      drawMenu(graphics, 5, 40, 40, tabNames);
      drawCursor(graphics, screenWidth / 2 - 40, 42 + itemIndex * lineHeight);
   }

   if (state == 71) {
      drawStatusPage(graphics, 0);
   }

   if (state == 72) {
      drawStatusPage(graphics, 1);
   }

   if (state == 73) {
      drawStatusPage(graphics, 2);
   }

   // Commission page, read from alchemistStats[7..9]. A quantity of 0 counts as no commission, and
   // fewer than 3 days left are drawn in a warning colour.
   if (state == 74) {
      drawMenu(graphics, 6, screenWidth / 2 - lineHeight, lineHeight,
            emptyMarker);
      graphics.drawImage(portrait1, screenWidth / 2 - 60, 25, 20);
      drawOutlinedText(graphics, "委托", screenWidth / 2, 20 + lineHeight, 20,
            0);
      if (GameData.alchemistStats[8] != 0) {
         drawOutlinedText(graphics, "委托道具 " +
               GameData.itemNames[GameData.alchemistStats[7]], screenWidth /
               2 - 40, 20 + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, "需要数量 " + GameData.alchemistStats[8],
               screenWidth / 2 - 40, 20 + lineHeight * 4, 20, 0);
         if (GameData.alchemistStats[9] < 3) {
            drawOutlinedText(graphics, "剩余天数 " + GameData.alchemistStats[9],
                  screenWidth / 2 - 40, 20 + lineHeight * 5, 20, 16711680);
         } else {
            drawOutlinedText(graphics, "剩余天数 " + GameData.alchemistStats[9],
                  screenWidth / 2 - 40, 20 + lineHeight * 5, 20, 0);
         }
      } else {
         drawOutlinedText(graphics, "没有委托", screenWidth / 2 - 40, 20 +
               lineHeight * 4, 20, 0);
      }
   }

   // Cleaning confirmation. choice 0 spends a day to lower fatigue by 30, and choice 1 returns to
   // the tab menu.
   if (state == 75) {
      drawPortraitDialogue(graphics, portrait1, "玛丽最爱清洁了");
      drawMenu(graphics, 2, 40, screenHeight / 2 - lineHeight, confirmOptions);
      drawCursor(graphics, screenWidth / 2 - 40, screenHeight / 2 - lineHeight
            + choice * lineHeight);
   }

   // Going out loads the town image. Until the partner has been met, it runs the meeting dialogue
   // before showing the location menu.
   if (state == 8) {
      loadImage("/res/city.png");
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
      // eventFlags[1] gates the one-time meeting with the partner; state 819 sets it.
      if (GameData.eventFlags[1] == 0) {
         this.state = 810;
      } else {
         selection = 0;
         this.state = 10;
      }
   }

   // System entry. It shows a not-open message, waits in 902 and returns to the main menu.
   if (state == 9) {
      drawPortraitDialogue(graphics, portrait1, "DEMO版没有开放");
      nextState = 4;
      state = 902;
   }

   // States 92, 93 and 96 only redirect, either to the not-open message or back to the main menu.
   if (state == 92) {
      state = 9;
   }

   if (state == 93) {
      state = 9;
   }

   if (state == 96) {
      state = 4;
   }

   // Location menu with the date, money and the five destinations. handleInput turns selection
   // into 81, 91, 101, 111 or 121.
   if (state == 10) {
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
      drawDateBox(graphics, 5, 5);
      drawMoneyBox(graphics, screenWidth - 80, 5);
      drawPortraitDialogue(graphics, portrait2, "要去哪里好捏？");
      drawMenu(graphics, 5, 50, 40, locationNames);
      drawCursor(graphics, screenWidth / 2 - 45, 42 + selection * lineHeight);
   }

   // Pub. Its image is loaded once, then state 86 redraws the keeper's menu every paint: rowIndex
   // 0 opens commissions (82) and 1 opens the chat (85).
   if (state == 81) {
      loadImage("/res/pub.png");
      state = 86;
   }

   if (state == 86) {
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
      drawPortraitDialogue(graphics, npcImage, "玛丽气色不错，要来点什么吗？");
      drawMenu(graphics, 2, 40, 40, npcOptions);
      drawCursor(graphics, screenWidth / 2 - 40, 42 + rowIndex * lineHeight);
   }

   if (state == 82) {
      // alchemistStats[7..10] hold the commission's item, quantity, days left and reward. Item 0
      // means no commission; an active one goes straight to the turn-in check.
      if (GameData.alchemistStats[7] == 0) {
         drawMenu(graphics, 6, screenWidth / 2 - lineHeight, lineHeight, emptyMarker);
         graphics.drawImage(npcImage, screenWidth / 2 - 60, 25, 20);
         drawOutlinedText(graphics, "委托", screenWidth / 2, 20 + lineHeight, 20, 0);
         drawOutlinedText(graphics, "报酬 1000", screenWidth / 2, 20 + lineHeight * 2, 20, 0);
         drawOutlinedText(graphics, "委托道具 " + GameData.itemNames[1], screenWidth / 2 - 40, 20 + lineHeight * 3,
               20, 0);
         drawOutlinedText(graphics, "需要数量 10个", screenWidth / 2 - 40, 20 + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "委托天数 15天", screenWidth / 2 - 40, 20 + lineHeight * 5, 20, 16711680);
      } else {
         state = 84;
      }
   }

   // Accepting writes the fixed commission on every paint while 83 is shown: item 1, quantity 10,
   // 15 days and a reward of 1000. FIRE returns to the pub menu.
   if (state == 83) {
      this.drawPortraitDialogue(graphics, this.portrait4, "这么简单的事，对玛丽来说轻而易举！");
         GameData.alchemistStats[7] = 1;
         GameData.alchemistStats[8] = 10;
         GameData.alchemistStats[9] = 15;
         GameData.alchemistStats[10] = 1000;
   }

   // Turn-in check. With 0 days left the commission slots are cleared. With enough of the item in
   // stock, the quantity is removed, the reward is added to money, slots 7–9 are cleared and the
   // closing dialogue 820 follows. Otherwise nothing changes.
   if (state == 84) {
      if (GameData.alchemistStats[9] < 1) {
         this.drawPortraitDialogue(graphics, this.npcImage, "玛丽你太慢啦，委托已过期");
         GameData.alchemistStats[7] = 0;
         GameData.alchemistStats[8] = 0;
         GameData.alchemistStats[9] = 0;
         GameData.alchemistStats[10] = 0;
      } else if (GameData.itemStats[GameData.alchemistStats[7]][2] >= GameData.alchemistStats[8]) {
         this.drawPortraitDialogue(graphics, this.npcImage, "恩，十分感谢，这是报酬1000银币");
         GameData.itemStats[GameData.alchemistStats[7]][2] -= GameData.alchemistStats[8];
         GameData.money += GameData.alchemistStats[10];
         GameData.alchemistStats[7] = 0;
         GameData.alchemistStats[8] = 0;
         GameData.alchemistStats[9] = 0;
         this.state = 820;
      } else {
         this.drawPortraitDialogue(graphics, this.portrait3, "货还没做齐呢！");
      }
   }

   // Chatting opens the second gathering place by giving it a travel time of 3 days. State 112
   // treats a travelDays value of 0 as closed.
   if (state == 85) {
      this.drawPortraitDialogue(graphics, this.npcImage, "不远处的湖泊是采集泉水的好去处");
         GameData.travelDays[1] = 3;
   }

   if (state == 91) {
      this.drawPortraitDialogue(graphics, this.portrait2, "还在装修中...");
   }

   if (state == 101) {
      this.drawPortraitDialogue(graphics, this.portrait3, "大哭，我再也不要念书...");
   }

   if (state == 121) {
      this.state = 2;
   }

   // Town gate. It loads the gate image and resets selection for the list of places.
   if (state == 111) {
      this.loadImage("/res/gate.png");
      this.selection = 0;
      this.state = 112;
   }

   if (state == 112) {
      graphics.drawImage(this.backgroundImage, this.screenWidth / 2, 0, 17);
         this.drawPortraitDialogue(graphics, this.portrait1, "去哪个地方采集好呢");
         this.drawMenu(graphics, 5, 40, 40, GameData.placeNames);

         // Rows of places whose travelDays is 0 are painted over with the menu fill colour, which
         // hides their names. handleInput also stops DOWN at the first closed place.
         for (int idx = 0; idx < 5; ++idx) {
         if (GameData.travelDays[idx] == 0) {
            graphics.setColor(16772046);
            graphics.fillRect(this.screenWidth / 2 - 21, idx * this.lineHeight + 44, 42, this.lineHeight + 2);
         }
      }

      this.drawCursor(graphics, this.screenWidth / 2 - 40, 42 + this.selection * this.lineHeight);
   }

   // Travel confirmation, showing the travel days for the place in selection. choice 0 departs and
   // choice 1 backs out.
   if (state == 114) {
      this.drawPortraitDialogue(graphics, this.portrait1, "前往" + GameData.placeNames[selection] + "需要" + GameData.travelDays[selection] + "天");
      this.drawMenu(graphics, 2, 40, this.screenHeight / 2 - this.lineHeight, this.confirmOptions);
      this.drawCursor(graphics, this.screenWidth / 2 - 40, this.screenHeight / 2 - this.lineHeight + this.choice * this.lineHeight);
   }

   if (state == 115) {
      this.drawPortraitDialogue(graphics, this.portrait3, "怕怕，还是不去好了……");
   }

   // Departure. It prepares the trip, and FIRE then wipes to 141. locationId keeps the chosen
   // place for the field image and the gathering rules.
   if (state == 116) {
      this.drawPortraitDialogue(graphics, this.portrait4, "无敌玛丽的冒险旅行--出发！");
         // bagSpace is the gathering capacity for the whole trip; 148 treats 0 as a full bag.
         bagSpace = 60;
         rowIndex = 0;
         nextState = 141;
         locationId = this.selection;
   }

   // Arrival. It loads the image named by locationId, switches to the track named after selection
   // and resets the status page index. Escaping a battle and winning one both come back here,
   // which restarts the field music.
   if (state == 141) {
      loadImage("/res/loca" + this.locationId + ".png");
         player.stop();
         playMusic("loca" + this.selection, true);
         itemIndex = 0;
         state = 142;
   }

   // Field menu. The red bar shows used capacity, and rowIndex 0–3 leads to states 143–146.
   if (state == 142) {
      graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
     drawPortraitDialogue(graphics, portrait1, "好清新的空气啊");
     graphics.setColor(16711680);
     // Red bar of used capacity: bagSpace 45 gives (60 − 45) × 176 / 60 = 44 pixels.
     graphics.fillRect(0, screenHeight - 50, (60 - bagSpace) * 176 / 60, 5);
     drawDateBox(graphics, 5, 10);
     drawMenu(graphics, 4, 40, 40, actionMenu);
     drawCursor(graphics, screenWidth / 2 - 40, 42 + rowIndex * lineHeight);
   }

   // Gathering roll. nextRandom(10) of 5–9, half the time, gathers in state 148. A roll of 0–4
   // spends a day and meets a monster in 151.
   if (state == 143) {
      if (nextRandom(10) > 4) {
         this.state = 148;
      } else {
         advanceDays(1);
         this.state = 151;
      }
   }

   // Heading home. It sets musicChanged so that state 2 switches to the home track, and FIRE wipes
   // there.
   if (state == 144) {
      this.drawPortraitDialogue(graphics, this.portrait4, "也差不多该回去了，大丰收");
         musicChanged = true;
         nextState = 2;
   }

   if (state == 145) {
      state = 142;
   }

   // Status pages in the field. itemIndex 0–3 comes from handleInput, but drawStatusPage has cases
   // only for 0–2, so index 3 draws nothing.
   if (state == 146) {
      this.drawStatusPage(graphics, this.itemIndex);
   }

   if (state == 147) {
      this.drawPortraitDialogue(graphics, this.portrait1, "背包已经装不下了");
         nextState = 142;
   }

   // A full bag leads to the warning in 147 without spending a day. Otherwise a day passes and
   // state 149 gathers.
   if (state == 148) {
      if (bagSpace <= 0) {
         this.state = 147;
      } else {
         advanceDays(1);
         this.state = 149;
      }
   }

   // Gathers each of the first four items whose recipes[idx][0] is the same String as
   // placeCodes[locationId], compared with ==. The amount is nextRandom(10 − item level) +
   // nextRandom(3) + 1, so level 1 gives 1–11, and the level must stay below 10 for the bound to
   // be positive. logText collects one line per item for state 150.
   if (state == 149) {
      logText = "";
         int amount = 0;

         for (int idx = 0; idx <= 3; ++idx) {
            if (GameData.recipes[idx][0] == GameData.placeCodes[locationId]) {
               amount = nextRandom(10 - GameData.itemStats[idx][0]) + nextRandom(3) + 1;
               bagSpace -= amount;
            // Each unit gathered uses one unit of bagSpace, and an overrun is taken back from the
            // amount. With 3 left and a roll of 5, bagSpace reaches -2, amount becomes 3, and
            // bagSpace is then clamped to 0.
            if (bagSpace < 0) {
               amount += bagSpace;
            }

            GameData.itemStats[idx][2] += amount;
            logText = logText + "采集到" + GameData.itemNames[idx] + amount + "个。";
            if (bagSpace < 0) {
               bagSpace = 0;
               break;
            }
         }
      }

      state = 150;
   }

   if (state == 150) {
      drawPagedDialogue(graphics, portrait1, logText, 142);
   }

   // Monster sighting. FIRE wipes to state 152, which sets up the battle.
   if (state == 151) {
      drawPortraitDialogue(graphics, portrait5, "什么东西！？");
         nextState = 152;
   }

   if (state == 152) {
      this.player.stop();
         this.playMusic("battle", true);

         // Rows 0–1 copy the party from GameData.unitStats, rows 2–3 are two copies of the same
         // enemy from enemyStats[0]; column 1 is HP. The inner loop also clears AP slots 0–4 on
         // every pass.
         for (int unit = 0; unit < 4; ++unit) {
         for (int stat = 0; stat < 5; ++stat) {
            if (unit < 2) {
               this.combatStats[unit][stat] = GameData.unitStats[unit][stat];
            } else {
               this.combatStats[unit][stat] = GameData.enemyStats[0][stat];
            }

            actionPoints[stat] = 0;
         }
      }

         // actionPoints slots 4 and 5 double as battle control. Slot 4 is the party index now
         // choosing a command, and slot 5 is the last index that chooses: 1 once a partner has
         // joined, otherwise 0. canEscape allows escape attempts until one fails.
         this.state = 153;
         actionPoints[4] = 0;
         canEscape = true;
         if (partnerIndex > 0) {
         actionPoints[5] = 1;
      }
   }

   // Start of each round. Slots 0–3, one per unit, each gain 10 AP, with no cap.
   if (state == 153) {
      for (int k = 0; k < 4; k++) {
         actionPoints[k] += 10;
      }
      state = 154;
   }

   // Resets the acting unit to slot 0 and draws the HUD. drawBattleScene also sets state 155 for
   // the command menu.
   if (state == 154) {
      turnIndex = 0;
         this.drawHud(graphics);
         this.colIndex = 0;
         this.rowIndex = 0;
         this.drawBattleScene(graphics, 155, -1, -1);
   }

   // 2×2 command grid. Cursor x = w/2 − 30 + colIndex × 52 and y = h − 20 × (2 − rowIndex), so row
   // 0 sits on the attack line at h − 40 and row 1 on the defend line at h − 20. If the partner is
   // choosing but has no HP left, the round goes straight to resolution in 161.
   if (state == 155) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
         this.drawPortraitDialogue(graphics, this.portrait1, "");
         if (actionPoints[4] == 1 && combatStats[1][1] > 0) {
            this.drawPortraitDialogue(graphics, this.adventurerImage, "");
         } else if (actionPoints[4] == 1) {
            state = 161;
         }

         drawOutlinedText(graphics, "攻击     必杀", screenWidth / 2 - 20, screenHeight - 40, 20, 0);
         drawOutlinedText(graphics, "防御     逃跑", screenWidth / 2 - 20, screenHeight - 20, 20, 0);
         graphics.drawImage(this.cursorImage1, screenWidth / 2 - 30 + colIndex * 52, screenHeight - 20 * (2 - rowIndex), 17);
      }

   // Clears the target choice and moves on to target selection.
   if (state == 156) {
      this.choice = 0;
         this.state = 157;
   }

   // Target selection for a normal attack. choice 0 aims at enemy slot 2, and choice 1 at slot 3,
   // whose cursor sits 30 pixels lower and 10 further left. The chosen slot is stored for the
   // current chooser on every paint.
   if (state == 157) {
      this.drawBattleScene(graphics, 155, -1, -1);
         this.drawPortraitDialogue(graphics, this.portrait1, "攻击哪一只好呢？");
         if (actionPoints[4] == 1) {
            drawPortraitDialogue(graphics, adventurerImage, "就决定攻击你了");

         }

         graphics.drawImage(cursorImage2, screenWidth / 2 - 40 - choice * 10, screenHeight / 2 - 25 + choice * 30, 3);
         targetIndex[actionPoints[4]] = choice + 2;
      state = 157;
   }

   // Special move. If the skill's AP cost in column 2 exceeds the chooser's AP, only the shortage
   // message is shown. Otherwise a skill of kind 2 in column 0 marks both enemies and stores
   // target 5, and any other skill takes a single target as in state 157.
   if (state == 158) {
      drawBattleScene(graphics, 155, -1, -1);
         if (GameData.skillStats[actionPoints[4]][2] > actionPoints[actionPoints[4]]) {
            drawPortraitDialogue(graphics, portrait1, "AP不足");
            if (actionPoints[4] == 1) {
               drawPortraitDialogue(graphics, adventurerImage, "AP不足");
            }
         } else {
            if (GameData.skillStats[GameData.unitStats[actionPoints[4]][5]][0] == 2) {
               graphics.drawImage(cursorImage2, screenWidth / 2 - 40 - 10, screenHeight / 2 - 25 + 30, 3);
               graphics.drawImage(cursorImage2, screenWidth / 2 - 40, screenHeight / 2 - 25, 3);
               targetIndex[actionPoints[4]] = 5;
         } else {
               graphics.drawImage(cursorImage2, screenWidth / 2 - 40 - choice * 10, screenHeight / 2 - 25 + choice * 30, 3);
               targetIndex[actionPoints[4]] = choice + 2;
         }

         drawPortraitDialogue(graphics, portrait1, "我要替月行动，消灭你");
            if (actionPoints[4] == 1) {
               drawPortraitDialogue(graphics, adventurerImage, "尝尝看我的绝招吧！");
         }
      }

      state = 158;
   }

   // Escape line. FIRE leads to the escape roll in state 164.
   if (state == 159) {
      drawPortraitDialogue(graphics, portrait1, "我闪！");
         nextState = 164;
   }

   // Turn loop. turnIndex runs over units 0–3 in order. Past 3, the chooser resets and a new round
   // starts at 153 with fresh AP.
   if (state == 161) {
      if (turnIndex > 3) {
            actionPoints[4] = 0;
            this.state = 153;
         } else {
            this.state = 162;
         }
   }

   // Each pass rerolls both enemies: a living enemy attacks party slot 0 or 1 at random, and a
   // fallen one does nothing. The unit at turnIndex then acts by its actionTypes entry: none or
   // defend skips it, attack resolves in 163, and a special jumps to the leader's (210) or the
   // partner's (220) animation.
   if (state == 162) {
      this.actionTypes[2] = 0;
         this.actionTypes[3] = 0;
         if (this.combatStats[2][1] > 0) {
            this.targetIndex[2] = this.nextRandom(2);
            this.actionTypes[2] = 1;
         }

         if (this.combatStats[3][1] > 0) {
            this.targetIndex[3] = this.nextRandom(2);
            this.actionTypes[3] = 1;
         }

         switch (this.actionTypes[turnIndex]) {
            case 0:
            case 3:
               this.turnIndex++;
               this.state = 161;
               break;
            case 1:
               // If the target has fallen, the switch below moves the attack to the other slot on
               // that side, and state stays 162 so the next paint checks again.
               if (combatStats[targetIndex[turnIndex]][1] > 0) {
                  this.state = 163;
               } else {
                  // 目标已倒下时改为攻击同侧另一单位
                  switch (this.targetIndex[turnIndex]) {
                     case 0:
                       this.targetIndex[turnIndex] = 1;
                        break;
                     case 1:
                       this.targetIndex[turnIndex] = 0;
                        break;
                     case 2:
                       this.targetIndex[turnIndex] = 3;
                        break;
                     case 3:
                       this.targetIndex[turnIndex] = 2;
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 2:
               this.frame = 0;
               this.offsetY = 0;
               if (turnIndex == 0) {
                  this.state = 210;
               } else {
                  this.state = 220;
               }
               break;
            default:
               break;
         }
   }

   // Damage is the attacker's column 3 minus the target's column 4, plus nextRandom(5), so 12 − 5
   // plus a roll of 3 gives 10. Every attack costs its attacker 3 AP, enemies included.
   if (state == 163) {
      damage = combatStats[turnIndex][3] - combatStats[targetIndex[turnIndex]][4]
               + nextRandom(5);
         actionPoints[turnIndex] -= 3;
         // A defending target takes damage × 7 / 10 in integer maths: 10 becomes 7.
         if (actionTypes[targetIndex[turnIndex]] == 3) {
            combatStats[targetIndex[turnIndex]][1] -= damage * 7 / 10;
         } else {
            combatStats[targetIndex[turnIndex]][1] -= damage;
         }

         this.frame = 0;
         this.state = 200;
   }

   if (state == 164) {
      // Escape succeeds on rolls 6–9 of 0–9, four in ten, and only while canEscape is set. A
      // failure in 166 clears it for the rest of the battle.
      if (nextRandom(10) > 5 && this.canEscape) {
         this.state = 165;
      } else {
         this.state = 166;
      }
   }

   // A successful escape returns to the field through the wipe, and no experience is added.
   if (state == 165) {
      drawPortraitDialogue(graphics, portrait3, "好险，幸好闪的快");
         nextState = 141;
   }

   if (state == 166) {
      drawPortraitDialogue(graphics, portrait1, "逃跑失败");
         canEscape = false;
         nextState = 155;
   }

   // Attack wind-up. The attacker is hidden from its slot and drawn 30 pixels toward the other
   // side (left for the party, right for enemies), and for party attackers drawBattleScene keeps
   // the target visible. Stars spread 2 pixels per paint around the target for 10 paints, then
   // state 201 shows the damage.
   if (state == 200) {
      drawHud(graphics);
         drawPortraitDialogue(graphics, portrait1, "");
         if (turnIndex < 2) {
            drawBattleScene(graphics, 200, turnIndex, targetIndex[turnIndex]);
         if (turnIndex == 0) {
            graphics.drawImage(charImage0, positions[turnIndex][0] - 30, positions[turnIndex][1], 3);
         } else {
            graphics.drawImage(charImage1, positions[turnIndex][0] - 30, positions[turnIndex][1], 3);
         }
      } else {
         drawBattleScene(graphics, 200, turnIndex, -1);
         graphics.drawImage(monsterImage, positions[turnIndex][0] + 30, positions[turnIndex][1], 3);
      }

      if (frame < 20) {
         frame += 2;
         drawStars(graphics, targetIndex[turnIndex], frame);
      } else {
         frame = 0;
         offsetY = -8;
         state = 201;
      }
   }

   // Damage number, shown for 40 paints and drifting left by frame / 5. offsetY starts at −8,
   // moves up on frames 1–9 and 21–29 and down on 10–20 and 30–40, a double bounce ending at −4. A
   // fallen enemy slides left one pixel per paint until frame 20, then blinks on even frames 20
   // pixels left.
   if (state == 201) {
      ++frame;
      if (frame < 41) {
         if (combatStats[targetIndex[turnIndex]][1] <= 0) {
            drawBattleScene(graphics, 201, targetIndex[turnIndex], -1);
         } else {
            drawBattleScene(graphics, 201, -1, -1);
         }

         if (frame < 10 || frame < 30 && frame > 20) {
            --offsetY;
         } else {
            ++offsetY;
         }

         if (combatStats[targetIndex[turnIndex]][1] <= 0 && targetIndex[turnIndex] >= 2) {
            if (frame < 20) {
               graphics.drawImage(monsterImage, positions[targetIndex[turnIndex]][0] - frame,
                     positions[targetIndex[turnIndex]][1], 3);
            } else if (frame % 2 == 0) {
               graphics.drawImage(monsterImage, positions[targetIndex[turnIndex]][0] - 20,
                     positions[targetIndex[turnIndex]][1], 3);
            }
         }

         drawOutlinedText(graphics, "-" + damage, positions[targetIndex[turnIndex]][0] - frame / 5 -
               20, positions[targetIndex[turnIndex]][1] + offsetY, 20, 16711680);
      } else {
         frame = 0;
         state = 202;
      }
   }

   // Outcome after a hit. A fallen unit's action is cleared. The battle is lost when the leader's
   // HP reaches 0 and won when both enemies are down. A win plays the victory music and adds
   // enemyStats[0][1] / 8 experience, so 40 gives 5.
   if (state == 202) {
      if (combatStats[targetIndex[turnIndex]][1] > 0) {
         ++turnIndex;
         state = 161;
      } else {
         actionTypes[targetIndex[turnIndex]] = 0;
         ++turnIndex;
         if (combatStats[0][1] <= 0) {
            state = 204;
         } else if (combatStats[2][1] <= 0 && combatStats[3][1] <= 0) {
            player.stop();
            playMusic("Victory", false);
            GameData.alchemistStats[2] += GameData.enemyStats[0][1] / 8;
            state = 203;
         } else {
            state = 161;
         }
      }
   }

   if (state == 203) {
      drawPortraitDialogue(graphics, portrait4, "玛丽作战大-胜利！");
         // alchemistStats[2] is shown as 经验. The level-up threshold is level × 100; state 205 raises
         // one level and keeps the excess.
         if (GameData.alchemistStats[2] >= GameData.unitStats[0][0] * 100) {
            state = 205;
         } else {
            nextState = 141;
         }
   }

   // Defeat sends the player home, and musicChanged makes state 2 replace the battle music with
   // the home track.
   if (state == 204) {
      drawPortraitDialogue(graphics, portrait3, "太疲劳了……回家休息一下吧");
         musicChanged = true;
         nextState = 2;
   }

   if (state == 205) {
      if (GameData.alchemistStats[2] >= GameData.unitStats[0][0] * 100) {
         GameData.alchemistStats[2] = GameData.alchemistStats[2] - GameData.unitStats[0][0] * 100;
         ++GameData.unitStats[0][0];
         drawPortraitDialogue(graphics, portrait4, "玛丽升级了！");
      }

      nextState = 141;
   }

   // Leader's special. The black bars close over about 45 paints in state 900, then state 211
   // plays.
   if (state == 210) {
      nextState = 211;
         frame = 0;
         offsetY = 0;
         state = 900;
   }

   // Charge and throw. A circle grows by one pixel per paint up to 30 at the leader's side, then
   // travels left 3 pixels per paint. It stops when offsetY reaches positions[0][0] − 30 −
   // positions[2][0] = 128 − 30 − 48 = 50, after 17 paints.
   if (state == 211) {
      drawBattleScene(graphics, 211, -1, -1);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 44);
         graphics.fillRect(0, screenHeight - 44, screenWidth, 44);
         drawPortraitDialogue(graphics, portrait1, GameData.skillNames[0]);
      if (frame < 30) {
         ++frame;
         graphics.setColor(16777215);
         graphics.fillArc(positions[0][0] - 30, positions[0][1], frame, frame, 0, 360);
      }

      if (offsetY < positions[0][0] - 30 - positions[2][0] &&
            frame >= 30) {
         offsetY += 3;
         graphics.setColor(16777215);
         graphics.fillArc(positions[0][0] - 30 - offsetY, positions[0][1], frame, frame, 0, 360);
      }

      if (offsetY >= positions[0][0] - 30 - positions[2][0]) {
         frame = 0;
         offsetY = -8;
         state = 212;
      }
   }

   // Stars burst around each living enemy for 10 paints, 2 pixels wider per paint.
   if (state == 212) {
      drawBattleScene(graphics, 212, -1, -1);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 44);
         graphics.fillRect(0, screenHeight - 44, screenWidth, 44);
         if (frame < 20) {
            frame += 2;

            for (int j = 2; j <= 3; j++) {
         if (combatStats[j][1] > 0) {
                  drawStars(graphics, j, frame);
               }
         }
      } else {
         frame = 0;
         offsetY = -8;
         state = 213;
      }
   }

   // Numbers over each living enemy alternate between 8 and 16 pixels above it for 10 paints. The
   // damage computed here is only for display, and state 214 applies the same formula.
   if (state == 213) {
      if (frame < 10) {
         drawBattleScene(graphics, 213, -1, -1);
         ++frame;
         if (offsetY == -8) {
            offsetY = -16;
         } else {
            offsetY = -8;
         }

         for (int unit = 2; unit <= 3; unit++) {
            if (combatStats[unit][1] > 0) {
         damage = GameData.skillStats[0][1] - combatStats[unit][4];

               drawOutlinedText(graphics, "-" + damage, positions[unit][0]
                     - frame, positions[unit][1] + offsetY, 20, 16711680);
            }
         }
      } else {
         frame = 0;
         state = 214;
      }
   }

   if (state == 214) {
      // The leader's special costs a flat 15 AP and hits both enemies with skillStats[0][1] minus
      // each one's column 4.
      actionPoints[0] -= 15;
         combatStats[2][1] -= GameData.skillStats[0][1] - combatStats[2][4];
         combatStats[3][1] -= GameData.skillStats[0][1] - combatStats[3][4];
      if (combatStats[2][1] <= 0) {
         actionTypes[2] = 0;
      }

      if (combatStats[3][1] <= 0) {
         actionTypes[3] = 0;
      }

      // With an enemy still standing, the turn passes on. Otherwise this path gives the same
      // victory music and experience as state 202.
      if (combatStats[2][1] > 0 || combatStats[3][1] > 0) {
         ++turnIndex;
         state = 161;
      } else {
         player.stop();
         playMusic("Victory", false);
         GameData.alchemistStats[2] += GameData.enemyStats[0][1] / 8;
         state = 203;
      }
   }

   if (state == 220) {
      // The partner's special costs the AP listed for its skill in skillStats.
      actionPoints[turnIndex] -= GameData.skillStats[GameData.unitStats[1][5]][2];
         nextState = 221;
         frame = 0;
         offsetY = 0;
         state = 900;
   }

   // Four after-images 5 pixels apart dash left 7 pixels per paint from the partner's x along the
   // target's row. Once the lead image passes x = 0 (138 / 7, 20 paints), damage skillStats[1][1]
   // minus the target's column 4 is applied, and the shared number animation in state 201 shows
   // it.
   if (state == 221) {
      drawBattleScene(graphics, 221, 1, -1);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, 44);
         graphics.fillRect(0, screenHeight - 44, screenWidth, 44);
         drawPortraitDialogue(graphics, adventurerImage, GameData.skillNames[1]);
      if (positions[turnIndex][0] - frame > 0) {
         frame += 7;
         graphics.drawImage(charImage1, positions[turnIndex][0] - frame, positions[targetIndex[turnIndex]][1], 3);
         graphics.drawImage(charImage1, positions[turnIndex][0] - frame - 5, positions[targetIndex[turnIndex]][1],
               3);
         graphics.drawImage(charImage1, positions[turnIndex][0] - frame - 10, positions[targetIndex[turnIndex]][1],
               3);
         graphics.drawImage(charImage1, positions[turnIndex][0] - frame - 15, positions[targetIndex[turnIndex]][1],
               3);
      } else {
         damage = GameData.skillStats[1][1] - combatStats[targetIndex[turnIndex]][4];
         combatStats[targetIndex[turnIndex]][1] -= damage;
         frame = 0;
         offsetY = -8;
         state = 201;
      }
   }

   // Scripted dialogues. On each page FIRE adds 14 to textOffset in handleInput, and
   // drawPagedDialogue moves on through 902 to the state given as its last argument.
   if (state >= 800 && state < 900) {
      if (state == 800) {
         this.drawPagedDialogue(graphics, this.portrait1, "(4年内以制作出贤者之石为目标。操作提示：5键和左软键确认，右软键或数字0键取消；导航键和数字2/4/6/8进行光标操作。调和可以进行道具的制作，道具需要原料才可以。原料可以在野外采集。加油吧，玛丽)", 801);
      }

      if (state == 801) {
         this.drawPagedDialogue(graphics, this.portrait1, "<炼金的基础知识1> 知晓星之片、水、红砂；学会制作红药", 3);
         // The tutorial flag is set on every paint of 801, so from then on home skips the
         // tutorial.
         GameData.eventFlags[0] = 1;
      }

      if (state == 810) {
         this.drawPagedDialogue(graphics, this.adventurerImage, "请问……小姐你是炼金术士吗？", 811);
      }

      if (state == 811) {
         this.drawPagedDialogue(graphics, this.portrait1, "是，请问您是……", 812);
      }

      if (state == 812) {
         this.drawPagedDialogue(graphics, this.adventurerImage, "那太好了，我叫路温。你一定要去各处采集草药吧。野外野兽凶猛，如果雇佣一名冒险家做同伴就完全不同了，嘿嘿", 813);
      }

      if (state == 813) {
         this.drawPagedDialogue(graphics, this.portrait2, "说的也是，一个人野外采集的确十分危险，不过看你这个样子……（不知道和禽兽哪个更危险）", 814);
      }

      if (state == 814) {
         this.drawPagedDialogue(graphics, this.adventurerImage, "啊，偶收费低廉，性价比极高，童叟无欺。现在立刻雇佣更有附送导游手册。", 815);
      }

      if (state == 815) {
         this.drawPagedDialogue(graphics, this.portrait2, "导游手册可以吃吗……", 816);
      }

      if (state == 816) {
         this.drawPagedDialogue(graphics, this.adventurerImage, "这个……我就收你包月费用不限流量，全城像我这么价钱可怜的冒险家没有第二个了！", 817);
      }

      if (state == 817) {
         this.drawPagedDialogue(graphics, this.portrait4, "成交！（雇佣路温成功）", 818);
      }

      if (state == 818) {
         this.drawPagedDialogue(graphics, this.adventurerImage, "噢，额的女神陛下，请允许我做一下导游：在飞翔亭可以接受委托及打听情报；在武器店可以更换装备；在图书馆可以学习知识。大体就是这样，那么……请多指教！", 819);
      }

      // Ends the meeting. The partner joins as unit 1, the flag stops the meeting from repeating,
      // and FIRE continues to the location menu.
      if (state == 819) {
         this.drawPortraitDialogue(graphics, this.portrait2, "真是个奇怪的人……");
         nextState = 10;
         partnerIndex = 1;
         GameData.eventFlags[1] = 1;
         state = 902;
      }

      // Closing dialogue. Its last page leads to -80, which reloads the intro images and replays
      // the logo and story.
      if (state == 820) {
         drawPagedDialogue(graphics, portrait4,
               "委托完成！DEMO版感谢您的试玩，请您继续支持和关注wap.studio.example",
               -80);
      }
   }

   // Closing bars. Each paint grows a black band from the top and one from the bottom by one
   // pixel, for 45 paints, then nextState takes over.
   if (state == 900) {
      if (frame <= 44) {
         ++frame;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, frame);
         graphics.fillRect(0, screenHeight - frame, screenWidth, frame);
      } else {
         frame = 0;
         state = nextState;
      }
   }

   // Diagonal wipe. A black triangle from the top-left corner grows 10 pixels per paint until
   // frame passes 2 × 208 = 416, which takes 42 paints. Then a loading label is drawn and
   // nextState takes over.
   if (state == 901) {
      if (frame <= screenHeight * 2) {
         frame += 10;
         graphics.setColor(0);
         graphics.fillTriangle(0, 0, 0, frame, frame, 0);
      } else {
         graphics.setColor(16777215);
         graphics.drawString("加载中", screenWidth / 2, screenHeight / 2, 17);
         frame = 0;
         state = nextState;
      }
   }

   // The loop in run requests every frame; it drives every animation and every per-frame state
   // change.
}

/**
 * Types story text into the lower black panel. A length below 9 shows the first length + 1
 * characters on one line. From 9 on, the first 9 stay on line one and characters 9 to length − 1
 * go on line two, so length 12 shows 9 and then 3.
 */
private void drawDialogue(Graphics graphics, int length, String text) {
   graphics.setColor(0);
   graphics.fillRect(0, 140, this.screenWidth, this.screenHeight - 140);
   graphics.setColor(16777215);
   if (length < 9) {
      drawOutlinedText(graphics, text.substring(0, length + 1), 10, 150, 20, 16777215);
   } else {
      drawOutlinedText(graphics, text.substring(0, 9), 10, 150, 20, 16777215);
      drawOutlinedText(graphics, text.substring(9, length), 10, 150 + this.lineHeight, 20, 16777215);
   }
}

/**
 * Draws a four-sided shape from two triangles that share an edge. Its half-width is frame / 15, so
 * it swells and narrows as state -45 swings frame.
 */
private void drawArrow(Graphics graphics, int x, int y) {
   graphics.setColor(16777215);
   graphics.fillTriangle(x, y, x - this.frame / 15, y + 40, x + this.frame / 15,
         y + 20);
   graphics.fillTriangle(x, y + 60, x - this.frame / 15, y + 40, x + this.frame / 15,
         y + 20);
}

/**
 * Draws a heart-like mark from triangles in the caller's colour, then a triangle in a fixed colour
 * over its lower part. That fixed colour stays set afterwards, so state -60 sets a colour before
 * every heart.
 */
private static void drawHeart(Graphics graphics, int x, int y) {
   graphics.fillTriangle(x, y, x - 3, y + 10, x + 3, y + 10);
   graphics.fillTriangle(x - 5, y + 3, x + 5, y + 3, x, y + 5);
   graphics.setColor(16777215);
   graphics.fillTriangle(x, y + 5, x - 3, y + 10, x + 3, y + 10);
}

/**
 * Draws four star images at the corners of a square with half-size offset, centred on the unit's
 * slot in positions.
 */
private void drawStars(Graphics graphics, int index, int offset) {
   graphics.drawImage(starImage, positions[index][0] - offset, positions[index][1]
         - offset, 3);
   graphics.drawImage(starImage, positions[index][0] - offset, positions[index][1]
         + offset, 3);
   graphics.drawImage(starImage, positions[index][0] + offset, positions[index][1]
         - offset, 3);
   graphics.drawImage(starImage, positions[index][0] + offset, positions[index][1]
         + offset, 3);
}

/**
 * Draws the background and the four units. Each unit appears while its HP in column 1 is above 0
 * and it is not hiddenIndex, or whenever it is shownIndex, and the partner also needs partnerIndex
 * > 0; -1 hides or forces none. The clip is narrowed to y ≥ 66, and state is set to sceneState, so
 * every call also moves the state machine.
 */
private void drawBattleScene(Graphics graphics, int sceneState, int hiddenIndex, int shownIndex) {
   graphics.setClip(0, 66, screenWidth, screenHeight - 66);
   graphics.drawImage(backgroundImage, screenWidth / 2, 0, 17);
   if (combatStats[0][1] > 0 && hiddenIndex != 0 || shownIndex == 0) {
      graphics.drawImage(charImage0, positions[0][0], positions[0][1], 3);
   }

   if (combatStats[1][1] > 0 && partnerIndex > 0 && hiddenIndex != 1
         || shownIndex == 1) {
      graphics.drawImage(charImage1, positions[1][0], positions[1][1], 3);
   }

   if (combatStats[2][1] > 0 && hiddenIndex != 2 || shownIndex == 2) {
      graphics.drawImage(monsterImage, positions[2][0], positions[2][1], 3);
   }

   if (combatStats[3][1] > 0 && hiddenIndex != 3 || shownIndex == 3) {
      graphics.drawImage(monsterImage, positions[3][0], positions[3][1], 3);
   }

   state = sceneState;
}

/**
 * Status pages. Page 0 shows alchemistStats[0..4]. Page 1 shows the leader's unitStats[0] columns
 * 0–4 and special. Page 2 shows the partner's unitStats[partnerIndex] columns 0, 1, 3, 4 and 6
 * under the labels, and only once a partner has joined.
 */
private void drawStatusPage(Graphics graphics, int index) {
   switch (index) {
      case 0:
         drawMenu(graphics, 6, screenWidth / 2 - lineHeight, lineHeight, emptyMarker);
         graphics.drawImage(portrait1, screenWidth / 2 - 60, 25, 20);
         drawOutlinedText(graphics, "玛丽", screenWidth / 2, 30, 20, 0);
         drawOutlinedText(graphics, "炼金术士", screenWidth / 2, 30 + lineHeight,
               20, 0);
         drawOutlinedText(graphics, statLabels[0], screenWidth / 2, 30 + lineHeight
               * 2, 20, 0);
         drawOutlinedText(graphics, "" + GameData.alchemistStats[0], screenWidth / 2 + 30,
               30 + lineHeight * 2, 20, 0);
         drawOutlinedText(graphics, statLabels[1], screenWidth / 2 - 60, 30
               + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, "" + GameData.alchemistStats[1], screenWidth / 2 - 20,
               30 + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, statLabels[2], screenWidth / 2 + 10, 30
               + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, "" + GameData.alchemistStats[2], screenWidth / 2 + 50,
               30 + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, statLabels[3], screenWidth / 2 - 60, 30
               + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "" + GameData.alchemistStats[3], screenWidth / 2 - 20,
               30 + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, statLabels[4], screenWidth / 2 + 10, 30
               + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "" + GameData.alchemistStats[4], screenWidth / 2 + 50,
               30 + lineHeight * 4, 20, 0);
         break;

      case 1:
         drawMenu(graphics, 6, screenWidth / 2 - lineHeight, lineHeight, emptyMarker);
         graphics.drawImage(portrait1, screenWidth / 2 - 60, 25, 20);
         drawOutlinedText(graphics, "玛丽", screenWidth / 2, 30, 20, 0);
         drawOutlinedText(graphics, "冒险家", screenWidth / 2, 30 + lineHeight, 20, 0);
         drawOutlinedText(graphics, combatLabels[0], screenWidth / 2, 30 + lineHeight
               * 2, 20, 0);
         drawOutlinedText(graphics, "" + GameData.unitStats[0][0], screenWidth / 2 + 30,
               30 + lineHeight * 2, 20, 0);
         drawOutlinedText(graphics, combatLabels[1], screenWidth / 2 - 60, 30
               + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, "" + GameData.unitStats[0][1], screenWidth / 2 - 20,
               30 + lineHeight * 3, 20, 0);

         drawOutlinedText(graphics, combatLabels[2], screenWidth / 2 + 10, 30
               + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, "" + GameData.unitStats[0][2], screenWidth / 2 + 50,
               30 + lineHeight * 3, 20, 0);
         drawOutlinedText(graphics, combatLabels[3], screenWidth / 2 - 60, 30
               + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "" + GameData.unitStats[0][3], screenWidth / 2 - 20,
               30 + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, combatLabels[4], screenWidth / 2 + 10, 30
               + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "" + GameData.unitStats[0][4], screenWidth / 2 + 50,
               30 + lineHeight * 4, 20, 0);
         drawOutlinedText(graphics, "必杀技", screenWidth / 2 - 60, 30 + lineHeight *
               5, 20, 0);
         drawOutlinedText(graphics, GameData.skillNames[GameData.unitStats[0][5]],
               screenWidth / 2, 30 + lineHeight * 5, 20, 0);
         break;

      case 2:
         drawMenu(graphics, 6, screenWidth / 2 - lineHeight, lineHeight, emptyMarker);
         if (partnerIndex > 0) {
            graphics.drawImage(adventurerImage, screenWidth / 2 - 60, 25, 20);
            drawOutlinedText(graphics, GameData.partnerNames[partnerIndex - 1],
                  screenWidth / 2, 30, 20, 0);
            drawOutlinedText(graphics, "冒险家", screenWidth / 2, 30 + lineHeight, 20,
                  0);
            drawOutlinedText(graphics, combatLabels[0], screenWidth / 2, 30 + lineHeight
                  * 2, 20, 0);
            drawOutlinedText(graphics, "" + GameData.unitStats[partnerIndex][0],
                  screenWidth / 2 + 30, 30 + lineHeight * 2, 20, 0);
            drawOutlinedText(graphics, combatLabels[1], screenWidth / 2 - 60, 30
                  + lineHeight * 3, 20, 0);
            drawOutlinedText(graphics, "" + GameData.unitStats[partnerIndex][1],
                  screenWidth / 2 - 20, 30 + lineHeight * 3, 20, 0);
            drawOutlinedText(graphics, combatLabels[2], screenWidth / 2 + 10, 30
                  + lineHeight * 3, 20, 0);
            drawOutlinedText(graphics, "" + GameData.unitStats[partnerIndex][3],
                  screenWidth / 2 + 50, 30 + lineHeight * 3, 20, 0);
            drawOutlinedText(graphics, combatLabels[3], screenWidth / 2 - 60, 30
                  + lineHeight * 4, 20, 0);
            drawOutlinedText(graphics, "" + GameData.unitStats[partnerIndex][4],
                  screenWidth / 2 - 20, 30 + lineHeight * 4, 20, 0);
            drawOutlinedText(graphics, "佣金", screenWidth / 2 + 10, 30 + lineHeight * 4,
                  20, 0);
            drawOutlinedText(graphics, "" + GameData.unitStats[partnerIndex][6],
                  screenWidth / 2 + 50, 30 + lineHeight * 4, 20, 0);
            drawOutlinedText(graphics, "必杀技", screenWidth / 2 - 60, 30 + lineHeight *
                  5, 20, 0);
            drawOutlinedText(graphics, GameData.skillNames[GameData.unitStats[partnerIndex][5]],
                  screenWidth / 2, 30 + lineHeight * 5, 20, 0);
         }
   }
}

/**
 * Bottom dialogue strip with the portrait on the left. The text is split after 7 characters, and
 * everything past that goes on the second line, so 10 characters show as 7 and 3.
 */
private void drawPortraitDialogue(Graphics graphics, Image portrait, String text) {
   this.drawMenu(graphics, 2, screenWidth / 2 - 1, this.screenHeight - 44, emptyMarker);
   graphics.drawImage(portrait, 0, this.screenHeight - 44, 20);
   if (text.length() > 7) {
      drawOutlinedText(graphics, text.substring(0, 7), 52, this.screenHeight -
            40, 20, 0);
      drawOutlinedText(graphics, text.substring(7, text.length()), 52,
            this.screenHeight - 20, 20, 0);
   } else {
      drawOutlinedText(graphics, text, 52, this.screenHeight - 40, 20, 0);
   }
}

/**
 * Shows text 14 characters per page starting at textOffset, which handleInput advances by 14 on
 * FIRE. When 14 or fewer remain, it shows the rest, resets textOffset to 0 and enters 902 with
 * nextState = next. For 30 characters the pages are 0–13, then 14–27, then 28–29 with the
 * hand-off.
 */
private void drawPagedDialogue(Graphics graphics, Image portrait, String text, int next) {
   this.drawMenu(graphics, 2, screenWidth / 2 - 1, this.screenHeight - 44, emptyMarker);
   graphics.drawImage(portrait, 0, this.screenHeight - 44, 20);
   if (text.length() - this.textOffset <= 7) {
      drawOutlinedText(graphics, text.substring(this.textOffset, text.length()), 52,
            this.screenHeight - 40, 20, 0);
      this.textOffset = 0;
      this.nextState = next;
      this.state = 902;
   } else if (text.length() - this.textOffset <= 14) {
      drawOutlinedText(graphics, text.substring(this.textOffset, this.textOffset + 7),
            52, this.screenHeight - 40, 20, 0);
      drawOutlinedText(graphics, text.substring(this.textOffset + 7, text.length()),
            52, this.screenHeight - 20, 20, 0);
      this.textOffset = 0;
      this.nextState = next;
      this.state = 902;
   } else {
      drawOutlinedText(graphics, text.substring(this.textOffset, this.textOffset + 7),
            52, this.screenHeight - 40, 20, 0);
      drawOutlinedText(graphics, text.substring(this.textOffset + 7, this.textOffset + 14),
            52, this.screenHeight - 20, 20, 0);
   }
}

/**
 * The unsigned shift makes the 32-bit value non-negative, so the result runs from 0 to bound − 1.
 * bound must be positive, because 0 throws ArithmeticException. The fixed seed of 100 gives the
 * same sequence on every start.
 */
private int nextRandom(int bound) {
   return (random.nextInt() >>> 1) % bound;
}

/**
 * Framed box with the current year, month and day, drawn at the given top-left corner.
 */
private void drawDateBox(Graphics graphics, int x, int y) {
   graphics.setColor(14194792);
   graphics.drawRect(x - 1, y - 1, 72, this.lineHeight + 6);
   graphics.setColor(16772046);
   graphics.fillRect(x, y, 70, this.lineHeight + 4);
   drawOutlinedText(graphics, this.year + "年" + this.month + "月" + this.day + "日",
         x + 2, y + 2, 20, 0);
}

/**
 * Framed box of the same size showing GameData.money.
 */
private void drawMoneyBox(Graphics graphics, int x, int y) {
   graphics.setColor(14194792);
   graphics.drawRect(x - 1, y - 1, 72, this.lineHeight + 6);
   graphics.setColor(16772046);
   graphics.fillRect(x, y, 70, this.lineHeight + 4);
   drawOutlinedText(graphics, "银币 " + GameData.money, x + 2, y + 2, 20, 0);
}

/**
 * Adds days and lowers the commission's remaining days in alchemistStats[9] by one per call, never
 * below 0. Months have 30 days: day 31 becomes day 1 of the next month, and month 13 becomes month
 * 1 of the next year. Each rollover check runs once, which covers the single-day calls in this
 * class.
 */
private void advanceDays(int days) {
   this.day += days;
   if (GameData.alchemistStats[9] > 0) {
      GameData.alchemistStats[9]--;
   }

   if (this.day > 30) {
      this.day = 1;
      ++this.month;
   }

   if (this.month > 12) {
      this.month = 1;
      ++this.year;
   }

}

/**
 * Bobbing cursor. animTick steps by 3 and reverses above 30 and below 3, and y gains animTick / 6,
 * a bob of 0–5 pixels. animTick is shared with the crafting animation, which resets it in state
 * 55.
 */
private void drawCursor(Graphics graphics, int x, int y) {
   this.animTick = this.animReverse ? this.animTick - 3 : this.animTick + 3;
   if (this.animTick > 30) {
      this.animReverse = true;
   }

   if (this.animTick < 3) {
      this.animReverse = false;
   }

   graphics.drawImage(cursorImage, x, this.animTick / 6 + y, 20);
}

/**
 * Draws a framed box centred on the screen, halfWidth × 2 wide and rows × 22 tall from top, with
 * four borders and a corner image at each corner. Item text is drawn only when items[0] is not the
 * same reference as the literal "0"; emptyMarker holds that literal, so passing it draws just the
 * box. Text rows use lineHeight, and rows must not exceed items.length.
 */
private void drawMenu(Graphics graphics, int rows, int halfWidth, int top, String[] items) {
   graphics.setColor(16772046);
   graphics.fillRect(screenWidth / 2 - halfWidth, top, halfWidth * 2, rows * 22);
   graphics.setColor(14194792);
   graphics.drawRect(screenWidth / 2 - halfWidth, top, halfWidth * 2 - 3, rows *
         22 - 3);
   graphics.setColor(8939576);
   graphics.drawRect(screenWidth / 2 - halfWidth - 2, top + 2, halfWidth * 2 -
         2, rows * 22 - 2);
   graphics.setColor(15710786);
   graphics.drawRect(screenWidth / 2 - halfWidth, top, halfWidth * 2, rows * 22);
   graphics.drawRect(screenWidth / 2 - halfWidth - 1, top + 1, halfWidth * 2 -
         2, rows * 22 - 2);
   graphics.drawImage(cornerImage, screenWidth / 2 - halfWidth, top, 20);
   graphics.drawImage(cornerImage, screenWidth / 2 - halfWidth, rows * 22 + top
         - 3, 20);
   graphics.drawImage(cornerImage, screenWidth / 2 + halfWidth - 3, top, 20);
   graphics.drawImage(cornerImage, screenWidth / 2 + halfWidth - 3, rows * 22 +
         top - 3, 20);
   if (items[0] != "0") {
      for (int index = 0; index < rows; index++) {
         graphics.setColor(0);
         drawOutlinedText(graphics, items[index], screenWidth / 2 - 20, index * lineHeight +
               top + 5, 20, 0);
      }
   }
}

/**
 * Battle HUD with the leader's HP and AP on the left, and the partner's on the right once one has
 * joined.
 */
private void drawHud(Graphics graphics) {
   drawMenu(graphics, 3, screenWidth / 2 - 1, 0, emptyMarker);
   drawOutlinedText(graphics, "玛丽", 10, 5, 20, 0);
   drawOutlinedText(graphics, "HP " + combatStats[0][1], 10, 5 + lineHeight, 20, 0);
   drawOutlinedText(graphics, "AP " + actionPoints[0], 10, 5 + lineHeight * 2, 20, 0);
   if (partnerIndex > 0) {
      drawOutlinedText(graphics, GameData.partnerNames[partnerIndex - 1], screenWidth /
            2 + 10, 5, 20, 0);
      drawOutlinedText(graphics, "HP " + combatStats[1][1], screenWidth / 2 + 10, 5 +
            lineHeight, 20, 0);
      drawOutlinedText(graphics, "AP " + actionPoints[1], screenWidth / 2 + 10, 5 +
            lineHeight * 2, 20, 0);
   }
}

/**
 * Clears backgroundImage first, so a failed load leaves it null rather than showing the previous
 * picture.
 */
private Image loadImage(String path) {
   this.backgroundImage = null;

   try {
      this.backgroundImage = Image.createImage(path);
   } catch (IOException error) {
      error.printStackTrace();
   }

   return this.backgroundImage;
}

/**
 * Draws a drop shadow: the text in a fixed shadow colour one pixel down and to the right, then in
 * color on top.
 */
private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
   graphics.setColor(13684944);
   graphics.drawString(text, x + 1, y + 1, anchor);
   graphics.setColor(color);
   graphics.drawString(text, x, y, anchor);
}

/**
 * Draws shadow copies at all four diagonal offsets, then the text in color on top, for a full
 * border.
 */
private static void drawBorderedText(Graphics graphics, String text, int x, int y, int anchor, int color) {
   graphics.setColor(13684944);
   graphics.drawString(text, x + 1, y + 1, anchor);
   graphics.drawString(text, x - 1, y - 1, anchor);
   graphics.drawString(text, x + 1, y - 1, anchor);
   graphics.drawString(text, x - 1, y + 1, anchor);
   graphics.setColor(color);
   graphics.drawString(text, x, y, anchor);
}

/**
 * Closes and stops any current player, then starts a new one only while soundOn[0] is positive.
 * Any exception is ignored, so a missing track leaves the game running.
 */
private void playMusic(String name, boolean loop) {
   try {
      if (player != null) {
         player.close();
         player.stop();
      }
      if (soundOn[0] > 0) {
         player = new MidiPlayer(name);
         player.play(loop);
      }
   } catch (Exception error) {
   }
}

/**
 * keyCode 3 is the internal cancel value and 4 the confirm value; raw codes are folded into them
 * here.
 */
public final synchronized void keyPressed(int code) {
   keyCode = code;
   gameAction = getGameAction(keyCode);
   // Codes -21, 21, -7, -8, -11 and the 0 key all become cancel (3), and -22 and 22 become confirm
   // (4). gameAction was already taken from the raw code.
   if (code == -21 || code == 21 || code == -7 || code == -8 || code == -11 || code == KEY_NUM0) {
      keyCode = 3;
   }
   if (code == -22 || code == 22) {
      keyCode = 4;
   }
   handleInput();
}

/**
 * Release and repeat clear both fields. Only keyPressed calls handleInput, so a held key acts
 * once.
 */
public final synchronized void keyReleased(int code) {
   keyCode = 0;
   gameAction = 0;
}

public final synchronized void keyRepeated(int code) {
   keyCode = 0;
   gameAction = 0;
}

/**
 * Input only changes state and cursors, and the new state is drawn on the next paint.
 */
private void handleInput() {
   // Each case handles one state. Grouped labels share a handler, and case 9 ends with break where
   // the others return, which has the same effect.
   switch (state) {
   case -49:
   case -45:
      if (keyCode == 3) {
         frame = 0;
         nextState = -30;
         state = 901;
      }
      return;
   // On the title screen, FIRE or confirm starts the wipe to state 2.
   case 1:
      if (gameAction == FIRE || keyCode == 4) {
         frame = 0;
         nextState = 2;
         state = 901;
      }
      return;
   case 2:
      if (gameAction == FIRE || keyCode == 4) {
         state = 2;
      }
      return;
   // selection runs from 0 to 4. Confirm enters 5 + selection and resets rowIndex for the
   // sub-list.
   case 4:
      if (gameAction == UP && selection > 0) {
         selection--;
      }

      if (gameAction == DOWN && selection < 4) {
         selection++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 5 + selection;
         rowIndex = 0;
      }
      return;
   case 5:
      if (gameAction == UP && rowIndex > 0) {
         rowIndex--;
      }

      if (gameAction == DOWN && rowIndex < 3) {
         rowIndex++;
      }

      if (keyCode == 3) {
         rowIndex = 0;
         colIndex = 0;
         state = 3;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 51;
      }
      return;
   // UP and DOWN move itemIndex 0–4, and on status pages 71–74 they step the page with it. Cancel
   // on a page returns to the tab list, and on the tab list it returns home. FIRE opens page 71 +
   // itemIndex; the confirm key does so only from state 7, because && binds tighter than ||.
   case 7:
   case 71:
   case 72:
   case 73:
   case 74:
      if (gameAction == UP && itemIndex > 0) {
         itemIndex--;
         if (state > 71) {
            state--;
         }
      }

      if (gameAction == DOWN && itemIndex < 4) {
         itemIndex++;
         if (state < 74 && state > 70) {
            state++;
         }
      }

      if (keyCode == 3) {
         if (state == 7) {
            itemIndex = 0;
            state = 3;
         } else {
            state = 7;
         }
      }

      if (gameAction == FIRE || keyCode == 4 && state == 7) {
         state = 71 + itemIndex;
      }
      return;
   case 9:
      if (gameAction == UP && selection > 0) {
         selection--;
      }

      if (gameAction == DOWN && selection < 4) {
         selection++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 92 + selection;
      }

      if (keyCode == 3) {
         state = 4;
         return;
      }
      break;
   // Cancel returns home with selection 3, so the home menu cursor rests on the going-out entry.
   // Confirm enters (8 + selection) × 10 + 1, so selection 3 gives 111, the gate.
   case 10:
      if (keyCode == 3) {
         selection = 3;
         state = 2;
      }

      if (gameAction == UP && selection > 0) {
         selection--;
      }

      if (gameAction == DOWN && selection < 4) {
         selection++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         rowIndex = 0;
         state = (8 + selection) * 10 + 1;
      }
      return;
   // Only FIRE proceeds, and only when the recipe view left canCraft set.
   case 51:
      if (keyCode == 3) {
         state = 5;
      }

      if (gameAction == FIRE && canCraft) {
         state = 52;
      }
      return;
   // LEFT and RIGHT set the batch size from 1 to 99. FIRE goes to the rate screen when every
   // ingredient suffices, and to the shortage message otherwise.
   case 52:
      if (gameAction == LEFT && craftCount > 1) {
         craftCount--;
      }

      if (gameAction == RIGHT && craftCount < 99) {
         craftCount++;
      }

      if (keyCode == 3) {
         state = 51;
      }

      if (gameAction == FIRE) {
         if (canCraft) {
            state = 53;
         } else {
            state = 54;
         }
      }
      return;
   // choice 0 starts crafting in state 55, and choice 1 goes back to the list. Cancel returns to
   // the recipe view.
   case 53:
      if (gameAction == UP && choice > 0) {
         choice--;
      }

      if (gameAction == DOWN && choice < 1) {
         choice++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (choice == 1) {
            state = 5;
         } else {
            state = 55;
         }
      }

      if (keyCode == 3) {
         state = 51;
      }
      return;
   case 54:
      if (gameAction == FIRE || keyCode == 3) {
         state = 52;
      }
      return;
   case 56:
      if (gameAction == FIRE && animTick > 1000) {
         state = 2;
      }
      return;
   case 57:
   case 58:
      if (gameAction == FIRE) {
         state = 2;
      }
      return;
   // Confirming choice 0 spends a day and removes 30 fatigue, clamped at 0, then returns home.
   case 75:
      if (gameAction == UP && choice > 0) {
         choice--;
      }

      if (gameAction == DOWN && choice < 1) {
         choice++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (choice == 0) {
            advanceDays(1);
            GameData.alchemistStats[4] -= 30;
            if (GameData.alchemistStats[4] < 0) {
               GameData.alchemistStats[4] = 0;
            }

            state = 3;
         } else {
            state = 7;
         }
      }
      return;
   // Cancel reloads the pub in 81, and confirm accepts the offered commission.
   case 82:
      if (keyCode == 3) {
         state = 81;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 83;
      }
      return;
   case 83:
   case 84:
   case 85:
      if (gameAction == FIRE || keyCode == 4) {
         state = 86;
      }
      return;
   // The pub menu prints each key code to standard output. rowIndex 0–1 selects commission or
   // chat, and cancel returns to the town.
   case 86:
      System.out.println(keyCode);
      if (keyCode == 3) {
         state = 8;
      }

      if (gameAction == UP && rowIndex > 0) {
         rowIndex--;
      }

      if (gameAction == DOWN && rowIndex < 1) {
         rowIndex++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (rowIndex == 0) {
            state = 82;
         } else {
            state = 85;
         }
      }
      return;
   case 91:
   case 101:
      if (gameAction == FIRE || keyCode == 4) {
         state = 10;
      }
      return;
   // UP is always allowed above 0. DOWN needs the next place's travelDays to be positive. Cancel
   // goes back to the town.
   case 112:
      if (gameAction == UP && selection > 0) {
         selection--;
      }

      if (gameAction == DOWN && GameData.travelDays[selection + 1] > 0) {
         selection++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 114;
      }

      if (keyCode == 3) {
         state = 8;
      }
      return;
   // UP and DOWN set choice directly, and cancel acts like the second option.
   case 114:
      if (gameAction == UP) {
         choice = 0;
      }

      if (gameAction == DOWN) {
         choice = 1;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (choice == 0) {
            state = 116;
         } else {
            state = 115;
         }
      }

      if (keyCode == 3) {
         state = 115;
      }
      return;
   case 115:
      if (gameAction == FIRE) {
         state = 112;
      }
      return;
   // These screens set nextState while they draw, so FIRE starts wipe 901, which then hands over
   // to that state.
   case 116:
   case 144:
   case 151:
   case 165:
   case 166:
   case 203:
   case 204:
   case 205:
      if (gameAction == FIRE) {
         state = 901;
      }
      return;
   // rowIndex 0–3 maps to gather, go home, items and status, states 143–146.
   case 142:
      if (gameAction == UP && rowIndex > 0) {
         rowIndex--;
      }

      if (gameAction == DOWN && rowIndex < 3) {
         rowIndex++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         state = 143 + rowIndex;
      }
      return;
   case 146:
      if (gameAction == UP && itemIndex > 0) {
         itemIndex--;
      }

      if (gameAction == DOWN && itemIndex < 3) {
         itemIndex++;
      }

      if (keyCode == 3) {
         state = 142;
      }
      return;
   // FIRE jumps straight to nextState with no transition animation.
   case 147:
   case 159:
   case 902:
      if (gameAction == FIRE) {
         state = nextState;
      }
      return;
   // Each FIRE advances a paged dialogue by 14 characters, and drawPagedDialogue detects the last
   // page.
   case 150:
   case 800:
   case 801:
   case 810:
   case 811:
   case 812:
   case 813:
   case 814:
   case 815:
   case 816:
   case 817:
   case 818:
   case 820:
      if (gameAction == FIRE) {
         textOffset += 14;
      }
      return;
   // Confirm resolves the grid cell for the chooser in actionPoints[4]. Attack (0,0) and special
   // (1,0) preselect enemy slot 3 when slot 2 is down. Defend (0,1) passes to the partner or to
   // resolution. Escape (1,1) works only while canEscape is set. Cancel while the partner is
   // choosing hands back to the leader and clears the leader's action.
   case 155:
      if (gameAction == UP && rowIndex > 0) {
         rowIndex--;
      }

      if (gameAction == DOWN && rowIndex < 1) {
         rowIndex++;
      }

      if (gameAction == LEFT && colIndex > 0) {
         colIndex--;
      }

      if (gameAction == RIGHT && colIndex < 1) {
         colIndex++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (colIndex + rowIndex == 0) {
            actionTypes[actionPoints[4]] = 1;
            choice = 0;
            if (combatStats[2][1] <= 0) {
               choice = 1;
            }

            state = 157;
         }

         if (colIndex + rowIndex == 2) {
            actionTypes[actionPoints[4]] = 4;
            if (canEscape) {
               state = 159;
            } else {
               state = 155;
            }
         }

         if (colIndex == 0 && rowIndex == 1) {
            actionTypes[actionPoints[4]] = 3;
            if (actionPoints[4] < actionPoints[5]) {
               actionPoints[4]++;
               state = 154;
            } else {
               state = 161;
            }
         }

         if (colIndex == 1 && rowIndex == 0) {
            actionTypes[actionPoints[4]] = 2;
            choice = 0;
            if (combatStats[2][1] <= 0) {
               choice = 1;
            }

            state = 158;
         }
      }

      if (keyCode == 3 && actionPoints[4] == 1) {
         actionPoints[4] = 0;
         actionTypes[0] = 0;
      }
      return;
   // UP and DOWN move only onto a living enemy. On the special screen, FIRE with too little AP
   // shows the 902 message and returns to 154. Otherwise the partner chooses next if present, or
   // the round resolves in 161. Cancel returns to the command menu.
   case 157:
   case 158:
      if (gameAction == UP && choice > 0 && combatStats[2][1] > 0) {
         choice--;
      }

      if (gameAction == DOWN && choice < 1 && combatStats[3][1] > 0) {
         choice++;
      }

      if (gameAction == FIRE || keyCode == 4) {
         if (GameData.skillStats[actionPoints[4]][2] > actionPoints[actionPoints[4]] && state == 158) {
            nextState = 154;
            state = 902;
         } else if (actionPoints[4] < actionPoints[5]) {
            actionPoints[4]++;
            state = 154;
         } else {
            state = 161;
         }
      }

      if (keyCode == 3) {
         state = 154;
      }
   }

   return;
}
}
