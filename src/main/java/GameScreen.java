/*
 * Runs one play session of a vertically scrolling shooter on the Java ME lcdui canvas. A scene
 * number picks which entry, update and paint routine runs: the owner calls enterPendingScene to
 * apply a requested scene, tickScene to update and paintScene to draw. During play, updatePlaying
 * advances frameTick, which both scrolls the tile background and releases timed enemy waves, then
 * moves shots, runs each enemy kind's script and resolves hits, and paintPlaying draws tiles,
 * sprites and HUD from that same state. Enemies, items and explosions share one 35-slot pool and
 * shots use two 40-slot pools, where kind or type 0 marks a free slot. After each stage comes a
 * story scene that adds bonuses and loads the next stage, and after the last stage comes an ending
 * scene.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all session state in instance fields. GameCanvas statics supply the input action, screen
 * size, images, music tracks and difficulty, and GameCanvas.score receives the final score.
 */
public final class GameScreen {
    /**
     * Requested scene. enterPendingScene copies it into currentScene on its next call, after
     * running that scene's entry routine. Values used here are 50 level select, 51 play, 53
     * ending, 55 story and 59 pause menu, while 57 is only ever assigned, by a pause option.
     */
    public int nextScene;
    /**
     * Scene whose tick and paint routines run. It starts at -1, so the first enterPendingScene
     * call always sees a change and enters scene 50.
     */
    private int currentScene;

    /**
     * Pause-menu cursor. handlePauseMenuInput keeps it between 3 - optionCount and 2.
     */
    public int menuSelection;
    /**
     * Number of pause options shown, counted from the right end of the three-entry option list.
     */
    public int optionCount;
    /**
     * Frames since the stage started, zeroed by startStage. It drives scrolling, wave timing, the
     * sway windows, animation parity and the stage-end test.
     */
    private int frameTick;
    /**
     * Odd values 1, 3, 5, 7, 9 and 11 are playable stages. The even value after a stage belongs to
     * the story scene that follows it, and the count goes past 12 before the ending.
     */
    private int stageIndex;
    /**
     * Number of tile rows in tileGrid, set by loadStage and used both for painting and for the
     * scroll-end test.
     */
    private int rowCount;

    /**
     * Tile values are 1-based indices into tileImages, with one row of 44 px tiles per entry.
     */
    private int[][] tileGrid;
    /**
     * Wave numbers for spawnWave, paired by index with spawnTimes.
     */
    private int[] spawnKinds;
    /**
     * Listed release times for spawnKinds. spawnWaves fires entry i on the frame equal to
     * spawnTimes[i] * 15 / 10.
     */
    private int[] spawnTimes;

    /**
     * Ship position, sprite, timers, lives, bombs and weapon level.
     */
    private GameConfig player;

    /**
     * Bomb count and weapon level restored after each lost life. Only resetGame assigns them, to 2
     * and 1.
     */
    private int startBombs;
    private int startWeaponLevel;

    /**
     * Shot slots: type 0 means the slot is free. mode is a direction index into shotDx/shotDy or an
     * animation step, depending on the type.
     */
    private Stats[] playerShots;
    /**
     * Enemy shot slots. Type 1 is a small shot, type 2 a larger and faster one, and type 0 marks a
     * free slot. mode is always an index into shotDx/shotDy.
     */
    private Stats[] enemyShots;
    /**
     * Enemy slots: kind 0 means the slot is free. layer is the draw layer 0..3, and only layer 2
     * takes part in player contact.
     */
    private PlayerState[] enemies;

    /**
     * Running score. startStage resets it to checkpointScore, so points earned in a stage that is
     * restarted are lost.
     */
    private int score;
    /**
     * Boss speed bonus, set when a boss dies early, added in onStageClear and zeroed by
     * startStage.
     */
    private int stageBonus;
    /**
     * Score at the start of the current stage. updateDialogue updates it just before each new
     * stage loads.
     */
    private int checkpointScore;

    /**
     * Set to true at stage start and to false whenever an enemy leaves the screen alive. While it
     * is still true, updateDialogue pays the stage-clear bonus.
     */
    private boolean bonusPending;

    /**
     * 44x44 tiles cut from a stage sheet. Tile value v in tileGrid draws tileImages[v - 1].
     */
    private Image[] tileImages;
    /**
     * Highest level-select entry offered, 0..2. It is static, so it outlives a GameScreen
     * instance, and onStageClear raises it after bosses.
     */
    public static int unlockedLevels = 0;

    /**
     * Level-select cursor in 0..unlockedLevels. Entries 0, 1 and 2 start stages 1, 5 and 9.
     */
    private int selectedLevel;
    /**
     * Set by the key sequence in handleLevelSelect. Its only use is to draw one extra line on the
     * level-select screen.
     */
    private boolean secretUnlocked;
    /**
     * Progress through that key sequence.
     */
    private int inputStep;
    /**
     * Player contact boxes as {left, top, right, bottom} offsets from an enemy's x/y.
     * checkPlayerCollisions picks row 0 for kind 1, 1 for 2, 2 for 3, 3 for 8, 4 for 13 and 5 for
     * items 40/41.
     */
    private final int[][] contactBoxes = { { 5, 5, 40, 50 }, { 3, 2, 20, 18 }, { 6, 5, 28, 31 }, { 2, 2, 29, 24 },
            { 5, 5, 58, 50 }, { 0, 0, 30, 16 } };
    /**
     * Shot-hit boxes for kinds 1..13, indexed by kind - 1, as {left, top, right, bottom} offsets
     * from the enemy's x/y. Example: kind 10 uses row 9, so its box runs from (x + 3, y + 2) to (x
     * + 98, y + 83).
     */
    private final int[][] enemyHitboxes = { { 5, 5, 40, 50 }, { 3, 2, 20, 18 }, { 4, 3, 18, 19 }, { 2, 2, 29, 24 },
            { 2, 6, 54, 94 }, { 1, 0, 27, 34 }, { 6, 3, 64, 51 }, { 2, 2, 26, 30 }, { 18, 12, 42, 51 },
            { 3, 2, 98, 83 }, { 15, 20, 124, 90 }, { 20, 22, 116, 64 }, { 3, 3, 38, 34 } };
    /**
     * Points for a kill, indexed directly by kind 0..13. Kinds 10..12 are the bosses, worth 10000
     * each.
     */
    private final int[] killScores = { 0, 500, 300, 400, 200, 1000, 0, 2000, 300, 500, 10000, 10000, 10000, 3000 };
    /**
     * Sixteen directions clockwise from straight up, 22.5 degrees apart: 0 is up, 4 right, 8 down
     * and 12 left. Each pair is a per-frame step of about 9 px.
     */
    private final int[] shotDx = { 0, 3, 6, 7, 9, 7, 6, 3, 0, -3, -6, -7, -9, -7, -6, -3 };
    private final int[] shotDy = { -9, -7, -6, -3, 0, 2, 6, 7, 9, 7, 6, 3, 0, -3, -6, -7 };
    /**
     * Index into GameCanvas.tracks of the music for the current stage, chosen by loadStage. It is
     * static.
     */
    public static int soundIndex;
    /**
     * Picks the story script: true after a boss stage, false after the stage that leads to it.
     */
    public boolean afterBoss;

    /**
     * Current page of the story script, reset by onStageClear.
     */
    public int dialoguePage;

    /**
     * Frames the ship has hung frozen after a hit before it starts to fall, counted up to 5.
     */
    int fallDelay = 0;
    /**
     * Frames since the ship gained control, capped at 15. Enemy shots cannot hit until it reaches
     * 15, and the ship blinks while it is 12 or less.
     */
    int controlFrames = 0;
    /**
     * Horizontal offset of the stage 3 background, moved during fixed frameTick windows in
     * updatePlaying.
     */
    int swayOffset = 0;

    /**
     * The slot arrays start with null entries, and only loadStage fills them. startStage therefore
     * has to run before scene 51 ticks or paints, and every path to scene 51 here goes through it.
     */
    public GameScreen(GameCanvas owner) {
        currentScene = -1;
        nextScene = 50;
        player = new GameConfig();
        playerShots = new Stats[40];
        enemyShots = new Stats[40];
        enemies = new PlayerState[35];
    }

    /**
     * Applies a scene request at most once, only when nextScene differs from currentScene and the
     * game is not paused. Scenes 51 and 53 have no entry routine here. Returning from the pause
     * menu to 51 therefore resumes play untouched, and a new stage must already be loaded by
     * startStage when 51 is requested.
     */
    public final void enterPendingScene() {
        if (nextScene == currentScene) {
            return;
        }

        if (GameCanvas.paused) {
            return;
        }

        // Restarts the shared frame counter for the new scene.
        GameCanvas.frameCounter = 0;

        switch (nextScene) {
            case 50:
                resetGame();
                break;
            case 59:
                initPauseMenu();
                break;
            case 55:
                onStageClear();
                break;
            default:
                break;
        }

        currentScene = nextScene;
    }

    /**
     * Runs one update of the current scene and returns an action code for the caller, or -1 for
     * none. The codes produced are: 3 from level select, from the pause menu, and from action 10
     * during play; 4 when the session is over, with GameCanvas.score set; and 5 when the pause
     * menu closes.
     */
    public final int tickScene() {
        int action = -1;

        switch (currentScene) {
            case 50:
                action = handleLevelSelect();
                break;
            case 53:
                action = handleEnding();
                break;
            case 51:
                action = updatePlaying();
                break;
            case 59:
                action = handlePauseMenuInput();
                if (action == 51) {
                    nextScene = action;
                    action = -1;
                }
                break;
            default:
                break;
        }

        return action;
    }

    /**
     * Scene 59 paints the frozen play field under the pause menu. Scene 55 is both painted and
     * advanced inside updateDialogue, so story pages only turn when a paint happens.
     */
    public final void paintScene(Graphics g) {
        switch (currentScene) {
            case 50:
                paintLevelSelect(g);
                break;
            case 51:
                paintPlaying(g);
                break;
            case 53:
                paintEnding(g);
                break;
            case 59:
                paintPlaying(g);
                paintPauseMenu(g);
                break;
            case 55:
                updateDialogue(g);
                break;
            default:
                break;
        }
    }

    /**
     * During play only action 3 is handled here, and it opens the pause menu.
     */
    public final void handleCommandKeys() {
        switch (currentScene) {
            case 51:
                openPauseMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Entry routine for scene 50. It sets up a fresh session with 2 lives, 2 bombs and weapon
     * level 1, and clears the score, the checkpoint and the level-select state. The ship is placed
     * 20 px below the screen, so state 0 flies it in when a stage starts.
     */
    private final void resetGame() {
        stageIndex = 1;
        player.x = (GameCanvas.screenWidth >> 1) - 12;
        player.y = GameCanvas.screenHeight + 20;
        player.sprite = 0;
        player.weaponLevel = 1;
        player.fireCooldown = 0;
        player.invincibleTimer = 0;
        player.specialCooldown = 0;
        player.state = 0;
        player.countdown = 0;
        player.lives = 2;
        player.bombs = 2;
        startBombs = 2;
        startWeaponLevel = 1;
        score = 0;
        checkpointScore = 0;
        stageBonus = 0;
        secretUnlocked = false;
        inputStep = 0;
        selectedLevel = 0;
    }

    /**
     * Returns 3 when action 3 is pressed and -1 otherwise. A stage is started by setting
     * nextScene, not through the return value.
     */
    private final int handleLevelSelect() {
        // Any action other than 0, 7 and 5 breaks the key sequence. Three 7s followed by a 5
        // complete it: the 7s take inputStep to 3, and the 5 finds it there. A 5 after a single 7
        // lifts the step to 2, and the very next test drops it back to 0.
        if (GameCanvas.action != 0 && GameCanvas.action != 7 && GameCanvas.action != 5) {
            inputStep = 0;
        }

        switch (GameCanvas.action) {
            case 7:
                inputStep++;
                GameCanvas.action = 0;
                break;
            case 5:
                if (inputStep == 1) {
                    inputStep++;
                }
                if (inputStep == 2) {
                    inputStep = 0;
                }
                if (inputStep == 3) {
                    secretUnlocked = true;
                }
                break;
            case 1:
            case 10:
                // Actions 1 and 10 start the first stage of the selected group. startStage
                // restores score from checkpointScore, which is 0 after resetGame.
                switch (selectedLevel) {
                    case 0:
                        stageIndex = 1;
                        break;
                    case 1:
                        stageIndex = 5;
                        break;
                    case 2:
                        stageIndex = 9;
                        break;
                    default:
                        break;
                }

                startStage();
                nextScene = 51;
                GameCanvas.action = 0;
                break;
            case 3:
                GameCanvas.action = 0;
                return 3;
            case 4:
                // Left and right actions (4 and 6) move the cursor within 0..unlockedLevels.
                if (selectedLevel > 0) {
                    selectedLevel--;
                }
                GameCanvas.action = 0;
                break;
            case 6:
                if (selectedLevel < unlockedLevels) {
                    selectedLevel++;
                }
                GameCanvas.action = 0;
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Each y is the text's bottom edge. In these x expressions, - binds before >>, which halves the
     * free width to centre the text.
     */
    private final void paintLevelSelect(Graphics g) {
        // Clears the screen to black and draws the intro text in white, where 16777215 is
        // 0xFFFFFF.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);

        String msg = "１９世纪欧洲。人类开始在动力";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 22,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "飞行成功时候的谈话。「采集了";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 34,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "我的碎片，我才能复活。解开了";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 46,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "我的封印才能够实现愿望。」随";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 58,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "法兰西的考古学者发现了传说中";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 70,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "「Ａｔｌｅｒ的魔镜」的碎片。";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 82,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "寻找分散在世界各地的碎片，怀";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 94,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "着各种愿望的５名『天空的冒险";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 106,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "者(武装飞鸟)』起飞了。";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 118,
                Graphics.BOTTOM | Graphics.LEFT);

        msg = "选择关卡";
        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 142,
                Graphics.BOTTOM | Graphics.LEFT);

        switch (selectedLevel) {
            case 0:
                msg = "第一关";
                break;
            case 1:
                msg = "第二关";
                break;
            case 2:
                msg = "第三关";
                break;
            default:
                break;
        }

        g.drawString(msg, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg) >> 1, 166,
                Graphics.BOTTOM | Graphics.LEFT);
        if (secretUnlocked) {
            String str1 = "Nimbus";
            g.drawString(str1, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(str1) >> 1, 178,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        // Arrow hints. images[6] holds two halves side by side. The left half is drawn at the left
        // edge when a lower entry exists. The right half is drawn at the right edge when a higher
        // entry is unlocked, by placing the whole image right-aligned under a clip of its right
        // half.
        if (selectedLevel > 0) {
            g.setClip(0, 166, GameCanvas.images[6].getWidth() >> 1, GameCanvas.images[6].getHeight());
            g.drawImage(GameCanvas.images[6], 0, 166, Graphics.TOP | Graphics.LEFT);
        }
        if (selectedLevel < unlockedLevels) {
            g.setClip(GameCanvas.screenWidth - (GameCanvas.images[6].getWidth() >> 1), 166,
                    GameCanvas.images[6].getWidth() >> 1, GameCanvas.images[6].getHeight());
            g.drawImage(GameCanvas.images[6], GameCanvas.screenWidth - GameCanvas.images[6].getWidth(), 166,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip so later drawing is not cut to the arrow area.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws one cell of a sprite sheet. The clip is the w x h target rectangle at (x, y), and the
     * sheet is drawn shifted by (dx, dy), so the cell that starts at (-dx, -dy) on the sheet lands
     * in it. Example: kind 5 clips 24x29 and draws images[11] at (x - 24, y - 57), showing the
     * sheet area from (24, 57). Uses here: 0..2 are the level, left and right ship, 3 the hit
     * ship, 4..6 the frames under the ship, 7 the life icon, 8..11 item frames, 12 the bomb icon
     * and 13..14 the gauge icons.
     */
    final void paintPlayerShip(int kind, Graphics g, int x, int y) {
        int w = 0;
        int h = 0;
        int dx = 0;
        int dy = 0;
        int imageIndex = 0;

        switch (kind) {
            case 0:
                w = 23;
                h = 29;
                dx = 0;
                dy = 0;
                imageIndex = 11;
                break;
            case 1:
                w = 25;
                h = 29;
                dx = -23;
                dy = 0;
                imageIndex = 11;
                break;
            case 2:
                w = 24;
                h = 29;
                dx = -48;
                dy = 0;
                imageIndex = 11;
                break;
            case 3:
                w = 30;
                h = 28;
                dx = 0;
                dy = -29;
                imageIndex = 11;
                break;
            case 4:
                w = 24;
                h = 16;
                dx = 0;
                dy = -57;
                imageIndex = 11;
                break;
            case 5:
                w = 24;
                h = 29;
                dx = -24;
                dy = -57;
                imageIndex = 11;
                break;
            case 6:
                w = 24;
                h = 28;
                dx = -48;
                dy = -57;
                imageIndex = 11;
                break;
            case 7:
                w = 14;
                h = 14;
                dx = -30;
                dy = -29;
                imageIndex = 11;
                break;
            case 8:
                w = 30;
                h = 16;
                dx = 0;
                dy = 0;
                imageIndex = 12;
                break;
            case 9:
                w = 30;
                h = 16;
                dx = -30;
                dy = 0;
                imageIndex = 12;
                break;
            case 10:
                w = 30;
                h = 16;
                dx = 0;
                dy = 0;
                imageIndex = 13;
                break;
            case 11:
                w = 30;
                h = 16;
                dx = -30;
                dy = 0;
                imageIndex = 13;
                break;
            case 12:
                w = 12;
                h = 16;
                dx = -60;
                dy = 0;
                imageIndex = 13;
                break;
            case 13:
                w = 13;
                h = 15;
                dx = -179;
                dy = -57;
                imageIndex = 14;
                break;
            case 14:
                w = 15;
                h = 15;
                dx = -192;
                dy = -57;
                imageIndex = 14;
                break;
        }

        // An unlisted kind leaves w and h at 0, which gives an empty clip, so nothing shows. The
        // full-screen clip is restored afterwards so the next draw is not cut.
        g.setClip(x, y, w, h);
        g.drawImage(GameCanvas.images[imageIndex], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Same clip-and-shift drawing from images[14]. Kinds 0..2 are the normal-shot sprites for
     * modes 1..3, 3..10 the eight bomb-fragment directions, 11 the special shot and 12 the special
     * after its first hit.
     */
    final void paintPlayerShot(int kind, Graphics g, int x, int y) {
        int w = 0;
        int h = 0;
        int dx = 0;
        int dy = 0;
        int imageIndex = 0;

        switch (kind) {
            case 0:
                w = 14;
                h = 24;
                dx = 0;
                dy = 0;
                imageIndex = 14;
                break;
            case 1:
                w = 14;
                h = 24;
                dx = 0;
                dy = -24;
                imageIndex = 14;
                break;
            case 2:
                w = 14;
                h = 25;
                dx = 0;
                dy = -48;
                imageIndex = 14;
                break;
            case 3:
                w = 41;
                h = 41;
                dx = -14;
                dy = 0;
                imageIndex = 14;
                break;
            case 4:
                w = 41;
                h = 41;
                dx = -55;
                dy = 0;
                imageIndex = 14;
                break;
            case 5:
                w = 41;
                h = 41;
                dx = -96;
                dy = 0;
                imageIndex = 14;
                break;
            case 6:
                w = 41;
                h = 41;
                dx = -137;
                dy = 0;
                imageIndex = 14;
                break;
            case 7:
                w = 41;
                h = 41;
                dx = -14;
                dy = -41;
                imageIndex = 14;
                break;
            case 8:
                w = 41;
                h = 41;
                dx = -55;
                dy = -41;
                imageIndex = 14;
                break;
            case 9:
                w = 41;
                h = 41;
                dx = -96;
                dy = -41;
                imageIndex = 14;
                break;
            case 10:
                w = 41;
                h = 41;
                dx = -137;
                dy = -41;
                imageIndex = 14;
                break;
            case 11:
                w = 31;
                h = 57;
                dx = -177;
                dy = 0;
                imageIndex = 14;
                break;
            case 12:
                w = 28;
                h = 28;
                dx = -208;
                dy = 0;
                imageIndex = 14;
                break;
        }

        g.setClip(x, y, w, h);
        g.drawImage(GameCanvas.images[imageIndex], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Same clip-and-shift drawing. Kinds 0..3 are explosion frames from images[15], 4 and 10 the
     * two frames of a small enemy shot, and 5 and 11 those of a large one. Kinds 6..9 are the
     * impact frames of a normal player shot, taken from images[16].
     */
    final void paintEffect(int kind, Graphics g, int x, int y) {
        int w = 0;
        int h = 0;
        int dx = 0;
        int dy = 0;
        int imageIndex = 0;

        switch (kind) {
            case 0:
                w = 42;
                h = 52;
                dx = -17;
                dy = 0;
                imageIndex = 15;
                break;
            case 1:
                w = 51;
                h = 52;
                dx = -65;
                dy = 0;
                imageIndex = 15;
                break;
            case 2:
                w = 72;
                h = 72;
                dx = 0;
                dy = -54;
                imageIndex = 15;
                break;
            case 3:
                w = 82;
                h = 74;
                dx = -72;
                dy = -52;
                imageIndex = 15;
                break;
            case 4:
                w = 6;
                h = 5;
                dx = 0;
                dy = 0;
                imageIndex = 15;
                break;
            case 5:
                w = 11;
                h = 12;
                dx = 0;
                dy = -5;
                imageIndex = 15;
                break;
            case 6:
                w = 14;
                h = 32;
                dx = 0;
                dy = 0;
                imageIndex = 16;
                break;
            case 7:
                w = 14;
                h = 32;
                dx = -14;
                dy = 0;
                imageIndex = 16;
                break;
            case 8:
                w = 14;
                h = 32;
                dx = -28;
                dy = 0;
                imageIndex = 16;
                break;
            case 9:
                w = 13;
                h = 32;
                dx = -42;
                dy = 0;
                imageIndex = 16;
                break;
            case 10:
                w = 7;
                h = 5;
                dx = -11;
                dy = 0;
                imageIndex = 15;
                break;
            case 11:
                w = 11;
                h = 12;
                dx = 0;
                dy = -16;
                imageIndex = 15;
                break;
        }

        g.setClip(x, y, w, h);
        g.drawImage(GameCanvas.images[imageIndex], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Digits are stacked vertically in images[17], 14 px each. Shifting the sheet up by digit * 14
     * puts the wanted digit in the 8x14 clip. Example: digit 3 draws the sheet at y - 42.
     */
    final void paintDigit(int digit, Graphics g, int x, int y) {
        int w = 8;
        int h = 14;

        g.setClip(x, y, w, h);
        g.drawImage(GameCanvas.images[17], x, y - digit * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Frames without a setClip call draw a whole image under the current clip, which the helpers
     * here leave at full screen. Frames 12 and 13 are the second cells of the strips used by
     * frames 4 and 3, and they give kinds 8 and 3 their two-frame flicker.
     */
    final void paintEnemy(int frame, Graphics g, int x, int y) {
        switch (frame) {
            case 0:
                g.drawImage(GameCanvas.images[19], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x, y, 23, 28);
                g.drawImage(GameCanvas.images[20], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x, y, 23, 27);
                g.drawImage(GameCanvas.images[20], x, y - 28, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 32, 36);
                g.drawImage(GameCanvas.images[21], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(x, y, 31, 24);
                g.drawImage(GameCanvas.images[22], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.drawImage(GameCanvas.images[23], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.setClip(x, y, 38, 32);
                g.drawImage(GameCanvas.images[24], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                g.setClip(x, y, 38, 32);
                g.drawImage(GameCanvas.images[24], x, y - 32, Graphics.TOP | Graphics.LEFT);
                break;
            case 8:
                g.setClip(x, y, 38, 32);
                g.drawImage(GameCanvas.images[24], x, y - 64, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                g.drawImage(GameCanvas.images[25], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
                g.setClip(x, y, 29, 34);
                g.drawImage(GameCanvas.images[26], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:
                g.setClip(x, y, 29, 34);
                g.drawImage(GameCanvas.images[26], x, y - 34, Graphics.TOP | Graphics.LEFT);
                break;
            case 12:
                g.setClip(x, y, 27, 24);
                g.drawImage(GameCanvas.images[22], x - 31, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 13:
                g.setClip(x, y, 32, 36);
                g.drawImage(GameCanvas.images[21], x - 32, y, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Single images are drawn unclipped, while 3/4 and 6/7 are side-by-side cells of images[30]
     * and images[32]. Uses here: 0 for kind 5, 1 and 5 for the kind-13 body in stages 5 and 9, 2
     * for the image near the end of the scroll, 3/4 for the kind-13 flashes, 6 for kind 9 and 7
     * for kind 32.
     */
    final void paintItem(int m, Graphics g, int x, int y) {
        switch (m) {
            case 0:
                g.drawImage(GameCanvas.images[27], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(GameCanvas.images[28], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(GameCanvas.images[29], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 70, 63);
                g.drawImage(GameCanvas.images[30], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(x, y, 70, 63);
                g.drawImage(GameCanvas.images[30], x - 70, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.drawImage(GameCanvas.images[31], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.setClip(x, y, 59, 72);
                g.drawImage(GameCanvas.images[32], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                g.setClip(x, y, 57, 72);
                g.drawImage(GameCanvas.images[32], x - 59, y, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Kind 0 draws boss kind 10 whole, 1 draws the body of kind 11, 2/3 are the two frames of its
     * parts, and 4 draws boss kind 12.
     */
    final void paintBoss(int kind, Graphics g, int x, int y) {
        switch (kind) {
            case 0:
                g.drawImage(GameCanvas.images[33], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x, y, 138, 100);
                g.drawImage(GameCanvas.images[34], x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x, y, 52, 39);
                g.drawImage(GameCanvas.images[34], x - 138, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 52, 41);
                g.drawImage(GameCanvas.images[34], x - 138, y - 39, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.drawImage(GameCanvas.images[35], x, y, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Starts or restarts the stage held in stageIndex. The score goes back to checkpointScore, the
     * ship is parked below the screen in state 0 so it flies in, and loadStage rebuilds every slot
     * and the stage data. Lives, bombs and weapon level are left as they are.
     */
    public final void startStage() {
        score = checkpointScore;
        player.x = (GameCanvas.screenWidth >> 1) - 12;
        player.y = GameCanvas.screenHeight + 20;
        player.sprite = 0;
        player.fireCooldown = 0;
        player.invincibleTimer = 0;
        player.state = 0;
        soundIndex = 0;
        bonusPending = true;
        stageBonus = 0;
        loadStage();
        frameTick = 0;

        // Loops the stage track when music is on (musicOn 1).
        if (!GameCanvas.replayRequested && GameCanvas.musicOn == 1) {
            GameCanvas.tracks[soundIndex].setLooping(true);
            GameCanvas.tracks[soundIndex].play();
        }

        afterBoss = false;

        // Clears the fall, control and sway counters, so the fly-in, the blink and the stage 3
        // background all start from zero.
        fallDelay = 0;
        controlFrames = 0;
        swayOffset = 0;

        // A stage replay (replayRequested) suppresses the music change for this one start, and it
        // is cleared here.
        if (GameCanvas.replayRequested) {
            GameCanvas.replayRequested = false;
        }

    }

    /**
     * Stops the current track under the same musicOn test that guards starting it.
     */
    private final void stopSound() {
        if (GameCanvas.musicOn == 1) {
            GameCanvas.tracks[soundIndex].setLooping(false);
            GameCanvas.tracks[soundIndex].stop();
        }
    }

    /**
     * Handles one frame of play. It returns 3 when action 10 pauses the game, 4 when the session
     * ends after game over, and -1 otherwise. A stage end is signalled by setting nextScene to 55.
     * frameTick is counted first, so the first frame handled in a stage sees 1.
     */
    private final int updatePlaying() {
        frameTick++;

        switch (GameCanvas.action) {
            case 10:
                GameCanvas.paused = true;
                GameCanvas.action = 0;
                return 3;
            default:
                // Ship states in player.state: 0 flying in, 1 flying out after a boss, 2
                // and 6 falling after a hit, 3 and 4 under control, 5 game over.
                if (player.state == 3 || player.state == 4) {
                    handlePlayerInput();
                    if (controlFrames < 15) {
                        controlFrames++;
                    }
                    if (player.countdown > 0) {
                        player.countdown--;
                    }
                } else if (player.state == 0) {
                    // Fly-in: the ship rises 5 px per frame until it is above two thirds of the
                    // screen height, then control starts in state 3. Example: with a screen height
                    // of 208 the ship starts at 228 and needs y < 138, which it reaches after 19
                    // frames at y 133.
                    player.y -= 5;
                    player.sprite = 0;
                    if (player.y < GameCanvas.screenHeight * 2 / 3) {
                        player.state = 3;
                    }
                } else if (player.state == 1) {
                    player.y -= 5;
                    player.sprite = 0;
                    // A ship that has flown off the top after a boss advances stageIndex to 4, 8
                    // or 12 and always uses the afterBoss script.
                    if (player.y < -20) {
                        stageIndex++;

                        afterBoss = true;
                        nextScene = 55;
                        return -1;
                    }
                } else if (player.state == 2 || player.state == 6) {
                    // While hit, control and the contact countdown are cleared at once. The ship
                    // then hangs for 5 frames and falls 9 px per frame.
                    controlFrames = 0;
                    player.countdown = 0;
                    if (fallDelay < 5) {
                        fallDelay++;
                    } else {
                        player.y += 9;
                        // Once below the screen, the ship is parked for the next fly-in and a life
                        // is spent. With lives below 0, the game-over state shows for 50 frames.
                        // Otherwise a ship hit in state 2 flies in again, and one in state 6 (hit
                        // while a boss was exploding) flies out to end the stage. In both cases
                        // bombs and weapon level return to the restart values.
                        if (player.y > GameCanvas.screenHeight + 20) {
                            player.x = (GameCanvas.screenWidth >> 1) - 12;
                            player.y = GameCanvas.screenHeight + 20;
                            player.lives--;

                            if (player.lives < 0) {
                                player.state = 5;
                                player.countdown = 50;
                            } else {
                                if (player.state == 2) {
                                    player.state = 0;
                                } else {
                                    player.state = 1;
                                }

                                player.bombs = startBombs;
                                player.weaponLevel = startWeaponLevel;
                            }

                            fallDelay = 0;
                            controlFrames = 0;
                        }
                    }
                } else if (player.state == 5) {
                    // Game over ends after 50 frames or at the first action. It stops the music
                    // and hands the score to GameCanvas.
                    if (player.countdown > 0) {
                        player.countdown--;
                    }

                    if (GameCanvas.action != 0 || player.countdown <= 0) {
                        stopSound();
                        GameCanvas.score = score;
                        return 4;
                    }
                }

                // Update order: waves appear, shots move, enemies act and may fire new shots, and
                // then hits are resolved against the new positions.
                spawnWaves();
                moveShots();
                updateEnemies();
                checkShotHits();

                // Enemy shots cannot hit during the first 15 controlled frames after a fly-in.
                if (controlFrames >= 15) {
                    checkEnemyShotHits();
                }

                checkPlayerCollisions();

                // Sway windows: swayOffset drops for 29 frames in 31..59 and 181..209 and rises
                // for 29 frames in 91..119 and 271..299. It is back at 0 after frame 299 and stays
                // there. Boss kind 10 moves 1 px in the same windows.
                if (frameTick > 30 && frameTick < 60 || frameTick > 180 && frameTick < 210) {
                    swayOffset--;
                } else if (frameTick > 90 && frameTick < 120 || frameTick > 270 && frameTick < 300) {
                    swayOffset++;
                }

                // The stage ends once frameTick passes (rowCount - 5) * 44. Example: stage 1 has
                // 26 rows, so the test holds from frame 925. Stage 3 has 72 rows, so its test
                // holds from frame 2949.
                if (-((rowCount - 5) * 44) + frameTick > 0) {
                    // Reaching game over at that same moment ends the session right away.
                    if (player.state == 5) {
                        GameCanvas.score = score;
                        return 4;
                    }

                    // At the end of a stage, the odd index n becomes n + 1 and the dialogue scene
                    // follows. If n + 1 is a multiple of 4 (after stages 3, 7 and 11), the
                    // afterBoss script is used. Otherwise (stages 1, 5 and 9) the other script
                    // is used.
                    if (stageIndex % 4 != 2) {
                        stageIndex++;

                        if (stageIndex % 4 == 0) {
                            afterBoss = true;
                        } else {
                            afterBoss = false;
                        }

                        nextScene = 55;
                        return -1;
                    }

                    afterBoss = true;
                    nextScene = 55;
                    return -1;
                }

                return -1;
        }

    }

    /**
     * Row m of tileGrid has its top at -(m - 4) * 44 plus the scroll, which is frameTick, or three
     * times frameTick in stages 3 and 11. So row 4 starts at the top, rows 0..3 lie below it, and
     * higher rows enter from above. A row is skipped when its 44 px band is entirely off screen.
     * Example: at frameTick 100 in stage 1, row 6 has its top at -88 + 100 = 12 and is drawn.
     */
    private final void paintPlaying(Graphics g) {
        for (int m = 0; m < rowCount; m++) {
            // Stage 3 draws five columns shifted by swayOffset. Stage 11 draws four unshifted
            // columns at the triple speed, using the tiles left by stage 9.
            if (stageIndex == 3 || stageIndex == 11) {
                if (stageIndex == 3) {
                    if (-(m - 5) * 44 + frameTick * 3 > 0
                            && -(m - 4) * 44 + frameTick * 3 < GameCanvas.screenHeight) {
                        for (int p = 0; p < 5; p++) {
                            g.drawImage(tileImages[tileGrid[m][p] - 1], p * 44 + swayOffset,
                                    -(m - 4) * 44 + frameTick * 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (-(m - 5) * 44 + frameTick * 3 > 0
                        && -(m - 4) * 44 + frameTick * 3 < GameCanvas.screenHeight) {
                    for (int p = 0; p < 4; p++) {
                        g.drawImage(tileImages[tileGrid[m][p] - 1], p * 44, -(m - 4) * 44 + frameTick * 3,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (-(m - 5) * 44 + frameTick > 0 && -(m - 4) * 44 + frameTick < GameCanvas.screenHeight) {
                    for (int p = 0; p < 4; p++) {
                        if (stageIndex == 1) {
                            g.drawImage(tileImages[tileGrid[m][p] - 1], p * 44, -(m - 4) * 44 + frameTick,
                                    Graphics.TOP | Graphics.LEFT);
                        } else if (stageIndex == 9 || stageIndex == 11) {
                            int idx;

                            // Tile values 10 and 13 animate: frameTick % 3 adds 0..2, which cycles
                            // 10..12 and 13..15, all within stage 9's 15 tiles.
                            if (tileGrid[m][p] == 10) {
                                idx = tileGrid[m][p] + frameTick % 3;
                            } else if (tileGrid[m][p] == 13) {
                                idx = tileGrid[m][p] + frameTick % 3;
                            } else {
                                idx = tileGrid[m][p];
                            }

                            g.drawImage(tileImages[idx - 1], p * 44, -(m - 4) * 44 + frameTick,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(tileImages[tileGrid[m][p] - 1], p * 44, -(m - 4) * 44 + frameTick,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // On the second-to-last row, except in stage 7, images[29] is drawn centred 16 px
                // below the row top and scrolls with the background.
                if (stageIndex != 7 && m == rowCount - 2) {
                    paintItem(2, g, (GameCanvas.screenWidth - GameCanvas.images[29].getWidth()) / 2,
                            -(m - 4) * 44 + frameTick + 16);
                }
            }
        }

        // Sprites and HUD are drawn over the background. Passing the controlFrames field lets
        // paintAllSprites blink the ship.
        paintAllSprites(controlFrames, g);
        paintHud(g);
        // The soft-key labels are entries 10 and 11 of the text panel, counting from 0. Rewinding
        // and then reading ten entries skips to them. They are drawn in cyan (65535 is 0x00FFFF)
        // at the bottom corners, with the second one right-aligned.
        GameCanvas.panels[0].rewind();

        for (int i = 0; i < 10; i++) {
            GameCanvas.panels[0].getReader().readChars();
        }

        String msgLeft = new String(GameCanvas.panels[0].getReader().readChars());
        String msgRight = new String(GameCanvas.panels[0].getReader().readChars());
        g.setColor(65535);
        g.drawString(msgLeft, 0, GameCanvas.screenHeight - Font.getDefaultFont().getHeight(),
                Graphics.TOP | Graphics.LEFT);
        g.drawString(msgRight, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msgRight),
                GameCanvas.screenHeight - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requests scene 59 on action 3 and consumes the key, so the same press does not also act
     * inside the menu.
     */
    private final void openPauseMenu() {
        switch (GameCanvas.action) {
            case 3:
                nextScene = 59;
                GameCanvas.action = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Any action after the ending ends the session with code 4 and hands over the score.
     */
    private final int handleEnding() {
        if (GameCanvas.action > 0) {
            GameCanvas.score = score;
            return 4;
        }

        return -1;
    }

    /**
     * Draws the closing line right-aligned, 16 px above the bottom of a black screen.
     */
    private final void paintEnding(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(255, 255, 255);
        String end = "未完待续...";
        g.drawString(end, GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(end), GameCanvas.screenHeight - 16,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs on entering the story scene. The afterBoss path follows a boss: leftover bombs are
     * worth 10000 each except on difficulty 0, the boss bonus is added, the level select is
     * unlocked, and scores are saved.
     */
    private final void onStageClear() {
        // Starts the script on its first page and stops the stage music before the story.
        dialoguePage = 0;
        stopSound();

        if (afterBoss) {
            if (GameCanvas.difficulty != 0) {
                score += player.bombs * 10000;
            }

            score += stageBonus;
            // Each boss cleared can unlock one more level-select entry. stageIndex / 4 is 1, 2 or
            // 3 after the first, second and third boss, and the count is capped at 2. Example:
            // after the first boss stageIndex is 4, so unlockedLevels goes from 0 to 1.
            if (unlockedLevels < stageIndex / 4 && unlockedLevels < 2) {
                unlockedLevels++;
            }

            GameCanvas.saveScores();
        }
    }

    /**
     * Draws the current page of the post-boss script and returns the script's page count. Nothing
     * is drawn once dialoguePage reaches that count. Scripts 0 and 1 have three pages and script 2
     * has six. Each line is centred, with its bottom placed (line + 1) * 18 px below the height of
     * images[3].
     */
    private final int paintStoryAfterBoss(Graphics g) {
        String[][][] text = {
                { { "" }, { "这个就是魔镜？　　", "这样就能实现　　　", "愿望？　　　　　　" },
                        { "没错！　　　　　　", "再收集齐剩下的２个", "碎片！　　　　　　" } },
                { { "" }, { "还有１个！　　　　", "还有１个，不管什么", "愿望都能实现咯！　" },
                        { "真酷，　　　　　　", "Ｍａｒｉｏｎ　　　", "好棒啊！！　　　　" } },
                { { "我的名字是　　　　", "「Ａｔｌｅｒ」！　" }, { "魔镜的主人！　　　", "到我的神殿来！　　" },
                        { "如果那样，　　　　" }, { "你的愿望必定能　　", "实现！　　　　　　" },
                        { "什么，那个～！　　", "哪里？神殿！　　　" },
                        { "Ｍａｒｉｏｎ　　　", "沉住气，加油！　　" } } };

        // Script index (stageIndex - 1) / 4 maps stageIndex 4 to 0, 8 to 1 and 12 to 2. Only these
        // even values reach this method, through afterBoss.
        int lastPage = text[(stageIndex - 1) / 4].length;

        if (dialoguePage < lastPage) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Scripts 0 and 1 show images[3] with images[37] centred at its bottom, and add
            // images[38] at the right on page 2. Script 2 shows images[39] on pages 0..3, the
            // images[3] and images[37] pair on page 4, and all three on page 5. The backdrop is
            // redrawn before each line of text.
            if ((stageIndex - 1) / 4 < 2) {
                g.drawImage(GameCanvas.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.images[37],
                        GameCanvas.screenWidth - GameCanvas.images[37].getWidth() >> 1,
                        GameCanvas.images[3].getHeight() - GameCanvas.images[37].getHeight(),
                        Graphics.TOP | Graphics.LEFT);

                for (int m = 0; m < text[(stageIndex - 1) / 4][dialoguePage].length; m++) {
                    if (dialoguePage == 2) {
                        g.drawImage(GameCanvas.images[38],
                                GameCanvas.screenWidth - GameCanvas.images[38].getWidth(),
                                GameCanvas.images[3].getHeight() - GameCanvas.images[38].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(16777215);
                    String msg = text[(stageIndex - 1) / 4][dialoguePage][m];
                    g.drawString(msg,
                            (GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg)) / 2,
                            GameCanvas.images[3].getHeight() + (m + 1) * 18, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                for (int m = 0; m < text[(stageIndex - 1) / 4][dialoguePage].length; m++) {
                    if (dialoguePage < 4) {
                        g.drawImage(GameCanvas.images[39], 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (dialoguePage == 4) {
                        g.drawImage(GameCanvas.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(GameCanvas.images[37],
                                GameCanvas.screenWidth - GameCanvas.images[37].getWidth() >> 1,
                                GameCanvas.images[3].getHeight() - GameCanvas.images[37].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(GameCanvas.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(GameCanvas.images[37],
                                GameCanvas.screenWidth - GameCanvas.images[37].getWidth() >> 1,
                                GameCanvas.images[3].getHeight() - GameCanvas.images[37].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                        g.drawImage(GameCanvas.images[38],
                                GameCanvas.screenWidth - GameCanvas.images[38].getWidth(),
                                GameCanvas.images[3].getHeight() - GameCanvas.images[38].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(16777215);
                    String msg = text[(stageIndex - 1) / 4][dialoguePage][m];
                    g.drawString(msg,
                            (GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg)) / 2,
                            GameCanvas.images[3].getHeight() + (m + 1) * 18, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        return lastPage;
    }

    /**
     * Draws the script shown after stages 1, 5 and 9. stageIndex is then 2, 6 or 10, so stageIndex
     * / 4 picks script 0, 1 or 2. Each script has three pages, drawn over images[36] in the same
     * way as the post-boss pages, and the page count is returned.
     */
    private final int paintStoryBeforeBoss(Graphics g) {
        String[][][] text = {
                { { "" }, { "好象晚了一步。　　", "哎！　　　　　　　" },
                        { "传说中的魔镜　　　", "就由我们『多拉普』", "收下了！　　　　　" } },
                { { "" }, { "别太得意忘形！　　", "接下来一定把　　　" }, { "你们打得　　　　　", "落花流水！　　　　" } },
                { { "" }, { "真是纠缠不休啊！　", "还跟着来啊！　　　" }, { "真是碍眼的东西，　", "把它干掉。　　　　" } } };

        int lastPage = text[stageIndex / 4].length;

        if (dialoguePage < lastPage) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(GameCanvas.images[36], 0, 0, Graphics.TOP | Graphics.LEFT);

            for (int m = 0; m < text[stageIndex / 4][dialoguePage].length; m++) {
                g.setColor(16777215);
                String msg = text[stageIndex / 4][dialoguePage][m];
                g.drawString(msg, (GameCanvas.screenWidth - Font.getDefaultFont().stringWidth(msg)) / 2,
                        GameCanvas.images[36].getHeight() + (m + 1) * 18, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        return lastPage;
    }

    /**
     * Draws the current page and turns it on any non-zero action. On the last page the action ends
     * the scene instead: the clean-stage bonus is added if due, then the next stage or the ending
     * follows.
     */
    private final void updateDialogue(Graphics g) {
        int lastPage;
        if (afterBoss) {
            lastPage = paintStoryAfterBoss(g);
        } else {
            lastPage = paintStoryBeforeBoss(g);
        }

        if (GameCanvas.action != 0) {
            if (dialoguePage < lastPage - 1) {
                dialoguePage++;
            } else {
                if (!afterBoss && bonusPending) {
                    // The bonus for a stage in which no enemy escaped is 5000 * stageIndex *
                    // (difficulty + 1). Example: after stage 1 stageIndex is 2, so difficulty 1
                    // gives 5000 * 2 * 2 = 20000.
                    score += 5000 * stageIndex * (GameCanvas.difficulty + 1);
                }

                // Moves from the story index to the next playable stage, for example from 2 to 3.
                // After the last script it goes from 12 to 13, which is past every stage, so the
                // ending follows.
                stageIndex++;
                System.gc();

                if (stageIndex < 12) {
                    // The next stage restarts from the score with this stage's bonuses.
                    checkpointScore = score;
                    startStage();
                    nextScene = 51;
                } else {
                    nextScene = 53;
                }
            }

            // Consuming the action stops one press from turning several pages.
            GameCanvas.action = 0;
        }

    }

    /**
     * Entry routine for scene 59: shows two options, entries 1 and 2, with the cursor on entry 1.
     */
    private final void initPauseMenu() {
        menuSelection = 1;
        optionCount = 2;
    }

    /**
     * Select (action 1) on entry 1 stops the music and returns 3. On entry 2 it resumes play and
     * returns 5, and action 3 does the same from either entry. Entry 0, which is only reachable
     * when optionCount is 3, requests scene 57. Actions 4 and 6 move the cursor within 3 -
     * optionCount..2.
     */
    private final int handlePauseMenuInput() {
        switch (GameCanvas.action) {
            case 1:
                GameCanvas.action = 0;

                switch (menuSelection) {
                    case 0:
                        nextScene = 57;
                        return 5;
                    case 1:
                        stopSound();
                        return 3;
                    case 2:
                        nextScene = 51;
                        return 5;
                    default:
                        return -1;
                }
            case 3:
                GameCanvas.action = 0;
                nextScene = 51;
                return 5;
            case 4:
                GameCanvas.action = 0;
                if (menuSelection > 3 - optionCount) {
                    menuSelection--;
                }
                break;
            case 6:
                GameCanvas.action = 0;
                if (menuSelection < 2) {
                    menuSelection++;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Labels come from text panel entries 11, 12 and 13, counting from 0, stored as options 1, 0
     * and 2. Option 1 therefore shows the same entry as the right soft-key label during play. Only
     * the last optionCount options are laid out.
     */
    private final void paintPauseMenu(Graphics g) {
        String[] options = new String[3];
        GameCanvas.panels[0].rewind();

        for (int i = 0; i < 11; i++) {
            GameCanvas.panels[0].getReader().readChars();
        }

        options[1] = new String(GameCanvas.panels[0].getReader().readChars());
        options[0] = new String(GameCanvas.panels[0].getReader().readChars());
        options[2] = new String(GameCanvas.panels[0].getReader().readChars());

        int totalWidth = 0;
        for (int i = 3 - optionCount; i < 3; i++) {
            totalWidth += Font.getDefaultFont().stringWidth(options[i]);
        }

        // Splits the spare width into optionCount + 1 equal gaps. Example: a width of 176 with
        // labels 40 and 30 px wide gives a gap of (176 - 70) / 3 = 35, with labels at x 35 and
        // 110.
        int gap = (GameCanvas.screenWidth - totalWidth) / (optionCount + 1);

        g.setColor(16777215);
        // Draws a white box with a blue outline (255 is 0x0000FF), three font lines tall and
        // centred vertically. Operator precedence makes the y equal to (screenHeight - 3 * height)
        // >> 1.
        g.fillRect(gap >> 1, GameCanvas.screenHeight - Font.getDefaultFont().getHeight() * 3 >> 1,
                GameCanvas.screenWidth - gap, Font.getDefaultFont().getHeight() * 3);
        g.setColor(255);
        g.drawRect(gap >> 1, GameCanvas.screenHeight - Font.getDefaultFont().getHeight() * 3 >> 1,
                GameCanvas.screenWidth - gap, Font.getDefaultFont().getHeight() * 3);

        // cursorX adds a gap plus the label width for each option before the selection, the same
        // way the label loop advances x. Example: with the numbers above, selection 2 gives 35 +
        // 35 + 40 = 110.
        int cursorX = gap;
        for (int i = 3 - optionCount; i < menuSelection; i++) {
            cursorX = (cursorX += gap) + Font.getDefaultFont().stringWidth(options[i]);
        }

        g.setColor(255);
        int x = gap;

        for (int i = 3 - optionCount; i < 3; i++) {
            g.setColor(255);
            g.drawString(options[i], x, GameCanvas.screenHeight - Font.getDefaultFont().getHeight() >> 1,
                    Graphics.TOP | Graphics.LEFT);
            x = x + gap + Font.getDefaultFont().stringWidth(options[i]);
        }

        // The selected label is drawn again in white over a blue bar 2 px larger on each side.
        g.fillRect(cursorX - 2, (GameCanvas.screenHeight - Font.getDefaultFont().getHeight() >> 1) - 2,
                Font.getDefaultFont().stringWidth(options[menuSelection]) + 4, Font.getDefaultFont().getHeight() + 4);
        g.setColor(16777215);
        g.drawString(options[menuSelection], cursorX, GameCanvas.screenHeight - Font.getDefaultFont().getHeight() >> 1,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw order: enemy layers 0..3, player shots, enemy shots, then the ship on top.
     */
    final void paintAllSprites(int controlFrames, Graphics g) {
        int flameShift = 0;
        int flameFrame = 0;

        for (int m = 0; m < 4; m++) {
            paintEnemyGroup(m, g);
        }

        for (int n = 0; n < 40; n++) {
            if (playerShots[n].type != 0) {
                if (playerShots[n].type < 5) {
                    // Normal shots: mode 1..3 are the flying sprites. 4..7 are impact
                    // frames that advance one step per paint, and the slot is freed after frame 7.
                    // The animation is therefore paced by painting, not by updatePlaying.
                    switch (playerShots[n].mode) {
                        // Odd types (levels 1 and 3) draw one sprite. Even types draw a pair, 4 px
                        // either side of x.
                        case 1:
                            if (playerShots[n].type % 2 == 1) {
                                paintPlayerShot(0, g, playerShots[n].x, playerShots[n].y);
                            } else {
                                paintPlayerShot(0, g, playerShots[n].x - 4, playerShots[n].y);
                                paintPlayerShot(0, g, playerShots[n].x + 4, playerShots[n].y);
                            }
                            break;
                        case 2:
                            if (playerShots[n].type % 2 == 1) {
                                paintPlayerShot(1, g, playerShots[n].x, playerShots[n].y);
                            } else {
                                paintPlayerShot(1, g, playerShots[n].x - 4, playerShots[n].y);
                                paintPlayerShot(1, g, playerShots[n].x + 4, playerShots[n].y);
                            }
                            break;
                        case 3:
                            if (playerShots[n].type % 2 == 1) {
                                paintPlayerShot(2, g, playerShots[n].x, playerShots[n].y);
                            } else {
                                paintPlayerShot(2, g, playerShots[n].x - 4, playerShots[n].y);
                                paintPlayerShot(2, g, playerShots[n].x + 4, playerShots[n].y);
                            }
                            break;
                        case 4:
                            paintEffect(6, g, playerShots[n].x, playerShots[n].y);
                            playerShots[n].mode = 5;
                            break;
                        case 5:
                            paintEffect(7, g, playerShots[n].x, playerShots[n].y);
                            playerShots[n].mode = 6;
                            break;
                        case 6:
                            paintEffect(8, g, playerShots[n].x, playerShots[n].y);
                            playerShots[n].mode = 7;
                            break;
                        case 7:
                            paintEffect(9, g, playerShots[n].x, playerShots[n].y);
                            playerShots[n].mode = 0;
                            playerShots[n].type = 0;
                            break;
                    }
                } else if (playerShots[n].type == 5) {
                    // A bomb fragment's sprite follows its direction: modes 0, 2, ..., 14 map to
                    // sprites 3..10.
                    paintPlayerShot(playerShots[n].mode / 2 + 3, g, playerShots[n].x, playerShots[n].y);
                } else if (playerShots[n].type == 6) {
                    // The special shot shows sprite 11 until its first hit, which sets mode
                    // to 1, and sprite 12 after that.
                    if (playerShots[n].mode == 0) {
                        paintPlayerShot(11, g, playerShots[n].x, playerShots[n].y);
                    } else {
                        paintPlayerShot(12, g, playerShots[n].x, playerShots[n].y);
                    }
                }
            }
        }

        // Enemy shots alternate two frames by frameTick parity, and type 2 uses the larger pair.
        for (int n = 0; n < 40; n++) {
            if (enemyShots[n].type == 1) {
                if (frameTick % 2 == 0) {
                    paintEffect(4, g, enemyShots[n].x, enemyShots[n].y);
                } else {
                    paintEffect(10, g, enemyShots[n].x, enemyShots[n].y);
                }
            } else if (enemyShots[n].type == 2) {
                if (frameTick % 2 == 0) {
                    paintEffect(5, g, enemyShots[n].x, enemyShots[n].y);
                } else {
                    paintEffect(11, g, enemyShots[n].x, enemyShots[n].y);
                }
            }
        }

        // State 2 shows the hit sprite. While the contact countdown runs, sprites 1 and 2
        // alternate every frame. Otherwise the animated frame goes 24 px below the ship, shifted 7
        // px with its tilt, and the ship is drawn on top. While controlFrames is 12 or less, the
        // ship is drawn only on even frames, which makes it blink.
        if (player.state != 2) {
            if (player.countdown != 0) {
                paintPlayerShip(frameTick % 2 + 1, g, player.x, player.y);
            } else if (controlFrames > 12 || frameTick % 2 == 0) {
                flameFrame = frameTick % 3;
                if (player.sprite == 0) {
                    flameShift = 0;
                } else if (player.sprite == 1) {
                    flameShift = 7;
                } else {
                    flameShift = -7;
                }

                paintPlayerShip(flameFrame + 4, g, player.x + flameShift, player.y + 24);
                paintPlayerShip(player.sprite, g, player.x, player.y);
            }
        } else {
            paintPlayerShip(3, g, player.x, player.y);
        }
    }

    /**
     * Draws every slot whose layer matches groupIndex. Free slots have kind 0, which falls to
     * default and draws nothing. Explosion kinds move on one frame per paint, so explosions are
     * paced by painting.
     */
    final void paintEnemyGroup(int groupIndex, Graphics g) {
        int frame = 0;

        for (int m = 0; m < 35; m++) {
            if (enemies[m].layer == groupIndex) {
                switch (enemies[m].kind) {
                    case 1:
                        paintEnemy(0, g, enemies[m].x, enemies[m].y);
                        break;
                    case 2:
                        paintEnemy(frameTick % 2 + 1, g, enemies[m].x, enemies[m].y);
                        break;
                    case 3:
                        if (frameTick % 2 == 0) {
                            paintEnemy(3, g, enemies[m].x, enemies[m].y);
                        } else {
                            paintEnemy(13, g, enemies[m].x, enemies[m].y);
                        }
                        break;
                    case 4:
                        // Kind 4 draws its base 5 px lower, using a different frame in stage 9,
                        // and frame 9 on top of it 4 px to the right.
                        if (stageIndex == 9) {
                            paintEnemy(11, g, enemies[m].x, enemies[m].y + 5);
                        } else {
                            paintEnemy(10, g, enemies[m].x, enemies[m].y + 5);
                        }

                        paintEnemy(9, g, enemies[m].x + 4, enemies[m].y);
                        break;
                    case 5:
                        paintItem(0, g, enemies[m].x, enemies[m].y);
                        break;
                    case 7:
                        // Kind 7 draws its second part 11 px right of and 27 px below the body.
                        // With mode 0, that part alternates two frames every 5 frames during age
                        // 40..60.
                        if (enemies[m].mode == 0) {
                            if (enemies[m].age >= 40 && enemies[m].age <= 60) {
                                frame = frameTick % 10 < 5 ? 1 : 2;
                                paintEnemy(frame + 6, g, enemies[m].x + 11, enemies[m].y + 27);
                            } else {
                                paintEnemy(6, g, enemies[m].x + 11, enemies[m].y + 27);
                            }

                        } else if (enemies[m].mode == 1) {
                            paintEnemy(6, g, enemies[m].x + 11, enemies[m].y + 27);
                        }

                        paintEnemy(5, g, enemies[m].x, enemies[m].y);
                        break;
                    case 8:
                        if (frameTick % 2 == 0) {
                            paintEnemy(4, g, enemies[m].x, enemies[m].y);
                        } else {
                            paintEnemy(12, g, enemies[m].x, enemies[m].y);
                        }
                        break;
                    case 9:
                        paintItem(6, g, enemies[m].x, enemies[m].y);
                        break;
                    case 10:
                        paintBoss(0, g, enemies[m].x, enemies[m].y);
                        break;
                    case 11:
                        // Boss kind 11 draws four animated parts at fixed offsets before the body,
                        // so the body covers where they overlap.
                        int[] partX = { 81, 1, 4, 81 };
                        int[] partY = { 79, 79, 16, 16 };
                        frame = frameTick % 2;

                        for (int i = 0; i < 4; i++) {
                            paintBoss(frame + 2, g, enemies[m].x + partX[i],
                                    enemies[m].y + partY[i]);
                        }

                        paintBoss(1, g, enemies[m].x, enemies[m].y);
                        break;
                    case 12:
                        paintBoss(4, g, enemies[m].x, enemies[m].y);
                        break;
                    case 13:
                        // age % 40 shows the first frame for 0..3, the second for 4..34 and
                        // nothing for 35..39.
                        if (enemies[m].age % 40 < 4) {
                            paintItem(3, g, enemies[m].x - 5, enemies[m].y + 3);
                        } else if (enemies[m].age % 40 < 35) {
                            paintItem(4, g, enemies[m].x - 5, enemies[m].y + 3);
                        }

                        if (stageIndex == 5) {
                            paintItem(1, g, enemies[m].x, enemies[m].y);
                        } else if (stageIndex == 9) {
                            paintItem(5, g, enemies[m].x, enemies[m].y);
                        }
                        break;
                    // Small explosion, three painted frames. Setting layer to 0 as well takes the
                    // freed slot off every layer.
                    case 20:
                        paintEffect(0, g, enemies[m].x - 4, enemies[m].y - 4);
                        enemies[m].kind = 21;
                        break;
                    case 21:
                        paintEffect(1, g, enemies[m].x - 4, enemies[m].y - 4);
                        enemies[m].kind = 22;
                        break;
                    case 22:
                        paintEffect(0, g, enemies[m].x - 4, enemies[m].y - 4);
                        enemies[m].kind = 0;
                        enemies[m].layer = 0;
                        break;
                    case 23:
                        paintEffect(2, g, enemies[m].x - 9, enemies[m].y - 9);
                        enemies[m].kind = 24;
                        break;
                    case 24:
                        paintEffect(3, g, enemies[m].x - 9, enemies[m].y - 9);
                        enemies[m].kind = 25;
                        break;
                    case 25:
                        paintEffect(2, g, enemies[m].x - 9, enemies[m].y - 9);
                        enemies[m].kind = 0;
                        enemies[m].layer = 0;
                        break;
                    // Boss explosion: four frames, each a group of three or four blasts spread
                    // over the boss area.
                    case 26:
                        paintEffect(1, g, enemies[m].x, enemies[m].y);
                        paintEffect(2, g, enemies[m].x + 20, enemies[m].y + 18);
                        paintEffect(3, g, enemies[m].x + 40, enemies[m].y + 5);
                        enemies[m].kind = 27;
                        break;
                    case 27:
                        paintEffect(0, g, enemies[m].x, enemies[m].y);
                        paintEffect(3, g, enemies[m].x + 20, enemies[m].y + 18);
                        paintEffect(2, g, enemies[m].x + 33, enemies[m].y + 25);
                        paintEffect(1, g, enemies[m].x + 40, enemies[m].y + 5);
                        enemies[m].kind = 28;
                        break;
                    case 28:
                        paintEffect(2, g, enemies[m].x, enemies[m].y);
                        paintEffect(0, g, enemies[m].x + 33, enemies[m].y + 25);
                        paintEffect(3, g, enemies[m].x + 40, enemies[m].y + 5);
                        enemies[m].kind = 29;
                        break;
                    case 29:
                        paintEffect(3, g, enemies[m].x, enemies[m].y);
                        paintEffect(1, g, enemies[m].x + 33, enemies[m].y + 25);
                        paintEffect(2, g, enemies[m].x + 20, enemies[m].y + 18);
                        enemies[m].kind = 0;
                        // When the explosion ends, a ship already falling from a hit switches to
                        // state 6 and leaves the stage after its fall. Any other ship, unless the
                        // game is over, switches to state 1 and flies out.
                        if (player.state == 2) {
                            player.state = 6;
                        } else if (player.state != 5) {
                            player.state = 1;
                        }
                        break;
                    case 32:
                        paintItem(7, g, enemies[m].x, enemies[m].y);
                        break;
                    case 40:
                        paintPlayerShip(frameTick % 2 + 8, g, enemies[m].x, enemies[m].y);
                        break;
                    case 41:
                        paintPlayerShip(frameTick % 2 + 10, g, enemies[m].x, enemies[m].y);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Draws the score right to left, 8 px per digit, and stops once no higher digits remain. A
     * score of 0 shows one digit, and a score of more than seven digits shows only the last seven.
     * Example: 1234 puts the 4 at screenWidth / 2 + 28 and the 1 at screenWidth / 2 + 4.
     */
    final void paintHud(Graphics g) {
        int[] digits = new int[7];
        int value = score;

        for (int d = 0; d < 7; d++) {
            digits[d] = value % 10;
            value /= 10;
            paintDigit(digits[d], g, (GameCanvas.screenWidth >> 1) - 28 + (7 - d) * 8, 0);
            if (value == 0) {
                break;
            }
        }

        // The gauge is 12 when no special cooldown is left, 6..10 while 1..60 frames remain, and 4
        // or less above that. Example: a cooldown of 40 gives (6 - 59 / 20) * 2 = 8, which shows icon
        // 13.
        int gauge = (6 - (player.specialCooldown + 19) / 20) * 2;

        if (gauge == 12) {
            paintPlayerShip(14, g, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 30);
        } else if (gauge > 5) {
            paintPlayerShip(13, g, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 30);
        }

        // Life icons run along the top from x 0, 14 px apart. Bomb icons are 12 px apart, 34 px
        // above the bottom.
        for (int lifeIdx = 0; lifeIdx < player.lives; lifeIdx++) {
            paintPlayerShip(7, g, lifeIdx * 14, 2);
        }

        for (int bombIdx = 0; bombIdx < player.bombs; bombIdx++) {
            paintPlayerShip(12, g, bombIdx * 12, GameCanvas.screenHeight - 34);
        }

        // At game over, images[18] is drawn centred over the HUD.
        if (player.state == 5) {
            g.drawImage(GameCanvas.images[18],
                    GameCanvas.screenWidth - GameCanvas.images[18].getWidth() >> 1,
                    GameCanvas.screenHeight - GameCanvas.images[18].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Prepares the stage held in stageIndex. It frees every pool slot by creating new slot
     * objects, builds the tile set and grid, picks the spawn table for the difficulty and selects
     * the music. Tiles are cut by drawing the sheet shifted into a fresh 44x44 image. Example: in
     * stage 1, tile value 5 is tileImages[4], which is row 1, column 1, taken from sheet position
     * (44, 44).
     */
    final void loadStage() {
        System.gc();

        int i;
        for (i = 0; i < 35; i++) {
            enemies[i] = new PlayerState();
        }

        for (i = 0; i < 40; i++) {
            playerShots[i] = new Stats();
        }

        for (i = 0; i < 40; i++) {
            enemyShots[i] = new Stats();
        }

        if (stageIndex == 1) {
            tileImages = new Image[15];

            int row;
            int col;
            for (row = 0; row < 5; row++) {
                for (col = 0; col < 3; col++) {
                    tileImages[row * 3 + col] = Image.createImage(44, 44);
                    tileImages[row * 3 + col].getGraphics().drawImage(GameCanvas.images[7], -(col * 44),
                            -(row * 44), Graphics.TOP | Graphics.LEFT);
                }
            }

            rowCount = 26;
            tileGrid = new int[][] { { 15, 3, 3, 5 }, { 14, 3, 3, 5 }, { 12, 3, 3, 4 }, { 12, 3, 3, 2 },
                    { 13, 3, 3, 5 }, { 12, 3, 3, 4 }, { 12, 3, 3, 4 }, { 11, 3, 3, 1 }, { 9, 9, 9, 9 },
                    { 10, 10, 10, 10 }, { 8, 8, 8, 8 }, { 7, 7, 7, 7 }, { 15, 3, 3, 5 }, { 14, 3, 3, 4 },
                    { 12, 3, 3, 4 }, { 12, 3, 3, 4 }, { 11, 3, 3, 1 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 },
                    { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 }, { 3, 3, 3, 3 },
                    { 3, 3, 3, 3 }, { 3, 3, 3, 3 } };
            // Difficulties 0 and 1 share the short table, and difficulty 2 uses a longer table
            // with extra waves.
            if (GameCanvas.difficulty != 1 && GameCanvas.difficulty != 0) {
                if (GameCanvas.difficulty == 2) {
                    spawnTimes = new int[] { 10, 30, 30, 58, 76, 94, 142, 142, 170, 216, 226, 254, 254, 330,
                            376, 394, 422, 422, 450, 460, 470, 498 };
                    spawnKinds = new int[] { 8, 3, 1, 2, 7, 5, 3, 7, 4, 11, 7, 8, 7, 5, 8, 3, 5, 7, 5, 7, 6,
                            5 };
                }
            } else {
                spawnTimes = new int[] { 10, 30, 58, 142, 170, 254, 330, 420, 450, 470, 498 };
                spawnKinds = new int[] { 8, 1, 2, 3, 4, 8, 7, 5, 5, 6, 5 };
            }
        } else if (stageIndex == 3) {
            tileImages = new Image[5];

            int row;
            int col;
            for (row = 0; row < 1; row++) {
                for (col = 0; col < 5; col++) {
                    tileImages[row * 5 + col] = Image.createImage(44, 44);
                    tileImages[row * 5 + col].getGraphics().drawImage(GameCanvas.images[8],
                            -(col * 44), -(row * 44), Graphics.TOP | Graphics.LEFT);
                }
            }

            // Stage 3 fills all 72 rows with tiles 1..5 across five columns, so every row looks
            // the same as it scrolls.
            rowCount = 72;
            tileGrid = new int[72][5];

            for (row = 0; row < rowCount; row++) {
                tileGrid[row][0] = 1;
                tileGrid[row][1] = 2;
                tileGrid[row][2] = 3;
                tileGrid[row][3] = 4;
                tileGrid[row][4] = 5;
            }

            // The boss stages 3, 7 and 11 release their boss at listed time 10 with wave 30, 31 or
            // 32. Difficulty 2 adds escort waves after it.
            if (GameCanvas.difficulty == 1 || GameCanvas.difficulty == 0) {
                spawnTimes = new int[] { 10 };
                spawnKinds = new int[] { 30 };
            } else if (GameCanvas.difficulty == 2) {
                spawnTimes = new int[] { 10, 30, 48, 94, 114, 142, 188, 208, 236, 282, 300, 330 };
                spawnKinds = new int[] { 30, 5, 7, 7, 5, 7, 7, 5, 7, 7, 5, 7 };
            }
        } else if (stageIndex == 5) {
            tileImages = new Image[24];

            int row;
            int col;
            for (row = 0; row < 6; row++) {
                for (col = 0; col < 4; col++) {
                    tileImages[row * 4 + col] = Image.createImage(44, 44);
                    tileImages[row * 4 + col].getGraphics().drawImage(GameCanvas.images[9], -(col * 44),
                            -(row * 44), Graphics.TOP | Graphics.LEFT);
                }
            }

            rowCount = 24;
            tileGrid = new int[][] { { 13, 14, 15, 15 }, { 9, 10, 15, 15 }, { 5, 6, 15, 11 },
                    { 1, 2, 15, 7 }, { 15, 15, 15, 7 }, { 13, 14, 15, 7 }, { 9, 10, 15, 7 },
                    { 5, 6, 15, 3 }, { 5, 6, 15, 15 }, { 5, 6, 15, 15 }, { 1, 2, 15, 16 },
                    { 15, 15, 11, 12 }, { 13, 14, 7, 8 }, { 9, 10, 3, 4 }, { 5, 6, 15, 16 },
                    { 5, 6, 11, 12 }, { 5, 6, 7, 8 }, { 1, 2, 7, 8 }, { 14, 15, 7, 8 }, { 10, 15, 7, 8 },
                    { 6, 15, 3, 4 }, { 2, 15, 15, 15 }, { 13, 16, 13, 16 }, { 9, 12, 9, 12 } };
            if (GameCanvas.difficulty == 1 || GameCanvas.difficulty == 0) {
                spawnTimes = new int[] { 48, 94, 128, 170, 216, 254, 282, 330, 376, 399, 404, 450, 488 };
                spawnKinds = new int[] { 9, 12, 10, 9, 13, 11, 10, 14, 16, 15, 10, 17, 15 };
            } else if (GameCanvas.difficulty == 2) {
                spawnTimes = new int[] { 20, 48, 94, 122, 170, 216, 236, 254, 272, 282, 310, 330, 376,
                        399, 404, 414, 422, 442, 450, 488 };
                spawnKinds = new int[] { 9, 7, 12, 10, 9, 13, 7, 11, 15, 10, 9, 14, 16, 15, 11, 15, 9, 7,
                        17, 15 };
            }
        } else if (stageIndex == 7) {
            // Stage 7 builds no tiles of its own. It draws with the tileImages left by stage 5,
            // whose 24 tiles cover the values 17..24 used here, so stage 5 must have been loaded
            // earlier in the same run.
            rowCount = 22;
            tileGrid = new int[][] { { 9, 12, 9, 12 }, { 5, 8, 5, 8 }, { 21, 22, 23, 24 },
                    { 17, 18, 19, 20 }, { 23, 24, 21, 22 }, { 19, 20, 17, 18 },
                    { 21, 22, 23, 24 }, { 17, 18, 19, 20 }, { 23, 24, 21, 22 },
                    { 19, 20, 17, 18 }, { 21, 22, 23, 24 }, { 17, 18, 19, 20 },
                    { 23, 24, 21, 22 }, { 19, 20, 17, 18 }, { 21, 22, 23, 24 },
                    { 17, 18, 19, 20 }, { 23, 24, 21, 22 }, { 19, 20, 17, 18 },
                    { 21, 22, 23, 24 }, { 17, 18, 19, 20 }, { 23, 24, 21, 22 },
                    { 19, 20, 17, 18 } };
            if (GameCanvas.difficulty == 1 || GameCanvas.difficulty == 0) {
                spawnTimes = new int[] { 10 };
                spawnKinds = new int[] { 31 };
            } else if (GameCanvas.difficulty == 2) {
                spawnTimes = new int[] { 10, 30, 48, 94, 114, 142, 188, 208, 236, 282, 300, 330 };
                spawnKinds = new int[] { 31, 15, 7, 7, 15, 7, 7, 15, 7, 7, 15, 7 };
            }
        } else if (stageIndex == 9) {
            tileImages = new Image[15];

            int row;
            int col;
            for (row = 0; row < 5; row++) {
                for (col = 0; col < 3; col++) {
                    tileImages[row * 3 + col] = Image.createImage(44, 44);
                    tileImages[row * 3 + col].getGraphics().drawImage(GameCanvas.images[10], -(col * 44),
                            -(row * 44), Graphics.TOP | Graphics.LEFT);
                }
            }

            rowCount = 28;
            tileGrid = new int[][] { { 10, 10, 10, 10 }, { 10, 13, 10, 10 }, { 10, 10, 13, 10 },
                    { 13, 10, 10, 13 }, { 8, 10, 10, 10 }, { 5, 13, 10, 10 }, { 2, 10, 13, 10 },
                    { 10, 10, 13, 10 }, { 13, 10, 10, 13 }, { 13, 10, 10, 7 }, { 10, 10, 3, 4 },
                    { 10, 13, 10, 1 }, { 10, 10, 13, 10 }, { 13, 10, 10, 7 }, { 10, 13, 10, 1 },
                    { 10, 10, 13, 10 }, { 8, 10, 10, 13 }, { 2, 10, 10, 10 }, { 10, 13, 10, 10 },
                    { 10, 10, 13, 10 }, { 10, 10, 10, 10 }, { 10, 13, 10, 10 }, { 10, 10, 13, 10 },
                    { 13, 10, 10, 13 }, { 13, 7, 8, 13 }, { 3, 4, 5, 10 }, { 10, 1, 2, 10 },
                    { 10, 10, 13, 10 } };
            if (GameCanvas.difficulty == 1 || GameCanvas.difficulty == 0) {
                spawnTimes = new int[] { 10, 43, 60, 99, 127, 241, 320, 276, 414, 442, 470, 488, 536 };
                spawnKinds = new int[] { 1, 5, 5, 18, 20, 19, 16, 7, 18, 19, 5, 20, 5 };
            } else if (GameCanvas.difficulty == 2) {
                spawnTimes = new int[] { 10, 43, 58, 60, 99, 127, 137, 198, 231, 236, 254, 292, 330, 376,
                        414, 442, 460, 488, 498, 536 };
                spawnKinds = new int[] { 1, 5, 7, 5, 18, 20, 5, 7, 19, 5, 2, 7, 16, 7, 18, 19, 5, 20, 7, 5 };
            }
        } else if (stageIndex == 11) {
            // Stage 11 builds no tiles. It draws with stage 9's tileImages, since the only way to
            // reach index 11 is through stage 9. Only the first four of its five columns are
            // filled, repeating a four-row pattern.
            rowCount = 72;
            tileGrid = new int[rowCount][5];
            int[][] temp = new int[][] { { 10, 10, 10, 10 }, { 10, 13, 10, 10 }, { 10, 10, 13, 10 },
                    { 13, 10, 10, 13 } };

            int row;
            int col;
            for (row = 0; row < rowCount; row++) {
                for (col = 0; col < 4; col++) {
                    tileGrid[row][col] = temp[row % 4][col];
                }
            }

            if (GameCanvas.difficulty == 1 || GameCanvas.difficulty == 0) {
                spawnTimes = new int[] { 10 };
                spawnKinds = new int[] { 32 };
            } else if (GameCanvas.difficulty == 2) {
                spawnTimes = new int[] { 10, 48, 94, 142, 188, 236, 282, 330 };
                spawnKinds = new int[] { 32, 7, 7, 7, 7, 7, 7, 7 };
            }
        }

        // Unless a replay is pending, stops the track in soundIndex and picks the stage's track:
        // 0, 1 and 2 for stages 1, 5 and 9, and 3 for the boss stages.
        if (!GameCanvas.replayRequested) {
            GameCanvas.tracks[soundIndex].setLooping(false);
            GameCanvas.tracks[soundIndex].stop();
            if (stageIndex == 1) {
                soundIndex = 0;
            } else if (stageIndex == 5) {
                soundIndex = 1;
            } else if (stageIndex == 9) {
                soundIndex = 2;
            } else if (stageIndex == 11 || stageIndex == 3 || stageIndex == 7) {
                soundIndex = 3;
            }
        }

    }

    /**
     * Reads the single current action, so at most one of the four moves applies per frame. Each
     * move is 7 px and is clamped to the screen. The sprite then follows the horizontal change: 1
     * when the ship moved left, 2 when it moved right, 0 otherwise.
     */
    final void handlePlayerInput() {
        int prevX = player.x;
        int motion = 0;

        if (GameCanvas.action == 8) {
            player.y += 7;
            if (player.y > GameCanvas.screenHeight - 20) {
                player.y = GameCanvas.screenHeight - 20;
            }
        }

        if (GameCanvas.action == 2) {
            player.y -= 7;
            if (player.y < 0) {
                player.y = 0;
            }
        }

        if (GameCanvas.action == 4) {
            player.x -= 7;
            if (player.x < 0) {
                player.x = 0;
            }
        }

        if (GameCanvas.action == 6) {
            player.x += 7;
            if (player.x > GameCanvas.screenWidth - 16) {
                player.x = GameCanvas.screenWidth - 16;
            }
        }

        if (player.x < prevX) {
            player.sprite = 1;
        } else if (player.x > prevX) {
            player.sprite = 2;
        } else {
            player.sprite = 0;
        }

        int i;
        // The cooldown is set here and decremented at the end of this same call. A value of 2
        // therefore lets a shot out every second frame, and 4 every fourth frame. autoFire == 1
        // fires without action 1.
        if ((GameCanvas.action == 1 || GameCanvas.autoFire == 1) && player.fireCooldown == 0
                && player.countdown == 0) {
            // Player shot types. Type 1..4 is a normal shot equal to the weapon level, 5 is a
            // bomb fragment and 6 is the special shot. For normal shots, mode 1..3 selects
            // the flight path and 4..7 the impact animation.
            if (player.weaponLevel == 1 || player.weaponLevel == 2) {
                // Levels 1 and 2 use one free slot. Levels 3 and 4 fill up to three free slots
                // with a straight shot and two angled ones (modes 1, 2, 3). When fewer slots are
                // free, fewer shots go out.
                for (i = 0; i < 40; i++) {
                    if (playerShots[i].type == 0) {
                        playerShots[i].x = player.x + 5;
                        playerShots[i].y = player.y;
                        playerShots[i].type = player.weaponLevel;
                        playerShots[i].mode = 1;
                        break;
                    }
                }

                player.fireCooldown = 2;
            } else if (player.weaponLevel == 3 || player.weaponLevel == 4) {
                int shot = 0;

                for (i = 0; i < 40; i++) {
                    if (playerShots[i].type == 0) {
                        if (shot == 0) {
                            playerShots[i].x = player.x + 5;
                            playerShots[i].y = player.y;
                            playerShots[i].type = player.weaponLevel;
                            playerShots[i].mode = 1;
                            ++shot;
                        } else if (shot == 1) {
                            playerShots[i].x = player.x + 3;
                            playerShots[i].y = player.y;
                            playerShots[i].type = player.weaponLevel;
                            playerShots[i].mode = 2;
                            ++shot;
                        } else if (shot == 2) {
                            playerShots[i].x = player.x + 8;
                            playerShots[i].y = player.y;
                            playerShots[i].type = player.weaponLevel;
                            playerShots[i].mode = 3;
                            break;
                        }
                    }
                }

                player.fireCooldown = 4;
            }
        }

        // The special shot is limited to one per 120 frames through specialCooldown, which also drives
        // the gauge drawn by paintHud.
        if (GameCanvas.action == 7 && player.specialCooldown == 0 && player.countdown == 0) {
            // The special shot takes one slot, 3 px left of the ship. Its cooldown is set to 120
            // even when no slot was free.
            for (i = 0; i < 40; i++) {
                if (playerShots[i].type == 0) {
                    playerShots[i].x = player.x - 3;
                    playerShots[i].y = player.y;
                    playerShots[i].type = 6;
                    playerShots[i].mode = 0;
                    break;
                }
            }

            player.specialCooldown = 120;
        }

        // A bomb needs no running invincibility, no contact countdown and at least one bomb. It
        // grants 15 invincible frames, during which checkEnemyShotHits erases every enemy shot.
        if (GameCanvas.action == 5 && player.invincibleTimer == 0 && player.countdown == 0
                && player.bombs > 0) {
            player.bombs--;

            // On difficulty 0 the last bomb is never used up, because the count is put back to 1.
            if (GameCanvas.difficulty == 0 && player.bombs <= 0) {
                player.bombs = 1;
            }

            // Eight fragments get mode 0, 2, ..., 14, which is every other entry of the
            // direction table, so they spread 45 degrees apart.
            for (motion = 0; motion < 8; motion++) {
                for (i = 0; i < 40; i++) {
                    if (playerShots[i].type == 0) {
                        // All eight fragments start from one point, 7 px left of and 5 px above
                        // the ship.
                        playerShots[i].x = player.x - 7;
                        playerShots[i].y = player.y - 5;
                        playerShots[i].type = 5;
                        playerShots[i].mode = motion * 2;
                        break;
                    }
                }
            }

            player.invincibleTimer = 15;
        }

        // The timers only tick down here, so they stay frozen while the ship is not under control.
        if (player.fireCooldown > 0) {
            --player.fireCooldown;
        }

        if (player.specialCooldown > 0) {
            --player.specialCooldown;
        }

        if (player.invincibleTimer > 0) {
            --player.invincibleTimer;
        }

    }

    /**
     * Moves both shot pools one frame and frees shots that leave the screen plus a margin. The
     * margin is 10 px for normal and enemy shots and 30 px for bomb fragments. The special shot is
     * freed once it is more than 42 px above the top.
     */
    final void moveShots() {
        int j;
        for (j = 0; j < 40; j++) {
            if (playerShots[j].type != 0) {
                if (playerShots[j].type < 5) {
                    // Impact frames (modes 4..7) match no case and stay in place. Modes 2 and 3
                    // also drift 3 px left and right.
                    switch (playerShots[j].mode) {
                        case 1:
                            playerShots[j].y -= 14;
                            break;
                        case 2:
                            playerShots[j].y -= 12;
                            playerShots[j].x -= 3;
                            break;
                        case 3:
                            playerShots[j].y -= 12;
                            playerShots[j].x += 3;
                            break;
                    }

                    if (playerShots[j].y < -10 || playerShots[j].y > GameCanvas.screenHeight
                            || playerShots[j].x < -10 || playerShots[j].x > GameCanvas.screenWidth) {
                        playerShots[j].type = 0;
                    }
                } else if (playerShots[j].type == 5) {
                    playerShots[j].x += shotDx[playerShots[j].mode];
                    playerShots[j].y += shotDy[playerShots[j].mode];
                    if (playerShots[j].y < -30 || playerShots[j].y > GameCanvas.screenHeight
                            || playerShots[j].x < -30 || playerShots[j].x > GameCanvas.screenWidth) {
                        playerShots[j].type = 0;
                    }
                } else if (playerShots[j].type == 6) {
                    playerShots[j].y -= 20;
                    if (playerShots[j].y < -42 || playerShots[j].y > GameCanvas.screenHeight) {
                        playerShots[j].type = 0;
                    }
                }
            }
        }

        for (j = 0; j < 40; j++) {
            if (enemyShots[j].type == 1) {
                enemyShots[j].x += shotDx[enemyShots[j].mode];
                enemyShots[j].y += shotDy[enemyShots[j].mode];
            } else if (enemyShots[j].type == 2) {
                // Type 2 shots move type * 3 / 5 of the table step, or type * 3 / 4 on difficulty
                // 2, using integer division. Example: a step of 9 becomes 9 * 2 * 3 / 5 = 10 px,
                // or 54 / 4 = 13 px on difficulty 2.
                if (GameCanvas.difficulty != 2) {
                    enemyShots[j].x += shotDx[enemyShots[j].mode] * enemyShots[j].type * 3 / 5;
                    enemyShots[j].y += shotDy[enemyShots[j].mode] * enemyShots[j].type * 3 / 5;
                } else {
                    enemyShots[j].x += shotDx[enemyShots[j].mode] * enemyShots[j].type * 3 / 4;
                    enemyShots[j].y += shotDy[enemyShots[j].mode] * enemyShots[j].type * 3 / 4;
                }
            }

            if (enemyShots[j].y < -10 || enemyShots[j].y > GameCanvas.screenHeight
                    || enemyShots[j].x < -10 || enemyShots[j].x > GameCanvas.screenWidth) {
                enemyShots[j].type = 0;
            }
        }

    }

    /**
     * Runs one frame of each slot's behaviour by kind. Kinds without a case, such as free slots
     * and explosions, do nothing here. age counts frames since spawn and times most attacks.
     */
    final void updateEnemies() {
        for (int m = 0; m < 35; m++) {
            switch (enemies[m].kind) {
                case 1:
                    if (enemies[m].mode != 0) {
                        // With mode set, as wave 11 does, kind 1 fires a pair angled down-left and
                        // down-right (directions 11 and 5) at ages 30, 32, 52 and 54. At ages 34
                        // and 60 it picks a drift toward the player. An angle from -1 to 1 leaves
                        // mode as it was.
                        if (enemies[m].age == 30 || enemies[m].age == 32 || enemies[m].age == 52
                                || enemies[m].age == 54) {
                            spawnShot(enemies[m].x + 12, enemies[m].y + 46, 1, 11);
                            spawnShot(enemies[m].x + 31, enemies[m].y + 46, 1, 5);
                        }

                        if (enemies[m].age == 34 || enemies[m].age == 60) {
                            int angle;
                            if (player.y > enemies[m].y) {
                                // The divisor is positive because of the guard above. Sideways
                                // speed comes from dx * 4 / dy. Example: player 40 right and 80
                                // below gives 2, which sets mode 4 (+1 x per frame). 40 left
                                // gives -2, which sets mode 3 (-1 x per frame).
                                angle = (player.x - enemies[m].x) * 4 / (player.y - enemies[m].y);
                                if (angle < -2) {
                                    enemies[m].mode = 2;
                                } else if (angle < -1) {
                                    enemies[m].mode = 3;
                                } else if (angle > 2) {
                                    enemies[m].mode = 5;
                                } else if (angle > 1) {
                                    enemies[m].mode = 4;
                                }
                            } else if (player.x < enemies[m].x) {
                                enemies[m].mode = 2;
                            } else {
                                enemies[m].mode = 5;
                            }
                        }
                    }

                    // In stage 9, kind 1 adds a four-shot volley at age 32 and 54 regardless of
                    // mode.
                    if (stageIndex == 9 && (enemies[m].age == 32 || enemies[m].age == 54)) {
                        spawnShot(enemies[m].x + 12, enemies[m].y + 46, 1, 11);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 46, 1, 9);
                        spawnShot(enemies[m].x + 31, enemies[m].y + 46, 1, 7);
                        spawnShot(enemies[m].x + 31, enemies[m].y + 46, 1, 5);
                    }

                    // Kind 1 holds its height during age 26..34 and 50..60, the windows in which
                    // it fires and then picks a drift. It descends 2 px per frame otherwise.
                    if (enemies[m].age < 26 || enemies[m].age > 34 && enemies[m].age < 50
                            || enemies[m].age > 60) {
                        enemies[m].y += 2;
                        switch (enemies[m].mode) {
                            case 2:
                                enemies[m].x -= 2;
                                break;
                            case 3:
                                --enemies[m].x;
                                break;
                            case 4:
                                ++enemies[m].x;
                                break;
                            case 5:
                                enemies[m].x += 2;
                                break;
                        }
                    }

                    // Off the bottom, the slot is freed and the clean-stage bonus is lost. Every
                    // enemy kind that can escape does the same.
                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 2:
                    // Kind 2 falls 6 px per frame. Once below y 50, mode 1 drifts it 5 px left
                    // per frame and mode 2 drifts it 5 px right.
                    enemies[m].y += 6;
                    if (enemies[m].y > 50) {
                        if (enemies[m].mode == 1) {
                            enemies[m].x -= 5;
                        } else if (enemies[m].mode == 2) {
                            enemies[m].x += 5;
                        }
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 3:
                    // Kind 3, modes 1 and 2, slides in sideways 4 px per frame for 12 frames (48
                    // px), fires once at age 30 and turns back after 32. Mode 3 drops 4 px per
                    // frame to y 100, fires once and switches to mode 4, which climbs away until
                    // above y -20.
                    if (enemies[m].mode == 1) {
                        if (enemies[m].age < 12) {
                            enemies[m].x += 4;
                        } else if (enemies[m].age == 30) {
                            spawnEnemyShot(enemies[m].x + 13, enemies[m].y + 14, 1);
                        } else if (enemies[m].age > 32) {
                            enemies[m].x -= 4;
                            if (enemies[m].x < -32) {
                                enemies[m].kind = 0;
                                bonusPending = false;
                            }
                        }
                    } else if (enemies[m].mode == 2) {
                        if (enemies[m].age < 12) {
                            enemies[m].x -= 4;
                        } else if (enemies[m].age == 30) {
                            spawnEnemyShot(enemies[m].x + 13, enemies[m].y + 14, 1);
                        } else if (enemies[m].age > 32) {
                            enemies[m].x += 4;
                            if (enemies[m].x > GameCanvas.screenWidth) {
                                enemies[m].kind = 0;
                                bonusPending = false;
                            }
                        }
                    } else if (enemies[m].mode == 3) {
                        if (enemies[m].y < 100) {
                            enemies[m].y += 4;
                        } else {
                            spawnEnemyShot(enemies[m].x + 13, enemies[m].y + 14, 1);
                            enemies[m].mode = 4;
                        }
                    } else if (enemies[m].mode == 4) {
                        enemies[m].y -= 4;
                        if (enemies[m].y < -20) {
                            enemies[m].kind = 0;
                            bonusPending = false;
                        }
                    }

                    enemies[m].age++;
                    break;
                case 4:
                    ++enemies[m].y;
                    // Kind 4 always sinks 1 px per frame. Modes 1 and 2 drift 1 px sideways.
                    // Modes 3 and 4 drift 2 px and fire every 20 frames while above y 100, with
                    // mode 4 offset by 10 frames.
                    if (enemies[m].mode == 1) {
                        --enemies[m].x;
                    } else if (enemies[m].mode == 2) {
                        ++enemies[m].x;
                    } else if (enemies[m].mode == 3) {
                        enemies[m].x -= 2;
                        if (enemies[m].age % 20 == 0 && enemies[m].y < 100) {
                            spawnEnemyShot(enemies[m].x + 12, enemies[m].y + 9, 1);
                        }
                    } else if (enemies[m].mode == 4) {
                        enemies[m].x += 2;
                        if ((enemies[m].age - 10) % 20 == 0 && enemies[m].y < 100) {
                            spawnEnemyShot(enemies[m].x + 12, enemies[m].y + 9, 1);
                        }
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 5:
                    ++enemies[m].y;
                    // Kind 5 fires aimed triples at age % 15 of 0 and 5, and only during its
                    // first 80 frames.
                    if (enemies[m].age < 80) {
                        if (enemies[m].age % 15 == 0) {
                            int angle = this.aimDirection(enemies[m].x + 29, enemies[m].y + 45);
                            // Aimed triple: the aimed direction plus the two next to it. Remapping
                            // 15 to -1 before adding keeps the upper neighbour in range. Example:
                            // an aim of 15 fires 15, 14 and 0.
                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle + 1);
                        } else if (enemies[m].age % 15 == 5) {
                            int angle = this.aimDirection(enemies[m].x + 29, enemies[m].y + 45);
                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 29, enemies[m].y + 45, 1, angle + 1);
                        }
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 6:
                    ++enemies[m].y;
                    ++enemies[m].age;
                    break;
                case 7:
                    if (enemies[m].mode == 0) {
                        // Kind 7 with mode 0 backs up 1 px per frame during age 40..60, the
                        // window where paintEnemyGroup shows its firing frames. Its twin shots
                        // start after frame 20 and repeat every 20 frames, or every 15 with mode
                        // 1.
                        if (enemies[m].age < 40 || enemies[m].age > 60) {
                            ++enemies[m].y;
                        } else {
                            --enemies[m].y;
                        }

                        if (enemies[m].age > 20 && enemies[m].age % 20 == 0) {
                            spawnEnemyShot(enemies[m].x + 18, enemies[m].y + 29, 1);
                            spawnEnemyShot(enemies[m].x + 52, enemies[m].y + 29, 1);
                        }
                    } else if (enemies[m].mode == 1) {
                        ++enemies[m].y;
                        if (enemies[m].age > 20 && enemies[m].age % 15 == 0) {
                            spawnEnemyShot(enemies[m].x + 18, enemies[m].y + 29, 1);
                            spawnEnemyShot(enemies[m].x + 52, enemies[m].y + 29, 1);
                        }
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 8:
                    // Mode 8 falls 6 px every frame. Other kind-8 modes pause during age
                    // 10..18, and at 18 a mode-1 enemy picks a dive from the player's position.
                    // Example: 100 left and 50 below gives -8, so mode 2: 3 px left and a net 4
                    // px down per frame.
                    if (enemies[m].mode == 8) {
                        enemies[m].y += 6;
                    } else if (enemies[m].age < 10 || enemies[m].age > 18) {
                        enemies[m].y += 6;
                    }

                    if (enemies[m].mode == 1 && enemies[m].age == 18) {
                        int angle;
                        if (player.y > enemies[m].y) {
                            angle = (player.x - enemies[m].x) * 4 / (player.y - enemies[m].y);
                            if (angle < -3) {
                                enemies[m].mode = 2;
                            } else if (angle < -2) {
                                enemies[m].mode = 3;
                            } else if (angle < -1) {
                                enemies[m].mode = 4;
                            } else if (angle > 3) {
                                enemies[m].mode = 7;
                            } else if (angle > 2) {
                                enemies[m].mode = 6;
                            } else if (angle > 1) {
                                enemies[m].mode = 5;
                            }
                        } else if (player.x < enemies[m].x) {
                            enemies[m].mode = 2;
                        } else {
                            enemies[m].mode = 7;
                        }
                    }

                    switch (enemies[m].mode) {
                        case 2:
                            enemies[m].x -= 3;
                            enemies[m].y -= 2;
                            break;
                        case 3:
                            enemies[m].x -= 2;
                            enemies[m].y--;
                            break;
                        case 4:
                            enemies[m].x--;
                            break;
                        case 5:
                            ++enemies[m].x;
                            break;
                        case 6:
                            enemies[m].x += 2;
                            enemies[m].y--;
                            break;
                        case 7:
                            enemies[m].x += 3;
                            enemies[m].y -= 2;
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 9:
                    // Kind 9 fires downward pairs up to age 70: directions 8 and 9 at age % 15 of
                    // 0, 7 and 8 at 2, and 7 and 9 at 4.
                    ++enemies[m].y;
                    if (enemies[m].age <= 70) {
                        if (enemies[m].age % 15 == 0) {
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 8);
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 9);
                        } else if (enemies[m].age % 15 == 2) {
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 7);
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 8);
                        } else if (enemies[m].age % 15 == 4) {
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 7);
                            spawnShot(enemies[m].x + 27, enemies[m].y + 55, 1, 9);
                        }
                    }

                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                        bonusPending = false;
                    }

                    enemies[m].age++;
                    break;
                case 10: {
                    // Boss kind 10 descends to y 5 and moves in the background's sway windows.
                    // Outside those windows, once older than 500 frames and while the game is not
                    // over, it turns into the boss explosion and the ship gets 15 invincible
                    // frames, just as for a kill.
                    if (enemies[m].y < 5) {
                        ++enemies[m].y;
                    }

                    if (frameTick > 30 && frameTick < 60 || frameTick > 180 && frameTick < 210) {
                        --enemies[m].x;
                    } else if (frameTick > 90 && frameTick < 120 || frameTick > 270 && frameTick < 300) {
                        ++enemies[m].x;
                    } else if (enemies[m].age > 500 && player.state != 5) {
                        enemies[m].kind = 26;
                        player.invincibleTimer = 15;
                    }

                    int t;
                    int k;
                    // Attack cycle over t = age % 75. Twin aimed shots come every 4 frames for t
                    // 21..40. A six-way large burst leaves the left muzzle at t 45 and the right
                    // one at t 74. Aimed bursts at t 52, 56, 60 and 64 come from muzzle k = (t -
                    // 50) / 4, with two shots for even k and three for odd k.
                    if ((t = enemies[m].age % 75) > 20 && t <= 40) {
                        if (t % 4 == 0) {
                            spawnEnemyShot(enemies[m].x + 40, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 69, enemies[m].y + 47, 1);
                        }
                    } else if (t == 45) {
                        // The six directions leave out 0 and 8, straight up and straight down.
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 2);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 4);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 6);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 10);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 12);
                        spawnShot(enemies[m].x + 12, enemies[m].y + 83, 2, 14);
                    } else if (t <= 50 || t >= 66) {
                        if (t == 74) {
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 2);
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 4);
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 6);
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 10);
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 12);
                            spawnShot(enemies[m].x + 98, enemies[m].y + 83, 2, 14);
                        }
                    } else {
                        int[] muzzleX = new int[] { 35, 35, 76, 76 };
                        k = (t - 50) / 4;
                        int offset = 0;

                        if (t % 4 == 0) {
                            offset = aimDirection(enemies[m].x + muzzleX[k], enemies[m].y + 49);

                            if (k % 2 == 0) {
                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + 49, 2, offset);
                                if (offset == 0) {
                                    offset = 16;
                                }

                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + 49, 2, offset - 1);
                            } else {
                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + 49, 2, offset);
                                if (offset == 0) {
                                    offset = 16;
                                }

                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + 49, 2, offset - 1);
                                if (offset == 15) {
                                    offset = -1;
                                }

                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + 49, 2, offset + 1);
                            }
                        }
                    }

                    ++enemies[m].age;
                    break;
                }
                case 11: {
                    // Boss kind 11 sinks to y 0. In each 150-frame cycle it moves down 1 px per
                    // frame, with a 1 px step right on even ages, while age % 150 is in 101..110,
                    // and up 1 px per frame in 131..140. That is a net 5 px right per cycle. The
                    // same 500-frame timeout as kind 10 applies outside those windows.
                    if (enemies[m].y < 0) {
                        ++enemies[m].y;
                    }

                    if (enemies[m].age % 150 > 100 && enemies[m].age % 150 <= 110) {
                        if (enemies[m].age % 2 == 0) {
                            ++enemies[m].x;
                        }

                        ++enemies[m].y;
                    } else if (enemies[m].age % 150 > 130 && enemies[m].age % 150 <= 140) {
                        --enemies[m].y;
                    } else if (enemies[m].age > 500 && player.state != 5) {
                        enemies[m].kind = 26;
                        player.invincibleTimer = 15;
                    }

                    int t;
                    // Phases over t = age % 75. At t 20, 30 and 40 each wing fires four large
                    // shots in a cross, and the offset t / 10 % 2 * 2 turns the cross 45 degrees
                    // at t 30. At t 42, 45, 48 and 51 twin aimed shots leave the outer edges. At t
                    // 56 and 64 an aimed triple leaves the centre. At t 74 each wing fires an
                    // eight-way ring.
                    if ((t = enemies[m].age % 75) > 10 && t <= 40) {
                        int[] wingX = new int[] { 29, 106 };
                        if (t % 10 == 0) {
                            int offset = t / 10 % 2 * 2;

                            for (int k = 0; k < 2; ++k) {
                                spawnShot(enemies[m].x + wingX[k], enemies[m].y + 7, 2, 0 + offset);
                                spawnShot(enemies[m].x + wingX[k], enemies[m].y + 7, 2, 4 + offset);
                                spawnShot(enemies[m].x + wingX[k], enemies[m].y + 7, 2, 8 + offset);
                                spawnShot(enemies[m].x + wingX[k], enemies[m].y + 7, 2, 12 + offset);
                            }
                        }
                    } else if (t > 40 && t <= 52) {
                        if (t % 3 == 0) {
                            spawnEnemyShot(enemies[m].x + 1, enemies[m].y + 42, 1);
                            spawnEnemyShot(enemies[m].x + 136, enemies[m].y + 42, 1);
                        }
                    } else if (t >= 50 && t <= 66 || t == 5) {
                        int angle;
                        if (t % 8 == 0) {
                            angle = this.aimDirection(enemies[m].x + 66, enemies[m].y + 56);
                            spawnShot(enemies[m].x + 66, enemies[m].y + 56, 2, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 66, enemies[m].y + 56, 2, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 66, enemies[m].y + 56, 2, angle + 1);
                        }
                    } else if (t == 74) {
                        int[] muzzleX = new int[] { 29, 106 };
                        int[] muzzleY = new int[] { 7, 72 };

                        for (int k = 0; k < 2; ++k) {
                            int offset = 0;

                            // Directions 0, 2, ..., 14, and both wings use muzzleY[0].
                            for (int p = 0; p < 8; ++p) {
                                spawnShot(enemies[m].x + muzzleX[k], enemies[m].y + muzzleY[0], 1,
                                        offset + p * 2);
                            }
                        }
                    }

                    ++enemies[m].age;
                    break;
                }
                case 12: {
                    // Boss kind 12 sinks 1 px per frame for its first 80 frames, from y -70 to y
                    // 10. After that, t = age % 300 moves it 2 px right for t 101..119 and 2 px
                    // left for t 241..279.
                    int t = enemies[m].age % 300;
                    if (enemies[m].age < 80) {
                        ++enemies[m].y;
                    } else if (t > 100 && t < 120) {
                        enemies[m].x += 2;
                    } else if (t > 240 && t < 280) {
                        enemies[m].x -= 2;
                    } else if (enemies[m].age > 500 && player.state != 5) {
                        enemies[m].kind = 26;
                        player.invincibleTimer = 15;
                    }

                    int angle;
                    // The attack phases follow absolute age, so each phase runs once per boss.
                    // After frame 440 this method adds no more shots.
                    if (enemies[m].age < 120) {
                        // During the descent and shortly after, an aimed large triple fires every
                        // 12 frames (ages 0, 12, ..., 108).
                        if (enemies[m].age % 12 == 0) {
                            angle = this.aimDirection(enemies[m].x + 62, enemies[m].y + 42);
                            spawnShot(enemies[m].x + 62, enemies[m].y + 42, 2, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 62, enemies[m].y + 42, 2, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 62, enemies[m].y + 42, 2, angle + 1);
                        }
                    } else if (enemies[m].age > 120 && enemies[m].age < 180) {
                        // Ages 121..179: every 8 frames five small aimed shots leave points along
                        // the left side, and every 12 frames one large aimed shot leaves the
                        // centre.
                        if (enemies[m].age % 8 == 0) {
                            spawnEnemyShot(enemies[m].x + 18, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 23, enemies[m].y + 51, 1);
                            spawnEnemyShot(enemies[m].x + 31, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 41, enemies[m].y + 55, 1);
                            spawnEnemyShot(enemies[m].x + 49, enemies[m].y + 55, 1);
                        }

                        if (enemies[m].age % 12 == 0) {
                            spawnEnemyShot(enemies[m].x + 68, enemies[m].y + 42, 2);
                        }
                    } else if (enemies[m].age >= 190 && enemies[m].age <= 200) {
                        // At ages 190 and 200, each of two muzzles requests its eight-way ring
                        // twice. spawnShot drops any request that finds no free slot.
                        if (enemies[m].age % 10 == 0) {
                            int[] muzzleX = new int[] { 31, 18 };
                            int[] muzzleY = new int[] { 54, 47 };

                            for (angle = 0; angle < 2; ++angle) {
                                for (int j = 0; j < 2; ++j) {
                                    for (int k = 0; k < 8; ++k) {
                                        spawnShot(enemies[m].x + muzzleX[angle],
                                                enemies[m].y + muzzleY[angle], 1, k * 2);
                                    }
                                }
                            }
                        }
                    } else if (enemies[m].age > 210 && enemies[m].age < 280) {
                        // Ages 211..279: six small aimed shots every 10 frames from both sides,
                        // and an aimed large triple at ages 240 and 270.
                        if (enemies[m].age % 10 == 0) {
                            spawnEnemyShot(enemies[m].x + 18, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 31, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 49, enemies[m].y + 55, 1);
                            spawnEnemyShot(enemies[m].x + 118, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 105, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 87, enemies[m].y + 55, 1);
                        }

                        if (enemies[m].age % 30 == 0) {
                            angle = this.aimDirection(enemies[m].x + 68, enemies[m].y + 42);
                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle + 1);
                        }
                    } else if (enemies[m].age > 280 && enemies[m].age < 340) {
                        if (enemies[m].age % 8 == 0) {
                            spawnEnemyShot(enemies[m].x + 118, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 113, enemies[m].y + 51, 1);
                            spawnEnemyShot(enemies[m].x + 105, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 95, enemies[m].y + 55, 1);
                            spawnEnemyShot(enemies[m].x + 87, enemies[m].y + 55, 1);
                        }

                        if (enemies[m].age % 12 == 0) {
                            spawnEnemyShot(enemies[m].x + 68, enemies[m].y + 42, 2);
                        }
                    } else if (enemies[m].age == 350) {
                        for (angle = 0; angle < 2; ++angle) {
                            for (int j = 0; j < 2; ++j) {
                                for (int k = 0; k < 8; ++k) {
                                    spawnShot(enemies[m].x + 105, enemies[m].y + 54, 1, k * 2);
                                }
                            }
                        }
                    } else if (enemies[m].age == 360) {
                        for (angle = 0; angle < 2; ++angle) {
                            for (int j = 0; j < 2; ++j) {
                                for (int k = 0; k < 8; ++k) {
                                    spawnShot(enemies[m].x + 118, enemies[m].y + 47, 1, k * 2);
                                }
                            }
                        }
                    } else if (enemies[m].age > 370 && enemies[m].age < 440) {
                        if (enemies[m].age % 10 == 0) {
                            spawnEnemyShot(enemies[m].x + 18, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 31, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 49, enemies[m].y + 55, 1);
                            spawnEnemyShot(enemies[m].x + 118, enemies[m].y + 47, 1);
                            spawnEnemyShot(enemies[m].x + 105, enemies[m].y + 54, 1);
                            spawnEnemyShot(enemies[m].x + 87, enemies[m].y + 55, 1);
                        }

                        if (enemies[m].age % 30 == 0) {
                            angle = this.aimDirection(enemies[m].x + 68, enemies[m].y + 42);
                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle);
                            if (angle == 0) {
                                angle = 16;
                            }

                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle - 1);
                            if (angle == 15) {
                                angle = -1;
                            }

                            spawnShot(enemies[m].x + 68, enemies[m].y + 42, 2, angle + 1);
                        }
                    }

                    ++enemies[m].age;
                    break;
                }
                case 13: {
                    // Kind 13 crosses rightward 3 px per frame, pausing for age 21..40. Past x
                    // 168 it switches to mode 2 with age reset to 0, comes back left pausing
                    // for age 41..60, and is removed past x -40.
                    if (enemies[m].mode == 1) {
                        if (enemies[m].age <= 20 || enemies[m].age > 40) {
                            enemies[m].x += 3;
                        }

                        // In stage 5, mode 1 fires during the pause: a 16-way ring from the left
                        // gun at age 25, an aimed large triple at 30 and a ring from the right gun
                        // at 35. In other stages both guns fire aimed triples at ages 26, 28 and
                        // 30, and a large triple follows at 36.
                        if (stageIndex == 5) {
                            int angle;
                            if (enemies[m].age == 25) {
                                for (int t = 0; t < 16; ++t) {
                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, t);
                                }
                            } else if (enemies[m].age == 30) {
                                angle = this.aimDirection(enemies[m].x + 20,
                                        enemies[m].y + 41);
                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle);
                                if (angle == 0) {
                                    angle = 16;
                                }

                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle - 1);
                                if (angle == 15) {
                                    angle = -1;
                                }

                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle + 1);
                            } else if (enemies[m].age == 35) {
                                for (int t = 0; t < 16; ++t) {
                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, t);
                                }
                            }
                        } else {
                            int angle;
                            if (enemies[m].age >= 25 && enemies[m].age <= 31) {
                                if (enemies[m].age % 2 == 0) {
                                    angle = this.aimDirection(enemies[m].x + 9, enemies[m].y + 22);
                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, angle);
                                    if (angle == 0) {
                                        angle = 16;
                                    }

                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, angle - 1);
                                    if (angle == 15) {
                                        angle = -1;
                                    }

                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, angle + 1);
                                    angle = this.aimDirection(enemies[m].x + 46, enemies[m].y + 22);
                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, angle);
                                    if (angle == 0) {
                                        angle = 16;
                                    }

                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, angle - 1);
                                    if (angle == 15) {
                                        angle = -1;
                                    }

                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, angle + 1);
                                }
                            } else if (enemies[m].age == 36) {
                                angle = this.aimDirection(enemies[m].x + 13, enemies[m].y + 29);
                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle);
                                if (angle == 0) {
                                    angle = 16;
                                }

                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle - 1);
                                if (angle == 15) {
                                    angle = -1;
                                }

                                spawnShot(enemies[m].x + 20, enemies[m].y + 41, 2, angle + 1);
                            }
                        }

                        // After the turn, age restarts at 0, so mode 2 counts its timings from the
                        // turn.
                        if (enemies[m].x > 168) {
                            enemies[m].mode = 2;
                            enemies[m].age = 0;
                        }
                    } else if (enemies[m].mode == 2) {
                        if (enemies[m].age <= 40 || enemies[m].age > 60) {
                            enemies[m].x -= 3;
                        }

                        // Mode 2 repeats the pattern 20 frames later, at ages 45..56, with the
                        // large shots leaving from x + 38.
                        if (stageIndex == 5) {
                            int offset;
                            if (enemies[m].age == 45) {
                                for (int t = 0; t < 16; ++t) {
                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, t);
                                }
                            } else if (enemies[m].age == 50) {
                                offset = this.aimDirection(enemies[m].x + 20,
                                        enemies[m].y + 41);
                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset);
                                if (offset == 0) {
                                    offset = 16;
                                }

                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset - 1);
                                if (offset == 15) {
                                    offset = -1;
                                }

                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset + 1);
                            } else if (enemies[m].age == 55) {
                                for (int t = 0; t < 16; ++t) {
                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, t);
                                }
                            }
                        } else {
                            int offset;
                            if (enemies[m].age >= 45 && enemies[m].age <= 51) {
                                if (enemies[m].age % 2 == 0) {
                                    offset = this.aimDirection(enemies[m].x + 9, enemies[m].y + 22);
                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, offset);
                                    if (offset == 0) {
                                        offset = 16;
                                    }

                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, offset - 1);
                                    if (offset == 15) {
                                        offset = -1;
                                    }

                                    spawnShot(enemies[m].x + 9, enemies[m].y + 22, 1, offset + 1);
                                    offset = this.aimDirection(enemies[m].x + 46, enemies[m].y + 22);
                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, offset);
                                    if (offset == 0) {
                                        offset = 16;
                                    }

                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, offset - 1);
                                    if (offset == 15) {
                                        offset = -1;
                                    }

                                    spawnShot(enemies[m].x + 46, enemies[m].y + 22, 1, offset + 1);
                                }
                            } else if (enemies[m].age == 56) {
                                offset = this.aimDirection(enemies[m].x + 20,
                                        enemies[m].y + 41);
                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset);
                                if (offset == 0) {
                                    offset = 16;
                                }

                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset - 1);
                                if (offset == 15) {
                                    offset = -1;
                                }

                                spawnShot(enemies[m].x + 38, enemies[m].y + 41, 2, offset + 1);
                            }
                        }

                        if (enemies[m].x < -40) {
                            enemies[m].kind = 0;
                            bonusPending = false;
                        }
                    }

                    ++enemies[m].age;
                    break;
                }
                case 32:
                    // The kind-32 wreck sinks 1 px per frame. It is removed below the screen
                    // without touching bonusPending, as are the items below.
                    ++enemies[m].y;
                    if (enemies[m].y > GameCanvas.screenHeight) {
                        enemies[m].kind = 0;
                    }

                    ++enemies[m].age;
                    break;
                case 40:
                case 41:
                    // Items with mode 0 drift up and vanish above y -10. Modes 2, 6, 10 and 14
                    // move 3 px diagonally (up-right, down-right, down-left, up-left) and switch
                    // direction at the screen edges.
                    if (enemies[m].mode == 0) {
                        --enemies[m].y;
                        if (enemies[m].y < -10) {
                            enemies[m].kind = 0;
                        }
                    } else if (enemies[m].mode == 2) {
                        enemies[m].x += 3;
                        enemies[m].y -= 3;
                        if (enemies[m].x > GameCanvas.screenWidth - 15) {
                            enemies[m].mode = 14;
                        } else if (enemies[m].y < 5) {
                            enemies[m].mode = 6;
                        }
                    } else if (enemies[m].mode == 6) {
                        enemies[m].x += 3;
                        enemies[m].y += 3;
                        if (enemies[m].x > GameCanvas.screenWidth - 15) {
                            enemies[m].mode = 10;
                        } else if (enemies[m].y > GameCanvas.screenHeight - 10) {
                            enemies[m].mode = 2;
                        }
                    } else if (enemies[m].mode == 10) {
                        enemies[m].x -= 3;
                        enemies[m].y += 3;
                        if (enemies[m].x < 5) {
                            enemies[m].mode = 6;
                        } else if (enemies[m].y > GameCanvas.screenHeight - 10) {
                            enemies[m].mode = 14;
                        }
                    } else if (enemies[m].mode == 14) {
                        enemies[m].x -= 3;
                        enemies[m].y -= 3;
                        if (enemies[m].x < 5) {
                            enemies[m].mode = 2;
                        } else if (enemies[m].y < 5) {
                            enemies[m].mode = 10;
                        }
                    }

                    ++enemies[m].age;
                    break;
                default:
                    break;
            }
        }

    }

    final void spawnWaves() {
        // Fires wave i on the frame equal to spawnTimes[i] * 15 / 10, so listed times are scaled
        // by 1.5. Example: time 10 fires at frame 15 and time 30 at frame 45. The scan stops at
        // the first entry whose unscaled time is still ahead of frameTick.
        for (int i = 0; i < spawnTimes.length; ++i) {
            if (frameTick == spawnTimes[i] * 15 / 10) {
                spawnWave(spawnKinds[i]);
            } else if (frameTick < spawnTimes[i]) {
                return;
            }
        }

    }

    /**
     * Places the members of a wave into free enemy slots, scanning from slot 0 for each member.
     * Every path leaves the switch through break spawning, either when the wave is complete or
     * when no free slot is left, and in that case the remaining members are dropped. Unlisted wave
     * numbers do nothing. The hit points, position, mode and layer set here choose the behaviour
     * in updateEnemies, and only layer 2 touches the ship.
     */
    final void spawnWave(int wave) {
        int i;
        int m;
        spawning:
        switch (wave) {
            // Wave 1: one kind-1 at x 15 with mode 0. It descends without drifting and fires only
            // in stage 9.
            case 1:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 15;
                        enemies[i].y = -60;
                        enemies[i].kind = 1;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 2;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 2: the same enemy at x 116.
            case 2:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 116;
                        enemies[i].y = -60;
                        enemies[i].kind = 1;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 2;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 3: six kind-2, 32 px apart from x 0. Below y 50 the left three veer left and
            // the right three veer right.
            case 3:
                i = 0;

                while (true) {
                    if (i >= 6) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 32;
                            enemies[m].y = -60;
                            enemies[m].kind = 2;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].layer = 2;
                            if (i < 3) {
                                enemies[m].mode = 1;
                            } else {
                                enemies[m].mode = 2;
                            }
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 4: four kind-4 on layer 1 at x 0, 34, 102 and 136, because (i + i / 2) * 34
            // leaves a gap in the middle.
            case 4:
                i = 0;

                while (true) {
                    if (i >= 4) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = (i + i / 2) * 34;
                            enemies[m].y = -60;
                            enemies[m].kind = 4;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 0;
                            enemies[m].layer = 1;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 5: seven kind-2 with mode 0 that fall straight, stacked 40 px apart above the
            // screen at the listed x values.
            case 5: {
                int[] startX = new int[]{120, 8, 25, 90, 40, 68, 120};
                i = 0;

                while (true) {
                    if (i >= 7) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = startX[i];
                            enemies[m].y = -((i + 1) * 40);
                            enemies[m].kind = 2;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 0;
                            enemies[m].layer = 2;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            }
            // Wave 6: six kind-4 on layer 1, 30 px apart from x 0.
            case 6:
                i = 0;

                while (true) {
                    if (i >= 6) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 30;
                            enemies[m].y = -60;
                            enemies[m].kind = 4;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 0;
                            enemies[m].layer = 1;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 7: six kind-3 entering at heights 10, 20 and 30. The first three come from the
            // left with mode 1 and the rest from the right with mode 2.
            case 7: {
                int[] startX = new int[]{-52, -24, -52, 194, 166, 194};
                i = 0;

                while (true) {
                    if (i >= 6) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = startX[i];
                            enemies[m].y = i % 3 * 10 + 10;
                            enemies[m].kind = 3;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].layer = 2;
                            if (i < 3) {
                                enemies[m].mode = 1;
                            } else {
                                enemies[m].mode = 2;
                            }
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            }
            // Wave 8: one kind-7 at x 48 with mode 0 on layer 1, so it never touches the ship.
            case 8:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 48;
                        enemies[i].y = -60;
                        enemies[i].kind = 7;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 9: four kind-8 with mode 0, 35 px apart from x 24. They pause at age 10..18 but
            // do not dive.
            case 9:
                i = 0;

                while (true) {
                    if (i >= 4) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 35 + 24;
                            enemies[m].y = -60;
                            enemies[m].kind = 8;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 0;
                            enemies[m].layer = 2;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 10: the same four with mode 1, each choosing a dive toward the ship at age 18.
            case 10:
                i = 0;

                while (true) {
                    if (i >= 4) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 35 + 24;
                            enemies[m].y = -60;
                            enemies[m].kind = 8;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 1;
                            enemies[m].layer = 2;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 11: one kind-1 at x 60 with mode 1, which fires and drifts toward the ship.
            case 11:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 60;
                        enemies[i].y = -60;
                        enemies[i].kind = 1;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 1;
                        enemies[i].layer = 2;
                        break spawning;
                    }

                    ++i;
                }
            // Waves 12 and 13: one kind-9 on layer 1, either at the left edge or at x 124.
            case 12:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 0;
                        enemies[i].y = -60;
                        enemies[i].kind = 9;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            case 13:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 124;
                        enemies[i].y = -60;
                        enemies[i].kind = 9;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 14: three kind-3 with mode 3, 40 px apart from x 24. They drop to y 100, fire
            // once and climb away.
            case 14:
                i = 0;

                while (true) {
                    if (i >= 3) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 40 + 24;
                            enemies[m].y = -60;
                            enemies[m].kind = 3;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 3;
                            enemies[m].layer = 2;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 15: six kind-8 with mode 8 that fall 6 px per frame without pausing, stacked 28
            // px apart above the screen.
            case 15: {
                int[] startX = new int[]{120, 28, 0, 104, 132, 80};
                i = 0;

                while (true) {
                    if (i >= 6) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = startX[i];
                            enemies[m].y = -((i + 1) * 28);
                            enemies[m].kind = 8;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 8;
                            enemies[m].layer = 2;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            }
            // Wave 16: one kind-13 entering from x -60 at y 12, with 20 hit points.
            case 16:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = -60;
                        enemies[i].y = 12;
                        enemies[i].kind = 13;
                        enemies[i].hitPoints = 20;
                        enemies[i].age = 0;
                        enemies[i].mode = 1;
                        enemies[i].layer = 2;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 17: one kind-7 at x 40 with mode 1. It fires every 15 frames and never backs
            // up.
            case 17:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 40;
                        enemies[i].y = -60;
                        enemies[i].kind = 7;
                        enemies[i].hitPoints = 10;
                        enemies[i].age = 0;
                        enemies[i].mode = 1;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            // Wave 18: four kind-4 with mode 3, starting right of the screen at x 160, 212, 264
            // and 316, drifting left and firing.
            case 18:
                i = 0;

                while (true) {
                    if (i >= 4) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = i * 52 + 160;
                            enemies[m].y = 0;
                            enemies[m].kind = 4;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 3;
                            enemies[m].layer = 1;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 19: the mirror of wave 18, starting at x -28, -80, -132 and -184 and moving
            // right.
            case 19:
                i = 0;

                while (true) {
                    if (i >= 4) {
                        break spawning;
                    }

                    m = 0;

                    while (true) {
                        if (m >= 35) {
                            break spawning;
                        }

                        if (enemies[m].kind == 0) {
                            enemies[m].x = -(i * 52) - 28;
                            enemies[m].y = 0;
                            enemies[m].kind = 4;
                            enemies[m].hitPoints = 1;
                            enemies[m].age = 0;
                            enemies[m].mode = 4;
                            enemies[m].layer = 1;
                            break;
                        }

                        ++m;
                    }

                    ++i;
                }
            // Wave 20: one kind-5 near the left edge with 20 hit points.
            case 20:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 2;
                        enemies[i].y = -70;
                        enemies[i].kind = 5;
                        enemies[i].hitPoints = 20;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            // Waves 30, 31 and 32 place the bosses, kinds 10, 11 and 12, on layer 1 with 150, 200
            // and 300 hit points.
            case 30:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 80;
                        enemies[i].y = -60;
                        enemies[i].kind = 10;
                        enemies[i].hitPoints = 150;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            case 31:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 1;
                        enemies[i].y = -80;
                        enemies[i].kind = 11;
                        enemies[i].hitPoints = 200;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            case 32:
                i = 0;

                while (true) {
                    if (i >= 35) {
                        break spawning;
                    }

                    if (enemies[i].kind == 0) {
                        enemies[i].x = 10;
                        enemies[i].y = -70;
                        enemies[i].kind = 12;
                        enemies[i].hitPoints = 300;
                        enemies[i].age = 0;
                        enemies[i].mode = 0;
                        enemies[i].layer = 1;
                        break spawning;
                    }

                    ++i;
                }
            default:
                return;
        }

    }

    /**
     * Takes the first free enemy-shot slot and aims it at the ship from (x, y). With all 40 slots
     * busy, the shot is dropped.
     */
    final void spawnEnemyShot(int x, int y, int type) {
        int i = 0;

        while (true) {
            if (i >= 40) {
                return;
            }

            if (enemyShots[i].type == 0) {
                enemyShots[i].x = x;
                enemyShots[i].y = y;
                enemyShots[i].type = type;
                enemyShots[i].mode = aimDirection(x, y);
                return;
            }

            ++i;
        }
    }

    /**
     * Same as spawnEnemyShot but with a fixed direction, which moveShots uses as an index into the
     * 16-entry tables.
     */
    final void spawnShot(int x, int y, int type, int direction) {
        int i = 0;

        while (true) {
            if (i >= 40) {
                return;
            }

            if (enemyShots[i].type == 0) {
                enemyShots[i].x = x;
                enemyShots[i].y = y;
                enemyShots[i].type = type;
                enemyShots[i].mode = direction;
                return;
            }

            ++i;
        }
    }

    /**
     * Maps the vector from (x, y) to a point 8 px right of and 10 px below the ship's x/y onto the
     * direction table. Within each quadrant, a ratio of at most 0.2 snaps to the axis, and the
     * 0.67 comparisons choose among the three directions in between. Example: dx 50 and dy 100
     * give 5000 > 2000, 10000 > 1000 and 5000 <= 6700, so the result is 7, a steep down-right
     * step. A zero vector counts as straight down.
     */
    final int aimDirection(int x, int y) {
        int dx = player.x + 8 - x;
        int dy = player.y + 10 - y;
        if (dx >= 0 && dy >= 0) {
            if (dx * 100 <= dy * 20) {
                return 8;
            } else if (dy * 100 <= dx * 20) {
                return 4;
            } else if (dx * 100 <= dy * 67) {
                return 7;
            } else {
                return dy * 100 > dx * 67 ? 6 : 5;
            }
        } else if (dx >= 0 && dy <= 0) {
            // Each branch flips its negative components, so the same positive comparisons serve
            // every quadrant.
            dy *= -1;
            if (dx * 100 <= dy * 20) {
                return 0;
            } else if (dy * 100 <= dx * 20) {
                return 4;
            } else if (dx * 100 <= dy * 67) {
                return 1;
            } else {
                return dy * 100 > dx * 67 ? 2 : 3;
            }
        } else if (dx <= 0 && dy <= 0) {
            dx *= -1;
            dy *= -1;
            if (dx * 100 <= dy * 20) {
                return 0;
            } else if (dy * 100 <= dx * 20) {
                return 12;
            } else if (dx * 100 <= dy * 67) {
                return 15;
            } else {
                return dy * 100 > dx * 67 ? 14 : 13;
            }
        } else {
            dx *= -1;
            if (dx * 100 <= dy * 20) {
                return 8;
            } else if (dy * 100 <= dx * 20) {
                return 12;
            } else if (dx * 100 <= dy * 67) {
                return 9;
            } else {
                return dy * 100 > dx * 67 ? 10 : 11;
            }
        }
    }

    /**
     * Tests layer-2 slots against the ship. A touch counts when either the ship's top-left corner
     * (x + 6, y + 7) or its bottom-right corner (x + 18, y + 22) lies inside the slot's contact
     * box.
     */
    final void checkPlayerCollisions() {
        int x1 = player.x + 6;
        int y1 = player.y + 7;
        int x2 = player.x + 18;
        int y2 = player.y + 22;

        for (int m = 0; m < 35; m++) {
            // Slots on layers 1 and 3 never touch the ship.
            if (enemies[m].kind != 0 && enemies[m].layer == 2) {
                int x3 = 0;
                int y3 = 0;
                int x4 = 0;
                int y4 = 0;
                switch (enemies[m].kind) {
                    case 1:
                        x3 = enemies[m].x + contactBoxes[0][0];
                        y3 = enemies[m].y + contactBoxes[0][1];
                        x4 = enemies[m].x + contactBoxes[0][2];
                        y4 = enemies[m].y + contactBoxes[0][3];
                        break;
                    case 2:
                        x3 = enemies[m].x + contactBoxes[1][0];
                        y3 = enemies[m].y + contactBoxes[1][1];
                        x4 = enemies[m].x + contactBoxes[1][2];
                        y4 = enemies[m].y + contactBoxes[1][3];
                        break;
                    case 3:
                        x3 = enemies[m].x + contactBoxes[2][0];
                        y3 = enemies[m].y + contactBoxes[2][1];
                        x4 = enemies[m].x + contactBoxes[2][2];
                        y4 = enemies[m].y + contactBoxes[2][3];
                        break;
                    case 8:
                        x3 = enemies[m].x + contactBoxes[3][0];
                        y3 = enemies[m].y + contactBoxes[3][1];
                        x4 = enemies[m].x + contactBoxes[3][2];
                        y4 = enemies[m].y + contactBoxes[3][3];
                        break;
                    case 13:
                        x3 = enemies[m].x + contactBoxes[4][0];
                        y3 = enemies[m].y + contactBoxes[4][1];
                        x4 = enemies[m].x + contactBoxes[4][2];
                        y4 = enemies[m].y + contactBoxes[4][3];
                        break;
                    case 40:
                    case 41:
                        x3 = enemies[m].x + contactBoxes[5][0];
                        y3 = enemies[m].y + contactBoxes[5][1];
                        x4 = enemies[m].x + contactBoxes[5][2];
                        y4 = enemies[m].y + contactBoxes[5][3];
                }

                if (x1 >= x3 && x1 <= x4 && y1 >= y3 && y1 <= y4
                        || x2 >= x3 && x2 <= x4 && y2 >= y3 && y2 <= y4) {
                    // Items are collected by touch. A weapon item raises the level up to 4 and is
                    // worth 2000 points beyond that. A bomb item adds one bomb.
                    if (enemies[m].kind == 40) {
                        enemies[m].kind = 0;
                        if (player.weaponLevel < 4) {
                            player.weaponLevel++;
                        } else {
                            score += 2000;
                        }
                    } else if (enemies[m].kind == 41) {
                        player.bombs++;
                        enemies[m].kind = 0;
                    } else {
                        // A contact while the contact countdown or invincibility runs ends the
                        // whole scan for this frame. Otherwise the touched enemy stays, and the
                        // ship keeps flying but cannot fire, use its special or bomb for 10
                        // frames. It loses a weapon level, dropped as a weapon item that drifts up
                        // from 12 px above it. At level 1 it loses a bomb instead, dropped as a
                        // bomb item. With neither to lose, nothing is taken.
                        if (player.countdown > 0 || player.invincibleTimer > 0) {
                            return;
                        }

                        player.countdown = 10;

                        int k;
                        if (player.weaponLevel > 1) {
                            player.weaponLevel--;

                            for (k = 0; k < 35; k++) {
                                if (enemies[k].kind == 0) {
                                    enemies[k].x = player.x;
                                    enemies[k].y = player.y - 12;
                                    enemies[k].kind = 40;
                                    enemies[k].age = 0;
                                    enemies[k].mode = 0;
                                    enemies[k].layer = 2;
                                    break;
                                }
                            }
                        } else if (player.bombs > 0) {
                            player.bombs--;

                            for (k = 0; k < 35; k++) {
                                if (enemies[k].kind == 0) {
                                    enemies[k].x = player.x;
                                    enemies[k].y = player.y - 12;
                                    enemies[k].kind = 41;
                                    enemies[k].age = 0;
                                    enemies[k].mode = 0;
                                    enemies[k].layer = 2;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    final void checkShotHits() {
        for (int m = 0; m < 40; m++) {
            // Normal shots in their impact animation (mode 4 and up) no longer hit. Kinds
            // 20 and above are explosions, dropped items and power-ups, which take no hits.
            if (playerShots[m].type != 0
                    && (playerShots[m].type == 5 || playerShots[m].type == 6 || playerShots[m].type < 5
                    && playerShots[m].mode < 4)) {
                for (int p = 0; p < 35; p++) {
                    // The type is checked again for every enemy because a kill frees a normal
                    // shot, which must not hit anything else in the same frame.
                    if (playerShots[m].type != 0 && enemies[p].kind != 0 && enemies[p].kind < 20) {
                        checkShotHitEnemy(m, p);
                    }
                }
            }
        }

    }

    /**
     * Tests one player shot against one enemy. The shot box depends on the type: 14x16 for normal
     * shots, 35x35 for bomb fragments and 29x54 for the special. A hit is any of the box's four
     * corners, four edge midpoints or centre lying inside the enemy box.
     */
    final void checkShotHitEnemy(int shot, int enemy) {
        int x1;
        int y1;
        int x2;
        int y2;
        if (playerShots[shot].type < 5) {
            x1 = playerShots[shot].x;
            y1 = playerShots[shot].y + 4;
            x2 = playerShots[shot].x + 14;
            y2 = playerShots[shot].y + 20;
        } else if (playerShots[shot].type == 5) {
            x1 = playerShots[shot].x + 3;
            y1 = playerShots[shot].y + 3;
            x2 = playerShots[shot].x + 38;
            y2 = playerShots[shot].y + 38;
        } else {
            x1 = playerShots[shot].x + 1;
            y1 = playerShots[shot].y + 1;
            x2 = playerShots[shot].x + 30;
            y2 = playerShots[shot].y + 55;
        }

        int x3 = enemies[enemy].x + enemyHitboxes[enemies[enemy].kind - 1][0];
        int y3 = enemies[enemy].y + enemyHitboxes[enemies[enemy].kind - 1][1];
        int x4 = enemies[enemy].x + enemyHitboxes[enemies[enemy].kind - 1][2];
        int y4 = enemies[enemy].y + enemyHitboxes[enemies[enemy].kind - 1][3];
        // Clamping the enemy box top to 0 stops shots from hitting the part of an enemy that is
        // still above the screen.
        if (y3 < 0) {
            y3 = 0;
        }

        if (x1 >= x3 && x1 <= x4 && y1 >= y3 && y1 <= y4 || x2 >= x3 && x2 <= x4 && y1 >= y3
                && y1 <= y4 || (x1 + x2) / 2 >= x3 && (x1 + x2) / 2 <= x4 && y1 >= y3
                && y1 <= y4 || (x1 + x2) / 2 >= x3 && (x1 + x2) / 2 <= x4 && y2 >= y3
                && y2 <= y4 || (x1 + x2) / 2 >= x3 && (x1 + x2) / 2 <= x4
                && (y1 + y2) / 2 >= y3 && (y1 + y2) / 2 <= y4 || x1 >= x3 && x1 <= x4
                && (y1 + y2) / 2 >= y3 && (y1 + y2) / 2 <= y4 || x2 >= x3 && x2 <= x4
                && (y1 + y2) / 2 >= y3 && (y1 + y2) / 2 <= y4 || x1 >= x3 && x1 <= x4
                && y2 >= y3 && y2 <= y4 || x2 >= x3 && x2 <= x4 && y2 >= y3 && y2 <= y4) {

            // Even shot types (levels 2 and 4, and the special) take two hit points, odd ones one.
            // Example: a kind-1 enemy spawned with 10 hit points survives nine level-1 hits or four
            // level-2 hits.
            if (playerShots[shot].type % 2 == 0) {
                enemies[enemy].hitPoints -= 2;
            } else {
                enemies[enemy].hitPoints -= 1;
            }

            if (enemies[enemy].hitPoints <= 0) {
                // A killing normal shot is used up. The special only switches to its spent sprite
                // and keeps flying, and a bomb fragment flies on unchanged.
                if (playerShots[shot].type < 5) {
                    playerShots[shot].mode = 0;
                    playerShots[shot].type = 0;
                } else if (playerShots[shot].type == 6) {
                    playerShots[shot].mode = 1;
                }

                score += killScores[enemies[enemy].kind];
                // Drops by stage. A weapon item (kind 40, bouncing with mode 2) comes from kind 1
                // in stage 1, kinds 7, 9 and 13 in stage 5, and kinds 1 and 5 in stage 9.
                // Otherwise a bomb item (kind 41) comes from kind 7 in stage 1, kind 1 in stage 5
                // and kind 13 in stage 9. The item takes the first free slot at the enemy's
                // position.
                if (stageIndex == 1 && enemies[enemy].kind == 1
                        || stageIndex == 5 && (enemies[enemy].kind == 9 || enemies[enemy].kind == 7
                        || enemies[enemy].kind == 13)
                        || stageIndex == 9 && (enemies[enemy].kind == 1 || enemies[enemy].kind == 5)) {
                    for (int i = 0; i < 35; i++) {
                        if (enemies[i].kind == 0) {
                            enemies[i].x = enemies[enemy].x;
                            enemies[i].y = enemies[enemy].y;
                            enemies[i].kind = 40;
                            enemies[i].age = 0;
                            enemies[i].mode = 2;
                            enemies[i].layer = 2;
                            break;
                        }
                    }
                } else {
                    if (stageIndex == 1 && enemies[enemy].kind == 7
                            || stageIndex == 5 && enemies[enemy].kind == 1
                            || stageIndex == 9 && enemies[enemy].kind == 13) {
                        for (int i = 0; i < 35; i++) {
                            if (enemies[i].kind == 0) {
                                enemies[i].x = enemies[enemy].x;
                                enemies[i].y = enemies[enemy].y;
                                enemies[i].kind = 41;
                                enemies[i].age = 0;
                                enemies[i].mode = 2;
                                enemies[i].layer = 2;
                                break;
                            }
                        }
                    }
                }

                // A kind-9 kill outside stage 9 leaves a kind-32 wreck on layer 1, in a free slot
                // at the same spot.
                if (stageIndex != 9
                        && (enemies[enemy].kind == 7 || enemies[enemy].kind == 9 || enemies[enemy].kind == 4)
                        || stageIndex == 9 && enemies[enemy].kind == 5) {
                    for (int i = 0; i < 35; i++) {
                        if (enemies[i].kind == 0) {
                            enemies[i].x = enemies[enemy].x;
                            enemies[i].y = enemies[enemy].y;
                            enemies[i].layer = 1;
                            if (enemies[enemy].kind == 9) {
                                enemies[i].kind = 32;
                            }
                            break;
                        }
                    }
                }

                if (enemies[enemy].kind == 10 || enemies[enemy].kind == 11 || enemies[enemy].kind == 12) {
                    // Killing a boss within 300 of its frames earns 100 per frame left. Example: a
                    // kill at age 120 sets stageBonus to 18000. Later kills leave stageBonus
                    // unchanged.
                    if (enemies[enemy].age < 300) {
                        stageBonus = (300 - enemies[enemy].age) * 100;
                    }

                    // The boss becomes the four-frame boss explosion, and the ship gets 15
                    // invincible frames.
                    enemies[enemy].kind = 26;
                    player.invincibleTimer = 15;
                } else {
                    if (enemies[enemy].kind == 7 || enemies[enemy].kind == 5
                            || enemies[enemy].kind == 9) {
                        // Kinds 7, 5 and 9 get the large three-frame explosion, and the others get
                        // the small one.
                        enemies[enemy].kind = 23;
                    } else {
                        enemies[enemy].kind = 20;
                    }
                }

                // Layer 3 takes the wreck out of the player-contact test, since only layer 2
                // collides.
                enemies[enemy].layer = 3;
            } else {
                // A shot that does not kill starts its impact animation if it is a normal shot, or
                // its spent sprite if it is the special. Bomb fragments and the special stay
                // active and hit again on every frame they overlap.
                if (playerShots[shot].type < 5) {
                    playerShots[shot].mode = 4;
                } else if (playerShots[shot].type == 6) {
                    playerShots[shot].mode = 1;
                }

                // Bosses (kinds 10..12) shed a part the first time their hit points fall below 100
                // while mode is 0, and again below 50 while mode is 1. Each shed advances mode
                // and spawns a bouncing weapon item plus an explosion at that part. The bosses
                // spawn with 150, 200 and 300 hit points.
                if ((enemies[enemy].kind == 10 || enemies[enemy].kind == 11 || enemies[enemy].kind == 12)
                        && (enemies[enemy].hitPoints < 50 && enemies[enemy].mode == 1
                        || enemies[enemy].hitPoints < 100 && enemies[enemy].mode == 0)) {
                    // The offsets place the shed part on the boss: the first shed uses the smaller
                    // x offset and the second the larger one. Example: kind 10 sheds first at (x +
                    // 11, y + 17) and then at (x + 60, y + 17).
                    int offsetX = 0;
                    int offsetY = 0;
                    if (enemies[enemy].kind == 10) {
                        if (enemies[enemy].mode == 0) {
                            offsetX = 11;
                            offsetY = 17;
                        } else {
                            offsetX = 60;
                            offsetY = 17;
                        }
                    } else {
                        if (enemies[enemy].kind == 11) {
                            if (enemies[enemy].mode == 0) {
                                offsetX = 27;
                                offsetY = 22;
                            } else {
                                offsetX = 65;
                                offsetY = 22;
                            }
                        } else if (enemies[enemy].kind == 12) {
                            if (enemies[enemy].mode == 0) {
                                offsetX = 20;
                                offsetY = 13;
                            } else {
                                offsetX = 73;
                                offsetY = 13;
                            }
                        }
                    }

                    // Advancing mode first means each threshold sheds once, and the next shed
                    // needs hit points below 50.
                    ++enemies[enemy].mode;

                    int i;
                    for (i = 0; i < 35; i++) {
                        if (enemies[i].kind == 0) {
                            enemies[i].x = enemies[enemy].x + offsetX;
                            enemies[i].y = enemies[enemy].y + offsetY;
                            enemies[i].kind = 40;
                            enemies[i].age = 0;
                            enemies[i].mode = 2;
                            enemies[i].layer = 2;
                            break;
                        }
                    }

                    for (i = 0; i < 35; i++) {
                        if (enemies[i].kind == 0) {
                            enemies[i].x = enemies[enemy].x + offsetX;
                            enemies[i].y = enemies[enemy].y + offsetY;
                            enemies[i].kind = 23;
                            enemies[i].age = 0;
                            enemies[i].mode = 0;
                            enemies[i].layer = 3;
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Only a ship in state 3 can be hit. While invincible, every enemy shot on screen is erased
     * instead of tested.
     */
    final void checkEnemyShotHits() {
        if (player.state != 3) {
            return;
        }

        for (int m = 0; m < 40; m++) {
            if (enemyShots[m].type != 0) {
                if (player.invincibleTimer > 0) {
                    enemyShots[m].type = 0;
                } else {
                    checkEnemyShotHitPlayer(m);
                }
            }
        }

    }

    /**
     * The ship's hit box, from (x + 7, y + 8) to (x + 16, y + 18), is smaller than its contact
     * box. The shot box grows with type: type 1 spans x + 1..x + 3 and type 2 spans x + 1..x + 7.
     * The same nine-point test as for player shots decides a hit.
     */
    final void checkEnemyShotHitPlayer(int shot) {
        int px1 = player.x + 7;
        int py1 = player.y + 8;
        int px2 = player.x + 16;
        int py2 = player.y + 18;
        int x1 = enemyShots[shot].x + 1;
        int y1 = enemyShots[shot].y + 1;
        int x2 = enemyShots[shot].x + enemyShots[shot].type * 4 - 1;
        int y2 = enemyShots[shot].y + enemyShots[shot].type * 4 - 1;
        if (x1 >= px1 && x1 <= px2 && y1 >= py1 && y1 <= py2 || x2 >= px1 && x2 <= px2 && y1 >= py1
                && y1 <= py2 || (x1 + x2) / 2 >= px1 && (x1 + x2) / 2 <= px2 && y1 >= py1
                && y1 <= py2 || (x1 + x2) / 2 >= px1 && (x1 + x2) / 2 <= px2 && y2 >= py1
                && y2 <= py2 || (x1 + x2) / 2 >= px1 && (x1 + x2) / 2 <= px2
                && (y1 + y2) / 2 >= py1 && (y1 + y2) / 2 <= py2 || x1 >= px1 && x1 <= px2
                && (y1 + y2) / 2 >= py1 && (y1 + y2) / 2 <= py2 || x2 >= px1 && x2 <= px2
                && (y1 + y2) / 2 >= py1 && (y1 + y2) / 2 <= py2 || x1 >= px1 && x1 <= px2
                && y2 >= py1 && y2 <= py2 || x2 >= px1 && x2 <= px2 && y2 >= py1 && y2 <= py2) {

            // A hit always costs a life, because the ship falls in state 2 and updatePlaying
            // counts it off at the bottom. The weapon drops to level 1. An explosion on layer 3
            // and a bouncing weapon item 15 px above the ship mark the spot.
            player.state = 2;
            player.weaponLevel = 1;
            enemyShots[shot].type = 0;

            int i;
            for (i = 0; i < 35; i++) {
                if (enemies[i].kind == 0) {
                    enemies[i].x = player.x;
                    enemies[i].y = player.y;
                    enemies[i].kind = 23;
                    enemies[i].layer = 3;
                    break;
                }
            }

            for (i = 0; i < 35; i++) {
                if (enemies[i].kind == 0) {
                    enemies[i].x = player.x;
                    enemies[i].y = player.y - 15;
                    enemies[i].kind = 40;
                    enemies[i].mode = 2;
                    enemies[i].layer = 2;
                    break;
                }
            }
        }

    }
}
