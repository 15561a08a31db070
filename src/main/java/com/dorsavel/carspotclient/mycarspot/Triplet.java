/*
 * Immutable holder for three values of independent types, with accessor methods. equals compares
 * the fields pairwise with Objects.equals, so null fields are allowed, and any Triplet with equal
 * fields matches regardless of its type arguments. hashCode and toString are delegated to
 * TripletRecordHelper, giving text such as Triplet[first=a, second=b, third=1].
 */
package com.dorsavel.carspotclient.mycarspot;

import com.android.tools.r8.RecordTag;

import java.util.Objects;

public final class Triplet<T, U, V> extends RecordTag {
    private final T first;
    private final U second;
    private final V third;

    public Triplet(T first, U second, V third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final boolean equals(Object o) {
        return this.recordEquals(o);
    }

    public T first() {
        return this.first;
    }

    public final int hashCode() {
        return TripletRecordHelper.hashFields(this.first, this.second, this.third);
    }

    public U second() {
        return this.second;
    }

    public V third() {
        return this.third;
    }

    public final String toString() {
        // The name string must list the fields in the same order as recordFields, because describe
        // pairs names with values by index.
        return TripletRecordHelper.describe(this.recordFields(), Triplet.class, "first;second;third");
    }

    private boolean recordEquals(Object o) {
        if (o instanceof Triplet) {
            Triplet other = (Triplet)o;
            return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third);
        } else {
            return false;
        }
    }

    private Object[] recordFields() {
        return new Object[]{this.first, this.second, this.third};
    }
}
