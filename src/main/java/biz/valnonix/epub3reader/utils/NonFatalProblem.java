package biz.valnonix.epub3reader.utils;

/**
 * When this exception is thrown, application should be able to handle the problem correctly instead of failing.
 */
public class NonFatalProblem extends RuntimeException {
    private static final long serialVersionUID = -3792410809214320567L;

    /**
     * Unchecked, so callers are not forced to declare or catch it.
     */
    public NonFatalProblem(String detailMessage) {
        super(detailMessage);
    }
}
