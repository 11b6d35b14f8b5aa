/*
 * Edits two character buffers from key states reported by isActive: a text buffer typed by
 * multi-tap, and a digit-only buffer typed one digit per press. Keys 0 to 9 index the character
 * tables, while 15, 16 and 17 go to the soft-key handlers or delete. initKeys must run first,
 * because it builds the tables, empties both buffers and sets the limits to 15 text and 10 digit
 * characters. onTextChanged is called after each edit so a subclass can redraw.
 */
package unnamed;

public abstract class MultiTapInput extends MenuBase {

	private int altLimit, textLimit;
	public char[][] keyChars;
	public char[] digitChars;
	private int idleTicks;
	private int cycleKey, cycleIndex;
	private char[] text, altText;
	private boolean pending;

	public final void initKeys() {
		this.keyChars = new char[][] { "0_".toCharArray(),
				"1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(), "GHIghi4".toCharArray(),
				"JKLjkl5".toCharArray(),
				"MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(),
				"WXYZwxyz9".toCharArray() };
		this.digitChars = "0123456789".toCharArray();
		this.text = new char[0];
		this.altText = new char[0];
		// no key is cycling yet
		this.cycleKey = -1;
		this.setAltLimit(10);
		this.setTextLimit(15);
	}

	public abstract void onTextChanged();

	public abstract void onLeftSoftKey();

	public abstract void onRightSoftKey();

	public final char[] getNameInput() {
		return this.text;
	}

	public final char[] getPasswordInput() {
		return this.altText;
	}

	public final boolean isCursorHidden() {
		// The cursor is hidden while the last character is still cycling or the text has reached
		// its limit.
		return this.pending || this.text.length >= this.getTextLimit();
	}

	public final boolean deleteChar() {
		boolean b = false;
		if (this.text.length != 0) {
			char[] dest = new char[this.text.length - 1];
			System.arraycopy(this.text, 0, dest, 0, this.text.length - 1);
			this.text = dest;
			this.onTextChanged();
			b = true;
			// Ending the cycle here makes the next key press append a new character instead of
			// overwriting the one that is now last.
			this.cycleIndex = 0;
			this.cycleKey = -1;
		}
		return b;
	}

	public final boolean deletePasswordChar() {
		boolean b = false;
		if (this.altText.length != 0) {
			char[] dest = new char[this.altText.length - 1];
			System.arraycopy(this.altText, 0, dest, 0, this.altText.length - 1);
			this.altText = dest;
			this.onTextChanged();
			b = true;
		}
		return b;
	}

	/*
	 * Multi-tap text entry: repeated presses of the same key cycle through its characters,
	 * a pause of more than 1000 ms confirms the current one.
	 */
	public final void handleKeys(int delta) {
		if (this.isActive(15)) {
			this.onLeftSoftKey();
		} else if (this.isActive(16)) {
			this.onRightSoftKey();
		} else if (this.isActive(17)) {
			this.deleteChar();
		} else {
			for (int key = 0; key < this.keyChars.length; key++) {
				if (this.isActive(key)) {
					// A repeat of the cycling key rewrites the last character rather than
					// appending, so it works even when the text is full.
					if (this.cycleKey == key) {
						// Wraps around the key's table: for key 2 ("ABCabc2", 7 characters), index
						// 6 becomes (6+1)%7 = 0, back to 'A'.
						this.cycleIndex = ((this.cycleIndex + 1) % this.keyChars[this.cycleKey].length);
						this.replaceLast(this.keyChars[this.cycleKey][this.cycleIndex]);
					} else if (this.text.length < this.getTextLimit()) {
						this.cycleKey = key;
						this.cycleIndex = 0;
						this.pending = true;
						this.appendChar(this.keyChars[key][0]);
						this.onTextChanged();
					}
					// Any digit-key press restarts the idle count, even one ignored because the
					// text is full.
					this.idleTicks = 0;
				}
			}
			this.idleTicks += delta;
			// Once more than 1000 units of delta pass without a press, the pending character is
			// committed and the next press starts a new one.
			if (this.idleTicks > 1000) {
				this.idleTicks = 0;
				this.cycleKey = -1;
				this.cycleIndex = 0;
				this.pending = false;
				this.onTextChanged();
			}
		}
	}

	public final void handleDigits(int delta) {
		if (this.isActive(15)) {
			this.onLeftSoftKey();
		} else if (this.isActive(16)) {
			this.onRightSoftKey();
		} else if (this.isActive(17)) {
			this.deletePasswordChar();
		} else {
			for (int k = 0; k < this.digitChars.length; k++) {
				if (this.isActive(k)) {
					// At the digit limit appendAltChar drops the digit, but onTextChanged is still
					// called.
					this.appendAltChar(this.digitChars[k]);
					this.onTextChanged();
				}
			}
		}
	}

	private void replaceLast(char c) {
		// This relies on a non-empty text, which holds because it is only reached while a key is
		// cycling, after appendChar.
		this.text[this.text.length - 1] = c;
		this.onTextChanged();
	}

	private void appendChar(char c) {
		if (this.text.length < this.getTextLimit()) {
			char[] dest = new char[this.text.length + 1];
			System.arraycopy(this.text, 0, dest, 0, this.text.length);
			dest[this.text.length] = c;
			this.text = dest;
		}
	}

	private void appendAltChar(char c) {
		if (this.altText.length < this.getAltLimit()) {
			char[] dest = new char[this.altText.length + 1];
			System.arraycopy(this.altText, 0, dest, 0, this.altText.length);
			dest[this.altText.length] = c;
			this.altText = dest;
		}
	}

	public final int getAltLimit() {
		return this.altLimit;
	}

	public final void setAltLimit(int altLimit) {
		this.altLimit = altLimit;
	}

	public final int getTextLimit() {
		return this.textLimit;
	}

	public final void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
	}

}
