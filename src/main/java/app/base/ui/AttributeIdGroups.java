/*
 * Groups fixed integer attribute identifiers into static arrays, so other code can pass a whole
 * set through one field name. Each array is created once when the class loads, and every caller
 * shares that same instance; there are no methods.
 */
package app.base.ui;

public final class AttributeIdGroups {

    public static final int[] attrSetA = new int[] {2130969057};
    public static final int[] attrSetB = new int[] {2130969035, 2130969036, 2130969037,
            2130969038, 2130969039, 2130969040, 2130969041};
    public static final int[] attrSetC = new int[] {2130968784, 2130968785,
            2130968786, 2130968787, 2130968788, 2130968789,
            2130968790, 2130968791, 2130968792};
    public static final int[] attrSetD = new int[] {2130968920,
            2130968996, 2130969001,
            2130969045, 2130969055, 2130969248, 2130969249};
    public static final int[] seekBarRangeSelector = new int[] {2130968993, 2130968997,
            2130969000, 2130969002};
    public static final int[] textWithLabel = new int[] {2130968822, 2130968869};
}
