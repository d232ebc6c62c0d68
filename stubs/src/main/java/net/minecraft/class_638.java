// Stand-in for Minecraft's ClientWorld (class_638); not served by any registry. Only what the mod calls, plus the
// calls the host uses to add, remove and tick entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_638 extends class_1937 {
    private final List<class_1297> entities = new ArrayList<>();
    private final List<class_742> players = new ArrayList<>();

    public class_638() {
        super(true);
    }

    @Override
    public List<class_742> method_18456() {
        return Collections.unmodifiableList(players);
    }

    public Iterable<class_1297> method_18112() {
        return Collections.unmodifiableList(entities);
    }

    public void addEntity(class_1297 entity) {
        if (entities.contains(entity)) return;
        entities.add(entity);
        if (entity instanceof class_742 p) players.add(p);
    }

    /** Takes the entity out of the world: it leaves its vehicle and its passengers leave it. */
    public void removeEntity(class_1297 entity) {
        if (!entities.remove(entity)) return;
        if (entity instanceof class_742 p) players.remove(p);
        entity.method_5848();
        for (class_1297 passenger : new ArrayList<>(entity.method_5685())) passenger.method_5848();
        entity.setRemoved();
    }

    /** One game tick of every entity; passengers tick after their vehicle and are put on its seat. */
    public void tickEntities() {
        for (class_1297 e : new ArrayList<>(entities)) {
            if (e.method_31481() || e.method_5765()) continue;
            e.method_22862();
            e.field_6012++;
            e.method_5773();
            tickPassengers(e);
        }
    }

    private void tickPassengers(class_1297 vehicle) {
        for (class_1297 passenger : new ArrayList<>(vehicle.method_5685())) {
            if (passenger.method_31481() || passenger.method_5854() != vehicle) continue;
            passenger.method_22862();
            passenger.field_6012++;
            passenger.method_5842();
            tickPassengers(passenger);
        }
    }
}
