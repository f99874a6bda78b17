package app.anim;

/**
 * Banner size in dp, chosen by name from the ad config (see AdManager.setupAd). A width of -1
 * means the full width and a height of -2 an automatic height, as in the "FULLxAUTO" names.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50, "320x50_as");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "468x60_as");
    public static final AdSize BIG_RECTANGLE = new AdSize(336, 280, "336x280_as");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "300x250_as");
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "160x600_as");
    public static final AdSize SMART_BANNER = new AdSize(-1, -2, "FULLxAUTO_as");
    public static final AdSize FLUID = new AdSize(-1, -2, "fluid");

    public final int width;
    public final int height;
    public final String name;

    public AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }
}
