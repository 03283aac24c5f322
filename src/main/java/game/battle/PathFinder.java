/*
 * A grid path search over per-cell blocked flags, plus saving and loading one profile record in an
 * RMS record store. The constructor sizes the flag and node grids. updateWalkable, markBlocked and
 * markOpen edit bit 1 of a cell's flags. findPath reads that bit, reuses the node grid and leaves
 * the route in pathList. The static openStore, loadProfile and saveProfile share one store name
 * and one field order.
 */
package game.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.MessageBox;
import unnamed.RecordStoreWrapper;

public class PathFinder {
	/**
	 * One reusable node per cell, indexed [y][x]; findPath resets each node's parent, position and
	 * state before every search.
	 */
	private PathNode[][] nodes;
	private short targetX = 0;
	private short targetY = 0;
	/**
	 * Per-cell flags indexed [y][x]; bit 1 marks a cell as blocked, and no other bit is read here.
	 */
	private int[][] flags;
	/**
	 * Step offsets as {dx, dy} pairs; findPath replaces them with its dirTable argument, and a
	 * {0,0} entry is skipped there.
	 */
	private short[][] directions;
	Vector openList;
	Vector closedList;
	Vector pathList;
	private PathNode current;
	private GameContext game;

	public PathFinder(GameContext game, short startX, short startY,
			short targetX, short targetY, short[][] directions, int width, int height) {
		this.game = game;
		this.directions = directions;
		// Height rows by width columns; the node grid and every bounds check in findPath take
		// their sizes from this array.
		this.flags = new int[height][width];

		// Initialize open and closed lists for computing the best route.
		this.openList = new Vector(10);
		this.closedList = new Vector(10);
		this.pathList = new Vector();
		this.nodes = new PathNode[this.flags.length][this.flags[0].length];
		// Create nodes to use for finding a path.
		for (short y = 0; y < this.flags.length; ++y) {
			for (short x = 0; x < this.flags[0].length; ++x) {
				this.nodes[y][x] = new PathNode(this, null,
						x, y);
			}
		}

		this.current = new PathNode(this, null, (short) 0,
				(short) 0);
	}

	/** Rebuilds walkability data from the current collision layer. */
	final void updateWalkable(int[][] cells) {
		// Starts at 1 and stops one short of each end, so the outer ring of cells keeps its flags.
		// Loop bounds come from cells, so cells must be no larger than the grid built by the
		// constructor. This method only sets flags and never clears one.
		for (int y = 1; y < cells.length - 1; ++y) {
			for (int x = 1; x < cells[0].length - 1; ++x) {
				int tileIndex;
				// Example: a raw tile number of 0 gives tileIndex 0, which is below 2, so the cell
				// is blocked; a raw number of 3 gives 6, and the cell is blocked when any low four
				// bit of tileFlags[5] is set.
				if ((tileIndex = (cells[y][x] >> game.tileShifts[1]
						& game.tileMasks[0]) << 1) < 2) {
					this.flags[y][x] |= 1;
				} else if ((game.tileFlags[tileIndex - 1] & 15) != 0) {
					this.flags[y][x] |= 1;
				}
			}
		}
	}
	
	/** Marks one cell as blocked for the pathfinder. */
	final void markBlocked(int x, int y) {
		this.flags[y][x] |= 1;
	}

	/** Clears the blocked flag for one cell. */
	final void markOpen(int x, int y) {
		this.flags[y][x] &= ~1;
	}


	/** Computes a path from the source cell to the target.
	 *   Returns nothing; the pathList vector is populated.
	 */
	final void findPath(short startX, short startY, short targetX, short targetY, short[][] dirTable) {
		// All three lists are cleared first, so the route from a previous call is gone once this
		// runs.
		this.pathList.removeAllElements();
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		this.targetX = targetX;
		this.targetY = targetY;
		this.directions = dirTable;
		

		// State 0 means unseen, 1 means on the open list and 2 means closed.
		for (short y = 0; y < this.flags.length; ++y) {
			for (short x = 0; x < this.flags[0].length; ++x) {
				this.nodes[y][x].parent = null;
				this.nodes[y][x].x = x;
				this.nodes[y][x].y = y;
				this.nodes[y][x].state = 0;
			}
		}

		// The start is a fresh node, not the grid node, and its null parent is where the walk back
		// at the end stops. When start equals target, the target's grid node is never closed, so
		// pathList stays empty.
		this.current = new PathNode(this, null, startX, startY);
		this.current.cost = Integer.MAX_VALUE;
		this.insertOpen(this.current);

		// Each pass expands current, the head of openList. Because insertOpen only puts a node at
		// the head when its cost is at most the head's, the head is not always the cheapest open
		// node.
		do {
			if (this.current.x == this.targetX
					&& this.current.y == this.targetY) {
				if (this.current.state != 2) {
					this.current.state = 2;
					this.closedList.addElement(this.current);
				}
				break;
			}

			for (int dir = 0; dir < this.directions.length; ++dir) {
				short nextX = (short) (this.directions[dir][0] + this.current.x);
				short nextY = (short) (this.directions[dir][1] + this.current.y);
				PathNode neighbor;
				// A neighbour counts only if it lies inside the grid, is a different cell, is not
				// blocked and is not yet closed.
				if (nextX >= 0 && nextX < this.flags[0].length && nextY >= 0
						&& nextY < this.flags.length
						&& (nextX != this.current.x || nextY != this.current.y)
						&& (this.flags[nextY][nextX] & 1) != 1
						&& (neighbor = this.nodes[nextY][nextX]).state != 2) {
					if (neighbor.state == 0) {
						neighbor.state = 1;
						neighbor.parent = this.current;
						this.updateCost(neighbor);
						this.insertOpen(neighbor);
					} else {
						// Already open: try current as its parent and keep that only if the cost
						// does not grow; a kept change removes and reinserts the node, which may
						// move it to the head.
						PathNode oldParent = neighbor.parent;
						neighbor.parent = this.current;
						int oldCost = neighbor.cost;
						this.updateCost(neighbor);
						if (neighbor.cost > oldCost) {
							neighbor.parent = oldParent;
							this.updateCost(neighbor);
						} else {
							this.openList.removeElement(neighbor);
							this.insertOpen(neighbor);
						}
					}
				}
			}

			// When nothing is left to expand, the search ends without a route and current is not
			// added to closedList.
			this.openList.removeElement(this.current);
			if (this.openList.size() == 0) {
				break;
			}

			this.closedList.addElement(this.current);
			this.current.state = 2;
			this.current = this.openList.size() == 0 ? null : (PathNode) this.openList
					.elementAt(0);
		} while (true);

		// The route is rebuilt only if the target's grid node was closed; it runs from the first
		// step after the start up to the target, each cell as {x, y}.
		PathNode node = this.nodes[this.targetY][this.targetX];
		if (this.nodes[this.targetY][this.targetX].state == 2) {
			while (node.parent != null) {
				this.pathList.insertElementAt(new short[] { node.x, node.y }, 0);
				node = node.parent;
			}
		}

	}

	/** Puts a node at the head of the open list if it is the cheapest so far, otherwise at its end.
	 *   Returns nothing.
	 */
	private void insertOpen(PathNode node) {
		node.state = 1;
		if (this.openList.size() == 0) {
			this.openList.addElement(node);
		} else if (node.cost <= ((PathNode) this.openList.elementAt(0)).cost) {
			this.openList.insertElementAt(node, 0);
		} else {
			this.openList.addElement(node);
		}

	}

	/** Computes the heuristic + step cost for a node.
	 *   Returns nothing.
	 */
	private void updateCost(PathNode node) {
		// Manhattan distance to the target. Example: node (2,3) with target (5,1) gives 3 + 2 = 5;
		// with a parent at 4 steps the node gets 5 steps and cost 10. The parent must be set
		// before this is called.
		int distance = Math.abs(Math.abs(node.x - this.targetX)
				+ Math.abs(node.y - this.targetY));
		node.steps = node.parent.steps + 1;
		node.cost = node.steps + distance;
	}

	public PathFinder() {
	}

	/** Opens the RMS record store whose name is built from the given values. */
	private static RecordStoreWrapper openStore(String nick, String passwd,
			String moHost, String moPort, int appId) {
		RecordStoreWrapper store = null;
		try {
			int isCn = appId;
			String serverIp = moPort;
			String serverPort = moHost;
			String username = passwd;
			String password = nick;
			// A null or empty moHost becomes "00". The store name is "dcn" followed by nick,
			// passwd, moHost and appId in that order.
			if (serverPort == null || serverPort.length() == 0) {
				serverPort = "00";
			}

			if (serverIp != null && serverIp.length() > 0) {
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("dcn").append(password).append(username)
					.append(serverPort).append(isCn);
			store = RecordStoreWrapper.openRecordStore(buffer.toString(), true,
					1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return store;
	}
	
	/** Reads the stored record; returns null when the store cannot be opened, is empty or cannot be read. */
	public static MessageBox loadProfile(String nick, String passwd, String moHost, String moPort, int appId) {
		RecordStoreWrapper store;
		if ((store = openStore(nick, passwd, moHost, moPort, appId)) == null) {
			return null;
		} else {
			try {
				if (store.getNumRecords() == 0) {
					return null;
				}

				// Only record 1 is read; the buffer is sized from that record and the stream is
				// limited to the byte count getRecord returns.
				byte[] data = new byte[store.getRecordSize(1)];
				int length = store.getRecord(1, data, 0); 
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0,
						length);
				DataInputStream in = new DataInputStream(byteStream);
				MessageBox profile = new MessageBox();
				int version = in.readInt();
				profile.setVersion(version);
				// The fields after the version are read only when the version is below appId and
				// more than four bytes were stored; otherwise the profile carries just its
				// version. The read order must match saveProfile's writes exactly.
				if (version < appId && data.length > 4) {
					profile.setId(in.readInt());
					profile.setName(in.readUTF());
					profile.setTitle(in.readUTF());
					profile.setText(in.readUTF());
					profile.setCount(in.readInt());
					profile.setLabel(in.readUTF());
					profile.setNote(in.readUTF());
					profile.setEnabled(in.readBoolean());
					profile.setType(in.readInt());
					profile.setTime(in.readLong());
				}

				byteStream.close();
				in.close();
				MessageBox result = profile;
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}
	
	/** Writes the record into the dcn RMS store. */
	public static void saveProfile(MessageBox data, String nick, String passwd,
			String moHost, String moPort, int appId) {
		RecordStoreWrapper store;
		if ((store = openStore(nick, passwd, moHost, moPort, appId)) != null) {
			try {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteStream);
				out.writeInt(data.getVersion());
				// Same condition as loadProfile without the length check, so a version at or above
				// appId stores four bytes only.
				if (data.getVersion() < appId) {
					out.writeInt(data.getId());
					out.writeUTF(data.getName());
					out.writeUTF(data.getTitle());
					out.writeUTF(data.getText());
					out.writeInt(data.getCount());
					out.writeUTF(data.getLabel());
					out.writeUTF(data.getNote());
					out.writeBoolean(data.isEnabled());
					out.writeInt(data.getType());
					out.writeLong(data.getTime());
				}

				byte[] bytes = byteStream.toByteArray();
				// The store holds a single record: it is added the first time and overwritten as
				// record 1 after that.
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

			}

		}
	}
}
