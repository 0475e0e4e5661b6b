// Stand-in for the client's player: name and health.
package net.minecraft.client.entity;

public class EntityClientPlayerMP {

    private final String name;
    private final float health;
    private final float maxHealth;

    public EntityClientPlayerMP(String name, float health, float maxHealth) {
        this.name = name;
        this.health = health;
        this.maxHealth = maxHealth;
    }

    public String func_70005_c_() {
        return name;
    }

    /**
     * Fixed at construction, unlike the game's player, whose health changes in play.
     */
    public float func_110143_aJ() {
        return health;
    }

    public float func_110138_aP() {
        return maxHealth;
    }
}
