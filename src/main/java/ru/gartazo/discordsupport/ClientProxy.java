/*
 * Client-side proxy: after the shared initialization it starts the Discord presence controller and
 * registers it on the FML event bus, so the controller's tick handler runs on every client tick.
 */
package ru.gartazo.discordsupport;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import ru.gartazo.discordsupport.client.ClientPresenceController;

@SideOnly(Side.CLIENT)
public final class ClientProxy extends CommonProxy {

    private final ClientPresenceController presenceController = new ClientPresenceController();

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        presenceController.start();
        FMLCommonHandler.instance().bus().register(presenceController);
    }
}
