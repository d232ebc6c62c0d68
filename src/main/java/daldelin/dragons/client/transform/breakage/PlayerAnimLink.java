package daldelin.dragons.client.transform.breakage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;

import daldelin.dragons.DaldelinDragons;

/**
 * Мостик сгибания костей модели игрока через playerAnimator. На каждого игрока
 * регистрируется свой слой анимации, который читает позу из {@link PoseSource}
 * и кладёт её на кости модели.
 *
 * <p>Всё — только через рефлексию и динамический прокси. Используемый контракт:
 * {@code IAnimation} — isActive(), tick(), setupAnim(float),
 * get3DTransform(name, TransformType, tick, Vec3f)→Vec3f, getFirstPersonMode(),
 * getFirstPersonConfiguration(); {@code TransformType}: константы
 * POSITION/ROTATION/BEND/SCALE; {@code Vec3f}: getX/getY/getZ;
 * слой берётся из {@code PlayerAnimationAccess.getPlayerAnimLayer(class_742)}.
 * Сбой внутри слоя → {@link #failLater} (слоты чистятся в {@link #tickCleanup}),
 * сбой при регистрации → {@link #fail}; отсутствие библиотеки — info в лог,
 * превращение идёт без сгибания костей.
 */
@Environment(EnvType.CLIENT)
public final class PlayerAnimLink {

    /** Приоритет слоя в стеке анимаций. */
    private static final int PRIORITY = 3000;

    /** Индексы каналов трансформации (порядок POSITION/ROTATION/BEND/SCALE). */
    public static final int CH_POSITION = 0;
    public static final int CH_ROTATION = 1;
    public static final int CH_BEND = 2;
    public static final int CH_SCALE = 3;

    /** Источник позы для слоя. */
    @Environment(EnvType.CLIENT)
    public interface PoseSource {
        /** Источник активен — иначе слой выключен и игрок играет обычную анимацию. */
        boolean active();

        /** Вызывается из setupAnim слоя с дробной частью тика. */
        void frame(float tickDelta);

        /**
         * Изменить значения канала кости в {@code values}. Вернуть {@code false} —
         * кость остаётся с исходным значением.
         */
        boolean transform(String boneName, int ch, float[] values);
    }

    /** Найденное через рефлексию API playerAnimator; {@link #tryResolve} вернёт null при любом промахе. */
    @Environment(EnvType.CLIENT)
    private static final class Api {
        private final Class<?> iAnimation;
        private final Method getPlayerAnimLayer;
        private final Method addAnimLayer;
        private final Method removeLayer;
        private final Method vecX, vecY, vecZ;
        private final Constructor<?> newVec3f;
        private final Constructor<?> newFirstPersonConfig;
        private final Object firstPersonNone;
        private final Object[] channels; // порядок CH_*

        private Api() throws Exception {
            ClassLoader cl = PlayerAnimLink.class.getClassLoader();
            // initialize=false loads the class without running its static initializers.
            Class<?> iAnim = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.IAnimation", false, cl);
            Class<?> access = Class.forName(
                    "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess", false, cl);
            Class<?> stack = Class.forName(
                    "dev.kosmx.playerAnim.api.layered.AnimationStack", false, cl);
            Class<?> vec3f = Class.forName(
                    "dev.kosmx.playerAnim.core.util.Vec3f", false, cl);
            Class<?> transformType = Class.forName(
                    "dev.kosmx.playerAnim.api.TransformType", false, cl);
            Class<?> fpMode = Class.forName(
                    "dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode", false, cl);
            Class<?> fpConfig = Class.forName(
                    "dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration", false, cl);

            this.iAnimation = iAnim;
            // Signatures must match exactly; a mismatch throws NoSuchMethodException and the whole
            // API resolves to null.
            this.getPlayerAnimLayer = access.getMethod("getPlayerAnimLayer", class_742.class);
            this.addAnimLayer = stack.getMethod("addAnimLayer", int.class, iAnim);
            this.removeLayer = stack.getMethod("removeLayer", iAnim);
            this.newVec3f = vec3f.getConstructor(float.class, float.class, float.class);
            this.vecX = vec3f.getMethod("getX");
            this.vecY = vec3f.getMethod("getY");
            this.vecZ = vec3f.getMethod("getZ");
            this.firstPersonNone = fpMode.getField("NONE").get(null);
            this.newFirstPersonConfig = fpConfig.getConstructor();
            // The array is indexed by the CH_* constants, so each constant's value must match the
            // slot its field is stored in here.
            this.channels = new Object[4];
            channels[CH_POSITION] = transformType.getField("POSITION").get(null);
            channels[CH_ROTATION] = transformType.getField("ROTATION").get(null);
            channels[CH_BEND] = transformType.getField("BEND").get(null);
            channels[CH_SCALE] = transformType.getField("SCALE").get(null);
        }

        /** Индекс канала по константе TransformType; -1 — неизвестный канал. */
        int channelOf(Object transformType) {
            for (int i = 0; i < channels.length; i++) {
                // Compared by identity against the constants read in the constructor; a type not
                // among them yields -1 and the bone keeps its value.
                if (channels[i] == transformType) {
                    return i;
                }
            }
            return -1;
        }

        /** Компонента Vec3f по геттеру. */
        float num(Method getter, Object vec) throws Exception {
            return ((Number) getter.invoke(vec)).floatValue();
        }

        /** null при любом промахе рефлексии — фича просто отключается. */
        static Api tryResolve() {
            try {
                return new Api();
            } catch (Throwable t) {
                DaldelinDragons.LOGGER.info("[DaldelinDragons] playerAnimator не найден "
                        + "— превращение без ломки костей");
                return null;
            }
        }
    }

    /**
     * Resolved once when this class is loaded; if null, the feature stays off for the rest of the
     * run.
     */
    private static final Api API = Api.tryResolve();

    /** Связка хоть раз упала — дальше слои не регистрируются. */
    private static volatile boolean broken;

    /**
     * Слот: владелец (слабая ссылка, чтобы не удерживать игрока от GC)
     * + добавленный в стек слой-прокси.
     */
    @Environment(EnvType.CLIENT)
    private record Slot(WeakReference<class_742> owner, Object layer) {
    }

    private static final Map<UUID, Slot> SLOTS = new ConcurrentHashMap<>();

    private PlayerAnimLink() {
    }

    /** playerAnimator есть и ещё не упал — можно звать attach/detach. */
    public static boolean available() {
        return API != null && !broken;
    }

    /** Есть ли у игрока зарегистрированный слой. */
    public static boolean attached(class_742 player) {
        if (player == null) return false;
        Slot slot = SLOTS.get(player.method_5667());
        // Identity against the live object: a new player object with the same UUID, or a collected
        // owner, counts as not attached.
        return slot != null && slot.owner().get() == player;
    }

    /**
     * Зарегистрировать источник позы на игрока. Идемпотентно; другой объект
     * игрока с тем же UUID перерегистрируется с нуля.
     *
     * @return true — слой добавлен; false — отказ
     */
    public static boolean attach(class_742 player, PoseSource source) {
        if (!available() || player == null || source == null) return false;
        try {
            UUID uuid = player.method_5667();
            Slot slot = SLOTS.get(uuid);
            if (slot != null) {
                if (slot.owner().get() == player) return true; // уже добавлен
                detach(uuid);   // слот другого объекта с тем же UUID — снять со стека
            }
            Object stack = API.getPlayerAnimLayer.invoke(null, player);
            // The proxy is defined in the same class loader that the interface was resolved from.
            Object layer = Proxy.newProxyInstance(
                    PlayerAnimLink.class.getClassLoader(),
                    new Class<?>[]{API.iAnimation},
                    new Handler(source));
            API.addAnimLayer.invoke(stack, PRIORITY, layer);
            // The slot is recorded only after addAnimLayer succeeded, so a throw leaves no slot
            // behind.
            SLOTS.put(uuid, new Slot(new WeakReference<>(player), layer));
            return true;
        } catch (Throwable t) {
            // fail also removes every layer already added.
            fail(t);
            return false;
        }
    }

    /** Снять слой игрока. */
    public static void detach(UUID uuid) {
        // The slot is removed before touching the stack, so it is gone even if removing the layer
        // throws or the owner was already collected.
        Slot slot = SLOTS.remove(uuid);
        if (slot == null || API == null) return;
        class_742 owner = slot.owner().get();
        if (owner == null) return;
        try {
            Object stack = API.getPlayerAnimLayer.invoke(null, owner);
            API.removeLayer.invoke(stack, slot.layer());
        } catch (Throwable ignore) {
            // ошибка снятия слоя не критична
        }
    }

    /** Снять все слои. */
    public static void clear() {
        // Iterates a snapshot because detach removes keys from the same map.
        for (UUID uuid : List.copyOf(SLOTS.keySet())) {
            detach(uuid);
        }
        // Also drops slots added while the loop was running.
        SLOTS.clear();
    }

    /** Первый сбой внутри слоя: warn в лог, слоты вычищаются в {@link #tickCleanup}. */
    private static void failLater(Throwable t) {
        // Only the first failure is logged; later ones return at once.
        if (broken) return;
        broken = true;
        DaldelinDragons.LOGGER.warn("[DaldelinDragons] playerAnimator отказал — превращение "
                + "пойдёт без ломки", t);
    }

    /** Дочищает слоты после {@link #failLater}. */
    public static void tickCleanup() {
        // Does nothing until the link is broken; it must be called regularly for the slots to be
        // emptied.
        if (!broken || SLOTS.isEmpty()) return;
        for (UUID uuid : List.copyOf(SLOTS.keySet())) {
            Slot slot = SLOTS.remove(uuid);
            if (slot == null || API == null) continue;
            class_742 owner = slot.owner().get();
            if (owner == null) continue;
            try {
                Object stack = API.getPlayerAnimLayer.invoke(null, owner);
                API.removeLayer.invoke(stack, slot.layer());
            } catch (Throwable ignore) {
                // ошибка снятия слоя не критична
            }
        }
    }

    /** Сбой при регистрации слоя: выключить связку и сразу снять все слои. */
    private static void fail(Throwable t) {
        if (broken) return;
        // Set before clearing, so attach calls made meanwhile already see available() as false.
        broken = true;
        // снять то, что уже добавлено
        clear();
        DaldelinDragons.LOGGER.warn("[DaldelinDragons] playerAnimator отказал — превращение "
                + "пойдёт без ломки", t);
    }

    /**
     * Обработчик прокси-слоя. Остальные методы интерфейса — через
     * {@link InvocationHandler#invokeDefault}, методы Object — по идентичности.
     * Любой бросок внутри → {@link PlayerAnimLink#failLater} и нейтральный результат.
     */
    @Environment(EnvType.CLIENT)
    private static final class Handler implements InvocationHandler {

        private final PoseSource source;
        /**
         * One buffer per layer, reused by every get3DTransform call; its values matter only until
         * that call returns.
         */
        private final float[] io = new float[3];

        Handler(PoseSource source) {
            this.source = source;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return invoke0(proxy, method, args);
            } catch (Throwable t) {
                failLater(t);
                // нейтральные значения: слой выключен, get3DTransform возвращает
                // исходное значение кости
                return switch (method.getName()) {
                    case "isActive" -> false;
                    // The caller's own default vector, so a failing layer leaves the bone as it
                    // was.
                    case "get3DTransform" -> args[3];
                    case "getFirstPersonMode" -> API.firstPersonNone;
                    case "getFirstPersonConfiguration" -> API.newFirstPersonConfig.newInstance();
                    default -> null;
                };
            }
        }

        private Object invoke0(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "isActive":
                    return source.active();
                case "tick":
                    return null;
                case "setupAnim":
                    source.frame(((Number) args[0]).floatValue());
                    return null;
                case "get3DTransform": {
                    // Argument order is name, transform type, tick, default vector; the default is
                    // returned unchanged whenever the source declines.
                    Object defaultValue = args[3];
                    int ch = API.channelOf(args[1]);
                    if (ch < 0) return defaultValue;   // неизвестный канал
                    io[0] = API.num(API.vecX, defaultValue);
                    io[1] = API.num(API.vecY, defaultValue);
                    io[2] = API.num(API.vecZ, defaultValue);
                    // The source edits io in place; its x, y, z become the new vector.
                    if (!source.transform((String) args[0], ch, io)) return defaultValue;
                    return API.newVec3f.newInstance(io[0], io[1], io[2]);
                }
                case "getFirstPersonMode":
                    return API.firstPersonNone;
                case "getFirstPersonConfiguration":
                    return API.newFirstPersonConfig.newInstance();
                case "equals":
                    // Equality and hash use identity, so removeLayer finds exactly this proxy.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "DaldelinDragonsBreak";
                default: {
                    // прочие методы — реализация по умолчанию из интерфейса
                    try {
                        // A method without a default body throws here and gets null.
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    } catch (Throwable e) {   // метод без реализации по умолчанию
                        return null;
                    }
                }
            }
        }
    }
}
