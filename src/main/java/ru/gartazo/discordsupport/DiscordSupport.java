/*
 * Mod entry point: declares the mod to FML and forwards the pre-init and init lifecycle events to
 * a sided proxy. FML injects ClientProxy on the client and CommonProxy on a dedicated server.
 * Because remote versions accept "*", the other side of a connection does not need a matching mod
 * version.
 */
package ru.gartazo.discordsupport;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
    modid = DiscordSupport.MODID,
    version = Tags.VERSION,
    name = DiscordSupport.NAME,
    acceptedMinecraftVersions = "[1.7.10]",
    acceptableRemoteVersions = "*"
)
public final class DiscordSupport {

    public static final String MODID = "discordsupport";
    public static final String NAME = "DiscordSupport";
    /**
     * Shared logger that the other classes write to.
     */
    public static final Logger LOG = LogManager.getLogger(MODID);

    @SidedProxy(
        clientSide = "ru.gartazo.discordsupport.ClientProxy",
        serverSide = "ru.gartazo.discordsupport.CommonProxy"
    )
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
    }
}
