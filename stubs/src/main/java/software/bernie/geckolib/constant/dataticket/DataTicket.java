// Stand-in for GeckoLib's DataTicket; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.constant.dataticket;

/** A typed key for a value a renderer passes to the animation handlers. */
public final class DataTicket<D> {
    private final String id;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}
