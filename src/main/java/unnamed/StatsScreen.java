/*
 * Drives a results screen that reveals stage statistics step by step. setup builds the header and
 * the level line. revealStage then climbs from 0 to 16 through advanceReveal, either when
 * stageDelay runs out in update or at once on skip input. Each step wraps another block of text
 * and grows contentHeight, which matches the height render draws. At stage 16, update either
 * switches to another screen or scrolls the clipped view, and releaseText drops all wrapped text
 * and values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class StatsScreen extends OverlayScreen
{

  private char[][] headerLines;

  private char[][] valueLines;

  private char[][] descLines;

  private char[][] bonusLines;

  private char[][] extraLines;

  private char[][] firstStatLines;

  private char[][] secondStatLines;

  private char[][] thirdStatLines;

  private char[][] tierLines;

  private char[][] totalLines;

  private char[][] totalValueLines;

  private char[][] footerLines;

  /**
   * True while content lies above the visible area; render then draws getSoundLabel above the box.
   */
  private boolean scrolling;

  /**
   * True while content lies below the visible area; render then draws getMusicLabel under the box.
   */
  private boolean scrollingDown;

  private int scrollOffset;

  private int viewHeight;

  private int contentHeight;

  private int revealStage;

  private int[] statValues;

  private int stageDelay;

  public final void setup()
  {
    revealStage = 0;
    scrollOffset = 0;
    // The first reveal step waits 2000 ms; later steps set their own 1000 ms delays.
    stageDelay = 2000;
    scrolling = scrollingDown = false;
    setFirst(skipLabel());
    setSecond(null);
    headerLines = wrapText(getFont(), selectString(123, getTitles(), 2), textWidth(), null);
    char[] levelText = Integer.toString(GameScreen.getStage() + 1).toCharArray();
    valueLines = wrapText(getFont(), selectString(124, getTitles(), 2), textWidth(), new char[][]{ levelText });
    statValues = new int[6];
    contentHeight = getRowHeight() * valueLines.length;
    // Visible height of the scrolling box: the 208-pixel screen minus the header, one row, the
    // title block and 13 pixels of padding.
    viewHeight = 208 - paintLines(null, headerLines, 0) - getRowHeight() - getBlockHeight() - 3 - 10;
  }

  public final void releaseText()
  {
    totalValueLines = headerLines = valueLines = descLines = bonusLines = extraLines = tierLines = totalLines = firstStatLines = secondStatLines = thirdStatLines = null;
    statValues = null;
  }

  public final void update(int deltaMillis)
  {
    stageDelay -= deltaMillis;
    // Steps that do not reset stageDelay (2, 5, 8, 11, 14, 15) leave it at or below zero, so the
    // next update advances again. For example, once step 13's 1000 ms expire, steps 14, 15 and 16
    // follow on three consecutive updates.
    if (stageDelay <= 0)
      advanceReveal();
    if (revealStage == 16)
    {
      // With everything shown, isActive(21) or isActive(14) leaves the screen, choosing the target
      // from isOperatorCommunity, isModified and the current stage; isActive(22) goes to screen 3.
      if (isActive(21) || isActive(14))
      {
        if (isOperatorCommunity() && !isModified())
          switchTo(4);
        else if (GameScreen.getStage() != 0)
          switchTo(10);
        else if (isModified())
          switchTo(3);
        else
          switchTo(4);
      }
      else if (isActive(22))
      {
        switchTo(3);
      }
      else if (isActive(15) && scrolling)
      {
        scrollingDown = true;
        // Scrolling up moves the view 15 pixels and marks that content now lies below; reaching
        // offset 0 clears scrolling.
        scrollOffset -= 15;
        if (scrollOffset <= 0)
        {
          scrollOffset = 0;
          scrolling = false;
        }
      }
      else if (isActive(16) && scrollingDown)
      {
        // Scrolling down works only after scrolling up has set scrollingDown. Leaving offset 0
        // marks content above again. The offset is capped at contentHeight - viewHeight (for
        // example 300 - 150 = 150), where scrollingDown clears.
        if (scrollOffset == 0)
          scrolling = true;
        scrollOffset += 15;
        int maxOffset = contentHeight - viewHeight;
        if (scrollOffset >= maxOffset)
        {
          scrollOffset = maxOffset;
          scrollingDown = false;
        }
      }
    }
    else
    {
      int tapsLeft;
      if (isActive(21))
      {
        // reveal everything at once
        tapsLeft = 16 - revealStage;
        for (int tap = 0; tap < tapsLeft; ++tap)
          advanceReveal();
      }
      else if (isActive(14))
      {
        // skip ahead to the end of the current section
        tapsLeft = 16 - revealStage;
        // isActive(14) stops at the next section boundary, a multiple of 3 up to 12. For example,
        // at step 4 tapsLeft = 2 reaches step 6; from step 12 on it runs to 16.
        if (revealStage < 3)
          tapsLeft = 3 - revealStage;
        else if (revealStage < 6)
          tapsLeft = 6 - revealStage;
        else if (revealStage < 9)
          tapsLeft = 9 - revealStage;
        else if (revealStage < 12)
          tapsLeft = 12 - revealStage;
        for (int tap = 0; tap < tapsLeft; ++tap)
          advanceReveal();
      }
    }
  }

  private final void advanceReveal()
  {
    if (revealStage != 16)
    {
      int lh = getFont().getLength() + 3;
      ++revealStage;
      switch (revealStage)
      {
        case 1:
          descLines = wrapText(getFont(), selectString(125, getTitles(), 2), textWidth(), null);
          // Each contentHeight increase mirrors the pixel advance render makes for that block,
          // including lineGap where render adds one, so the scroll limits match what is drawn.
          contentHeight += lineGap() + descLines.length * lh;
          stageDelay = 1000;
          break;
        case 3:
          stageDelay = 1000;
          statValues[0] = getTimeSum();
          firstStatLines = buildValueText(0);
          contentHeight += lh;
          break;
        case 4:
          bonusLines = wrapText(getFont(), selectString(126, getTitles(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += bonusLines.length * lh;
          break;
        case 6:
          statValues[1] = getStreak();
          stageDelay = 1000;
          secondStatLines = buildValueText(1);
          contentHeight += lh;
          break;
        case 7:
          extraLines = wrapText(getFont(), selectString(127, getTitles(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += extraLines.length * lh;
          break;
        case 9:
          statValues[2] = getPowerLevel();
          stageDelay = 1000;
          thirdStatLines = buildValueText(2);
          contentHeight += lh;
          break;
        case 10:
          tierLines = wrapText(getFont(), selectString(128, getTitles(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += lineGap() + tierLines.length * lh;
          break;
        case 11:
          // Reserves the line on which render draws the step-12 bonus value under the tier text.
          contentHeight += lh;
          break;
        case 12:
          statValues[3] = getBonus();
          stageDelay = 1000;
          break;
        case 13:
          totalLines = wrapText(getFont(), selectString(129, getTitles(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += lineGap() + totalLines.length * lh;
          // Each total block is followed by one reserved line for its number, matching the line
          // height render adds after each.
          contentHeight += getFont().getLength() + 3;
          totalValueLines = wrapText(getFont(), selectString(130, getTitles(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += totalValueLines.length * lh;
          contentHeight += getFont().getLength() + 3;
          break;
        case 16:
          // Final step: both totals become available to render, and the second label passed to
          // drawTitle becomes continueLabel.
          statValues[4] = computeScore();
          statValues[5] = sumValues();
          setSecond(continueLabel());
          break;
      }
      // Whenever the content overflows, the view jumps to the bottom so the newest block stays
      // visible.
      if (contentHeight > viewHeight)
      {
        scrolling = true;
        scrollOffset = contentHeight - viewHeight;
      }
    }
  }

  public final void render(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    if (getCursorIcon() != null)
      g.drawImage(getCursorIcon(), (176 - getCursorIcon().getWidth()) / 2, (208 - getCursorIcon().getHeight()) / 2, 20);
    // Left edge of the text column: (176 - 126) >> 1 = 25.
    final int statsLeftX = (176 - textWidth()) >> 1;
    int currentY = 0;
    final int centeredFontWidth = getFont().measure(getSoundLabel(), 0, getSoundLabel().length), helpTextX = (176 - centeredFontWidth) >> 1;
    currentY = paintLines(g, headerLines, currentY);
    if (scrolling)
    {
      paintBox(g, helpTextX - 3, currentY + 3, centeredFontWidth + 6, getFont().getLength(), false);
      getFont().draw(g, getSoundLabel(), 0, getSoundLabel().length, helpTextX, currentY + 3, 20);
    }
    currentY += getRowHeight();
    final int helpTextY = currentY;
    // Frame for the scrolling area, 15 pixels wider than the text column on each side and 10
    // pixels taller than the view.
    paintBox(g, ((176 - textWidth()) >> 1) - 15, helpTextY, textWidth() + 30, viewHeight + 10, false);
    currentY += 5;
    g.setClip(statsLeftX, currentY, textWidth(), viewHeight);
    char[] strVal;
    int downArrowY = currentY + viewHeight + 5;
    currentY -= scrollOffset;
    currentY = drawLines(g, getFont(), valueLines, statsLeftX, currentY, textWidth(), 0, valueLines.length, true);
    if (descLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, getFont(), descLines, statsLeftX, currentY, textWidth(), 0, descLines.length, false);
    }
    if (firstStatLines != null)
    {
      currentY = drawLines(g, getFont(), firstStatLines, statsLeftX, currentY, textWidth(), 0, firstStatLines.length, false);
      // The shown figure is the stat times its per-unit rate (25 here, the same rate
      // buildValueText puts in the text). For example, 4 becomes 100, drawn at the right margin on
      // the last label line.
      strVal = Integer.toString(statValues[0] * 25).toCharArray();
      getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (bonusLines != null)
      currentY = drawLines(g, getFont(), bonusLines, statsLeftX, currentY, textWidth(), 0, bonusLines.length, false);
    if (secondStatLines != null)
    {
      currentY = drawLines(g, getFont(), secondStatLines, statsLeftX, currentY, textWidth(), 0, secondStatLines.length, false);
      strVal = Integer.toString(statValues[1] * 15).toCharArray();
      getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (extraLines != null)
      currentY = drawLines(g, getFont(), extraLines, statsLeftX, currentY, textWidth(), 0, extraLines.length, false);
    if (thirdStatLines != null)
    {
      currentY = drawLines(g, getFont(), thirdStatLines, statsLeftX, currentY, textWidth(), 0, thirdStatLines.length, false);
      strVal = Integer.toString(statValues[2] * 20).toCharArray();
      getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (tierLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, getFont(), tierLines, statsLeftX, currentY, textWidth(), 0, tierLines.length, false);
      if (revealStage >= 12)
      {
        strVal = Integer.toString(statValues[3]).toCharArray();
        getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 24);
      }
      currentY += getFont().getLength() + 3;
    }
    if (totalLines != null && totalValueLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, getFont(), totalLines, statsLeftX, currentY, textWidth(), 0, totalLines.length, false);
      if (revealStage >= 16)
      {
        strVal = Integer.toString(statValues[4]).toCharArray();
        currentY += getFont().getLength() + 3;
        getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 40);
      }
      else
        currentY += getFont().getLength() + 3;
      currentY = drawLines(g, getFont(), totalValueLines, statsLeftX, currentY, textWidth(), 0, totalValueLines.length, false);
      if (revealStage >= 16)
      {
        strVal = Integer.toString(statValues[5]).toCharArray();
        currentY += getFont().getLength() + 3;
        getFont().draw(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 40);
      }
      else
        currentY += getFont().getLength() + 3;
    }
    if (footerLines != null)
    {
      currentY += lineGap();
      drawLines(g, getFont(), footerLines, statsLeftX, currentY, textWidth(), 0, footerLines.length, true);
    }
    g.setClip(0, 0, 176, 208);
    if (scrollingDown)
    {
      paintBox(g, helpTextX - 3, downArrowY + 3, centeredFontWidth + 6, getFont().getLength(), false);
      getFont().draw(g, getMusicLabel(), 0, getMusicLabel().length, helpTextX, downArrowY + 3, 20);
    }
    drawTitle(g, (char[]) getFirst(), (char[]) getSecond());
  }

  private final char[][] buildValueText(int bonusType)
  {
    // Per-unit rate shown in the text: 25, 15 or 20 for types 0, 1 and 2, the same factors render
    // multiplies by; any other type yields null.
    int bonusPer = 0;
    char[][] textLines;
    char[] subtotal;
    switch (bonusType)
    {
      case 0:
        bonusPer = 25;
        break;
      case 1:
        bonusPer = 15;
        break;
      case 2:
        bonusPer = 20;
        break;
      default:
        return null;
    }
    subtotal = Integer.toString(statValues[bonusType]).toCharArray();
    char[] bonusText = Integer.toString(bonusPer).toCharArray();
    // String 131 receives the raw stat as parameter 0 and the rate as parameter 1.
    textLines = wrapText(getFont(), selectString(131, getTitles(), 2), textWidth(), new char[][]{ subtotal, bonusText });
    return textLines;
  }

  private final int lineGap()
  {
    // Half a line height; for example, font length 9 gives (9 + 3) >> 1 = 6.
    return (getFont().getLength() + 3) >> 1;
  }

  private final int textWidth()
  {
    return 126;
  }
}
