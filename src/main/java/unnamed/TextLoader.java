/*
 * Loads groups of strings from a resource, looks strings up by global id, and wraps text to a
 * pixel width. loadStrings reads the table of group ranges into offsets and returns the strings of
 * one group. selectString needs both that table and the returned array to turn a global id into a
 * position. wrapText substitutes $n parameters, then breaks the text into lines measured with a
 * GlyphRenderer.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public abstract class TextLoader extends ResizableScreen
{
	private int[] offsets;
	
	public final char[] selectString(int id, char[][] headers, final int defaultId)
	{
		char[] s1 = null;
		if (defaultId * 2 < offsets.length)
		{
			// Turns a global id into a position in headers by subtracting the group's first index;
			// for example, with offsets[4] = 120, id 125 in group 2 picks headers[5].
			id -= offsets[defaultId * 2];
			if (id >= 0 && id < headers.length)
			{
				s1 = headers[id];
				if (s1 != null && s1.length == 0)
				{
					s1 = null;
				}
			}
		}
		if (s1 == null)
		{
			// A missing, out-of-range or empty string yields a fixed marker text instead of null,
			// so callers always get something to draw.
			s1 = "!MTF!".toCharArray();
		}
		return s1;
	}
	
	public final char[][] loadStrings(final String resourceName, final int id)
	{
		char[][] result = null;
		try
		{
			final DataInputStream stream = ResourceUtil.openResource(resourceName);
			try
			{
				// Resource layout: a short group count n, then n pairs of int (begin, end) string
				// indices, then every string in UTF form.
				offsets = new int[stream.readShort() * 2];
				for (int i = 0; i < offsets.length; ++i)
				{
					offsets[i] = stream.readInt();
				}
				final int begin = offsets[id * 2];
				final int end = offsets[id * 2 + 1];
				result = new char[end - begin][];
				int index = 0;
				int lineIndex = 0;
				String line;
				// reads until the end of the stream ends the loop with an exception
				while ((line = stream.readUTF()) != null)
				{
					if (index >= begin && index < end)
					{
						result[lineIndex] = line.toCharArray();
						++lineIndex;
					}
					++index;
				}
			}
			finally
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
		}
		// Any failure is swallowed. The result is null if it happened before the array was
		// created, otherwise a possibly partly filled array.
		return result;
	}
	
	public char[][] wrapText(final GlyphRenderer font, char[] text, final int maxWidth, final char[][] params)
	{
		// replace "$n" placeholders with the matching parameter
		if (params != null && params.length > 0)
		{
			final int textLength = text.length;
			boolean afterDollar = false;
			final StringBuffer sb = new StringBuffer();
			int copyStart = 0;
			for (int i = 0; i < textLength; ++i)
			{
				final char c = text[i];
				if (c == '$')
				{
					afterDollar = true;
				}
				else if (afterDollar && c >= '0' && c <= '9' && c - 48 < params.length)
				{
					// Copies the text before the '$', then the parameter, so "Level $0" with
					// params {"3"} becomes "Level 3"; a '$' not followed by a usable digit stays
					// literal.
					final int copyLength = i - 1 - copyStart;
					if (text.length != 0)
					{
						sb.append(text, copyStart, copyLength);
					}
					final char[] param = params[c - 48];
					if (param.length != 0)
					{
						sb.append(param, 0, param.length);
					}
					copyStart = i + 1;
					afterDollar = false;
				}
				else
				{
					afterDollar = false;
				}
			}
			final int restLength = textLength - copyStart;
			if (text.length != 0)
			{
				sb.append(text, copyStart, restLength);
			}
			final char[] substituted = new char[sb.length()];
			if (sb.length() != 0)
			{
				sb.getChars(0, sb.length(), substituted, 0);
			}
			text = substituted;
		}
		final int length = text.length;
		final Vector vector = new Vector(10);
		if (text.length == 0)
		{
			vector.addElement(text);
		}
		else
		{
			StringBuffer stringBuffer = new StringBuffer();
			int lineStart = 0;
			int lastSpace = 0;
			int lastSpaceLength = 0;
			for (int pos = 0; pos < length; ++pos)
			{
				final char c = text[pos];
				boolean endLine = false;
				if (c != '\n' && c != '\u0082' && c != '\u0082' && c != '\u00ad')
				{
					stringBuffer.append(c);
				}
				// A line is measured at each space, at a newline and at the last character; a
				// trailing space is left out of the measurement.
				if (c == ' ' || pos == length - 1 || c == '\n')
				{
					int lineLength = stringBuffer.length();
					if (c == ' ')
					{
						--lineLength;
					}
					final char[] line = new char[lineLength];
					if (lineLength != 0)
					{
						stringBuffer.getChars(0, lineLength, line, 0);
					}
					if (font.measure(line, 0, lineLength) > maxWidth)
					{
						if (lastSpace == 0)
						{
							// no space to break at: try a soft hyphen or break mark, else cut the word
							boolean broken = false;
							int wordChars = 0;
							for (int back = 0; back < pos - lineStart - lastSpace; ++back)
							{
								if (text[pos - back] != '\u0082' && text[pos - back] != '\u0082' && text[pos - back] != '\u00ad')
								{
									++wordChars;
								}
								else if (text[pos - back] == '\u00ad')
								{
									final char[] hyphen = { '-' };
									final int hyphenWidth = font.measure(hyphen, 0, hyphen.length);
									if (font.measure(line, 0, stringBuffer.length() - wordChars) <= maxWidth - hyphenWidth)
									{
										stringBuffer.delete(stringBuffer.length() - wordChars, stringBuffer.length());
										stringBuffer.append('-');
										pos -= back;
										broken = true;
										break;
									}
								}
								else if (font.measure(line, 0, stringBuffer.length() - wordChars) <= maxWidth)
								{
									stringBuffer.delete(stringBuffer.length() - wordChars, stringBuffer.length());
									pos -= back;
									broken = true;
									break;
								}
							}
							if (!broken)
							{
								for (int cut = lastSpace; cut < stringBuffer.length() - lastSpaceLength - 1; ++cut)
								{
									if (font.measure(line, 0, cut) > maxWidth)
									{
										stringBuffer.delete(cut - 1, pos - lineStart + 1);
										pos = lineStart + (cut - 1) - 1;
									}
								}
							}
						}
						else
						{
							// Too wide with an earlier space: the buffer is cut back to before
							// that space and pos rewinds to it, so the next line starts with the
							// following word.
							stringBuffer.delete(lastSpaceLength, stringBuffer.length());
							pos = lastSpace;
						}
						endLine = true;
					}
					else if (pos != length - 1 && c != '\n')
					{
						lastSpace = pos;
						lastSpaceLength = stringBuffer.length() - 1;
					}
					else
					{
						endLine = true;
					}
				}
				if (endLine)
				{
					final int lineLength = stringBuffer.length();
					final char[] line = new char[lineLength];
					if (lineLength != 0)
					{
						stringBuffer.getChars(0, lineLength, line, 0);
					}
					stringBuffer = new StringBuffer();
					vector.addElement(line);
					lastSpace = 0;
					lastSpaceLength = 0;
					lineStart = pos + 1;
				}
			}
		}
		final char[][] result = new char[vector.size()][];
		for (int i = 0; i < vector.size(); ++i)
		{
			result[i] = (char[]) vector.elementAt(i);
		}
		return result;
	}
}
