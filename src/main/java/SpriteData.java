// 魔法/动画效果类
public final class SpriteData {
    int width;          // 宽度?
    int height;         // 高度?
    int count;          // 帧数?
    int[] indices;      // 帧位置索引表?
    IconPainter[] frames;  // 帧模板?
    int duration;       // 帧延迟?
    int index;           //当前帧?
    BattleUnit head;        //精灵链表头?
    BattleUnit[] children;        //数组形式精灵链表?
    boolean flipped    //水平翻转?
                     = false;
    boolean looping    //循环标记,
                     = false;   //播放1次后删除魔法?
}
