// Stand-in for Forge's tick events; the Loader posts a ClientTickEvent START and END each client tick.
package cpw.mods.fml.common.gameevent;

public class TickEvent {

    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {

        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
