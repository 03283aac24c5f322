package game.battle;

/** The save menu as the purchase and revive paths use it: saveGame writes the "game" settings record. */
final class SaveSlotMenu {
	private final MenuScreen menu;

	SaveSlotMenu(GameContext context) {
		// Each SaveSlotMenu makes its own MenuScreen; saveGame only passes the call on.
		this.menu = new MenuScreen(context);
	}

	final boolean saveGame() {
		return this.menu.saveGame();
	}
}
