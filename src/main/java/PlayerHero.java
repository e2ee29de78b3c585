public final class PlayerHero extends Hero {
    public boolean invincible;

    public PlayerHero(GameScene scene) throws Exception {
        this.scene = scene;
    }

    public void placeAt(int x, int y, int dir, int side, int unused) throws Exception { }
}
