/**
 * Ring of flags with a cursor that moves clockwise or counter-clockwise
 * over the free (unset) flags, and a window over the free flags that
 * follows the cursor.
 */
public class FlagRing
{
    /**
    * Constructs the ring.
    */
    public FlagRing(int size, int offset)
    {
        this.size = size;
        this.offset = offset;
        cursor = 0;
        pivot = 0;
        // A window as large as the ring makes advance skip all pivot bookkeeping.
        windowSize = size;
        flags = new boolean[size];
        for(int i = 0; i < size; i++) {
            flags[i] = false;
        }
    }

    /**
    * Sets the flag <code>number</code>.
    */
    public final void setFlag(int number, boolean flag){flags[number - offset] = flag;}

    /**
    * Returns the flag <code>number</code>.
    */
    public final boolean getFlag(int number){return flags[number - offset];}

    /**
    * Returns the number of free flags to be found before <code>index</code>
    * (excl.).
    */
    public int countFreeBefore(int index)
    {
        int free = 0;
        int i = 0;
        // Works on raw indices, not offset ones; index must lie in 0..size or the loop runs past the
        // array.
        while(i != index)
            if(!(flags[i++])) free++;
        return free;
    }

    /**
    * Returns the index just past the <code>free</code>-th free
    * flag (indices start at 0).
    */
    public int findFreeAt(int free)
    {
        int count = 0;
        int i = 0;
        // free must not exceed the number of free flags, or the scan runs past the array; free 0
        // returns 0.
        while(count != free)
            if(!(flags[i++])) count++;
        return i;
    }

    /**
    * Returns the number of free flags within the closed interval
    * [<code>first</code>, <code>last</code>].
    */
    public int countFreeInRange(int first, int last)
    {
        int freecount = 0;
        for(int i = first; i < last + 1; i++)
            if(!(flags[i])) freecount++;
        return freecount;
    }

    /**
    * Returns the number of set flags.
    */
    public int countSet(){return size - countFreeInRange(0, size - 1);}

    public void reset()
    {
        pivot = 0;
        cursor = 0;
        // Without this guard a fully set ring would scan past the array.
        if(countSet() != size) // only if not everything is set
            while(flags[cursor]) cursor++;
    }

    public void advance(boolean reverse)
    {
        // With every flag set the search loop below would never end.
        if(countSet() == size) // only if some flag is free
            return;
        int step = 1;
        if(reverse)
            step = -1;
        do
        {
            cursor += step;
            if(cursor >= size) cursor = 0;
            if(cursor < 0) cursor = size-1;
        }
        while(flags[cursor]);
        if(windowSize != size)
        {
            int free = countFreeBefore(cursor);
            int pivotFree = countFreeBefore(pivot);
            if(free - 1 < pivotFree) // vlevo
                if(free != 0)
                    pivotFree = free - 1;
                else
                    pivotFree = 0;
            if(pivotFree + windowSize < free + 2) // vpravo
            {
                // For example, window 4 and a cursor with 5 free flags before it give pivotFree 3;
                // with 6 free flags in all, the cap lowers it to 2.
                pivotFree = free - windowSize + 2;
                int maxFree = countFreeInRange(0, size - 1);
                if(pivotFree + windowSize > maxFree) // posuv pri
                    pivotFree = maxFree - windowSize;
            }
            pivot = findFreeAt(pivotFree);
        }
    }

    /** Ring size. */
    public int size;

    /** Flag values. */
    public boolean flags[];

    /** Index of the first flag in the window. */
    public int pivot;

    /** Size of the window. */
    public int windowSize;

    /** Index of the current (free) flag. */
    public int cursor;

    public int mark;
    public int anchor;
    public int offset;

} // end of class FlagRing
