// Stand-in for Forge's @SideOnly, a marker here.
package cpw.mods.fml.relauncher;

public @interface SideOnly {

    Side value();
}
