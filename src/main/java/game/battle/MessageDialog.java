package game.battle;

/** EquipScreen's name for the game's dialog. */
final class MessageDialog {
	static MessageBox get(GameContext context) {
		return MessageBox.get(context);
	}
}
