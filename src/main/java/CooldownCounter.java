/**
 * A counter that advance() raises by one per call, up to 11 at most.
 */
public final class CooldownCounter {
	int value;	// 经验或百分比值
	int level = 0;	// 人物等级
	boolean active;	// 状态
	boolean done;	// 是否正在升级

	public CooldownCounter() {
		this.value = 0;
		this.active = false;
	}

	final void advance() {
		if (this.level >= 11) {
			return;
		}
		++this.level;
	}
}
