// Stand-in for the data of the server played on.
package net.minecraft.client.multiplayer;

public class ServerData {

    public final String address;

    public ServerData(String address) {
        this.address = address;
    }
}
