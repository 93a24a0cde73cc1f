// Stand-in for the host's i18n resources: the plugins' i18n properties files, read with MessageFormat.
package standin.host.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runner registers each i18n resource of a plugin's descriptor (a base name such as
 * "i18n/ium-automation" or "com.example.i18n", read as base[_lang[_COUNTRY]].properties). A key is
 * looked up in the bundles latest registered first; a missing key answers the key. Arguments are
 * filled in with MessageFormat; without arguments the text is returned as written.
 */
public final class I18nBundles {

    private static final List<Bundle> BUNDLES = new CopyOnWriteArrayList<>();

    private I18nBundles() {
    }

    public static void register(ClassLoader loader, String baseName) {
        String path = baseName.replaceFirst("^/", "").replaceFirst("\\.properties$", "");
        Bundle bundle = new Bundle(loader, path.contains("/") ? path : path.replace('.', '/'));
        if (!BUNDLES.contains(bundle)) {
            BUNDLES.add(0, bundle);
        }
    }

    /** The text of a key in the default locale. */
    public static String text(String key, Object... args) {
        return text(Locale.getDefault(), key, args);
    }

    public static String text(Locale locale, String key, Object... args) {
        for (Bundle bundle : BUNDLES) {
            String pattern = bundle.texts(locale).getProperty(key);
            if (pattern != null) {
                return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
            }
        }
        return key;
    }

    private static final class Bundle {
        private final ClassLoader loader;
        private final String path;
        private final Map<Locale, Properties> texts = new ConcurrentHashMap<>();

        Bundle(ClassLoader loader, String path) {
            this.loader = loader;
            this.path = path;
        }

        Properties texts(Locale locale) {
            return texts.computeIfAbsent(locale, this::load);
        }

        /** The base file, overlaid by the language's and then the country's. */
        private Properties load(Locale locale) {
            List<String> names = new ArrayList<>(List.of(path));
            if (!locale.getLanguage().isEmpty()) {
                names.add(path + "_" + locale.getLanguage());
                if (!locale.getCountry().isEmpty()) {
                    names.add(path + "_" + locale.getLanguage() + "_" + locale.getCountry());
                }
            }
            Properties properties = new Properties();
            for (String name : names) {
                try (InputStream in = loader.getResourceAsStream(name + ".properties")) {
                    if (in != null) {
                        properties.load(new StringReader(decode(in.readAllBytes())));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + name + ".properties", e);
                }
            }
            return properties;
        }

        /** UTF-8, or ISO-8859-1 when the file is not valid UTF-8. */
        private static String decode(byte[] bytes) {
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Bundle && ((Bundle) o).loader == loader && ((Bundle) o).path.equals(path);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(loader) * 31 + path.hashCode();
        }
    }
}
