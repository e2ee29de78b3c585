import javax.microedition.lcdui.Graphics;

public abstract class Hero extends Vehicle {
    public int restState, runState, action, halfHeight, hitDepth, attackRangeX, attackRangeY, footX, viewRange;
    public boolean reachedGoal, bonusTaken, dazed, fleeing, gotHit, gotPickup, wantsJump, gotKey, inTrigger;
    public int bonusTimer, stageRate, pauseTimer;

    public void beforeMove() throws Exception { }
    public void afterSteer() throws Exception { }
    public void collide() throws Exception { }
    public void afterCollide() throws Exception { }
    public boolean isHurt() { return false; }
    public boolean overlaps(Sprite s) { return false; }
    public boolean overlaps(int x, int y, int w, int h) { return false; }
    public void setState(int n) { state = n; }
    public void setAnimation(int n) { }
    public void setPose(int n) { }
    public void onLand() throws Exception { }
    public void onBlocked() throws Exception { }
    public void onAirHit() throws Exception { }
    public void onWallSlide() throws Exception { }
    public void onGroundSlide() throws Exception { }
    public void onStumble() throws Exception { }
}
