/* Stand-in for the CMS host's velrerio.util: wraps an exception that cannot happen. */
package velrerio.util;

public class ShouldNotBeThrownException extends RuntimeException {

    public ShouldNotBeThrownException(Throwable cause) {
        super(cause);
    }
}
