/*
 * Reads the language table from /langs.utf8, keeping display names in one comma-separated string
 * and text file paths as fixed-width entries in another. It then loads string tables for the
 * selected language and starts ServerConnector with that language's two-letter code. loadLanguages
 * must run first so the count and both lists are filled. On any read failure the count becomes 1,
 * and loadText falls back to the single /text_.utf8 file.
 */
package unnamed;

import java.io.DataInputStream;

public abstract class LocalizedText extends InputScreen {
  /**
   * Each file entry is "/text_" plus a two-letter code plus ".utf8", 6 + 2 + 5 = 13 characters, so
   * entry i starts at i * 13.
   */
  public static final int ENTRY_LENGTH = "/text_".length() + 2 + ".utf8".length();

  private int langIndex;

  private String langNames = ""; 

  private String langFiles = ""; 

  private static int langCount;

  public final char[][] loadText(int id) {
    char[][] text = (char[][])null;
    if (isMultiLang()) {
      // An index of -1 means no language has been chosen, and the first entry's file is used.
      int i = (langIndex == -1) ? 0 : langIndex;
      text = this.loadStrings(langFiles.substring(i * ENTRY_LENGTH, i * ENTRY_LENGTH + ENTRY_LENGTH), id);
      if (!isIpcMode()) {
      }
    } else {
      text = this.loadStrings("/text_" + ".utf8", id);
    }
    return text;
  }

  public final int getLangIndex() {
    return langIndex;
  }

  public final void setLangIndex(int index) {
    langIndex = index;
    if (index != -1 && langFiles != null && langFiles.length() > 0) {
      // two-letter language code between "/text_" and ".utf8"
      String langCode = langFiles.substring(index * ENTRY_LENGTH + "/text_".length(), index * ENTRY_LENGTH + "/text_".length() + 2);
      ServerConnector.initWithLanguage(GameMidlet.getInstance(), langCode);
    } else {
      ServerConnector.init(GameMidlet.getInstance());
    }
  }

  public final void loadLanguages() {
    Object object = null;
    try {
      DataInputStream stream = ResourceUtil.openResource("/langs" + ".utf8");
      try {
        // The count covers names and file codes together, so a table of three languages stores 6.
        short count = stream.readShort();
        // entries alternate: language name, then language file code
        boolean expectFile = false;
        for (int i = 0; i < count; i++) {
          String entry = stream.readUTF();
          if (!expectFile) {
            langNames = langNames + entry + ',';
            expectFile = true;
            langCount++;
          } else {
            langFiles = langFiles + "/text_" + entry + ".utf8";
            expectFile = false;
          }
        }
      } finally {
        stream.close();
      }
    } catch (Exception exception) {
      langCount = 1;
    }
  }

  public final boolean isMultiLang() {
    return (langCount > 1);
  }

  public final boolean isIpcMode() {
    String operator = this.getOperatorName();
    // Only a null operator or "IPC" can enable IPC mode, and then only when several languages are
    // loaded.
    if (operator != null && !operator.equals("IPC"))
      return false;
    return isMultiLang();
  }

  public final char[] getLangName(int index) {
    int current = 0;
    int start = 0;
    for (int pos = 0; pos < langNames.length(); pos++) {
      // A name ends at a comma or at the last character of the list. For example,
      // "English,French," gives index 0 as "English" and index 1 as "French".
      if (langNames.charAt(pos) == ',' || pos == langNames.length() - 1) {
        if (current == index)
          return langNames.substring(start, pos).toCharArray();
        current++;
        start = pos + 1;
      }
    }
    return null;
  }

  public final int getLangCount() {
    return langCount;
  }
}
