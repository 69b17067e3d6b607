package com.torronix.develocity.testdistribution.worker.internal.dep.org.apache.commons.io.output;

/**
 * A wrapper for {@link Appendable}s which translates {@link IOException}s to {@link UncheckedIOException}.
 *
 */
public interface UncheckedAppendable extends Appendable {

    /**
     * Creates a new instance wrapping the given {@link Appendable}.
     *
     * @param appendable the {@link Appendable} to wrap.
     * @return a new instance wrapping the given {@link Appendable}.
     */
    static UncheckedAppendable on(final Appendable appendable) {
        return new UncheckedAppendableImpl(appendable);
    }

    /**
     * Return types are narrowed to UncheckedAppendable so chained appends stay on the wrapper,
     * which reports IOException as UncheckedIOException.
     */
    @Override
    UncheckedAppendable append(char arg0);

    @Override
    UncheckedAppendable append(CharSequence arg0);

    @Override
    UncheckedAppendable append(CharSequence arg0, int arg1, int arg2);

}
