/*
 * Builds and handles the in-game menus by id. createMenu registers a header and items under an id
 * and then builds the page. onMenuAction reacts to the selected item, and onMenuSelect reacts to
 * header commands. Menus 2 and 41 lead to menu 40 for any command other than new game. Subclasses
 * supply labels, command objects, sound control and game-state changes through the abstract
 * methods.
 */
package unnamed;

public abstract class MenuController extends LocalizedText {
	public final PagedCollection createMenu(int menuId) {
		PagedCollection menu = this.getCurrentPage();
		switch (menuId) {
		case 2:
			this.addHeader(2, -3, null, -1, 40, getNewGameItem(), getExitItem());
			this.addItem(2, 0, this.selectString(120, getTitles(), 2),
					(char[][]) null, -4);
			// The header and items are registered under the id first; buildPage then builds
			// the menu from them.
			menu = this.buildPage(menuId);
			break;
		case 14:
			// Menu 14 is built entirely by the subclass, with 40 passed as its parent.
			menu = buildScreenVariant(menuId, 40);
			break;
		case 40:
			this.addHeader(40, -2, this.selectString(2, getCommandLabels(), 0), -2, -1,
					getOptionsItem(), getBackItem());
			this.addItem(40, 0, this.selectString(1, getCommandLabels(), 0),
					(char[][]) null, -1);
			this.addItem(40, 1, this.selectString(119, getTitles(), 2),
					(char[][]) null, 2);
			// The sound item's label is chosen from the current isEnabled state, which is why the
			// menu is rebuilt after each toggle.
			this.addItem(40, 3,
					this.isEnabled() ? this.selectString(14, getCommandLabels(), 0)
							: this.selectString(15, getCommandLabels(), 0),
					(char[][]) null, -1);
			this.addItem(40, 1, this.selectString(24, getCommandLabels(), 0),
					(char[][]) null, 14);
			this.addItem(40, 5, this.selectString(121, getTitles(), 2), (char[][]) null,
					41);
			menu = this.buildPage(menuId);
			break;
		case 41:
			this.addHeader(41, -3, null, -1, 40, getNewGameItem(), getExitItem());
			this.addItem(41, 0, this.selectString(122, getTitles(), 2), (char[][]) null,
					-4);
			menu = this.buildPage(menuId);
			break;
		}
		return menu;
	}

	public final void initPages() {
		this.resetMenu();
	}

	public final void onMenuAction(PagedCollection collection, int menuId) {
		int item = collection.getSelectedId();
		switch (menuId) {
		case 40:
			// Item 0 leaves the menu: it restores the previous state, calls stop(0) and marks the
			// play screen for redraw.
			if (item == 0) {
				popState();
				this.stop(0);
				markDirty();
			} else if (item == 3) {
				// toggle sound, then rebuild the menu keeping the cursor position
				this.setEnabled(!this.isEnabled());
				refreshView();
				if (this.isEnabled()) {
					// play(0, 1) runs only after enabling, so switching sound off makes no noise.
					this.play(0, 1);
				}
				// navigateTo(40) rebuilds the menu; the cursor is saved first so the selection stays on
				// the sound item.
				int cursor = this.getCurrentPage().getCursor();
				this.navigateTo(40);
				this.getCurrentPage().setCursor(cursor);
			}
			break;
		case 10:
		case 13:
		case 14:
		case 15:
			// For menus 10, 13, 14 and 15, an unfinished state steps back. Once finished, it
			// navigates to the target that the collection gives for getSecond().
			if (!this.isFinished())
				this.stepBack();
			else {
				this.navigateTo(collection.getTarget(this.getSecond()));
			}
			break;
		}
	}

	public final void onMenuSelect(int menuId, Object command) {
		switch (menuId) {
		case 2:
			// From menu 2, the new-game command restores state, stops sound 0 and resumes play
			// through continueGame.
			if (command == getNewGameItem()) {
				popState();
				this.stop(0);
				continueGame();
			} else {
				this.navigateTo(40);
			}
			break;
		case 41:
			if (command == getNewGameItem()) {
				// New game from menu 41 resets the menu and pops before restoring state and
				// switching to state 3.
				this.resetMenu();
				this.pop();
				popState();
				switchTo(3);
			} else {
				this.navigateTo(40);
			}
			break;
		case 40:
			// Back in menu 40 does the same as item 0: it stops sound 0 and redraws the play screen.
			if (command == getBackItem()) {
				popState();
				this.stop(0);
				markDirty();
			}
		}
	}

	public abstract char[][] getTitles();

	public abstract Object getBackItem();

	public abstract Object getExitItem();

	public abstract Object getOptionsItem();

	public abstract Object getNewGameItem();

	public abstract Object getResumeItem();

	public abstract char[] getSoundLabel();

	public abstract char[] getMusicLabel();

	public abstract char[][] getCommandLabels();

	public abstract void pushState(int selection);

	public abstract int popState();

	public abstract void switchTo(int state);

	public abstract void refreshView();

	public abstract PagedCollection buildScreenVariant(int state, int parent);

	public abstract void continueGame();

	public abstract void markDirty();
}
