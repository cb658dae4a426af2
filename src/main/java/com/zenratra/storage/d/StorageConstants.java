/*
 * Declares an empty final class with no members.
 */
package com.zenratra.storage.d;

public final class StorageConstants {
}
