/*
 * Function1 that percent-encodes one value as UTF-8, for joining symbols into a query string.
 */
package encoding;

import java.net.URLEncoder;

import kotlin.jvm.functions.Function1;

public final class ByteEncoding implements Function1 {
    public final int mode;

    public ByteEncoding(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            return URLEncoder.encode((String) value, "UTF-8");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
