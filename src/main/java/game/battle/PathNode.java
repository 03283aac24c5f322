package game.battle;

// One grid cell of a PathFinder search: its position, the node it was reached from, its search
// state (0 unvisited, 1 open, 2 closed), the steps taken from the start and the estimated total cost.
final class PathNode {
	PathNode parent;
	short x;
	short y;
	byte state;
	int cost;
	int steps;

	/**
	 * owner is not kept. state, cost and steps start at 0, so a new node is unvisited.
	 */
	PathNode(PathFinder owner, PathNode parent, short x, short y) {
		this.parent = parent;
		this.x = x;
		this.y = y;
	}
}
