// Stand-in for GeckoLib's GeoReplacedEntityRenderer; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.renderer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.util.Color;

/**
 * Draws an entity with a GeckoLib model in place of its vanilla model. One render runs, in order:
 * currentEntity set; render colour; baked model; render type and its buffer; preRender (entity
 * matrix kept, scaleWidth/scaleHeight applied); push; applyRotations; the animation pass
 * (controllers of the instance {@code entity.method_5628()}, then setCustomAnimations); every bone
 * drawn (tracked bones get their world matrix at their pivot); pop; postRender; pop; renderFinal;
 * doPostRenderCleanup. postRender and renderFinal each run the vanilla render, which draws the name
 * label by GeckoLib's own rule (hasLabel).
 */
public abstract class GeoReplacedEntityRenderer<E extends class_1297, T extends GeoAnimatable> extends class_897<E> {
    /** OverlayTexture.DEFAULT_UV: no white flash (u 0), no hurt tint (v 10). */
    private static final int DEFAULT_OVERLAY = 10 << 16;
    /** Average horizontal speed (blocks per tick) from which the entity counts as moving. */
    private static final float MOTION_THRESHOLD = 0.015f;

    protected final GeoModel<T> model;
    protected final T animatable;
    protected E currentEntity;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    /** The matrix the entity was handed to this renderer with (captured in preRender). */
    protected Matrix4f entityRenderTranslations = new Matrix4f();

    private int quadsThisRender;

    public GeoReplacedEntityRenderer(class_5617.class_5618 ctx, GeoModel<T> model, T animatable) {
        super(ctx);
        this.model = model;
        this.animatable = animatable;
    }

    public E getCurrentEntity() {
        return currentEntity;
    }

    /** getTexture(entity) */
    public class_2960 method_3931(E entity) {
        return getTextureLocation(animatable);
    }

    public class_2960 getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    /**
     * hasLabel (GeckoLib's shouldShowName): a living entity's name shows unless it is a mob (here: not a player)
     * without its custom name shown, and only with the HUD shown, for another than the camera entity, carrying no
     * passengers (the label keeps its own 64-block rule); other entities by Minecraft's rule.
     */
    @Override
    protected boolean method_3921(E entity) {
        if (!(entity instanceof class_1309)) return super.method_3921(entity);
        class_310 mc = class_310.method_1551();
        return (entity instanceof class_1657 || entity.method_5733()) && !mc.field_1690.field_1842
                && entity != mc.method_1560() && entity.method_5685().isEmpty();
    }

    @Override
    public void method_3936(E entity, float entityYaw, float partialTick, class_4587 poseStack,
                            class_4597 bufferSource, int packedLight) {
        this.currentEntity = entity;
        defaultRender(poseStack, animatable, bufferSource, entityYaw, partialTick, packedLight);
    }

    protected void defaultRender(class_4587 poseStack, T animatable, class_4597 bufferSource,
                                 float entityYaw, float partialTick, int packedLight) {
        E entity = currentEntity;
        try {
            poseStack.method_22903();
            int colour;
            int packedOverlay = DEFAULT_OVERLAY;
            class_2960 modelResource;
            class_2960 texture;
            BakedGeoModel bakedModel;
            class_4588 buffer;
            boolean popped = false;
            try {
                colour = getRenderColor(animatable, partialTick, packedLight).argbInt();
                modelResource = model.getModelResource(animatable);
                bakedModel = model.getBakedModel(modelResource);
                texture = getTextureLocation(animatable);
                class_1921 renderType = getRenderType(animatable, texture, bufferSource, partialTick);
                buffer = renderType == null ? null : bufferSource.method_23000(renderType);
                quadsThisRender = 0;

                preRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight,
                        packedOverlay, colour);
                actuallyRender(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, entityYaw,
                        partialTick, packedLight, packedOverlay, colour);
                postRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight,
                        packedOverlay, colour);
                poseStack.method_22909();
                popped = true;
            } finally {
                if (!popped) poseStack.method_22909();
            }
            renderFinal(poseStack, animatable, bakedModel, bufferSource, buffer, partialTick, packedLight,
                    packedOverlay, colour);

            if (entity != null) {
                RenderReport report = new RenderReport(modelResource, bakedModel.boneCount(),
                        quadsThisRender, clipsOf(animatable, entity.method_5628()));
                recordDraw(entity, report.describe() + (scaleWidth != 1 || scaleHeight != 1
                        ? " scale=" + scaleWidth + (scaleHeight != scaleWidth ? "x" + scaleHeight : "") : "")
                        + clipFiles(animatable, entity.method_5628()));
            }
        } finally {
            doPostRenderCleanup();
        }
    }

    /** Keeps the entity's matrix for tracked bones and applies the renderer's scale. */
    public void preRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource,
                          class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int colour) {
        this.entityRenderTranslations = new Matrix4f(poseStack.method_23760().method_23761());
        if (!isReRender && (scaleWidth != 1 || scaleHeight != 1))
            poseStack.method_22905(scaleWidth, scaleHeight, scaleWidth);
    }

    protected void actuallyRender(class_4587 poseStack, T animatable, BakedGeoModel bakedModel,
                                  class_1921 renderType, class_4597 bufferSource, class_4588 buffer,
                                  float entityYaw, float partialTick, int packedLight, int packedOverlay,
                                  int colour) {
        E entity = currentEntity;
        poseStack.method_22903();
        try {
            renderEntityModel(poseStack, animatable, bakedModel, buffer, entity, entityYaw, partialTick, packedLight,
                    packedOverlay, colour);
        } finally {
            poseStack.method_22909();
        }
    }

    private void renderEntityModel(class_4587 poseStack, T animatable, BakedGeoModel bakedModel, class_4588 buffer,
                                   E entity, float entityYaw, float partialTick, int packedLight, int packedOverlay,
                                   int colour) {
        class_1309 living = entity instanceof class_1309 l ? l : null;
        float lerpBodyRot = living != null ? lerpDegrees(partialTick, living.field_6220, living.field_6283) : entityYaw;
        float lerpHeadRot = living != null ? lerpDegrees(partialTick, living.field_6259, living.field_6241) : lerpBodyRot;
        float netHeadYaw = lerpHeadRot - lerpBodyRot;
        float headPitch = entity.field_6004 + partialTick * (entity.method_36455() - entity.field_6004);
        float nativeScale = living != null ? living.method_55693() : 1f;
        float ageInTicks = entity.field_6012 + partialTick;

        applyRotations(animatable, poseStack, ageInTicks, lerpBodyRot, partialTick, nativeScale);

        class_243 velocity = entity.method_18798();
        float avgVelocity = (float) ((Math.abs(velocity.field_1352) + Math.abs(velocity.field_1350)) / 2.0);
        AnimationState<T> state = new AnimationState<>(animatable, animatable.getTick(entity) + partialTick,
                partialTick, avgVelocity >= MOTION_THRESHOLD);
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(-netHeadYaw, -headPitch));
        model.handleAnimations(animatable, entity.method_5628(), state);

        poseStack.method_22904(0, 0.01f, 0);
        if (buffer != null) {
            for (GeoBone bone : bakedModel.topLevelBones())
                renderRecursively(poseStack, animatable, bone, buffer, packedLight, packedOverlay, colour);
        } else {
            for (GeoBone bone : bakedModel.topLevelBones())
                trackRecursively(poseStack, bone);
        }
    }

    /** Faces the model along the body yaw and applies the entity's own scale. */
    protected void applyRotations(T animatable, class_4587 poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        poseStack.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
        if (nativeScale != 1f) poseStack.method_22905(nativeScale, nativeScale, nativeScale);
    }

    /** entityCutoutNoCull of the texture. */
    public class_1921 getRenderType(T animatable, class_2960 texture, class_4597 bufferSource, float partialTick) {
        return class_1921.method_23578(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /** Draws one bone, its cubes and its children, under its own transform. */
    protected void renderRecursively(class_4587 poseStack, T animatable, GeoBone bone, class_4588 buffer,
                                     int packedLight, int packedOverlay, int colour) {
        poseStack.method_22903();
        prepMatrixForBone(poseStack, bone);
        for (GeoCube cube : bone.getCubes()) renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
        for (GeoBone child : bone.getChildBones())
            renderRecursively(poseStack, animatable, child, buffer, packedLight, packedOverlay, colour);
        poseStack.method_22909();
    }

    /** Without a buffer nothing is drawn, but tracked bones still get their matrices. */
    private void trackRecursively(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22903();
        prepMatrixForBone(poseStack, bone);
        for (GeoBone child : bone.getChildBones()) trackRecursively(poseStack, child);
        poseStack.method_22909();
    }

    /**
     * Offset, then rotation (Z, Y, X) and scale about the pivot; pixels become blocks. A tracked
     * bone gets its matrix at the pivot, after the rotation and scale (so its world position is
     * the pivot's).
     */
    protected void prepMatrixForBone(class_4587 poseStack, GeoBone bone) {
        poseStack.method_22904(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.method_22904(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0) poseStack.method_22907(new Quaternionf().rotationZ(bone.getRotZ()));
        if (bone.getRotY() != 0) poseStack.method_22907(new Quaternionf().rotationY(bone.getRotY()));
        if (bone.getRotX() != 0) poseStack.method_22907(new Quaternionf().rotationX(bone.getRotX()));
        if (bone.getScaleX() != 1 || bone.getScaleY() != 1 || bone.getScaleZ() != 1)
            poseStack.method_22905(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        if (bone.isTrackingMatrices()) trackBone(poseStack, bone);
        poseStack.method_22904(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    /**
     * World matrix of the bone: its matrix relative to the one the entity was handed over with,
     * moved to the entity's position.
     */
    protected void trackBone(class_4587 poseStack, GeoBone bone) {
        Matrix4f pose = poseStack.method_23760().method_23761();
        Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(pose);
        class_243 pos = currentEntity.method_19538();
        Matrix4f world = new Matrix4f().translation((float) pos.field_1352, (float) pos.field_1351,
                (float) pos.field_1350).mul(local);
        bone.setWorldSpaceMatrix(world);
    }

    protected void renderCube(class_4587 poseStack, GeoCube cube, class_4588 buffer, int packedLight,
                              int packedOverlay, int colour) {
        Vector3f rot = cube.rotation();
        boolean rotated = rot.x != 0 || rot.y != 0 || rot.z != 0;
        if (rotated) {
            Vector3f pivot = cube.pivot();
            poseStack.method_22903();
            poseStack.method_22904(pivot.x, pivot.y, pivot.z);
            if (rot.z != 0) poseStack.method_22907(new Quaternionf().rotationZ(rot.z));
            if (rot.y != 0) poseStack.method_22907(new Quaternionf().rotationY(rot.y));
            if (rot.x != 0) poseStack.method_22907(new Quaternionf().rotationX(rot.x));
            poseStack.method_22904(-pivot.x, -pivot.y, -pivot.z);
        }
        Matrix4f pose = poseStack.method_23760().method_23761();
        Matrix3f normalMatrix = poseStack.method_23760().method_23762();
        Vector4f p = new Vector4f();
        Vector3f n = new Vector3f();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            normalMatrix.transform(n.set(quad.normal()));
            if (n.lengthSquared() > 0) n.normalize();
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f v = vertex.position();
                pose.transform(p.set(v.x, v.y, v.z, 1f));
                buffer.method_23919(p.x, p.y, p.z, colour, vertex.texU(), vertex.texV(), packedOverlay,
                        packedLight, n.x, n.y, n.z);
            }
            quadsThisRender++;
        }
        if (rotated) poseStack.method_22909();
    }

    /** Runs inside the renderer's matrix scope; the vanilla render (name label) runs here. */
    public void postRender(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource,
                           class_4588 buffer, boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, int colour) {
        if (!isReRender) super.method_3936(currentEntity, 0, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Runs after the matrices are popped, with tracked bones' world matrices filled. */
    public void renderFinal(class_4587 poseStack, T animatable, BakedGeoModel model, class_4597 bufferSource,
                            class_4588 buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        super.method_3936(currentEntity, 0, partialTick, poseStack, bufferSource, packedLight);
    }

    public void doPostRenderCleanup() {
        this.currentEntity = null;
    }

    private static float lerpDegrees(float delta, float start, float end) {
        float diff = end - start;
        diff = diff % 360f;
        if (diff >= 180f) diff -= 360f;
        if (diff < -180f) diff += 360f;
        return start + delta * diff;
    }

    private Map<String, String> clipsOf(T animatable, long instanceId) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Map<String, String> clips = new LinkedHashMap<>();
        for (Map.Entry<String, AnimationController<T>> e : manager.getAnimationControllers().entrySet())
            clips.put(e.getKey(), e.getValue().describeClip());
        return Collections.unmodifiableMap(clips);
    }

    /** The animation files the playing clips were read from, for the frame summary: " from=file,...". */
    private String clipFiles(T animatable, long instanceId) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        java.util.Set<String> files = new java.util.LinkedHashSet<>();
        for (AnimationController<T> c : manager.getAnimationControllers().values()) {
            if (c.getCurrentAnimation() != null) files.add(GeckoLibCache.sourceOf(c.getCurrentAnimation()));
        }
        return files.isEmpty() ? "" : " from=" + String.join(",", files);
    }

    /**
     * One render: the geo used, the model's bone count, the quads sent to the buffer, and per
     * controller the clip it shows (AnimationController.describeClip; null when stopped).
     */
    public record RenderReport(class_2960 model, int bones, int quads, Map<String, String> clips) {
        public String describe() {
            StringBuilder sb = new StringBuilder("geckolib ").append(GeckoLibCache.key(model))
                    .append(" bones=").append(bones).append(" quads=").append(quads).append(" clips={");
            boolean first = true;
            for (Map.Entry<String, String> e : clips.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(e.getKey()).append('=').append(e.getValue() == null ? "-" : e.getValue());
            }
            return sb.append('}').toString();
        }
    }
}
