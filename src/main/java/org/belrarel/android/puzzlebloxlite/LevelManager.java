package org.belrarel.android.puzzlebloxlite;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Random;

import com.game.model.LevelConfig;

/**
 * Helper for accessing the level data.
 * This class loads the predefined level configurations shipped with the game.
 * Additional optional usage is the dynamic creation of levels for varying difficulty levels.
 */
public final class LevelManager
{
    // Embedded class to build level data
    protected final class LevelBuilder extends LevelConfig
    {
        // Methods
        protected LevelBuilder() { }
        /**
         * Fills this configuration for one level. Returns false when the level file could not be
         * read, or when modes 6 or 7 are asked for any level other than 1. Modes 6 and 7 generate
         * a 7x7 field; all other modes read a level file from the assets.
         */
        public final boolean populateLevel(Context context, int levelNumber, int difficultyLevel)
        {
            boolean result = true;
            Random random = new Random(System.currentTimeMillis());
            this.helpStringResId = 0;
            this.levelNumber = levelNumber;
            this.timeLimit = 0;
            this.gameFieldWidth = 10;
            this.gameFieldHeight = 13;
            // Default 10x13 field of 130 cells, kept when the level file sets no size; a size line
            // sizes it anew, so it comes before the layout rows.
            this.gameFieldLayout = new int[this.gameFieldWidth*this.gameFieldHeight];
 
            // Prepare some default values
            int countBonusBlocks = 0;
            // Time limits are in milliseconds, so 60000 is 60 seconds. Difficulties 1 to 4 also
            // get 1 to 4 bonus blocks; every other difficulty gets none.
            switch(difficultyLevel)
            {
            case 1:
                countBonusBlocks = 1;
                this.countBlockTypes = 3;
                this.timeLimit = 60000;
                break;
            case 2:
                countBonusBlocks = 2;
                this.countBlockTypes = 4;
                this.timeLimit = 120000;
                break;
            case 3:
                countBonusBlocks = 3;
                this.countBlockTypes = 5;
                this.timeLimit = 240000;
                break;
            case 4:
                countBonusBlocks = 4;
                this.countBlockTypes = 6;
                this.timeLimit = 360000;
                break;
            case 6:
                this.levelNumber = 1;
                if(levelNumber != 1)
                    return false;
 
                this.countBlockTypes = 3;
                // Since levelNumber must be 1 here, this is 100 + 10 * 49 = 590.
                this.respawnSpeed = 100 + 10 * Math.max(50 - levelNumber, 0);
                this.minScore = 200000L;
                this.timeLimit = 30000;
                break;
            case 7:
                this.levelNumber = 1;
                if(levelNumber != 1)
                    return false;
 
                this.countBlockTypes = 5;
                this.respawnSpeed = 0;  // No respawn speed
                this.minScore = 200000L;
                this.timeLimit = 0;  // No time limit
                break;
            default:
                break;
            }
 
            // If availabe, use logic to build level based on difficulty level
            if(difficultyLevel == 6)
            {
                this.gameFieldWidth = 7;
                this.gameFieldHeight = 7;
                this.gameFieldLayout = new int[this.gameFieldWidth*this.gameFieldHeight];
                // Sized to the longer side of the field, 7 here.
                this.respawnRow = new int[Math.max(this.gameFieldWidth, this.gameFieldHeight)];
                this.helpStringResId = R.string.help_arcade;
                // Level 1 gives 1 / 10 + 3 = 3 rows; the max keeps at least 3 rows.
                int spawnRows = Math.max(levelNumber / 10 + 3, 3);
                int layoutIndex = 0;
                LevelConfig.ColorRgb blockColor = new LevelConfig.ColorRgb();
                for(int y = 0; y < gameFieldHeight; ++y) {
                    for(int x = 0; x < gameFieldWidth; ++x) {
                        // Create randomly colored blocks for the initial lower part of the game field
                        if((y < spawnRows) && (random.nextInt(100) < 66)) {
                            blockColor.blockType = (byte)(random.nextInt(this.countBlockTypes) + 1);
                            blockColor.state = 0;
                            blockColor.multiplier = 1;
                        } else {
                            blockColor.blockType = 0;
                            blockColor.state = 0;
                            blockColor.multiplier = 1;
                        }
                        this.gameFieldLayout[layoutIndex++] = blockColor.encode();
                    }
                }
            }
            else if(difficultyLevel == 7)
            {
                this.gameFieldWidth = 7;
                this.gameFieldHeight = 7;
                this.gameFieldLayout = new int[this.gameFieldWidth*this.gameFieldHeight];
                this.respawnRow = new int[Math.max(this.gameFieldWidth, this.gameFieldHeight)];
                this.helpStringResId = R.string.help_patience;
                int layoutIndex = 0;
                LevelConfig.ColorRgb blockColor = new LevelConfig.ColorRgb();
                for(int y = 0; y < gameFieldHeight; ++y) {
                    for(int x = 0; x < gameFieldWidth; ++x) {
                        // Fill the whole game field with randomly colored blocks
                        blockColor.blockType = (byte)(random.nextInt(this.countBlockTypes) + 1);
                        blockColor.state = 0;
                        blockColor.multiplier = 1;
                        this.gameFieldLayout[layoutIndex++] = blockColor.encode();
                    }
                }
            }
            else
            {
                // For example, difficulty 1 and level 7 read "level-easy/007.txt".
                String path = levelFolderFor(difficultyLevel);
                path = String.format(path + "/%03d.txt", levelNumber);
                AssetManager manager = context.getAssets();
                try (InputStream is = manager.open(path)) {
                    LineNumberReader reader = null;
                    if(is != null)
                    {
                        reader = new LineNumberReader(new InputStreamReader(is));
                    }
                    String line = null;
                    int layoutIndex = 0;
                    while((reader != null) && ((line = reader.readLine()) != null))
                    {
                        // Blank lines and lines starting with "-" are skipped.
                        if((line.trim().length() != 0) && (!line.startsWith("-")))
                        {
                            // A line containing "=" is a setting. Only the first "=" splits it,
                            // and unknown keys are ignored. A malformed number throws
                            // NumberFormatException to the caller.
                            if(line.contains("=") == true)
                            {
                                // Found key/value pair (probably)
                                String[] parts = line.split("=", 2);
                                if(parts.length == 2)
                                {
                                    if(parts[0].compareTo("gameFieldWidth") == 0)
                                    {
                                        this.gameFieldWidth = Integer.parseInt(parts[1]);
                                        this.gameFieldLayout = new int[this.gameFieldWidth*this.gameFieldHeight];
                                    } else if(parts[0].compareTo("gameFieldHeight") == 0)
                                    {
                                        this.gameFieldHeight = Integer.parseInt(parts[1]);
                                        this.gameFieldLayout = new int[this.gameFieldWidth*this.gameFieldHeight];
                                    } else if(parts[0].compareTo("helpStringResId") == 0)
                                    {
                                        Resources res = context.getResources();
                                        // getIdentifier returns 0 for an unknown name, and
                                        // describeLevel then gives no text.
                                        this.helpStringResId = res.getIdentifier(parts[1], "string", context.getPackageName());
                                    } else if(parts[0].compareTo("seed") == 0)
                                    {
                                        // The new generator makes the '.' cells and bonus
                                        // positions that follow this line repeat between runs.
                                        random = new Random(Long.parseLong(parts[1]));
                                    } else if(parts[0].compareTo("timeLimit") == 0)
                                    {
                                        this.timeLimit = Long.parseLong(parts[1]);
                                    } else if(parts[0].compareTo("failOnTimeExpire") == 0)
                                    {
                                        // Any non-zero number enables failing when the time runs
                                        // out.
                                        this.failOnTimeExpire = Integer.parseInt(parts[1]) != 0;
                                    } else if(parts[0].compareTo("maxMoves") == 0)
                                    {
                                        this.maxMoves = Integer.parseInt(parts[1]);
                                    } else if(parts[0].compareTo("minScore") == 0)
                                    {
                                        this.minScore = Long.parseLong(parts[1]);
                                    } else if(parts[0].compareTo("minCombo") == 0)
                                    {
                                        this.minCombo = Integer.parseInt(parts[1]);
                                    }
                                }
                            } else
                            {
                                // Found layout field data
                                int endIndex = line.length();
                                LevelConfig.ColorRgb blockColor = new LevelConfig.ColorRgb();
                                for(int x = 0; x < endIndex; ++x)
                                {
                                    // Start from an empty cell
                                    blockColor.blockType = 0;
                                    blockColor.state = 0;
                                    blockColor.multiplier = 1;
                                    boolean ignoreCharacter = false;
                                    char field = line.charAt(x);
                                    // Cell codes: '.' is a random type, '#' is type 9 with state
                                    // -1, 'B' is type 8, 'M' is type 7, and a digit gives its own
                                    // value as type. State -1 is what the preview draws and what
                                    // bonus placement skips.
                                    if(field == '.')
                                    {
                                        blockColor.blockType = (byte)(random.nextInt(this.countBlockTypes) + 1);
                                        blockColor.state = 0;
                                        blockColor.multiplier = 1;
                                    } else if(field == '#')
                                    {
                                        // Indestructible block
                                        blockColor.blockType = 9;
                                        blockColor.state = -1;
                                    } else if(field == 'B')
                                    {
                                        blockColor.blockType = 8;
                                        blockColor.state = 0;
                                    } else if(field == 'M')
                                    {
                                        blockColor.blockType = 7;
                                        blockColor.state = 0;
                                    } else if((field >= '0') && (field <= '9'))
                                    {
                                        // Explicit color component
                                        blockColor.blockType = Byte.valueOf(String.valueOf(field));
                                        blockColor.state = 0;
                                    } else
                                        // Ignore unrecognized character
                                        ignoreCharacter = true;
 
                                    // Unrecognized characters, such as spaces, take no cell.
                                    if(false == ignoreCharacter)
                                        this.gameFieldLayout[layoutIndex++] = blockColor.encode();
                                }
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // The failure is reported, but the field size is still kept positive so
                    // callers get usable dimensions.
                    result = false;
                    // Ensure a valid game field has been allocated
                    if((this.gameFieldWidth <= 0) || (this.gameFieldHeight <= 0))
                    {
                        this.gameFieldWidth = 10;
                        this.gameFieldHeight = 13;
                    }
                }
 
                // Create a few (potential) bonus blocks (only if difficulty > 0)
                if(countBonusBlocks > 0)
                {
                    LevelConfig.ColorRgb bonusColor = new LevelConfig.ColorRgb();
                    for(int i = 0; i <= countBonusBlocks; ++i) {
                        int pos;
                        do {
                            pos = random.nextInt(this.gameFieldWidth * this.gameFieldHeight);
                            bonusColor.decode(this.gameFieldLayout[pos]);
                        } while((bonusColor.state < 0) || (bonusColor.multiplier > 1));
                        bonusColor.multiplier += i;
                        this.gameFieldLayout[pos] = bonusColor.encode();
                    }
                }
            }
            return result;
        }
    };
 
    // Methods
    public LevelManager(Context context)
    {
        this.context = context;
    }
    /**
     * Retrieves the level folder for a requested difficulty level.
     *
     * @param difficultyLevel Given difficulty level
     * @return Level pathname for number
     */
    protected static String levelFolderFor(int difficultyLevel)
    {
        // Difficulties 3 and 4 share "level-hard". Any value not listed, including 6 and 7, gives
        // null.
        String path = null;
        switch(difficultyLevel)
        {
        case 1:
            path = "level-easy";
            break;
        case 2:
            path = "level-medium";
            break;
        case 3:
        case 4:
            path = "level-hard";
            break;
        case 5:
            path = "level-challenge";
            break;
        case 0:
            path = "level-instruct";
            break;
        }
        return path;
    }
    /**
     * Retrieves a level description on how to achieve the objective
     *
     * @param level Given configuration to describe
     * @return Localized description
     */
    public final String describeLevel(LevelConfig level)
    {
        String result = null;
        // Resource id 0 means there is no help text, and the result is then null.
        if((level != null) && (level.helpStringResId > 0)) {
            result = context.getResources().getString(level.helpStringResId);
        }
        if(result != null) {
            if(result.contains("%LEVELNUMBER%"))
                result = result.replaceAll("%LEVELNUMBER%", new Integer(level.levelNumber).toString());
            if(result.contains("%MAXMOVES%"))
                result = result.replaceAll("%MAXMOVES%", new Integer(level.maxMoves).toString());
            // The time limit is shown in whole seconds, so 60000 becomes "60". replaceAll takes a
            // regex, and these placeholders contain no special characters.
            if(result.contains("%TIMELIMIT%"))
                result = result.replaceAll("%TIMELIMIT%", new Long(level.timeLimit/1000).toString());
            if(result.contains("%MINSCORE%"))
                result = result.replaceAll("%MINSCORE%", new Long(level.minScore).toString());
            if(result.contains("%MINCOMBO%"))
                result = result.replaceAll("%MINCOMBO%", new Integer(level.minCombo).toString());
        }
        return result;
    }
    /**
     * Check whether a level is locked (according to trial edition restrictions)
     *
     * @param difficultyLevel Difficulty level of the level to check
     * @param levelNumber Assignment number of the level to check
     * @return true if locked, false if unlocked
     */
    public final boolean isLevelUnlocked(int difficultyLevel, int levelNumber)
    {
        // Ensure we'll always return the full version's levels
        boolean locked = false;
        // Despite its name, this returns true when the level is locked. Locks apply only in the
        // trial edition: easy beyond level 3, difficulties 2 to 4 beyond level 1, and challenge
        // beyond level 5. Difficulty 0 and modes 6 and 7 are never locked.
        PuzzleBloxApplication app = (PuzzleBloxApplication)context.getApplicationContext();
        if(app.getManager().isTrialEdition() == true)
        {
            locked = false;
            switch(difficultyLevel)
            {
            case 1:
                locked = (levelNumber > 3);
                break;
            case 2:
            case 3:
            case 4:
                locked = (levelNumber > 1);
                break;
            case 5:
                locked = (levelNumber > 5);
                break;
            case 6:
            case 7:
                locked = false;
                break;
            }
        }
        return locked;
    }
    /**
     * Draws a preview image (thumbnail) of the given level configuration on a bitmap.
     *
     * @param level Level data to use
     * @return Drawn image (or null on failure)
     */
    public final Bitmap renderLevelPreview(LevelConfig level)
    {
        Bitmap image = null;
        if(level != null)
        {
            final int dotsPerBlock = 7;
 
            final float density = context.getResources().getDisplayMetrics().density;
            // At density 1.5 a block is (int)(7 * 1.5) = 10 pixels, so a 10x13 field gives 102 x
            // 132 pixels, including a 1-pixel border on each side.
            final int blockSize = (int)(dotsPerBlock * density);
            int xRes = level.gameFieldWidth * blockSize + 2;
            int yRes = level.gameFieldHeight * blockSize + 2;
            image = Bitmap.createBitmap(xRes, yRes, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(image);
            Paint gradient = new Paint();
            Shader shader = new LinearGradient(
                    0, 0, 0, yRes,
                    new int[] { Color.DKGRAY, Color.BLACK, },
                    null, Shader.TileMode.REPEAT);
            gradient.setShader(shader);
            Paint edge = new Paint();
            edge.setStrokeWidth(1);
            edge.setColor(Color.GRAY);
            Paint shadow = new Paint();
            shadow.setStrokeWidth(1);
            shadow.setColor(Color.DKGRAY);
            canvas.drawRect(0, 0, xRes, yRes, gradient);
            // Dark gray lines go on the top and left edges, and lighter gray lines on the bottom
            // and right.
            canvas.drawLine(0, 0, 0, yRes, shadow);
            canvas.drawLine(0, 0, xRes, 0, shadow);
            canvas.drawLine(xRes - 1, 0, xRes - 1, yRes, edge);
            canvas.drawLine(0, yRes - 1, xRes, yRes - 1, edge);
 
            // Load block image
            Bitmap blockImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.block_preview);
 
            // Draw the indestructible blocks of the layout
            int cellIndex;
            LevelConfig.ColorRgb converter = new LevelConfig.ColorRgb();
            for(int x = 0; x < level.gameFieldWidth; ++x)
            {
                for(int y = 0; y < level.gameFieldHeight; ++y)
                {
                    // The layout is stored row by row, so the cell index is y * width + x. Only
                    // indestructible cells (state -1) are drawn.
                    cellIndex = y * level.gameFieldWidth + x;
                    converter.decode(level.gameFieldLayout[cellIndex]);
                    if(converter.state == -1) {
                        // Indestructible block
                        canvas.drawBitmap(blockImage, x*blockSize + 1, y*blockSize + 1, null);
                    }
                }
            }
        }
        return image;
    }
    /**
     * Retrieves the number of levels available for a requested difficulty level.
     *
     * @param difficultyLevel Given difficulty level
     * @return Number of available levels
     */
    public final int countLevels(int difficultyLevel)
    {
        int levelCount = 0;
        AssetManager manager = context.getAssets();
        try {
            String file;
            // Only names ending in ".txt" are counted; an IOException leaves the count at 0.
            String[] levels = manager.list(LevelManager.levelFolderFor(difficultyLevel));
            for(int i = 0; i < levels.length; ++i)
            {
                file = levels[i];
                if(file.endsWith(".txt"))
                    ++levelCount;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return levelCount;
    }
    /**
     * Creates a level configuration. This may read from the packaged levels, or be generated
     * on-the-fly.
     *
     * @param difficultyLevel Given difficulty level
     * @param levelNumber Level difficulty number
     * @return Created level configuration (or null on failure)
     */
    public final LevelConfig createLevel(int difficultyLevel, int levelNumber)
    {
        LevelConfig result = new LevelBuilder();
        // A false result from populateLevel becomes a null level.
        if(((LevelBuilder)result).populateLevel(context, levelNumber, difficultyLevel) == false)
            result = null;
        return result;
    }
 
    // Fields
    private Context context;
}
