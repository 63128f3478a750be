// The mixin agent: plays Forge's part of loading mixins. It boots the real Mixin library with a
// small service (class bytes read from the class path), adds the mixin configs that the jars'
// manifests name in MixinConfigs, moves Mixin to its DEFAULT phase, and transforms each varmite
// class as it loads.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinAgent implements ClassFileTransformer {
    private static volatile IMixinTransformer transformer;

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Only classes whose internal name starts with varmite/ reach Mixin here, so mixins aimed
        // at any other class are never applied, unlike under Forge, where game classes are mixin
        // targets too.
        if (name == null || !name.startsWith("varmite/")) {
            return null;
        }
        try {
            String className = name.replace('/', '.');
            return transformer.transformClassBytes(className, className, bytes);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /** The Mixin service: classes and their bytes come from the class path. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();

        public String getName() {
            return "game stand-in";
        }

        public boolean isValid() {
            return true;
        }

        @Override
        public void offer(IMixinInternal internal) {
            if (internal instanceof IMixinTransformerFactory factory) {
                transformer = factory.createTransformer();
            }
            super.offer(internal);
        }

        @Override
        protected ILogger createLogger(String name) {
            return new LoggerAdapterConsole(name) {
                @Override
                public void catching(Level level, Throwable t) {
                    // Mixin follows each caught error with its own warning; the trace is left out.
                }
            };
        }

        public IClassProvider getClassProvider() {
            return this;
        }

        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        public IClassTracker getClassTracker() {
            return null;
        }

        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        public InputStream getResourceAsStream(String name) {
            return LOADER.getResourceAsStream(name);
        }

        /**
         * The class path is reported empty, where a launcher's service lists its class path URLs;
         * classes and resources are still found through the system class loader.
         */
        public URL[] getClassPath() {
            return new URL[0];
        }

        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LOADER);
        }

        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, LOADER);
        }

        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, LOADER);
        }

        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        /**
         * The runTransformers flag is ignored and the node always comes from the raw class file on
         * the class path, whereas Mixin's launcher services hand back the bytes as other
         * transformers left them when the flag is true; readerFlags goes straight to
         * ClassReader.accept.
         */
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(((Key) key).name());
        }

        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        public String getPropertyString(IPropertyKey key, String defaultValue) {
            return String.valueOf(values.getOrDefault(((Key) key).name(), defaultValue));
        }
    }
}
