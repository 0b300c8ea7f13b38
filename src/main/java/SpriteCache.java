/*
 * SpriteCache keeps a fixed table of 99 sprite slots and loads or drops their sprites step by
 * step. Each slot has an id/metadata pair in entryData and a bit-flag word in states. init fills
 * the ids for layout 2, and assignIds then adds more ids after them. Callers mark slots with
 * markStates or requestLoad, then call loadNext repeatedly until it returns false, loading one
 * slot per call. releaseUnused and releaseSprite drop unmarked sprites, and drawLayers draws a
 * backdrop and progress bar from slots 0, 1 and 8 when they are loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteCache
{    
    /**
     * Two shorts per slot: the sprite id at 2*i and its metadata at 2*i+1; an id of -1 makes
     * loadSprite refuse the slot.
     */
    static short[] entryData;
    
    // Sprite inventory; allocated in init().
    static Sprite sprites[];
    static int capacity;
    /**
     * Only offsets[1] is read here, as the fallback progress bar's segment height; with offsetData
     * that is 4.
     */
    static short[] offsets;
    /**
     * Bit 1 marks a loaded sprite, bit 2 a pending request, and bit 4 keeps the request through
     * clearUnlocked and the sprite through the release methods.
     */
    static int[] states;
    static Actor actors[];
    static int actorCount;
    static int baseId;
    
    // Static tables used by init() and loadLayout().
    static int[] layoutData = {
        0, 1, 0, 0xFFFFFF, -6, 0,
        2, 3, 0, 0xFFFFFF, -2, 0,
        4, 5, 0, 0xFFFFFF, -2, 0,
    };
    
    static short[] offsetData = {
        0x0010, 4, -2, -3, 26, 29,
        4, 4, 4, 3, -6, 4,
    };
    
    /**
     * Holds 39 ids, which fill slots 0 to 38; that is why assignIds starts writing at slot 39.
     */
    static short[] sequenceData = {
        6, 7, 8, 16, 9, 10, 17, 11, 12, 18, 19, 20, 21, 13, 14, 15,
        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
        37, 38, 39, 40, 41, 42, 43, 44,
    };
    
    SpriteCache()
    {
    }

    // Initializes the sprite cache for the given layout.
    public static void init(int currentLayoutIndex)
    {
        capacity = 99;
        
        sprites = new Sprite[capacity];
        states = new int[capacity];
        entryData = new short[capacity * 2];
        
        for(int i = 0; i < entryData.length; i++)
        {
            entryData[i] = 0;
        }

        // Only layout 2 fills ids; any other index leaves every id 0 and keeps the previous
        // offsets and baseId.
        switch(currentLayoutIndex)
        {
            case 2:
                short sequence[] = sequenceData;
                offsets = offsetData;
                baseId = 45;
                for(int i = 0; i < sequence.length; i++)
                {
                    // Only even positions are written, so these slots keep metadata 0: no load
                    // flags, tint or frame.
                    entryData[i * 2] = sequence[i];
                }
                break;
                
        }

        GameScreen2.setLayout(currentLayoutIndex);
    }

    public static void assignIds()
    {
        for(int i = 0; i < Counter.count(); i++)
        {
            // Slot 39+i gets id baseId+i, so with baseId 45 and a count of 3, slots 39, 40 and 41
            // get 45, 46 and 47. The count must stay at most 60 to fit the 99 slots.
            entryData[(39 + i) * 2] = (short)(baseId + i);
        }
    }

    public static void loadLayout(int layoutIndex)
    {
        int[] layoutEntries = null;

        switch(layoutIndex)
        {
        case 2: 
                layoutEntries = layoutData; 
                break;
        }

        // Each record is six ints, so layoutData yields 3 actors.
        actorCount = layoutEntries.length / 6;
        actors = new Actor[actorCount];

        for(int i = 0; i < actorCount; i++)
        {
            int o = i * 6;
            
            int map = layoutEntries[o];
            int spriteIndex = layoutEntries[o + 1];
            int flags = layoutEntries[o + 2];
            int colour = layoutEntries[o + 3];
            int spacing = layoutEntries[o + 4];
            int style = layoutEntries[o + 5];

            // A negative sprite index leaves this actor null, so users of actors must allow null
            // entries.
            if(spriteIndex >= 0)
            {
                actors[i] = new Actor(spriteIndex, map, colour, flags, BoxALMidlet.resources);
                actors[i].setMode(style);
                actors[i].setOffset(spacing);
            }
        }
    }

    static void markStates(short sequence[], int type)
    {
        for(int i = 0; i < sequence.length; i++)
        {
            // The type is ORed in with the request bit, so passing 4 also locks the slots.
            states[sequence[i]] |= 2 | type;
        }
    }

    static void requestLoad(int index)
    {
        states[index] |= 2;
    }

    // Clears the request flag on entries not marked as locked (flag 4).
    static void clearUnlocked()
    {
        for(int i = 0; i < states.length; i++)
        {
            if((states[i] & 4) != 0)
            {
                continue;
            }
            // -3 is ~2, which clears only the request bit.
            states[i] &= -3;
        }
    }

    static int countRequested()
    {
        int count = 0;
        for(int i = 0; i < states.length; i++)
        {
            // Counts slots that are requested but not yet loaded.
            if((states[i] & 3) == 2)
            {
                count++;
            }
        }

        return count;
    }

    // Loads the next requested sprite into the cache.
    static boolean loadNext()
    {
        for(int i = 0; i < states.length; i++)
        {
            if((states[i] & 3) != 2)
            {
                continue;
            }
            // Success keeps the request and adds the loaded bit. Failure clears every bit, lock
            // included, so the slot is not tried again. Either way, one attempt ends the call with
            // true.
            if(loadSprite(i))
            {
                states[i] |= 1;
            } else
            {
                states[i] = 0;
            }
            return true;
        }

        return false;
    }

    static boolean loadSprite(int index)
    {
        int entry = index << 1;
        short id = entryData[entry];
        short metadata = entryData[entry + 1];

        if(id == -1)
            return false;

        // Only ids whose format is 1 are loaded.
        if(SpriteFormat.getFormat(id) != 1)
        {
            return false;
        }
        
        int loadFlags = 0;
        
        // Metadata bits 0x200 and 0x400 map to load flags 8192 and 16384, and bit 0x800 applies
        // the tint below.
        if((metadata & 0x200) != 0)
            loadFlags = 8192;

        if((metadata & 0x400) != 0)
            loadFlags |= 16384;
        
        boolean flip = (metadata & 0x800) != 0;

        try
        {
            sprites[index] = Sprite.load(id, loadFlags);
            if(flip) sprites[index].setTint(256, 256, 256, 128);
            sprites[index].prepare();
            return true;
        }
        catch(Throwable throwable)
        {
        }

        // Any Throwable from loading, tinting or preparing ends here, leaving the slot empty and
        // reported as failed.
        sprites[index] = null;
        return false;
    }

    // Releases loaded sprites that are not marked as still in use.
    static void releaseUnused()
    {
        for(int i = 0; i < states.length; i++)
        {
            // Slots still requested or locked keep their sprite.
            if((states[i] & 6) != 0)
            {
                continue;
            }
            // -2 is ~1, which clears the loaded bit.
            states[i] &= -2;
            sprites[i] = null;
        }
    }

    // Releases a single cached sprite by index.
    static void releaseSprite(int index)
    {
        if((states[index] & 6) == 0)
        {
            states[index] &= -2;
            sprites[index] = null;
        }
    }

    // Applies the stored frame (low byte of the metadata) to loaded sprites flagged with 0x100.
    static void updateSprites()
    {
        for(int i = 0; i < capacity; i++)
        {
            if((states[i] & 1) == 0)
                continue;
            
            short val;
            if(((val = entryData[(i << 1) + 1]) & 0x100) != 0)
            {
                // The frame is the metadata's low byte, so metadata 0x105 sets frame 5.
                sprites[i].setFrame(val & 0xff);
            }
        }
    }

    // Returns whether a sprite index is currently loaded in cache.
    public static boolean isLoaded(int index)
    {
        // Only the upper bound is checked; a negative index throws.
        if(index >= capacity)
        {
            return false;
        }

        // Check if the sprite entry has the LOADED flag (0x01)
        if((states[index] & 1) != 0)
        {
            return true;
        }

        return false;
    }

    // Draws the backdrop and the progress bar.
    static void drawLayers(Graphics g, int progress)
    {
        drawBackdrop(g);
        drawProgressBar(g, progress, false);
    }

    static void drawBackdrop(Graphics g)
    {
        // Screens taller than 320 pixels prefer slot 1's image over slot 0's.
        if(GameScreen.screenHeight > 320 && isLoaded(1))
        {
            g.setColor(0);
            sprites[1].draw(g, GameScreen.centerX, GameScreen.centerY, 3);
            return;
        }

        if(isLoaded(0))
        {
            g.setColor(0);
            sprites[0].draw(g, GameScreen.centerX, GameScreen.centerY, 3);
            return;
        }

        // Colours are in 8.8 fixed point, starting at 100. At height 320 the step is 44, and the
        // loop paints 321 rows from the bottom up, brightening to about 155 at the top.
        int stepR = 14080 / GameScreen.screenHeight, stepG = 14080 / GameScreen.screenHeight, stepB = 14080 / GameScreen.screenHeight;
        int colR = 25600, colG = 25600, colB = 25600;

        if(BoxALMidlet.clearFullScreen)
        {
            // This clear always covers a fixed 240x320 area, whatever the screen size.
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
        }

        for(int i = GameScreen.screenHeight; i >= 0; i--)
        {
            g.setColor(colR >> 8, colG >> 8, colB >> 8);
            g.fillRect(0, i, GameScreen.screenWidth, 1);
            colR += stepR;
            colG += stepG;
            colB += stepB;
        }
    }

    private static void drawProgressBar(Graphics g, int value, boolean atTop)
    {
        Sprite sprite;
        
        if((sprite = sprites[8]) != null)
        {
            int tileHeight = sprite.getHeight();
            // value is on a 0 to 256 scale. With value 128, height 320 and 16-pixel tiles,
            // barHeight is 160 and tileCount is 10.
            int barHeight = value * GameScreen.screenHeight / 256;
            int tileCount = value * GameScreen.screenHeight / (256 * tileHeight);
            
            sprite.draw(g, 0, barHeight, 1, 0);
            for(int i = tileCount; i >= 0; i--)
            {
                // Tiles are stacked upward from barHeight until they pass the top of the screen.
                sprite.draw(g, 0, barHeight - i * tileHeight - tileHeight, 0);
            }
            
            return;
        }

        int segmentHeight = offsets[1];
        int y;
        
        if(atTop)
        {
            y = segmentHeight;
        } else
        {
            // At the bottom, y leaves room for four segment heights: 320 - 16 = 304.
            y = GameScreen.screenHeight - (segmentHeight << 2);
        }
        
        int x = GameScreen.screenWidth >> 3;
        int w = GameScreen.screenWidth - (x << 1);
        // At width 240, x is 30 and w is 180, so value 128 fills 90 pixels.
        int barWidth = (value * w) >> 8;
        
        g.setColor(60, 90, 0);
        // The outline spans two segments; the two fills below draw a lighter upper half and a
        // darker lower half.
        g.drawRect(x - 2, y - 1, w + 3, (segmentHeight << 1) + 1);
        g.setColor(120, 180, 0);
        g.fillRect(x - 1, y, barWidth + 2, segmentHeight);
        g.setColor(90, 135, 0);
        g.fillRect(x - 1, y + segmentHeight, barWidth + 2, segmentHeight);        
    }
}
