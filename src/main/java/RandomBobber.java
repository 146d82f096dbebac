/**
 * Random drifting values: each tick() counts speed down and, once it reaches zero or below,
 * refills it to about twice the screen height. Meanwhile amplitude rises toward the screen width
 * and then falls back toward zero, with phase recording the direction.
 */
public final class RandomBobber
{
	int amplitude;
	int speed;
	private int phase;
	private int baseW;
	private int baseH;

	public RandomBobber() {
        this.baseW = GameCanvas.screenWidth;
        this.baseH = GameCanvas.screenHeight;
        this.amplitude = GfxUtil.randomInt(GameScreen.random, this.baseW);
        this.speed = GfxUtil.randomInt(GameScreen.random, this.baseH * 3 / 2);
        this.phase = GfxUtil.randomInt(GameScreen.random, 2);
	}

	final void tick() {
        if (this.speed > 0) {
            this.speed -= GfxUtil.randomInt(GameScreen.random, 3);
        } else {
            this.speed = 2 * this.baseH - GfxUtil.randomInt(GameScreen.random, this.baseH / 2);
        }
        // The phase flips only on a tick where the bound is already met, so amplitude can pass its
        // bound by one step first.
        if (this.phase == 0) {
            if (this.amplitude < this.baseW) {
                this.amplitude += 2 + GfxUtil.randomInt(GameScreen.random, 3);
            } else {
                this.phase = 1;
            }
            return;
        }
        if (this.phase == 1) {
            if (this.amplitude > 0) {
                this.amplitude -= 1 + GfxUtil.randomInt(GameScreen.random, 3);
            } else {
                this.phase = 0;
            }
        }
	}
}
