package com.android.tools.r8;

/**
 * Base class that R8's record desugaring gives to classes compiled from Java records
 * (Triplet). It carries no members.
 */
public abstract class RecordTag {
}
