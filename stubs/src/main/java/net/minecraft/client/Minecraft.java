// Stand-in for the Minecraft client: the game state that the Loader sets from typed lines.
package net.minecraft.client;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    // Null in the main menu; serverData is null in a local world too.
    public WorldClient field_71441_e;
    public EntityClientPlayerMP field_71439_g;
    public ServerData serverData;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public ServerData func_147104_D() {
        return serverData;
    }
}
