// Stand-in for Forge's FMLCommonHandler: only the bus that client ticks are posted on.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public final class FMLCommonHandler {

    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    // The Loader gives each load a new bus.
    EventBus bus = new EventBus();

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public EventBus bus() {
        return bus;
    }
}
