package appinfo;

/**
 * Risk state of one app as the risk provider reports it: the risk name, the level title shown to
 * the user, the colour resource of that level and the control description.
 */
public class AppState {
    private final String name;
    private final String level;
    private final int levelColor;
    private final String description;

    public AppState(String name, String level, int levelColor, String description) {
        this.name = name;
        this.level = level;
        this.levelColor = levelColor;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    public int getLevelColor() {
        return levelColor;
    }

    public String getDescription() {
        return description;
    }
}
