// Stand-in for GeckoLib's BakedGeoModel; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A geo json turned into bones and cubes. Bones are looked up by name (the first of a name wins). */
public final class BakedGeoModel {
    private final String source;
    private final List<GeoBone> topLevelBones;
    private final Map<String, GeoBone> bonesByName = new LinkedHashMap<>();
    private final List<GeoBone> allBones = new ArrayList<>();

    public BakedGeoModel(String source, List<GeoBone> topLevelBones) {
        this.source = source;
        this.topLevelBones = Collections.unmodifiableList(new ArrayList<>(topLevelBones));
        for (GeoBone bone : topLevelBones) index(bone);
    }

    private void index(GeoBone bone) {
        bonesByName.putIfAbsent(bone.getName(), bone);
        allBones.add(bone);
        for (GeoBone child : bone.getChildBones()) index(child);
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bonesByName.get(name));
    }

    /** Every bone, parents before children. */
    public List<GeoBone> allBones() {
        return Collections.unmodifiableList(allBones);
    }

    public int boneCount() {
        return allBones.size();
    }

    /** Faces over all cubes of all bones. */
    public int quadCount() {
        int n = 0;
        for (GeoBone bone : allBones)
            for (GeoCube cube : bone.getCubes()) n += cube.quadCount();
        return n;
    }

    @Override
    public String toString() {
        return "BakedGeoModel[" + source + ", " + boneCount() + " bones, " + quadCount() + " quads]";
    }
}
