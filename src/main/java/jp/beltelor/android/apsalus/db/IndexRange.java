/*
 * Holds a subtree's inclusive i bounds and its root level, filled by loadRange.
 */
package jp.beltelor.android.apsalus.db;

/**
 * インデックス範囲
 */
public final class IndexRange {

	public int startIndex = 0;
	public int endIndex = 0;
	public int level = 0;
}
