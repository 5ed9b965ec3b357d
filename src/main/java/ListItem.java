// An item of a GameScreen list: a menu row, a button or an arrow.
final class ListItem {
    int id;
    int kind;
    int index;
    int flags;
    int anchorFlags;
    int x;
    int y;
    int targetX;
    int targetY;
    int width;
    int height;
    int layer;
    int group;
    int order;
    int lastEvent;
    int lastEventTime;
    String label;
    int[] extra;
    int[] history;
    boolean locked;
    boolean hidden;
    boolean movable;
    boolean visible;
    boolean dirty;
    boolean fixed;
    boolean disabled;
}
