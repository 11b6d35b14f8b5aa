package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the level results one piece at a time over stages 1 to 16. Each stage is reached either on
 * the timer or by a skip key, and all scrolling and navigation waits until stage 16.
 */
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

  private boolean scrolling;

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
    stageDelay = 2000;
    scrolling = scrollingDown = false;
    setLeftSoftKey(skipLabel());
    setRightSoftKey(null);
    headerLines = wrapText(font(), selectString(123, textTable(), 2), textWidth(), null);
    char[] levelText = Integer.toString(GameScreen.currentLevel() + 1).toCharArray();
    valueLines = wrapText(font(), selectString(124, textTable(), 2), textWidth(), new char[][]{ levelText });
    statValues = new int[6];
    contentHeight = lineHeight() * valueLines.length;
    // The view height is 208 minus the title (drawTitle with no Graphics only returns its height),
    // the arrow row, the soft key bar and 13 pixels of panel padding.
    viewHeight = 208 - drawTitle(null, headerLines, 0) - lineHeight() - softKeyBarHeight() - 3 - 10;
  }

  public final void releaseText()
  {
    totalValueLines = headerLines = valueLines = descLines = bonusLines = extraLines = tierLines = totalLines = firstStatLines = secondStatLines = thirdStatLines = null;
    statValues = null;
  }

  public final void update(int deltaMillis)
  {
    // Stages 2, 5, 8, 14 and 15 have no case, so they leave stageDelay at or below zero. The next
    // update therefore advances again right away, and each of those stages lasts a single frame.
    stageDelay -= deltaMillis;
    if (stageDelay <= 0)
      advanceReveal();
    // Stage 16 is final: only after it can the player leave the screen or scroll by hand.
    if (revealStage == 16)
    {
      if (isActive(21) || isActive(14))
      {
        if (isOperatorCommunity() && !isModified())
          switchTo(4);
        else if (GameScreen.currentLevel() != 0)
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
        // scrolling means content lies above the view (up arrow shown) and scrollingDown means
        // content lies below it. Moving up always uncovers content below.
        scrollingDown = true;
        scrollOffset -= 15;
        if (scrollOffset <= 0)
        {
          scrollOffset = 0;
          scrolling = false;
        }
      }
      else if (isActive(16) && scrollingDown)
      {
        // Leaving the top uncovers content above, so the up arrow comes back.
        if (scrollOffset == 0)
          scrolling = true;
        scrollOffset += 15;
        // Scrolling down stops where the last line meets the bottom of the view.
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
        // Skip runs to the end of the current section, for example from stage 4 to 6, or from 10
        // straight to 16.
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
      // Every content line takes font height plus 3, the same step that render moves by.
      int lh = font().height() + 3;
      ++revealStage;
      switch (revealStage)
      {
        case 1:
          descLines = wrapText(font(), selectString(125, textTable(), 2), textWidth(), null);
          // Each contentHeight increase must match what render draws for this stage, or the scroll
          // limit will not line up with the text.
          contentHeight += lineGap() + descLines.length * lh;
          stageDelay = 1000;
          break;
        case 3:
          stageDelay = 1000;
          statValues[0] = firstStatCount();
          firstStatLines = buildValueText(0);
          contentHeight += lh;
          break;
        case 4:
          bonusLines = wrapText(font(), selectString(126, textTable(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += bonusLines.length * lh;
          break;
        case 6:
          statValues[1] = secondStatCount();
          stageDelay = 1000;
          secondStatLines = buildValueText(1);
          contentHeight += lh;
          break;
        case 7:
          extraLines = wrapText(font(), selectString(127, textTable(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += extraLines.length * lh;
          break;
        case 9:
          statValues[2] = thirdStatCount();
          stageDelay = 1000;
          thirdStatLines = buildValueText(2);
          contentHeight += lh;
          break;
        case 10:
          tierLines = wrapText(font(), selectString(128, textTable(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += lineGap() + tierLines.length * lh;
          break;
        // Reserves the row where the tier value appears at stage 12.
        case 11:
          contentHeight += lh;
          break;
        case 12:
          statValues[3] = tierValue();
          stageDelay = 1000;
          break;
        case 13:
          totalLines = wrapText(font(), selectString(129, textTable(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += lineGap() + totalLines.length * lh;
          // Holds the row of the total value drawn under totalLines at stage 16.
          contentHeight += font().height() + 3;
          totalValueLines = wrapText(font(), selectString(130, textTable(), 2), textWidth(), null);
          stageDelay = 1000;
          contentHeight += totalValueLines.length * lh;
          contentHeight += font().height() + 3;
          break;
        case 16:
          statValues[4] = totalValue();
          statValues[5] = grandTotalValue();
          setRightSoftKey(continueLabel());
          break;
      }
      // Jumps to the bottom after every stage, so the newest line is always in view.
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
    if (backgroundImage() != null)
      g.drawImage(backgroundImage(), (176 - backgroundImage().getWidth()) / 2, (208 - backgroundImage().getHeight()) / 2, 20);
    // With a screen 176 wide and text 126 wide, the left margin is 25 and values are right-aligned
    // at 151.
    final int statsLeftX = (176 - textWidth()) >> 1;
    int currentY = 0;
    final int centeredFontWidth = font().measure(upArrowText(), 0, upArrowText().length), helpTextX = (176 - centeredFontWidth) >> 1;
    currentY = drawTitle(g, headerLines, currentY);
    if (scrolling)
    {
      drawPanel(g, helpTextX - 3, currentY + 3, centeredFontWidth + 6, font().height(), false);
      font().drawChars(g, upArrowText(), 0, upArrowText().length, helpTextX, currentY + 3, 20);
    }
    currentY += lineHeight();
    final int helpTextY = currentY;
    drawPanel(g, ((176 - textWidth()) >> 1) - 15, helpTextY, textWidth() + 30, viewHeight + 10, false);
    currentY += 5;
    g.setClip(statsLeftX, currentY, textWidth(), viewHeight);
    char[] strVal;
    int downArrowY = currentY + viewHeight + 5;
    // Content is drawn shifted up by the scroll offset and cut to the view by the clip set above.
    currentY -= scrollOffset;
    currentY = drawLines(g, font(), valueLines, statsLeftX, currentY, textWidth(), 0, valueLines.length, true);
    if (descLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, font(), descLines, statsLeftX, currentY, textWidth(), 0, descLines.length, false);
    }
    if (firstStatLines != null)
    {
      currentY = drawLines(g, font(), firstStatLines, statsLeftX, currentY, textWidth(), 0, firstStatLines.length, false);
      // Shows count × 25, the same points per item that buildValueText writes into the line.
      strVal = Integer.toString(statValues[0] * 25).toCharArray();
      // Anchor 40 is RIGHT|BOTTOM, which puts the value on the row just drawn.
      font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (bonusLines != null)
      currentY = drawLines(g, font(), bonusLines, statsLeftX, currentY, textWidth(), 0, bonusLines.length, false);
    if (secondStatLines != null)
    {
      currentY = drawLines(g, font(), secondStatLines, statsLeftX, currentY, textWidth(), 0, secondStatLines.length, false);
      strVal = Integer.toString(statValues[1] * 15).toCharArray();
      font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (extraLines != null)
      currentY = drawLines(g, font(), extraLines, statsLeftX, currentY, textWidth(), 0, extraLines.length, false);
    if (thirdStatLines != null)
    {
      currentY = drawLines(g, font(), thirdStatLines, statsLeftX, currentY, textWidth(), 0, thirdStatLines.length, false);
      strVal = Integer.toString(statValues[2] * 20).toCharArray();
      font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY - 3, 40);
    }
    if (tierLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, font(), tierLines, statsLeftX, currentY, textWidth(), 0, tierLines.length, false);
      // The value only appears from stage 12, but its row is kept from stage 11 so the layout does
      // not jump.
      if (revealStage >= 12)
      {
        strVal = Integer.toString(statValues[3]).toCharArray();
        font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 24);
      }
      currentY += font().height() + 3;
    }
    if (totalLines != null && totalValueLines != null)
    {
      currentY += lineGap();
      currentY = drawLines(g, font(), totalLines, statsLeftX, currentY, textWidth(), 0, totalLines.length, false);
      if (revealStage >= 16)
      {
        strVal = Integer.toString(statValues[4]).toCharArray();
        currentY += font().height() + 3;
        font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 40);
      }
      else
        currentY += font().height() + 3;
      currentY = drawLines(g, font(), totalValueLines, statsLeftX, currentY, textWidth(), 0, totalValueLines.length, false);
      if (revealStage >= 16)
      {
        strVal = Integer.toString(statValues[5]).toCharArray();
        currentY += font().height() + 3;
        font().drawAligned(g, strVal, 0, strVal.length, 176 - statsLeftX, currentY, 40);
      }
      else
        currentY += font().height() + 3;
    }
    if (footerLines != null)
    {
      currentY += lineGap();
      drawLines(g, font(), footerLines, statsLeftX, currentY, textWidth(), 0, footerLines.length, true);
    }
    // Removes the clip so the arrow and soft keys can draw outside the view.
    g.setClip(0, 0, 176, 208);
    if (scrollingDown)
    {
      drawPanel(g, helpTextX - 3, downArrowY + 3, centeredFontWidth + 6, font().height(), false);
      font().drawChars(g, downArrowText(), 0, downArrowText().length, helpTextX, downArrowY + 3, 20);
    }
    drawSoftKeys(g, (char[]) getLeftSoftKey(), (char[]) getRightSoftKey());
  }

  /**
   * Builds the "count × bonus" line for stat 0, 1 or 2 (25, 15 and 20 points). Any other type
   * gives null.
   */
  private final char[][] buildValueText(int bonusType)
  {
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
    textLines = wrapText(font(), selectString(131, textTable(), 2), textWidth(), new char[][]{ subtotal, bonusText });
    return textLines;
  }

  private final int lineGap()
  {
    // This is half a line step: a font 13 high gives (13 + 3) >> 1 = 8.
    return (font().height() + 3) >> 1;
  }

  private final int textWidth()
  {
    return 126;
  }
}
