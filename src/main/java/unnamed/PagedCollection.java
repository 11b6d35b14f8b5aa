package unnamed;

/**
 * Paged collection built on {@link ObjectTable} for use
 * as a scrolling list model. Element 0 holds the index
 * slots, elements 1 to 3 the pages, page sizes and
 * per-page values, elements 4 and 5 the primary and
 * secondary owners, element 6 the labels and element 7
 * the render owner.
 */
public class PagedCollection 
    extends ObjectTable
{
    public PagedCollection()
    {
        // Slots used in element 0: 1 page index, 2 cursor, 3 and 4 owner cursors, 5 count, 6
        // total, 7 item offset.
        super(8);
        this.setElement(0, new int[10]);
    }    
    /**
     * Pre-allocates {@code pages} (element 1), {@code sizes}
     * (element 2), and {@code pointers} (element 3) for
     * {@code numberOfLabel} labels. Pointer slots are filled with
     * {@code -1} until {@link #setItemValue} writes them.
     */
    public final void setItemCount(int numberOfLabel)
    {
        // Each page starts as an empty array, so it counts as zero items until setPage fills it.
        this.setElement(1, new char[numberOfLabel][0][0]);
        this.setElement(2, new int[numberOfLabel]);
        int[] pointers = new int[numberOfLabel];
        for (int i = 0; i < numberOfLabel; ++i)
        {
            // -1 marks a pointer slot that has not been written.
            pointers[i] = -1;
        }
        this.setElement(3, pointers);
    }

    public final void setItemValue(int offset, int slotValue)
    {
        ((int[])this.getElement(3))[offset] = slotValue;
    }

    public final void setItem(int pageIndex, char[][] inputChars, int N_PAGES)
    {
        ((char[][][])this.getElement(1))[pageIndex] = inputChars;
        ((int[])this.getElement(2))[pageIndex] = N_PAGES;
    }

    public final void setTitle(char[][] labels)
    {
        this.setElement(6, labels);
    }

    /**
     * Returns the list-label strings registered
     * via {@link #setTitle}.
     */
    public final char[][] getLabels()
    {
        return (char[][])this.getElement(6);
    }

    /**
     * Binds the primary source: writes
     * {@code cursor} into {@code indexes[3]} and stores
     * {@code source} at {@code element(4)}.
     */
    public void setLeftCommand(Object source, int cursor)
    {
        ((int[])this.getElement(0))[3] = cursor;
        this.setElement(4, source);
    }

    /**
     * Binds the secondary source: writes
     * {@code cursor} into {@code indexes[4]} and stores
     * {@code source} at {@code element(5)} — mirror of the
     * {@link #setLeftCommand} setter.
     */
    public void setRightCommand(Object source, int cursor)
    {
        ((int[])this.getElement(0))[4] = cursor;
        this.setElement(5, source);
    }

    /**
     * Returns the cursor stored with the primary or secondary
     * source that is {@code owner}, or {@code -1} if neither
     * matches.
     */
    public final int getTarget(Object owner)
    {
        int[] cursors = (int[])this.getElement(0);
        Object page1 = this.getElement(4);
        Object page2 = this.getElement(5);
        int index = -1;
        // Owners are matched by identity. If one object is both primary and secondary, the primary
        // cursor wins.
        if (page1 == owner)
        {
            index = cursors[3];

        } else if (page2 == owner)
        {
            index = cursors[4];
        }
        return index;
    }

    /**
     * Writes {@code labelCount} into {@code indexes[5]}.
     */
    public final void setTimeout(int labelCount)
    {
        ((int[])this.getElement(0))[5] = labelCount;
    }

    /**
     * Writes {@code totalCount} into {@code indexes[6]}.
     */
    public void setTickInterval(int totalCount)
    {
        ((int[])this.getElement(0))[6] = totalCount;
    }

    public final void setId(int cursor)
    {
        ((int[])this.getElement(0))[1] = cursor;
    }

    public final int getPageIndex()
    {
        return ((int[])this.getElement(0))[1];
    }

    public final int getCursor()
    {
        return ((int[])this.getElement(0))[2];
    }

    public final void setCursor(int cursor)
    {
        int[] indexes = (int[])this.getElement(0);
        indexes[2] = cursor;
        // Page index -3 selects item mode, in which slot 7 is kept by selectNext and selectPrevious
        // and not recomputed here.
        if (indexes[1] != -3)
        {
            indexes[7] = this.countItemsBefore(indexes[2]);
        }
    }

    public final int getSelectedId()
    {
        return ((int[])this.getElement(2))[this.getCursor()];
    }

    public final char[][][] getPages()
    {
        return (char[][][])this.getElement(1);
    }

    /**
     * Stores the render owner at element(7).
     */
    public final void setData(Object owner)
    {
        this.setElement(7, owner);
    }

    /**
     * Returns the absolute item offset of the current
     * cursor across every page so far.
     */
    public final int getSelectedOffset()
    {
        return ((int[])this.getElement(0))[7];
    }

    public final int getTotalCount()
    {
        return this.countItemsBefore(this.getPages().length);
    }

    private int countItemsBefore(int endCursor)
    {
        char[][][] pages = this.getPages();
        int disp = 0;
        // This sums the item counts of the pages before endCursor. Pages of 3, 5 and 2 items with
        // endCursor 2 give 8. endCursor must not exceed the page count.
        for (int i = 0; i < endCursor; i++)
        {
            disp += pages[i].length;
        }
        return disp;
    }

    /**
     * Moves to the next page, wrapping to the first; with
     * page index {@code -3} advances the item offset instead.
     */
    public final void selectNext()
    {
        char[][][] poly = this.getPages();
        int[] indexes = (int[])this.getElement(0);
        int cursor = indexes[2];
        if (indexes[1] != -3)
        {
            // The cursor wraps: with 3 pages, cursor 2 goes to 0.
            indexes[2] = cursor + 1 >= poly.length ? 0 : cursor + 1;
            indexes[7] = this.countItemsBefore(indexes[2]);
        } else
        {
            // The offset is clamped to the last item, so with 10 items it stops at 9.
            indexes[7] = Math.min(this.getTotalCount() - 1, indexes[7] + 1);
        }
    }

    /**
     * Moves to the previous page, wrapping to the last; with
     * page index {@code -3} moves the item offset back instead.
     */
    public final void selectPrevious()
    {
        char[][][] poly = this.getPages();
        int[] indexes = (int[])this.getElement(0);
        int cursor = indexes[2];
        if (indexes[1] != -3)
        {
            indexes[2] = cursor - 1 < 0 ? poly.length - 1 : cursor - 1;
            indexes[7] = this.countItemsBefore(indexes[2]);

        } else
        {
            // The offset is clamped at 0 from below.
            indexes[7] = Math.max(0, indexes[7] - 1);
        }
    }

    public void layout()
    {
        ((int[])this.getElement(0))[2] = 0;
        ((int[])this.getElement(0))[7] = 0;
    }

}
