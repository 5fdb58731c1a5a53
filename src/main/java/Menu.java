/**
 * Keeps a selection over size slots, any of which may be disabled, and wraps the selection past
 * disabled slots in either direction. When page is smaller than size, move also scrolls a window
 * of page enabled rows, where a slot's row is the number of enabled slots before it; the private
 * helpers convert between slots and rows. reset puts the selection on the first enabled slot and
 * the window at the top.
 */
public final class Menu
{
    public int size;
    /**
     * A slot index, not a row; move recomputes it only while scrolling is on.
     */
    public int firstVisible;
    /**
     * Rows shown at once; left equal to size, it turns scrolling off in move.
     */
    public int page;
    /**
     * Indexed from title: slot numbers passed to setDisabled and isDisabled start at title.
     */
    public boolean[] disabled;
    /**
     * Slot index of the selection, kept within 0 to size-1 by move's wrapping.
     */
    public int index;
    public int posX;
    public int posY;
    public int title;
    public Menu(int size, int title)
    {
        this.size = size;
        this.title = title;
        index = 0;
        firstVisible = 0;
        page = this.size;
        disabled = new boolean[this.size];
        for (int i = 0; i < this.size; i++)
        {
            disabled[i] = false;
        }
    }
    public final void setDisabled(int number, boolean flag)
    {
        disabled[number - title] = flag;
    }
    public final boolean isDisabled(int number)
    {
        return disabled[number - title];
    }
    /**
     * Row of a slot: the enabled slots strictly before it, so with slots 1 and 3 disabled, slot 4
     * is row 2.
     */
    private int countFreeBefore(int number)
    {
        int c = 0;
        int i = 0;
        while (i != number)
        {
            if (!disabled[i++])
            {
                c++;
            }
        }
        return c;
    }
    /**
     * Walks until number enabled slots have been passed and returns the position just after the
     * last of them; with no disabled slots it returns number itself.
     */
    private int indexOfFree(int number)
    {
        int c = 0;
        int i = 0;
        while (c != number)
        {
            if (!disabled[i++])
            {
                c++;
            }
        }
        return i;
    }
    /**
     * Both ends are inclusive.
     */
    public final int countFree(int start, int end)
    {
        int c = 0;
        for (int i = start; i < end + 1; i++)
        {
            if (!disabled[i])
            {
                c++;
            }
        }
        return c;
    }
    private int countDisabled()
    {
        return size - countFree(0, size - 1);
    }
    public final void reset()
    {
        firstVisible = 0;
        index = 0;
        // Skipped when every slot is disabled, since the scan would run off the array; index then
        // stays 0.
        if (countDisabled() != size)
        {
            while (disabled[index])
            {
                index++;
            }
        }
    }
    public final void move(boolean negative)
    {
        int step, total, firstVisibleRow;
        // Without this guard the do-while below would never find an enabled slot.
        if (countDisabled() == size)
        {
            return;
        }
        step = 1;
        if (negative)
        {
            step = -1;
        }
        // Wraps at both ends, so stepping back from slot 0 lands on size-1 before disabled slots
        // are skipped.
        do
        {
            index += step;
            if (index >= size)
            {
                index = 0;
            }
            if (index < 0)
            {
                index = size - 1;
            }
        } while (disabled[index]);
        // page below size means a scrolling window. firstVisible is the first visible slot, and the
        // selection is kept one row away from either edge. With page 4 and selected row 5, the
        // window starts at row 3.
        if (page != size)
        {
            int currentRow = countFreeBefore(index);
            firstVisibleRow = countFreeBefore(firstVisible);
            if (currentRow - 1 < firstVisibleRow)
            {
                if (currentRow != 0)
                {
                    firstVisibleRow = currentRow - 1;
                } else
                {
                    firstVisibleRow = 0;
                }
            }
            if (firstVisibleRow + page < currentRow + 2)
            {
                firstVisibleRow = currentRow - page + 2;
                total = countFree(0, size - 1);
                // Keeps the window from passing the last row: with 6 rows, page 4 and row 5, 5-4+2
                // gives 3, cut back to 6-4 = 2.
                if (firstVisibleRow + page > total)
                {
                    firstVisibleRow = total - page;
                }
            }
            firstVisible = indexOfFree(firstVisibleRow);
        }
    }
}
