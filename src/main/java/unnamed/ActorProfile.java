/*
 * Holds an actor's map position, combat stats, level, rewards, score and display strings as public
 * fields, with a private Action supplied at construction.
 */
package unnamed;

public class ActorProfile {
    private final Action stream;
    public int id;
    public int posX;
    public int posY;
    public String title;
    public int speed;
    public int health;
    public int maxHealth;
    public int attack;
    public int defense;
    public int level;
    public int experience;
    public String label;
    public String sprite;
    public String sound;
    public int gold;
    public String icon;
    public int score;

    public ActorProfile(final Action stream) {
        this.stream = stream;
    }
}
