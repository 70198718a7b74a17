import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A single canvas that paints every screen from the static gameState: logos, menus, shop, level,
 * results and loading gauges.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Static, so shared by every GameCanvas instance.
     */
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static boolean paintEnabled = true;
    private static int stage_width;
    private static int stage_height;
    private static int centerX;
    private static int centerY;
    private static long frameDelay = 60L;
    private int tickCount = 0;
    private static int keyCode = 0;
    private static int keyAction = 0;
    private static int lastKey = 0;
    private static int keyRepeat = 0;
    private int loadStep;
    private static final int[] ARROW_UP = {40, 0};
    private static final int[] ARROW_DOWN = {40, 80};
    private static final int[] ARROW_LEFT = {0, 40};
    private static final int[] ARROW_RIGHT = {80, 40};
    private static byte gameState = 0;
    private Image[] softKeyImages;
    private static byte logoIndex = 2;
    private Image[] logoImages;
    private byte introStep;
    private int introOffsetX;
    private int introOffsetY;
    private int introTargetX;
    private int introTargetY;
    private Image[] introImages;
    private ScreenSprite[] introSprites;
    private byte introState;
    private int blinkCounter;
    private int introTimer;
    /**
     * Holds {x, y} for intro image 4, drawn with a top-centre anchor.
     */
    private int[] introImagePos = {0, 0};
    private int menuScrollX;
    private int menuScrollTarget;
    private Image[] menuImages;
    private int menuBlink;
    private byte menuIndex;
    private byte menuState;
    private byte[] menuItems;
    /**
     * Index 1 is white (0xFFFFFF). Index 0 serves as the pause background and as the selected
     * pause-menu text colour.
     */
    private static final int[] TEXT_COLORS = {10631680, 16777215};
    /**
     * Index 1 is red (0xFF0000), used to mark the chosen yes/no option.
     */
    private static final int[] HIGHLIGHT_COLORS = {10631680, 16711680};
    private int lineHeight;
    /**
     * Layout is {x, y, rows, columns}; rows and columns are in lineHeight units.
     */
    private int[] menuFrame = new int[4];
    private int menuItemX;
    private boolean rightArrowActive;
    private boolean leftArrowActive;
    private int[] panelFrame = new int[4];
    private int textX;
    private int textY;
    private byte subState;
    private int[] leftPanel = new int[4];
    private int[] rightPanel = new int[4];
    private byte yesNoChoice;
    private String[] helpLines;
    private String[] aboutLines;
    private Image[] shopImages;
    private byte shopState;
    private int shopCursor;
    private int shopCellSize;
    /**
     * Layout is {x, y, rows, columns}; rows and columns are in shopCellSize units. It becomes the
     * clip for the shop preview.
     */
    private int[] shopView = new int[4];
    private int[] shopFrame = new int[4];
    private int[] shopInfoFrame = new int[4];
    private int shopArrowFrame;
    private Bonus coinIcon;
    private int shopOffsetY = 0;
    private int[][] shopSlotPositions = new int[8][2];
    private byte resultStep;
    private int countingValue;
    private int resultLineHeight;
    private Image[] resultImages;
    private int shotScore;
    private int killScore;
    private int killPercent;
    private int medalScore;
    private int totalScore;
    private int medalIndex;
    /**
     * One slot per score label. The lists above index it by scoreLabels position, so it caps that
     * list at 6 entries.
     */
    public static int[] recordScores = new int[6];
    private static boolean newRank = false;
    public static int rankIndex = 0;
    public static int levelIndex;
    public static int playerIndex;
    public static Hero player;
    private Enemy[] shopEnemies;
    private Particle[] shopParticles;
    private ScreenSprite[] overlaySprites;
    private Bonus[] shopBonuses;
    private Animation[] animations;
    private static Image[] hudImages;
    private Level2 camera;
    private Collider collider;
    private boolean cutsceneActive;
    private boolean dialogVisible = false;
    private boolean pauseMenuVisible;
    private int pauseMenuY;
    private String[] confirmLines;
    private Player musicPlayer;

    /**
     * All screens are painted here by state. The level branch also changes player.damageTrail, so
     * repaint frequency affects gameplay display.
     */
    protected final void paint(Graphics g)
    {
        // The paused screen is checked before paintEnabled, so it is drawn even while painting is
        // disabled, in any game state.
        if (paused) {
            fillBackground(g, TEXT_COLORS[0]);
            // Anchor 17 is HCENTER|TOP. The prompt is centred 40 px above the bottom edge.
            TextUtil.drawString(g, TEXT_COLORS[1], "Нажмите любую клавишу для продолжения!", centerX, 0 + stage_height - 40, 17);
            return;
        }
        // With painting disabled nothing is drawn for this frame at all.
        if (!paintEnabled) {
            return;
        }
        Graphics g2 = g;

        g2.setFont(TextUtil.font);
        // States 2, 5, 7, 9 and 11 all show the loading gauge. Unknown states draw nothing.
        switch(gameState)
        {
        default:
            break;

        case 0: // '\0'
            fillBackground(g2, 16777215);
            // A logoIndex outside 0 to 2 leaves a plain white screen.
            switch(logoIndex)
            {
            case 0: // '\0'
                g2.drawImage(logoImages[0], 0 + centerX, 0 + centerY, 3);
                break;

            case 1: // '\001'
                g2.drawImage(logoImages[1], 0 + centerX, 0 + centerY, 3);
                break;

            case 2: // '\002'
                g2.drawImage(logoImages[2], 0 + centerX, 0 + centerY, 3);
                break;
            }
            break;

        case 1: // '\001'
            fillBackground(g2, 16750848);
            // Shift binds looser than minus, so this is (stage_width - textWidth) / 2. A width of
            // 240 and text of 100 give x = 70.
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[0], stage_width - TextUtil.font.stringWidth(GameStrings.dialogTexts[0]) >> 1, (stage_height >> 3) * 5, 36);
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[1], 2, stage_height - TextUtil.font.getHeight() - 2, 20);
            // The right-hand label sits 3 px from the right edge and 2 px above the bottom.
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[2], stage_width - TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) - 3, stage_height - TextUtil.font.getHeight() - 2, 20);
            break;

        case 2: // '\002'
            drawGauge(g2);
            break;

        case 3: // '\003'
            drawBackdrop(g2);
            drawDecor(g2);
            switch(introState)
            {
            case 0: // '\0'
            case 1: // '\001'
                break;

            case 2: // '\002'
                g2.drawImage(introImages[4], introImagePos[0], introImagePos[1], 17);
                break;

            // The prompt shows when blinkCounter % 4 is 0 or 1, half of every four ticks.
            case 3: // '\003'
                // blinking prompt
                if(blinkCounter % 4 < 2)
                    TextUtil.drawString(g2, TEXT_COLORS[1], "Нажмите любую клавишу для продолжения!", 0 + (stage_width - TextUtil.font.stringWidth("Нажмите любую клавишу для продолжения!") >> 1), 0 + stage_height - 5, 36);
                break;
            }
            break;

        case 4: // '\004'
            drawBackdrop(g2);
            switch(menuState)
            {
            case 0: // '\0'
                drawDecor(g2);
                drawTiledFrame(g2, menuImages[0], menuFrame);
                // Frame arrays are {x, y, rows, columns}, with rows and columns in lineHeight
                // units. The clip keeps the sliding item image 5 px inside each side of the frame.
                g2.setClip(menuFrame[0] + 5, menuFrame[1], menuFrame[3] * lineHeight - 10, menuFrame[2] * lineHeight);
                // menuItems values are 1-based, so item 1 maps to menuImages[3]. The same offset
                // shows in menuLabels[item - 1].
                g2.drawImage(menuImages[3 + menuItems[menuIndex] - 1], menuItemX, menuFrame[1] + (menuFrame[2] * lineHeight >> 1), 3);
                // The clip must be reset to the full screen, or the side arrows and every later
                // draw would be cut to the menu box.
                g2.setClip(0, 0, stage_width, stage_height);
                g2.drawImage(menuImages[1], menuFrame[0] - 20, menuFrame[1] + (menuFrame[2] * lineHeight >> 1), 3);
                // The right arrow reuses the left arrow image with transform code 2, mirrored
                // about the frame centre at ±20 px.
                drawImageRegion(g2, menuImages[1], 2, menuFrame[0] + menuFrame[3] * lineHeight + 20, menuFrame[1] + (menuFrame[2] * lineHeight >> 1), 3);
                // Highlighted arrows show only on even menuBlink values, so a pressed arrow
                // flashes.
                if(leftArrowActive && menuBlink % 2 == 0)
                    g2.drawImage(menuImages[2], menuFrame[0] - 20, menuFrame[1] + (menuFrame[2] * lineHeight >> 1), 3);
                if(rightArrowActive && menuBlink % 2 == 0)
                    drawImageRegion(g2, menuImages[2], 2, menuFrame[0] + menuFrame[3] * lineHeight + 20, menuFrame[1] + (menuFrame[2] * lineHeight >> 1), 3);
                break;

            case 1: // '\001'
                switch(subState)
                {
                case 1: // '\001'
                    drawPanels(g2);
                    drawLaunchers(g2);
                    break;

                case 2: // '\002'
                    drawSelectedSprite(g2);
                    drawPanels(g2);
                    drawLaunchers(g2);
                    // The selection marker goes under the left panel for player 0 and under the
                    // right one for any other index.
                    if(playerIndex == 0)
                        g2.drawImage(menuImages[16], leftPanel[0] + (leftPanel[3] * lineHeight >> 1), leftPanel[1] + leftPanel[2] * lineHeight, 17);
                    else
                        g2.drawImage(menuImages[16], rightPanel[0] + (rightPanel[3] * lineHeight >> 1), rightPanel[1] + rightPanel[2] * lineHeight, 17);
                    // In sub-state 2 the text is drawn before the soft keys; sub-state 3 shows the
                    // same scene without soft keys.
                    drawText(g2);
                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 3: // '\003'
                    drawSelectedSprite(g2);
                    drawPanels(g2);
                    drawLaunchers(g2);
                    drawText(g2);
                    if(playerIndex == 0)
                        g2.drawImage(menuImages[16], leftPanel[0] + (leftPanel[3] * lineHeight >> 1), leftPanel[1] + leftPanel[2] * lineHeight, 17);
                    else
                        g2.drawImage(menuImages[16], rightPanel[0] + (rightPanel[3] * lineHeight >> 1), rightPanel[1] + rightPanel[2] * lineHeight, 17);
                    break;

                case 4: // '\004'
                    paintDialog(g2, menuImages[0]);
                    break;

                case 5: // '\005'
                    paintDialog(g2, menuImages[0]);
                    drawLeftCorner(g2, softKeyImages[0]);
                    break;

                case 0: // '\0'
                default:
                    break;
                }
                break;

            case 2: // '\002'
                break;

            case 3: // '\003'
                // Here the title icon is picked by menuIndex directly, not through menuItems.
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + menuIndex]);
                for(int i = 0; i < GameStrings.scoreLabels.length; i++)
                {
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[i], textX, textY + i * lineHeight, 20);
                    // Numbers sit 4 px lower than their label and half a panel width to the right.
                    // recordScores must have at least as many entries as scoreLabels.
                    drawNumber(g2, menuImages[17], textX + (panelFrame[3] * lineHeight >> 1), textY + i * lineHeight + 4, recordScores[i]);
                }
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 4: // '\004'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + menuIndex]);
                g2.drawImage(menuImages[11], centerX, panelFrame[1] + lineHeight * 3, 3);
                g2.drawImage(menuImages[12], centerX - lineHeight, panelFrame[1] + lineHeight * 5, 3);
                g2.drawImage(menuImages[14], centerX + lineHeight, panelFrame[1] + lineHeight * 5, 3);
                // Choice 0 overlays the left button's highlight (13 over 12); any other value
                // overlays the right one (15 over 14).
                if(yesNoChoice == 0)
                    g2.drawImage(menuImages[13], centerX - lineHeight, panelFrame[1] + lineHeight * 5, 3);
                else
                    g2.drawImage(menuImages[15], centerX + lineHeight, panelFrame[1] + lineHeight * 5, 3);
                drawLeftCorner(g2, softKeyImages[0]);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 5: // '\005'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + menuIndex]);
                drawHelpText(g2);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 6: // '\006'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + menuIndex]);
                drawAboutText(g2);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 7: // '\007'
                fillBackground(g2, 0);
                // The exit prompt puts "Да" at bottom-left (anchor 36) and "Нет" at bottom-right
                // (anchor 40, x = stage_width).
                TextUtil.drawString(g2, TEXT_COLORS[1], "Выйти ?", 0 + (stage_width - TextUtil.font.stringWidth("Выйти ?") >> 1), 0 + (stage_height >> 1), 20);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Да", 5, 0 + stage_height - 5, 36);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Нет", 0 + stage_width, 0 + stage_height - 5, 40);
                break;
            }
            break;

        case 5: // '\005'
            drawGauge(g2);
            break;

        case 6: // '\006'
            g2.drawImage(shopImages[0], 0, 0, 20);
            drawTiledFrame(g2, shopImages[1], shopFrame);
            drawTiledFrame(g2, shopImages[1], shopInfoFrame);
            // Only the first six slots get an icon (shopImages 11 to 16). The two spare rows of
            // shopSlotPositions are not drawn here.
            for(int i = 0; i < shopSlotPositions.length - 2; i++)
                g2.drawImage(shopImages[i + 11], shopFrame[0] + shopSlotPositions[i][0], shopFrame[1] + shopSlotPositions[i][1], 3);

            // weaponLevels holds 4 entries per player, so playerIndex << 2 is the player's base.
            // Player 1's third weapon is index 6. Level images start at shopImages[17].
            g2.drawImage(shopImages[17 + player.weaponLevels[playerIndex << 2]], shopFrame[0] + shopSlotPositions[0][0] - 10, shopFrame[1] + shopSlotPositions[0][1] + 9, 36);
            g2.drawImage(shopImages[17 + player.weaponLevels[(playerIndex << 2) + 1]], shopFrame[0] + shopSlotPositions[1][0] - 10, shopFrame[1] + shopSlotPositions[1][1] + 9, 36);
            g2.drawImage(shopImages[17 + player.weaponLevels[(playerIndex << 2) + 2]], shopFrame[0] + shopSlotPositions[2][0] - 10, shopFrame[1] + shopSlotPositions[2][1] + 9, 36);
            g2.drawImage(shopImages[17 + player.weaponLevels[(playerIndex << 2) + 3]], shopFrame[0] + shopSlotPositions[3][0] - 10, shopFrame[1] + shopSlotPositions[3][1] + 9, 36);
            g2.drawImage(shopImages[17 + player.armorLevel], shopFrame[0] + shopSlotPositions[4][0] - 10, shopFrame[1] + shopSlotPositions[4][1] + 9, 36);
            g2.drawImage(shopImages[17 + player.specialLevel], shopFrame[0] + shopSlotPositions[5][0] - 10, shopFrame[1] + shopSlotPositions[5][1] + 9, 36);
            // Primary weapon 0 or 4 marks slot 0, and 1 or 5 marks slot 1. Any other value draws
            // no equipped marker.
            switch(player.primaryWeapon)
            {
            case 0: // '\0'
            case 4: // '\004'
                g2.drawImage(shopImages[10], shopFrame[0] + shopSlotPositions[0][0], shopFrame[1] + shopSlotPositions[0][1], 3);
                break;

            case 1: // '\001'
            case 5: // '\005'
                g2.drawImage(shopImages[10], shopFrame[0] + shopSlotPositions[1][0], shopFrame[1] + shopSlotPositions[1][1], 3);
                break;
            }
            // Secondary weapon 2 or 6 marks slot 2, and 3 or 7 marks slot 3. Any other value draws
            // no marker.
            switch(player.secondaryWeapon)
            {
            case 2: // '\002'
            case 6: // '\006'
                g2.drawImage(shopImages[10], shopFrame[0] + shopSlotPositions[2][0], shopFrame[1] + shopSlotPositions[2][1], 3);
                break;

            case 3: // '\003'
            case 7: // '\007'
                g2.drawImage(shopImages[10], shopFrame[0] + shopSlotPositions[3][0], shopFrame[1] + shopSlotPositions[3][1], 3);
                break;
            }
            // The cursor is drawn after the slot icons and markers so it is never hidden.
            // shopArrowFrame picks the animation frame from image 4 on.
            g2.drawImage(shopImages[4 + shopArrowFrame], shopFrame[0] + shopSlotPositions[shopCursor][0], shopFrame[1] + shopSlotPositions[shopCursor][1], 3);
            // Slot 68 of animations holds the coin icon. It is drawn with the coinIcon bonus's
            // frame and direction.
            animations[68].draw(g2, shopFrame[0] + 15, shopFrame[1] + shopOffsetY + 20, coinIcon.getFrame(), coinIcon.getDirection());
            drawGlyph(
            		g2,
            		shopImages[2],
            		shopFrame[0] + 15 + 10,
            		shopFrame[1] + shopOffsetY + 20,
            		70,
            		0,
            		7,
            		10
		    );
            drawNumber(
            		g2,
            		shopImages[2],
            		shopFrame[0] + 15 + 10 + 28,
            		shopFrame[1] + shopOffsetY + 20,
            		player.money
		    );
            // Cursor 0 to 3 shows a weapon, 4 armor and 5 special. Cursor 6 or 7 shows no item
            // details.
            if(shopCursor <= 3)
                drawShopItem(
                		g2,
                		player.weaponLevels[(playerIndex << 2) + shopCursor],
                		player.weaponValues[(playerIndex << 2) + shopCursor]
                );
            else
            if(shopCursor == 4)
                drawShopItem(
                		g2,
                		player.armorLevel,
                		player.armorValue
                );
            else
            if(shopCursor == 5)
                drawShopItem(
                		g2,
                		player.specialLevel,
                		player.specialValue
                );
            // preview area: only the clipped view shows the player and enemies
            g2.setClip(0 + shopView[0], 0 + shopView[1], shopView[3] * shopCellSize, shopView[2] * shopCellSize);
            // Positions are fixed point with 8 fractional bits, so posX 2560 draws at x 10. The
            // player is drawn after enemies and particles so it stays on top inside the preview
            // clip.
            for(int j = 0; j < shopEnemies.length; j++)
                if(shopEnemies[j].active)
                    animations[shopEnemies[j].animationIndex].draw(g2, shopEnemies[j].posX >> 8, shopEnemies[j].posY >> 8, shopEnemies[j].getFrame(), shopEnemies[j].getDirection());

            for(int k = 0; k < shopParticles.length; k++)
                if(shopParticles[k].active)
                    shopParticles[k].draw(g2);

            animations[player.animationIndex].draw(g2, player.posX >> 8, player.posY >> 8, player.getFrame(), player.getDirection());
            // The clip is restored before the text and soft keys, which lie outside the preview
            // view.
            g2.setClip(0, 0, stage_width, stage_height);
            drawText(g2);
            switch(shopState)
            {
            case 1: // '\001'
                // In shop state 1, arrows flank the price row 8 px outside a span 80 px wide.
                g2.drawImage(shopImages[7 + shopArrowFrame], shopFrame[0] + 15 - 8, shopFrame[1] + shopOffsetY + 20 + 38, 3);
                g2.drawImage(shopImages[7 + shopArrowFrame], shopFrame[0] + 15 + 80 + 8, shopFrame[1] + shopOffsetY + 20 + 38, 3);
                break;
            }
            drawLeftCorner(g2, softKeyImages[0]);
            drawRightCorner(g2, softKeyImages[1]);
            break;

        case 7: // '\007'
            drawGauge(g2);
            break;

        case 8: // '\b'
            Collider world = collider;
            // Each level has its own sky colour. Any other levelIndex leaves the background
            // unpainted before tiles are drawn.
            switch(levelIndex)
            {
            case 0: // '\0'
                fillBackground(g2, 1854594);
                break;

            case 1: // '\001'
                fillBackground(g2, 8760223);
                break;

            case 2: // '\002'
                fillBackground(g2, 11094827);
                break;

            case 3: // '\003'
                fillBackground(g2, 1419007);
                break;
            }
            // draw only the map tiles that overlap the camera view
            for(int l = 0; l < world.map.tiles.length; l++)
            {
                // This culls tiles that are wholly above or left of the view, with one tile size
                // of slack, or that start beyond its bottom or right edge. A tile row holds image
                // index, world x, world y and a flip code.
                if(world.map.tiles[l][2] < world.camera.viewY - world.map.tileHeight || world.map.tiles[l][2] > world.camera.viewY + world.camera.viewHeight || world.map.tiles[l][1] < world.camera.viewX - world.map.tileWidth || world.map.tiles[l][1] > world.camera.viewX + world.camera.viewWidth)
                    continue;
                // Flip code 0 draws the tile as is. Codes 1, 2 and 3 pass transform 2, 1 and 3 to
                // drawImageRegion. Any other code skips the tile.
                switch(world.map.tiles[l][3])
                {
                case 0: // '\0'
                    g2.drawImage(world.map.tileImages[world.map.tiles[l][0]], world.map.tiles[l][1] - world.camera.viewX, world.map.tiles[l][2] - world.camera.viewY, 0);
                    break;

                case 1: // '\001'
                    drawImageRegion(g2, world.map.tileImages[world.map.tiles[l][0]], 2, world.map.tiles[l][1] - world.camera.viewX, world.map.tiles[l][2] - world.camera.viewY, 0);
                    break;

                case 2: // '\002'
                    drawImageRegion(g2, world.map.tileImages[world.map.tiles[l][0]], 1, world.map.tiles[l][1] - world.camera.viewX, world.map.tiles[l][2] - world.camera.viewY, 0);
                    break;

                case 3: // '\003'
                    drawImageRegion(g2, world.map.tileImages[world.map.tiles[l][0]], 3, world.map.tiles[l][1] - world.camera.viewX, world.map.tiles[l][2] - world.camera.viewY, 0);
                    break;
                }
            }

            // World objects are drawn only once the map's loadState is above 1; before that only
            // the background and tiles appear.
            if(world.map.loadState > 1)
            {
                // vehicles of layer 1 first, then layer 0, each with its turrets
                for(int i1 = 0; i1 < world.vehicles.length; i1++)
                    if(world.vehicles[i1].active && world.vehicles[i1].layer == 1)
                    {
                        world.animations[world.vehicles[i1].animationIndex].draw(g2, world.vehicles[i1].posX >> 8, world.vehicles[i1].posY >> 8, world.vehicles[i1].getFrame(), world.vehicles[i1].getDirection());
                        if(world.vehicles[i1].hasTurrets)
                        {
                            // turretIndexes are indexes into world.turrets. An inactive turret is
                            // skipped while its vehicle is still drawn.
                            for(int l1 = 0; l1 < world.vehicles[i1].turretIndexes.length; l1++)
                                if(world.turrets[world.vehicles[i1].turretIndexes[l1]].active)
                                    world.animations[world.turrets[world.vehicles[i1].turretIndexes[l1]].animationIndex].draw(g2, world.turrets[world.vehicles[i1].turretIndexes[l1]].posX >> 8, world.turrets[world.vehicles[i1].turretIndexes[l1]].posY >> 8, world.turrets[world.vehicles[i1].turretIndexes[l1]].getFrame(), world.turrets[world.vehicles[i1].turretIndexes[l1]].getDirection());

                        }
                    }

                for(int j1 = 0; j1 < world.vehicles.length; j1++)
                    if(world.vehicles[j1].active && world.vehicles[j1].layer == 0)
                    {
                        world.animations[world.vehicles[j1].animationIndex].draw(g2, world.vehicles[j1].posX >> 8, world.vehicles[j1].posY >> 8, world.vehicles[j1].getFrame(), world.vehicles[j1].getDirection());
                        if(world.vehicles[j1].hasTurrets)
                        {
                            for(int i2 = 0; i2 < world.vehicles[j1].turretIndexes.length; i2++)
                                if(world.turrets[world.vehicles[j1].turretIndexes[i2]].active)
                                    world.animations[world.turrets[world.vehicles[j1].turretIndexes[i2]].animationIndex].draw(g2, world.turrets[world.vehicles[j1].turretIndexes[i2]].posX >> 8, world.turrets[world.vehicles[j1].turretIndexes[i2]].posY >> 8, world.turrets[world.vehicles[j1].turretIndexes[i2]].getFrame(), world.turrets[world.vehicles[j1].turretIndexes[i2]].getDirection());

                        }
                    }

                // Draw order from here sets the overlap: particles, ground enemies, top particles,
                // air enemies, hero, bonuses, then sprites. Reordering these loops changes what
                // covers what.
                for(int k1 = 0; k1 < world.particles.length; k1++)
                    if(world.particles[k1].active)
                        world.particles[k1].draw(g2);

                for(int j2 = 0; j2 < world.enemies.length; j2++)
                    if(world.enemies[j2].active)
                        world.animations[world.enemies[j2].animationIndex].draw(g2, world.enemies[j2].posX >> 8, world.enemies[j2].posY >> 8, world.enemies[j2].getFrame(), world.enemies[j2].getDirection());

                for(int k2 = 0; k2 < world.topParticles.length; k2++)
                    if(world.topParticles[k2].active)
                        world.topParticles[k2].draw(g2);

                for(int l2 = 0; l2 < world.airEnemies.length; l2++)
                    if(world.airEnemies[l2].active)
                        world.animations[world.airEnemies[l2].animationIndex].draw(g2, world.airEnemies[l2].posX >> 8, world.airEnemies[l2].posY >> 8, world.airEnemies[l2].getFrame(), world.airEnemies[l2].getDirection());

                if(world.hero.active)
                    world.animations[world.hero.animationIndex].draw(g2, world.hero.posX >> 8, world.hero.posY >> 8, world.hero.getFrame(), world.hero.getDirection());
                for(int i3 = 0; i3 < world.bonuses.length; i3++)
                    if(world.bonuses[i3].active)
                        world.animations[world.bonuses[i3].animationIndex].draw(g2, world.bonuses[i3].posX >> 8, world.bonuses[i3].posY >> 8, world.bonuses[i3].getFrame(), world.bonuses[i3].getDirection());

                for(int j3 = 0; j3 < world.sprites.length; j3++)
                    if(world.sprites[j3].active)
                        world.animations[world.sprites[j3].animationIndex].draw(g2, world.sprites[j3].screenX, world.sprites[j3].screenY, world.sprites[j3].getFrame(), world.sprites[j3].getDirection());

            }
            // A cutscene replaces both the pause menu and the HUD. Player 0 gets a 130 px black
            // band across the middle, and player 1 a 130 px vertical band.
            if(cutsceneActive)
            {
                switch(playerIndex)
                {
                case 0: // '\0'
                    g2.setColor(0);
                    g2.fillRect(0, centerY - 65, stage_width, 130);
                    // Overlay sprites are always drawn facing direction 0.
                    animations[overlaySprites[4].animationIndex].draw(g2, overlaySprites[4].screenX, overlaySprites[4].screenY, overlaySprites[4].getFrame(), 0);
                    animations[overlaySprites[2].animationIndex].draw(g2, overlaySprites[2].screenX, overlaySprites[2].screenY, overlaySprites[2].getFrame(), 0);
                    break;

                case 1: // '\001'
                    g2.setColor(0);
                    g2.fillRect(centerX - 65, 0, 130, stage_height);
                    animations[overlaySprites[4].animationIndex].draw(g2, overlaySprites[4].screenX, overlaySprites[4].screenY, overlaySprites[4].getFrame(), 0);
                    animations[overlaySprites[3].animationIndex].draw(g2, overlaySprites[3].screenX, overlaySprites[3].screenY, overlaySprites[3].getFrame(), 0);
                    break;
                }
            } else
            if(pauseMenuVisible && !dialogVisible)
            {
                drawTiledFrame(g2, hudImages[5], panelFrame);
                switch(menuState)
                {
                default:
                    break;

                case 0: // '\0'
                    // Every item is drawn in white first, then the selected one is drawn again in
                    // TEXT_COLORS[0] on top.
                    for(int i4 = 0; i4 < menuItems.length; i4++)
                        TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.menuLabels[menuItems[i4] - 1], centerX, pauseMenuY + i4 * lineHeight, 17);

                    TextUtil.drawString(g2, TEXT_COLORS[0], GameStrings.menuLabels[menuItems[menuIndex] - 1], centerX, pauseMenuY + menuIndex * lineHeight, 17);
                    drawLeftCorner(g2, softKeyImages[0]);
                    break;

                case 3: // '\003'
                    drawPanelWithLevel(g2, hudImages[5]);
                    for(int j4 = 0; j4 < GameStrings.scoreLabels.length; j4++)
                    {
                        // Score rows start one line below textY.
                        TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[j4], textX, textY + (j4 + 1) * lineHeight, 20);
                        drawNumber(g2, hudImages[6], textX + (panelFrame[3] * lineHeight >> 1), textY + (j4 + 1) * lineHeight, recordScores[j4]);
                    }

                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 4: // '\004'
                    // The title label is menuLabels[menuState - 1], which is index 3 for this
                    // state.
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.menuLabels[menuState - 1], centerX, panelFrame[1] + 10, 17);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[0], centerX, centerY - 30, 17);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[1], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[1]) >> 1) - 50, centerY + 30, 17);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[2], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) >> 1) + 50, centerY + 30, 17);
                    // The chosen option is drawn again in red over its white copy.
                    if(yesNoChoice == 0)
                        TextUtil.drawString(g2, HIGHLIGHT_COLORS[1], GameStrings.dialogTexts[1], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[1]) >> 1) - 50, centerY + 30, 17);
                    else
                        TextUtil.drawString(g2, HIGHLIGHT_COLORS[1], GameStrings.dialogTexts[2], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) >> 1) + 50, centerY + 30, 17);
                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 5: // '\005'
                    drawPanelWithLevel(g2, hudImages[5]);
                    drawHelpText(g2);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 6: // '\006'
                    drawPanelWithLevel(g2, hudImages[5]);
                    drawAboutText(g2);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 10: // '\n'
                    for(int k4 = 0; k4 < confirmLines.length; k4++)
                        TextUtil.drawString(g2, TEXT_COLORS[1], confirmLines[k4], centerX, centerY - 20 + k4 * lineHeight, 17);

                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;
                }
            } else
            if(!dialogVisible)
            {
                g2.drawImage(hudImages[2], 0, 0, 20);
                // This runs on every paint, so the red damage trail shrinks by one unit per
                // repaint, and only while it is not below health. The trail's speed therefore
                // follows the repaint rate, not game time.
                if(player.damageTrail >= player.health)
                    player.damageTrail = player.damageTrail - 1;
                // health bar: red trail behind the current health
                int barY = 0 + hudImages[2].getHeight();
                // The bar is half of maxHealth in pixels wide, so a larger maxHealth gives a
                // longer bar.
                int barWidth = player.maxHealth >> 1;
                // Health is scaled in 8.8 fixed point so the ratio survives integer division, e.g.
                // maxHealth 100 gives barWidth 50, and health 60 gives (60<<8)/100 = 153, then
                // 153*50>>8 = 29 px. maxHealth must be nonzero or this division throws
                // ArithmeticException.
                int healthWidth = (player.health << 8) / player.maxHealth * barWidth >> 8;
                int trailWidth = (player.damageTrail << 8) / player.maxHealth * barWidth >> 8;
                g2.setColor(1443636);
                // Layers from back to front: border, black well, red trail, health fill, then a 2
                // px highlight over the fill.
                g2.fillRect(2, barY, barWidth + 1, 5);
                g2.setColor(0);
                g2.fillRect(3, barY + 1, barWidth + 1, 3);
                g2.setColor(16711680);
                g2.fillRect(3, barY + 1, trailWidth, 3);
                g2.setColor(41193);
                g2.fillRect(3, barY + 1, healthWidth, 3);
                g2.setColor(65535);
                g2.fillRect(3, barY + 1, healthWidth, 2);
                drawImageRegion(g2, hudImages[4], 3, 0, 0 + stage_height, 36);
                // Life icons stack upward from the bottom-right corner, one icon height plus 2 px
                // apart.
                for(int l6 = 0; l6 < player.lives; l6++)
                    g2.drawImage(hudImages[3], 0 + stage_width, 0 + stage_height - (hudImages[3].getHeight() + 2) * l6, 40);

            }
            // The dialog is drawn after the world, menu and HUD so it covers all of them.
            if(dialogVisible)
                paintDialog(g2, hudImages[5]);
            break;

        case 9: // '\t'
            drawGauge(g2);
            break;

        case 10: // '\n'
            fillBackground(g2, 16750848);
            // Each step reveals one more line. Earlier lines show their final values, and the line
            // being revealed shows countingValue as it counts.
            switch(resultStep)
            {
            case 0: // '\0'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                break;

            case 1: // '\001'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, countingValue);
                break;

            case 2: // '\002'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, countingValue);
                break;

            case 3: // '\003'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, countingValue);
                break;

            case 4: // '\004'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, countingValue);
                break;

            case 5: // '\005'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, medalScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, countingValue);
                break;

            case 6: // '\006'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, medalScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, totalScore);
                // At step 6 the medal appears only once countingValue reaches 5; before that
                // resultImages[5] stands in its place. This case draws its own soft key and
                // returns, skipping the shared one after the switch.
                if(countingValue >= 5)
                    g2.drawImage(resultImages[0 + medalIndex], 0 + stage_width - 20, 0 + stage_height - 20, 40);
                else
                    g2.drawImage(resultImages[5], 0 + stage_width - 20, 0 + stage_height - 20, 40);
                drawLeftCorner(g2, softKeyImages[0]);
                return;

            case 7: // '\007'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, 17);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, shotScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), 20);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, medalScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, 20);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, totalScore);
                g2.drawImage(resultImages[0 + medalIndex], 0 + stage_width - 20, 0 + stage_height - 20, 40);
                break;

            case 8: // '\b'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Поздравляем !", centerX, 0, 17);
                for(int l4 = 0; l4 < GameStrings.scoreLabels.length; l4++)
                {
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[l4], 0, 0 + (l4 + 1) * resultLineHeight, 20);
                    // the newly reached rank blinks
                    if(!newRank || rankIndex != l4 || countingValue % 8 <= 4)
                        drawNumber(g2, resultImages[7], centerX, 0 + (l4 + 1) * resultLineHeight, recordScores[l4]);
                }

                if(newRank)
                    TextUtil.drawString(g2, TEXT_COLORS[1], "Вы получили новое звание !", centerX, 0 + stage_height - resultLineHeight, 17);
                break;

            // An unknown result step draws only the background and no soft key.
            default:
                return;
            }
            drawLeftCorner(g2, softKeyImages[0]);
            break;

        case 11: // '\013'
            drawGauge(g2);
            break;
        }
    }
}
