public final class RivalHero extends Hero {
    public int aggression;

    public RivalHero(GameScene scene) throws Exception {
        this.scene = scene;
    }

    public void spawnAt(int x, int y, int dir, int row, int type) throws Exception { }
}
