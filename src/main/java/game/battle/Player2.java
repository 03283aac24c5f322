package game.battle;

// Unit subclass that enables its buffers on creation and has its own minimal reset path.
public final class Player2 extends Unit {
    public Player2(GameContext game) {
        super(game);
        initBuffers(true);
    }

    /**
     * Clears state slot 13 before reloading unit data, so the reload starts from that cleared
     * value.
     */
    final void reset() {
        this.state[13] = 0;
        this.loadUnitData(1, 1, false);
    }

}
