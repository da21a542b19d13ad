/*
 * Mutable pair of two values with value-based equality. Two holders are equal when each pair of
 * components is equal or both are null; the hash is 31 times the first hash plus the second, with
 * null counting as 0.
 */
package io.mpos.shared.helper;

public class TwoValueHolder<F, S> {
    F mFirst;
    S mSecond;

    public TwoValueHolder(F first, S second) {
        mFirst = first;
        mSecond = second;
    }

    public F getFirst() {
        return mFirst;
    }

    public void setFirst(F first) {
        mFirst = first;
    }

    public S getSecond() {
        return mSecond;
    }

    public void setSecond(S second) {
        mSecond = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check ignores type arguments, so holders compare by their contents alone.
        if (!(o instanceof TwoValueHolder)) return false;

        TwoValueHolder<?, ?> that = (TwoValueHolder<?, ?>) o;

        if (mFirst != null ? !mFirst.equals(that.mFirst) : that.mFirst != null) return false;
        if (mSecond != null ? !mSecond.equals(that.mSecond) : that.mSecond != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mFirst != null ? mFirst.hashCode() : 0;
        result = 31 * result + (mSecond != null ? mSecond.hashCode() : 0);
        return result;
    }
}
