// Stand-in for GeckoLib's EntityModelData; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.model.data;

/** Look angles (degrees) of the entity being drawn, as the renderer hands them to the model. */
public record EntityModelData(float netHeadYaw, float headPitch) {}
