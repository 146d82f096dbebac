/**
 * A floating damage, heal or mana number over a battle unit; advance() ages it by one per call,
 * up to 11 at most.
 */
public final class CooldownCounter {
	int value;	// 经验或百分比值
	int age = 0;	// 已显示的帧数
	boolean crit;	// 是否暴击
	boolean mana;	// 是否为内力数字

	public CooldownCounter() {
		this.value = 0;
		this.crit = false;
	}

	final void advance() {
		if (this.age >= 11) {
			return;
		}
		++this.age;
	}
}
